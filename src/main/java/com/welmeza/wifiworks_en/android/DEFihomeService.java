package com.welmeza.wifiworks_en.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

// 背景服務：保存場域的裝置資料、狀態與命令佇列，各畫面讀寫其中的共用狀態。
public class DEFihomeService extends Service {
	// 0.宣告----------------------------------------
	// 場域設定：appContext 的 SharedPreferences 存放 PHE_Config 與各場域檔，prefsName 為目前場域名稱。
	static volatile Context appContext = null;
	static volatile String prefsName = null;

	// 裝置清單：索引 0 為主機，1..deviceCount 為各站台(deviceAddresses 以 i-1 對應裝置 i)。
	static volatile List<String> deviceTypes = new CopyOnWriteArrayList<>(Collections.singletonList("Unknown"));
	static volatile List<String> deviceNames = new CopyOnWriteArrayList<>(Collections.singletonList(""));
	static volatile List<Integer> stationTypes = new CopyOnWriteArrayList<>(Collections.singletonList(0));
	static volatile List<String> deviceAddresses = new CopyOnWriteArrayList<>();
	static volatile int deviceCount = 0;
	static volatile List<HashMap<String, Object>> deviceStatusList = new CopyOnWriteArrayList<>();
	static final int[] missedReplyCounts = new int[256];
	static volatile boolean serviceReady = false;
	static volatile String connectionMode = "Local Mode";

	// 各裝置狀態與設定(索引 = Server NO.)。
	static final int[] serverStates = new int[256];
	static final byte[] deviceFlags = new byte[256];
	static final List<String> StatusRelatedSensor = new CopyOnWriteArrayList<>(Collections.nCopies(256, ""));
	static final List<Integer> DelayResponseTimer = new CopyOnWriteArrayList<>(Collections.nCopies(256, 0));
	static final List<Integer> alarmWhenOnMask = new CopyOnWriteArrayList<>(Collections.nCopies(256, 0));
	static final List<Integer> alarmWhenOffMask = new CopyOnWriteArrayList<>(Collections.nCopies(256, 0));
	static final boolean[] keepAlarmWhenAbnormal = new boolean[256];
	static final boolean[] keepAlarmWhenNormal = new boolean[256];
	static final boolean[] normallyOpenContact = new boolean[256];
	static volatile boolean noContactOptionHidden = false;

	static {
		Arrays.fill(serverStates, 254);
	}

	// 命令佇列：畫面加入後設定 commandPending，服務送出全部後清除。
	static final ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> turnOnQueue = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> turnOffQueue = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<String> dimmerLevelQueue = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<String> tempOffsetQueue = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> upCommands = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> downCommands = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> stopCommands = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> pressCommands = new ConcurrentLinkedQueue<>();
	static final ConcurrentLinkedQueue<Integer> releaseCommands = new ConcurrentLinkedQueue<>();
	static volatile boolean commandPending = false;

	// 停止、執行中與心跳旗標。
	static volatile boolean connectionEnabled = false;
	static volatile boolean stopRequested = false;
	static volatile boolean sendBusy = false;
	static volatile boolean receiveBusy = false;
	static volatile long lastActiveTime = System.currentTimeMillis();

	// 歷史紀錄(新的在前)。
	static final List<HashMap<String, String>> historyList = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());
	static HashMap<String, String> historyEntry = new HashMap<String, String>();

	// 畫面、提示、語音、定位、掃描、通話與雲端狀態。
	static volatile boolean controlScreenActive = false;
	static volatile boolean returnToStandBy = false;
	static volatile boolean standByMode = false;
	static volatile boolean activityVisible = false;
	static volatile boolean appInBackground = false;
	static volatile boolean toastEnabled = true;
	static volatile boolean ttsToastEnabled = true;
	static Toast toast1 = null, toast2 = null, toast3 = null, toast4 = null, toast5 = null;
	static volatile boolean autoResponseEnabled = true;
	static volatile boolean speechActive = false;
	static volatile String speechOwnerField = "";
	static PowerManager.WakeLock wakeLock = null;
	static WifiManager.WifiLock wifiLock = null;
	static NotificationManager notificationManager = null;
	static volatile int socketTimeout = 0;
	static volatile boolean positioningActive = false;
	static volatile boolean positioningSettingChanged = false;
	static LocationManager locationManager = null;
	static Location lastLocation = null;
	static volatile int scanModePosition = 0;
	static int defaultScanInterval = 1000, mode2ScanInterval = 5000, mode3ScanInterval = 15000;
	static volatile int scanInterval = defaultScanInterval;
	static volatile int scanRetryCount = 3;
	static volatile boolean mode1ScanEnabled = false;
	static volatile boolean voiceCallHidden = false;
	static volatile boolean voiceCallVisible = false;
	static volatile boolean voiceCallActive = false;
	static volatile boolean closeVoiceCall = false;
	static volatile String incomingMessage = "";
	static volatile String outgoingMessage = "";
	static volatile boolean speakerOn = false;
	static volatile boolean speakerChanged = false;
	static volatile int aecDelay = 200;
	static volatile boolean clientMessageSupported = false;
	static volatile boolean lineNotifyActivated = false;
	static volatile boolean sendSystemFileEnabled = false;

	// 其他。
	static volatile int vibrateThreshold = 5000;
	static volatile int connectionSleepTime = 300;
	static volatile boolean teachDisabled = false;
	static final List<Integer> executingScenes = Collections.synchronizedList(new ArrayList<Integer>());
	static volatile boolean sceneRequestPending = false;
	static volatile int requestedScene = -1;
	static volatile boolean sceneScreenOpen = false;

	// 1.服務生命週期-------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_ID = "1120";
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, "DEFihome_Service", NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(this, NOTIFICATION_ID)
					.setSmallIcon(R.drawable.service_icon)
					.setContentTitle(getResources().getString(R.string.ServiceRunning))
					.setContentText("DEFihome")
					.build();
			startForeground(1001, notification);
		}
		try {
			appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			appContext = getApplicationContext();
		}
		SharedPreferences config = appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE);
		prefsName = config.getString("PHE", "NoDefaultField");
		connectionEnabled = true;
		stopRequested = false;
		lastActiveTime = System.currentTimeMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		sendBusy = false;
		receiveBusy = false;
		super.onDestroy();
	}
}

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

import com.welmeza.wifiworks_en.android.display.WifiHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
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
	// 自動應對(排程、現場應對、連動…)的輸出命令：{裝置, 輸出, 動作}，由輪詢執行緒送出。
	static final ConcurrentLinkedQueue<int[]> outputQueue = new ConcurrentLinkedQueue<>();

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

	// 服務內部：主機連線、站台位址與埠(CentralUni 通道)、各位址最後的輸出位元。
	private volatile Socket masterSocket = null;
	private final byte[] authorityKey = new byte[4];
	private static final int[] devicePorts = new int[256];
	private final java.util.Map<Integer, Byte> lastOutputBits = new java.util.concurrent.ConcurrentHashMap<Integer, Byte>();

	// 1.自訂功能程式-------------------------------------
	// 由場域設定檔載入裝置清單(同步)，建立新清單後再替換參考。
	static void loadDeviceModel(SharedPreferences settings) {
		serviceReady = false;
		int count = settings.getInt("NumberOfServers", 0);
		List<String> types = new ArrayList<String>(), names = new ArrayList<String>(), addresses = new ArrayList<String>();
		List<Integer> protocols = new ArrayList<Integer>();
		types.add(settings.getString("MasterType", settings.getString("ServerType_0", "Unknown")));
		names.add(settings.getString("ServerName_0", types.get(0)));
		protocols.add(0);
		for (int i = 1; i <= count; i++) {
			types.add(settings.getString("ServerType_" + i, "Unknown"));
			names.add(settings.getString("ServerName_" + i, types.get(i)));
			protocols.add(settings.getInt("ServerProtocol_" + i, 0));
			addresses.add(settings.getString("ServerIP_" + i, "0"));
			devicePorts[i] = settings.getInt("ServerPort_" + i, 0);
		}
		deviceTypes = new CopyOnWriteArrayList<String>(types);
		deviceNames = new CopyOnWriteArrayList<String>(names);
		stationTypes = new CopyOnWriteArrayList<Integer>(protocols);
		deviceAddresses = new CopyOnWriteArrayList<String>(addresses);
		deviceCount = count;
		deviceStatusList = buildStatusList();
		serviceReady = true;
	}

	// 畫面寫入、但新程序需由設定檔取得起始值的設定。
	static void loadSettings(SharedPreferences settings) {
		for (int n = 0; n < 256; n++) {
			StatusRelatedSensor.set(n, settings.getString("StatusRelatedSensor_" + n, ""));
			DelayResponseTimer.set(n, settings.getInt("DelayResponseTimer_" + n, 0));
			alarmWhenOnMask.set(n, settings.getInt("AllDeviceAlarmWhenOnMask_" + n, 0) & 1);
			alarmWhenOffMask.set(n, settings.getInt("AllDeviceAlarmWhenOffMask_" + n, 0) & 1);
			keepAlarmWhenAbnormal[n] = settings.getBoolean("KeepAlarmWhenAbnormal_" + n, false);
			keepAlarmWhenNormal[n] = settings.getBoolean("KeepAlarmWhenNormal_" + n, false);
			normallyOpenContact[n] = settings.getBoolean("N.O.Contact_" + n, false);
		}
		int toastMode = settings.getInt("ToastMode", 0);
		toastEnabled = toastMode != 2;
		ttsToastEnabled = toastMode == 0;
		autoResponseEnabled = settings.getBoolean("AutoResponseExecute", true);
		positioningActive = settings.getBoolean("PositioningActivate", false);
		scanModePosition = settings.getInt("ScanModeSelectedPosition", 0);
		scanInterval = scanModePosition == 2 ? mode2ScanInterval : scanModePosition == 3 ? mode3ScanInterval : defaultScanInterval;
		mode1ScanEnabled = scanModePosition == 1;
		vibrateThreshold = (int) ((50 - settings.getInt("VibrateSense", 50)) / 100f * 5000 * 1.5f + 5000);
		connectionSleepTime = settings.getInt("ConnectionSleepValue", deviceTypes.get(0).equals("CentralUni") ? 1000 : 100) + 200;
		aecDelay = settings.getInt("AEC_Delay", 200);
		speakerOn = settings.getBoolean("VoiceCallSpeakerOn", false);
		lineNotifyActivated = settings.getBoolean("LineNotifyActivated", false);
		sendSystemFileEnabled = settings.getBoolean("SendSystemFile", false);
	}

	// CentralUni 串列站台的通道(協定 2~5)。
	static boolean isChannel(int n) {
		return deviceTypes.get(0).equals("CentralUni") && stationTypes.get(n) >= 2 && stationTypes.get(n) <= 5;
	}

	static boolean isOn(int n) {
		if (deviceTypes.get(n).equals("PowerUni Dimmer")) return deviceFlags[n] >= 1 && deviceFlags[n] <= 100;
		return (deviceFlags[n] & 1) != 0;
	}

	// 首頁與平面圖的裝置圖塊。
	static List<HashMap<String, Object>> buildStatusList() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i <= deviceCount && i < deviceNames.size(); i++) {
			HashMap<String, Object> tile = new HashMap<String, Object>();
			boolean sensor = deviceTypes.get(i).equals("SensorUni"), offline = serverStates[i] == 254;
			tile.put("DeviceName", deviceNames.get(i));
			tile.put("DeviceTemperature", offline ? "  ----" : isChannel(i) ? " " : "  " + serverStates[i] + "\u2103");
			if (offline) tile.put("DeviceStatus", R.drawable.status_unknown);
			else if (sensor) tile.put("DeviceStatus", isOn(i) ? R.drawable.ic_sensor_unusual : R.drawable.ic_sensor_usual);
			else tile.put("DeviceStatus", isOn(i) ? R.drawable.ic_toggleshow_on : R.drawable.ic_toggleshow_off);
			tile.put("DeviceIcon", offline ? (sensor ? R.drawable.ic_sensor_offline : R.drawable.ic_relay_offline) : R.drawable.ic_relay_online);
			list.add(tile);
		}
		return new CopyOnWriteArrayList<HashMap<String, Object>>(list);
	}

	// 裝置 n 的位址(主機為 0)；無法解析時為 -1。
	static int address(int n) {
		try {
			return n == 0 ? 0 : Integer.parseInt(deviceAddresses.get(n - 1)) & 0xFF;
		} catch (Exception e) {
			return -1;
		}
	}

	// 8 位元組命令：op 'C' 位址 k1..k4 參數。
	byte[] frame(int op, int address, int arg) {
		return new byte[] { (byte) op, 'C', (byte) address, authorityKey[0], authorityKey[1], authorityKey[2], authorityKey[3], (byte) arg };
	}

	private void loadAuthorityKey(SharedPreferences settings) {
		String key = settings.getString("AuthorityKey", "000000000000");
		try {
			authorityKey[0] = (byte) Integer.parseInt(key.substring(0, 3));
			authorityKey[1] = (byte) Integer.parseInt(key.substring(3, 6));
			authorityKey[2] = (byte) Integer.parseInt(key.substring(6, 9));
			authorityKey[3] = (byte) Integer.parseInt(key.substring(9));
		} catch (Exception e) {
			Arrays.fill(authorityKey, (byte) 0);
		}
	}

	private boolean connectMaster() {
		if (masterSocket != null) return true;
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		loadAuthorityKey(settings);
		try {
			Socket socket = new Socket();
			if (connectionMode.equals("Remote Mode")) {
				socket.connect(new InetSocketAddress(settings.getString("RemoteIP", "000.000.000.000"),
						Integer.parseInt(settings.getString("RemotePort", "51001"))), 2000);
			} else {
				socket.connect(new InetSocketAddress(settings.getInt("MasterIP_0", 0) + "." + settings.getInt("MasterIP_1", 0) + "."
						+ settings.getInt("MasterIP_2", 0) + "." + settings.getInt("MasterIP_3", 0), 51001), 2000);
			}
			socket.setSoTimeout(2000);
			socket.setTcpNoDelay(true);
			masterSocket = socket;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void closeMaster() {
		try {
			if (masterSocket != null) masterSocket.close();
		} catch (Exception e) {
		}
		masterSocket = null;
	}

	// 送出一個命令並讀回 8 位元組回應；位址不符或無回應時傳回 null。
	byte[] exchange(byte[] frame) {
		if (!connectMaster()) return null;
		long start = System.currentTimeMillis();
		try {
			masterSocket.getOutputStream().write(frame);
			masterSocket.getOutputStream().flush();
			byte[] reply = new byte[8];
			int length = 0;
			while (length < 8) {
				int read = masterSocket.getInputStream().read(reply, length, 8 - length);
				if (read < 0) throw new java.io.EOFException();
				length += read;
			}
			socketTimeout = (int) (System.currentTimeMillis() - start);
			if (reply[0] == 'C' && reply[1] == 'M' && reply[2] == frame[2] && reply[6] == 0) return reply;
		} catch (Exception e) {
			closeMaster();
		}
		return null;
	}

	// 回應寫入同一位址的各裝置：溫度 b4、狀態 b7；CentralUni 通道取其位元(感測 b5、電源 b7)。
	void storeReply(int address, byte[] reply) {
		lastOutputBits.put(address, reply[7]);
		for (int n = 0; n <= deviceCount; n++) {
			if (address(n) != address) continue;
			serverStates[n] = reply[4];
			missedReplyCounts[n] = 0;
			if (isChannel(n)) {
				deviceFlags[n] = (byte) (deviceTypes.get(n).equals("SensorUni") ? (reply[5] >> devicePorts[n]) & 1 : (reply[7] >> (devicePorts[n] % 8)) & 1);
			} else {
				deviceFlags[n] = reply[7];
			}
			if (deviceTypes.get(n).equals("SensorUni") && normallyOpenContact[n]) deviceFlags[n] ^= 1;
		}
	}

	void storeMissed(int address) {
		for (int n = 0; n <= deviceCount; n++) {
			if (address(n) != address) continue;
			serverStates[n] = 254;
			missedReplyCounts[n]++;
		}
	}

	void send(int op, int n, int arg) {
		if (address(n) < 0) return;
		byte[] reply = exchange(frame(op, address(n), arg));
		if (reply != null) storeReply(address(n), reply);
	}

	private static int index(String element) {
		return Integer.parseInt(element.split("##")[0]);
	}

	private boolean isGate(int n) {
		return n >= 0 && n <= deviceCount && deviceTypes.get(n).startsWith("PowerUni Gate");
	}

	// 開/關：CentralUni 電源通道改變其位元；其他 Uni 與調光器 01/00。
	private void switchOutput(int n, boolean on) {
		if (isChannel(n)) {
			Byte last = lastOutputBits.get(address(n));
			int bits = last == null ? 0 : last, bit = 1 << (devicePorts[n] % 8);
			send('E', n, on ? bits | bit : bits & ~bit);
		} else {
			send('E', n, on ? 1 : 0);
		}
	}

	// 自動應對要求裝置 n 的輸出 io 動作：action 1 開、0 關；閘門為其命令碼(1 上鎖、2 上、4 下)。
	static void requestOutput(int n, int io, int action) {
		outputQueue.add(new int[] { n, io, action });
		commandPending = true;
	}

	// 各型裝置的輸出：方塊類改變該輸出位元，閘門送命令碼，萬用遙控送中控開/關鍵，其他 Uni 與調光器開/關。
	private void sendOutput(int n, int io, int action) {
		String type = deviceTypes.get(n);
		if (type.endsWith("Cube") && !type.equals("SensorCube") || type.startsWith("Wallembedded")) {
			int bit = 1 << io;
			send('E', n, action == 1 ? deviceFlags[n] | bit : deviceFlags[n] & ~bit);
		} else if (type.startsWith("PowerUni Gate")) {
			send('E', n, action);
		} else if (type.equals("UniversalControl")) {
			send('E', n, action == 1 ? 17 : 16);
		} else {
			switchOutput(n, action == 1);
		}
	}

	// 依序送出各佇列的命令，全部送完後清除 commandPending。
	void drainQueues() {
		Integer n;
		String element;
		int[] output;
		while ((output = outputQueue.poll()) != null) sendOutput(output[0], output[1], output[2]);
		while ((n = turnOnQueue.poll()) != null) switchOutput(n, true);
		while ((n = turnOffQueue.poll()) != null) switchOutput(n, false);
		while ((element = dimmerLevelQueue.poll()) != null) {
			String[] parts = element.split("##");
			if (parts.length == 2) send('D', index(element), Integer.parseInt(parts[1]));
		}
		while ((element = tempOffsetQueue.poll()) != null) {
			try {
				send('T', index(element), Integer.parseInt(element.split("##", 2)[1].trim()));
			} catch (Exception e) {
			}
		}
		while ((n = upCommands.poll()) != null) {
			if (n >= 100 && isGate(n - 100)) send('E', n - 100, 0x01);
			else send('E', n, 0x02);
		}
		while ((n = downCommands.poll()) != null) {
			if (n >= 100 && isGate(n - 100)) send('E', n - 100, 0x20);
			else send('E', n, 0x04);
		}
		while ((n = stopCommands.poll()) != null) send('E', n, 0x00);
		while ((n = pressCommands.poll()) != null) send('E', n, 0x08);
		while ((n = releaseCommands.poll()) != null) send('E', n, 0x10);
		while ((element = commandQueue.poll()) != null) {
			String[] parts = element.split("##");
			if (parts.length == 2 && parts[1].length() > 0) send('E', index(element), Integer.parseInt(parts[1]));
		}
		if (outputQueue.isEmpty() && turnOnQueue.isEmpty() && turnOffQueue.isEmpty() && dimmerLevelQueue.isEmpty() && tempOffsetQueue.isEmpty()
				&& upCommands.isEmpty() && downCommands.isEmpty() && stopCommands.isEmpty() && pressCommands.isEmpty()
				&& releaseCommands.isEmpty() && commandQueue.isEmpty()) {
			commandPending = false;
		}
	}

	private volatile boolean destroyed = false;

	private boolean running() {
		return connectionEnabled && !stopRequested && !destroyed;
	}

	// 輪詢：每一輪依序以 'R' 詢問各位址(共用位址只問一次)，命令佇列優先。
	private void pollLoop() {
		long nextRound = 0;
		while (running()) {
			lastActiveTime = System.currentTimeMillis();
			if (commandPending) drainQueues();
			if (System.currentTimeMillis() >= nextRound) {
				java.util.Set<Integer> polled = new java.util.HashSet<Integer>();
				for (int n = 0; n <= deviceCount && running(); n++) {
					if (commandPending) drainQueues();
					int address = address(n);
					if (address < 0 || !polled.add(address)) continue;
					byte[] reply = exchange(frame('R', address, 1));
					if (reply != null) storeReply(address, reply);
					else storeMissed(address);
				}
				nextRound = System.currentTimeMillis() + (masterSocket == null ? connectionSleepTime : scanInterval);
			}
			sleep(50);
		}
		closeMaster();
	}

	// 連線模式：目前 Wi-Fi 的 SSID 與場域的 NetSSID 相同為本地，否則遠端；模式改變時重新連線。
	private void updateConnectionMode() {
		String netSsid = WifiHelper.formatSsid(appContext.getSharedPreferences(prefsName, MODE_PRIVATE).getString("NetSSID", ""));
		String ssid;
		try {
			ssid = new WifiHelper(this).getSsid();
		} catch (Exception e) {
			ssid = null;
		}
		String mode = netSsid.equals(ssid) ? "Local Mode" : "Remote Mode";
		if (!mode.equals(connectionMode)) {
			connectionMode = mode;
			closeMaster();
		}
	}

	// 狀態監看：連線模式、圖塊、心跳與通話關閉旗標。
	private void monitorLoop() {
		while (running()) {
			lastActiveTime = System.currentTimeMillis();
			updateConnectionMode();
			deviceStatusList = buildStatusList();
			if (!voiceCallActive) closeVoiceCall = false;
			sleep(500);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// 2.服務生命週期-------------------------------------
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
		prefsName = appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).getString("PHE", "NoDefaultField");
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		loadDeviceModel(settings);
		loadSettings(settings);
		updateConnectionMode();
		connectionEnabled = true;
		stopRequested = false;
		lastActiveTime = System.currentTimeMillis();
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFihome:service");
			wakeLock.acquire();
		}
		if (wifiLock == null) {
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "DEFihome");
			wifiLock.acquire();
		}
		sendBusy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					pollLoop();
				} finally {
					sendBusy = false;
				}
			}
		}).start();
		receiveBusy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					monitorLoop();
				} finally {
					receiveBusy = false;
				}
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		sendBusy = false;
		receiveBusy = false;
		super.onDestroy();
	}
}

package com.welmeza.wifiworks_en.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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
	// historyList 所屬的場域。
	static volatile String historyField = null;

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
	// 本次服務已收到回應的裝置：自動應對以本服務自己的讀值為起點，不用前一次留下的狀態。
	private final boolean[] answered = new boolean[256];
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
		// History 存的歷史紀錄(新的在前)加回清單並讓 History 顯示；換了場域時清單換成該場域的紀錄，同一場域再次載入時不重複加入。
		if (historyField != null && !historyField.equals(prefsName)) historyList.clear();
		historyField = prefsName;
		for (int i = 0; i < settings.getInt("HistorySize", 0); i++) {
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("time", settings.getString("History_" + i + "_time", ""));
			entry.put("event", settings.getString("History_" + i + "_event", ""));
			if (historyList.contains(entry)) continue;
			historyList.add(entry);
			History.historySavePending = true;
		}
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

	// 開/關裝置 n(訊息控制、情境與語音控制)：閘門為上/下，其他為輸出開/關(萬用遙控為中控開/關)。
	static void switchDevice(int n, boolean on) {
		if (deviceTypes.get(n).startsWith("PowerUni Gate")) requestOutput(n, 0, on ? 2 : 4);
		else requestOutput(n, 0, on ? 1 : 0);
	}

	// 一行「目標:動作」(訊息控制規則去掉關鍵字、情境內容的一行)：目標為裝置(TurnOn/TurnOff)、攝影機或情境(TurnOn/trig/execute)、
	// AutoResponse(TurnOn/TurnOff)；動作 VoiceCall 則撥語音通話給目標。
	void runLine(String line) {
		String[] parts = line.split(":");
		if (parts.length < 2) return;
		String target = parts[0], action = parts[1];
		boolean on = action.equals(getString(R.string.TurnOn)), off = action.equals(getString(R.string.TurnOff));
		boolean start = on || action.equals(getString(R.string.trig)) || action.equals(getString(R.string.execute));
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		int n = deviceNames.indexOf(target);
		if (n > 0 && (on || off)) switchDevice(n, on);
		for (int j = 0; start && j < settings.getInt("NumberOfCameras", 0); j++) {
			if (target.equals(settings.getString("CameraName_" + j, ""))) {
				startActivity(new Intent(this, CameraView_one.class).putExtra("CameraViewNo_1", j).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		for (int j = 0; start && j < settings.getInt("NumberOfScenes", 0); j++) {
			if (target.equals(settings.getString("SceneName_" + j, "")) && !executingScenes.contains(j)) executingScenes.add(j);
		}
		if (target.equals(getString(R.string.AutoResponse)) && (on || off)) {
			autoResponseEnabled = on;
			settings.edit().putBoolean("AutoResponseExecute", on).apply();
			if (on) FirstScreen.autoResponseOnRequest = true;
			else FirstScreen.autoResponseOffRequest = true;
		}
		if (action.equals(getString(R.string.VoiceCall))) {
			startActivity(new Intent(this, VoiceCall.class).putExtra("InitialAction", target + " " + getString(R.string.VoiceCall))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	// 情境：SceneScreen 在選取模式點選的列(executingScenes)依序執行其內容 SceneStatus_<i>(每行「目標:動作」)，
	// 命令送出後才移出清單，其間該列顯示 Executing。
	private volatile int runningScene = -1;

	private void runScenes() {
		if (runningScene >= 0) {
			if (commandPending) return;
			executingScenes.remove(Integer.valueOf(runningScene));
			runningScene = -1;
		}
		if (executingScenes.isEmpty()) return;
		sceneRequestPending = false;
		try {
			runningScene = executingScenes.get(0);
		} catch (Exception e) {
			return;
		}
		for (String line : appContext.getSharedPreferences(prefsName, MODE_PRIVATE).getString("SceneStatus_" + runningScene, "").split("\\r?\\n")) {
			runLine(line);
		}
	}

	// 訊息控制：NotificationMonitor 送來「關鍵字##場域:目標:動作」，語音通知則為「關鍵字##場域#!通知內容#!TTS」。
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("ControlByMessage");
			if (message == null || !message.contains("##")) return;
			String rule = message.substring(message.indexOf("##") + 2), tts = "#!" + getString(R.string.TTS);
			if (rule.startsWith(prefsName + "#!") && rule.endsWith(tts)) speak(rule.substring(prefsName.length() + 2, rule.length() - tts.length()));
			else if (rule.startsWith(prefsName + ":")) runLine(rule.substring(prefsName.length() + 1));
		}
	};

	// 語音朗讀：引擎就緒前的文字先存著，就緒後依序唸出。
	private TextToSpeech textToSpeech = null;
	private boolean ttsReady = false;
	private final List<String> pendingSpeech = new ArrayList<String>();

	private void speak(String text) {
		if (ttsReady) {
			textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "ControlByMessage");
			return;
		}
		pendingSpeech.add(text);
		if (textToSpeech == null) textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsReady = status == TextToSpeech.SUCCESS;
				for (String text : pendingSpeech) if (ttsReady) textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "ControlByMessage");
				pendingSpeech.clear();
			}
		});
	}

	// 語音控制：FirstScreen 以 "SpeechRecognizer" 廣播宣告辨識器的使用者(場域名稱)或 "SpeechShutDown"；本場域擁有時持續辨識，
	// 結果與 SpeechSetting 存的片語(AllDeviceSpeech<鍵>_<n>)相同時送出裝置 n 的命令。辨識器只在主執行緒使用。
	private static final String[] SPEECH_KEYS = { "On", "Off", "Stop", "DownButton", "LeftButton", "RightButton",
			"Custom1Button", "Custom2Button", "Custom3Button", "Custom4Button", "Custom5Button", "Custom6Button" };
	private SpeechRecognizer speechRecognizer = null;

	private final BroadcastReceiver speechReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra("SpeechSysUsedByName");
			if (name == null) return;
			// 其他場域取得辨識器時，本場域 FirstScreen 的語音按鈕復原。
			if (speechActive && !name.equals(prefsName) && !name.equals("SpeechShutDown")) FirstScreen.speechUiReset = true;
			speechOwnerField = name.equals("SpeechShutDown") ? "" : name;
			// 已在聆聽時不再啟動(辨識器會回報忙碌)。
			if (speechRecognizer == null || !speechOwnerField.equals(prefsName)) listen();
		}
	};

	private void listen() {
		if (!speechOwnerField.equals(prefsName)) {
			if (speechRecognizer != null) speechRecognizer.destroy();
			speechRecognizer = null;
			return;
		}
		if (speechRecognizer == null) {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
			speechRecognizer.setRecognitionListener(new RecognitionListener() {
				@Override
				public void onResults(Bundle results) {
					List<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (heard != null && heard.size() > 0) runSpeech(heard.get(0).trim());
					listen();
				}

				// 沒聽到或聽不懂時再聽一次；其他錯誤結束語音控制，FirstScreen 的語音按鈕復原。
				@Override
				public void onError(int error) {
					if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
						speechOwnerField = "";
						FirstScreen.speechUiReset = true;
					}
					listen();
				}

				@Override public void onReadyForSpeech(Bundle params) {}
				@Override public void onBeginningOfSpeech() {}
				@Override public void onRmsChanged(float rmsdB) {}
				@Override public void onBufferReceived(byte[] buffer) {}
				@Override public void onEndOfSpeech() {}
				@Override public void onPartialResults(Bundle partialResults) {}
				@Override public void onEvent(int eventType, Bundle params) {}
			});
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechRecognizer.startListening(intent);
	}

	// 片語 k(SPEECH_KEYS 的順序)：開/關；閘門的停止；萬用遙控的上、下、左、右、自訂 1~6 鍵(鍵碼 k，按下 +16，協定 1 才帶命令，同 UniversalControl)。
	private void runSpeech(String heard) {
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		for (int n = 1; n <= deviceCount; n++) {
			for (int k = 0; k < SPEECH_KEYS.length; k++) {
				String phrase = settings.getString("AllDeviceSpeech" + SPEECH_KEYS[k] + "_" + n, null);
				if (phrase == null || !phrase.trim().equalsIgnoreCase(heard)) continue;
				if (k <= 1) {
					switchDevice(n, k == 0);
				} else if (deviceTypes.get(n).startsWith("PowerUni Gate")) {
					if (k == 2) requestOutput(n, 0, 0);
				} else if (deviceTypes.get(n).equals("UniversalControl")) {
					commandQueue.add(n + "##" + (stationTypes.get(n) == 1 ? Byte.toString((byte) (k + 16)) : ""));
					commandPending = true;
				}
			}
		}
	}

	// 搖動喚醒(PersonalSetting 的 SpeechCallbyACC)：勾選時監聽加速度計，每 100 ms 以上比較一次三軸和的變化，
	// 速度超過 vibrateThreshold 且語音控制未開時，如同 FirstScreen 的語音按鈕開始語音控制。
	private SensorManager sensorManager = null;
	private volatile boolean shakeWakeup = false;
	private long lastShakeTime = 0;
	private float lastShakeSum = 0;

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			long time = event.timestamp / 1000000;
			if (time - lastShakeTime <= 100) return;
			float sum = event.values[0] + event.values[1] + event.values[2];
			float speed = Math.abs(sum - lastShakeSum) / (time - lastShakeTime) * 10000;
			lastShakeTime = time;
			lastShakeSum = sum;
			if (speed > vibrateThreshold && !speechActive) {
				Intent intent = new Intent("SpeechRecognizer");
				intent.putExtra("SpeechSysUsedByName", prefsName);
				sendBroadcast(intent);
				speechActive = true;
				FirstScreen.speechRequest = true;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void updateShakeWakeup() {
		boolean wanted = appContext.getSharedPreferences(prefsName, MODE_PRIVATE).getBoolean("SpeechCallbyACC", false);
		if (wanted == shakeWakeup) return;
		shakeWakeup = wanted;
		if (sensorManager == null) sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (wanted && accelerometer != null) sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		else sensorManager.unregisterListener(shakeListener);
	}

	// 裝置 n 的位址(主機為 0)；無法解析時為 -1。
	static int address(int n) {
		try {
			return n == 0 ? 0 : Integer.parseInt(deviceAddresses.get(n - 1)) & 0xFF;
		} catch (Exception e) {
			return -1;
		}
	}

	// 雲端：未設定 CloudIP(或語音埠為 "0")時隱藏通話按鈕；有 CloudIP 與訊息埠時才可保持雲端訊息。
	static void loadCloudSettings(SharedPreferences settings) {
		String cloudIp = settings.getString("CloudIP", "000.000.000.000");
		voiceCallHidden = cloudIp.equals("000.000.000.000") || settings.getString("CloudVoicePort", "50000").equals("0");
		clientMessageSupported = !cloudIp.equals("000.000.000.000") && !settings.getString("CloudMessagePort", "0").equals("0");
	}

	// 雲端使用的金鑰：AuthorityKey 四組各取 (byte) 後以十進位相連，如 "192168001010" -> "-64-88110"。
	static String cloudKey(String key) {
		try {
			return Integer.toString((byte) Integer.parseInt(key.substring(0, 3))) + (byte) Integer.parseInt(key.substring(3, 6))
					+ (byte) Integer.parseInt(key.substring(6, 9)) + (byte) Integer.parseInt(key.substring(9));
		} catch (Exception e) {
			return "0000";
		}
	}

	// 私有雲(PHE_Config UsePrivateCloud_PHE)：VoiceCall 開著時，把 outgoingMessage("<對象> PAIR"、"<對象> REJECT"、"")
	// 以公有語音伺服器的信令(PAIR/REJECT/ACK，UDP 至 CloudIP:CloudVoicePort)送出，回應寫入 incomingMessage "<名稱> <TOKEN>"。
	// 閒置時收到 REQUESTING 表示對方來電(ClientREQUESTCALL，每次來電只通知一次)；REJECT 送出並得到回應後即清除。
	private volatile java.net.DatagramSocket voiceSocket = null;
	private String notifiedCaller = "";

	private void closeVoiceSocket() {
		java.net.DatagramSocket socket = voiceSocket;
		voiceSocket = null;
		if (socket != null) socket.close();
	}

	private void privateCloudStep() {
		if (!voiceCallActive || !appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).getBoolean("UsePrivateCloud_PHE", false)) {
			closeVoiceSocket();
			return;
		}
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		String outgoing = outgoingMessage, key = cloudKey(settings.getString("AuthorityKey", "000000000000"));
		String[] parts = outgoing.split(" ");
		String op = parts.length == 2 && (parts[1].equals("PAIR") || parts[1].equals("REJECT")) ? parts[1] : "ACK";
		String request = op + ":" + key + ":" + (op.equals("ACK") ? "" : parts[0] + ":") + System.currentTimeMillis() + ":";
		try {
			if (voiceSocket == null) {
				voiceSocket = new java.net.DatagramSocket();
				voiceSocket.setSoTimeout(1000);
			}
			byte[] data = request.getBytes();
			voiceSocket.send(new java.net.DatagramPacket(data, data.length, new InetSocketAddress(settings.getString("CloudIP", "000.000.000.000"),
					Integer.parseInt(settings.getString("CloudVoicePort", "50000")))));
			java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[512], 512);
			voiceSocket.receive(packet);
			String[] reply = new String(packet.getData(), 0, packet.getLength()).split(":");
			if (reply.length < 2) return;
			String token = reply[0];
			if (token.equals("REQUESTING") && op.equals("ACK")) {
				if (!reply[1].equals(notifiedCaller)) incomingMessage = reply[1] + " ClientREQUESTCALL";
				notifiedCaller = reply[1];
				return;
			}
			notifiedCaller = "";
			if (op.equals("REJECT")) {
				if (outgoingMessage.equals(outgoing)) outgoingMessage = "";
			} else if (token.equals("REQUESTING") || token.equals("ACCEPT") || token.equals("REJECT") || token.equals("NOTAVAILABLE")) {
				incomingMessage = reply[1] + " " + token;
			}
		} catch (Exception e) {
			closeVoiceSocket();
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
			answered[n] = true;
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

	// 定位：開啟時以主執行緒的 GPS(5 秒)與網路(15 秒)位置更新寫入 lastLocation，關閉時停止；開關改變時重新開始。
	private android.location.LocationListener locationListener = null;
	private int fieldZone = 0; // 手機所在：0 未知、1 接近(NearFieldDistance 內)、2 離開(AwayFieldDistance 外)

	private void followLocation() {
		if (positioningActive == (locationListener != null) && !positioningSettingChanged) return;
		positioningSettingChanged = false;
		lastLocation = null;
		fieldZone = 0;
		final android.location.LocationListener old = locationListener, listener = !positioningActive ? null : new android.location.LocationListener() {
			// minSdk 23: every method is implemented (the defaults came in Android 11).
			@Override
			public void onLocationChanged(Location location) {
				lastLocation = location;
			}

			@Override
			public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		locationListener = listener;
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
			try {
				if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (old != null) locationManager.removeUpdates(old);
				if (listener != null) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, listener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, listener);
				}
			} catch (Exception e) {
			}
		});
	}

	private static double number(String text, double unset) {
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return unset;
		}
	}

	// 現場應對：手機進入場域點(FiledLatitude/FiledLongitude)的 NearFieldDistance 內、或離開到 AwayFieldDistance 外時，
	// 執行各輸出的接近/離開設定(Uni 另需 FieldResponseSwitch_n)與所選攝影機；停留在內或外不重複，得知的第一個位置只記下所在。
	private void runFieldResponses() {
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		Location location = lastLocation;
		double latitude = number(settings.getString("FiledLatitude", null), 0), longitude = number(settings.getString("FiledLongitude", null), 0);
		double near = number(settings.getString("NearFieldDistance", null), -1), away = number(settings.getString("AwayFieldDistance", null), -1);
		double inside = near >= 0 ? near : away, outside = away >= 0 ? away : near;
		if (!positioningActive || location == null || inside < 0 || latitude == 0 && longitude == 0 || latitude == -1 && longitude == -1) return;
		// 與 PositioningSettingScreen 相同的距離：haversine，WGS-84 赤道半徑。
		double lat1 = Math.toRadians(location.getLatitude()), lat2 = Math.toRadians(latitude), dLon = Math.toRadians(location.getLongitude() - longitude);
		double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2))) * 6378137;
		int zone = distance <= inside ? 1 : distance >= outside ? 2 : fieldZone;
		if (zone == fieldZone) return;
		boolean first = fieldZone == 0;
		fieldZone = zone;
		if (first || !autoResponseEnabled || (zone == 1 ? near : away) < 0) return;
		String side = zone == 1 ? "Near" : "Away";
		for (int n = 1; n <= deviceCount; n++) {
			String type = deviceTypes.get(n);
			boolean cube = type.endsWith("Cube") || type.startsWith("Wallembedded");
			if (!cube && !settings.getBoolean("FieldResponseSwitch_" + n, false)) continue;
			for (int k = 0; k < (cube ? 4 : 1); k++) {
				if (!settings.getBoolean("AllDevice" + side + "FieldExecute_" + n + "_" + k, false)) continue;
				int action = -1;
				if (settings.getInt("AllDevice" + side + "FieldOn_" + n + "_" + k, -1) == 1) action = isGate(n) ? settings.getInt("Gate_" + side + "FieldResponseContent_" + n, -1) : 1;
				else if (settings.getInt("AllDevice" + side + "FieldOff_" + n + "_" + k, -1) == 1 && !isGate(n)) action = 0;
				if (action >= 0) requestOutput(n, k, action);
			}
		}
		int camera = settings.getInt("CameraWhen" + side + "Field", -1);
		if (camera >= 0) startActivity(new Intent(this, CameraView_one.class).putExtra("CameraViewNo_1", camera).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// 排程：分鐘改變時，已啟用(ScheduleSwitch)且今天勾選的排程在開啟時間開、關閉時間關該輸出(閘門：開啟時間解鎖、關閉時間上鎖)。
	// 時鐘由呼叫者給：監看迴圈傳 java.util.Calendar.getInstance()。
	private static final String[] SCHEDULE_DAYS = { "Schedule_Sunday", "Schedule_Monday", "Schedule_Tuesday", "Schedule_Wendesday",
			"Schedule_Thursday", "Schedule_Friday", "Schedule_Saturday" };
	private String lastScheduleMinute = "";

	synchronized void runSchedules(java.util.Calendar now) {
		String minute = String.format(java.util.Locale.US, "%tF %<tH%<tM", now), time = minute.substring(11);
		if (minute.equals(lastScheduleMinute)) return;
		lastScheduleMinute = minute;
		if (!autoResponseEnabled) return;
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		String day = SCHEDULE_DAYS[now.get(java.util.Calendar.DAY_OF_WEEK) - 1];
		for (int n = 1; n <= deviceCount; n++) {
			for (int io = 0; io < 4; io++) {
				for (int i = 0; i < settings.getInt("NumberOfSchedules" + n + "_" + io, 0); i++) {
					String row = n + "_" + io + "_" + i;
					if (!settings.getString("ScheduleSwitch" + row, "1").equals("1") || !settings.getString(day + row, "0").equals("1")) continue;
					if (settings.getString("ScheduleOnTime" + row, "-1").equals(time)) requestOutput(n, io, isGate(n) ? 0x20 : 1);
					if (settings.getString("ScheduleOffTime" + row, "-1").equals(time)) requestOutput(n, io, isGate(n) ? 1 : 0);
				}
			}
		}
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
			runScenes();
			updateShakeWakeup();
			runRules();
			deviceStatusList = buildStatusList();
			if (!voiceCallActive) closeVoiceCall = false;
			followLocation();
			runFieldResponses();
			runSchedules(java.util.Calendar.getInstance());
			privateCloudStep();
			sleep(500);
		}
	}

	// 警報與自動應對(連動)--------------------------------
	// 各裝置上一次讀到的輸入位元與溫度區(1 超過上限、-1 低於下限、0 之間)；NONE = 服務啟動後尚未讀到，第一次只記下、不動作。
	private static final int NONE = Integer.MIN_VALUE;
	private final int[] lastInputs = new int[256], lastTempZones = new int[256];
	{
		Arrays.fill(lastInputs, NONE);
		Arrays.fill(lastTempZones, NONE);
	}
	// SensorUni 的持續警報：最後一次警報的時間與重複的間隔。
	private final long[] lastAlarmTimes = new long[256];
	static final long KEEP_ALARM_INTERVAL = 10000;
	private int nextToast = 0, nextNotification = 2000;
	com.android.volley.RequestQueue lineQueue = null;

	// 裝置的輸入位元：SensorUni bit0，SensorCube bit0-3，ComboCube 與 Wallembedded-2P/-2W 的感測器 bit2-3。
	static int inputMask(int n) {
		String type = deviceTypes.get(n);
		if (type.equals("SensorUni")) return 0x01;
		if (type.equals("SensorCube")) return 0x0F;
		if (type.equals("ComboCube") || type.equals("Wallembedded-2P") || type.equals("Wallembedded-2W")) return 0x0C;
		return 0;
	}

	// 每輪監看：輸入位元改變(1 異常、0 正常)或溫度越過上下限(io 4)時警報並執行連動；未回應的裝置略過。
	private void runRules() {
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		for (int n = 0; n <= deviceCount && n < deviceTypes.size(); n++) {
			if (serverStates[n] == 254 || !answered[n]) continue;
			int mask = inputMask(n), inputs = deviceFlags[n] & mask;
			for (int io = 0; io < 4; io++) {
				if ((mask & 1 << io) != 0 && lastInputs[n] != NONE && ((inputs ^ lastInputs[n]) & 1 << io) != 0) inputChanged(settings, n, io, (inputs & 1 << io) != 0);
			}
			lastInputs[n] = inputs;
			int zone = serverStates[n] > settings.getInt("AllDeviceTempAlarm_" + n + "_0", 120) ? 1 : serverStates[n] < settings.getInt("AllDeviceTempAlarm_" + n + "_1", -40) ? -1 : 0;
			if (lastTempZones[n] != NONE && zone != lastTempZones[n] && zone != 0) inputChanged(settings, n, 4, zone == 1);
			lastTempZones[n] = zone;
			keepAlarm(settings, n);
		}
	}

	private void inputChanged(SharedPreferences settings, int n, int io, boolean abnormal) {
		alarm(settings, n, io, abnormal);
		if (!autoResponseEnabled) return;
		relatedResponse(settings, n, io, abnormal);
		if (io < 4) listenedResponses(settings, n, io, abnormal);
	}

	// 輸出：閘門 開 = 解鎖(0x20)、關 = 上鎖(1)；其他 1 開、0 關。
	private static void switchTarget(int n, int io, boolean on) {
		if (n < 0 || n > deviceCount) return;
		requestOutput(n, io, deviceTypes.get(n).startsWith("PowerUni Gate") ? (on ? 0x20 : 0x01) : (on ? 1 : 0));
	}

	// ControlListenedResponse：裝置 d 的輸出 o 聽從 "狀態 io 站台"(狀態 0 正常、1 異常)；ToON 開、ToOFF 關，各自的 Execute 開啟時。
	private void listenedResponses(SharedPreferences settings, int n, int io, boolean abnormal) {
		String heard = (abnormal ? "1" : "0") + io + n;
		for (int d = 0; d <= deviceCount; d++) {
			for (int o = 0; o < 4; o++) {
				if (settings.getString("AllDeviceListenedIO_ToON_" + d + "_" + o, "NULL").equals(heard) && settings.getBoolean("AllDeviceListenedToOnExecute_" + d + "_" + o, false)) switchTargetLater(d, o, true);
				if (settings.getString("AllDeviceListenedIO_ToOFF_" + d + "_" + o, "NULL").equals(heard) && settings.getBoolean("AllDeviceListenedToOffExecute_" + d + "_" + o, false)) switchTargetLater(d, o, false);
			}
		}
	}

	// 被動回報於裝置 n 的 DelayResponseTimer(毫秒，ControlUniScreen 設定)後送出；0 立即。
	private static void switchTargetLater(final int n, final int io, final boolean on) {
		final int delay = DelayResponseTimer.get(n);
		if (delay <= 0) switchTarget(n, io, on);
		else new Thread(() -> {
			sleep(delay);
			switchTarget(n, io, on);
		}).start();
	}

	// SensorRelatedResponse：異常(溫度超過上限)用 WhenON、正常(低於下限)用 WhenOFF 的 "方式 io 站台"(方式 0 關、1 開)，Execute 開啟時；
	// 選了攝影機就開啟單一攝影機畫面，拍照開關開啟時並拍一張。
	private void relatedResponse(SharedPreferences settings, int n, int io, boolean abnormal) {
		String when = abnormal ? "WhenON_" : "WhenOFF_", rule = settings.getString("AllDeviceRelatedIO_" + when + n + "_" + io, "NULL");
		if (!rule.equals("NULL") && settings.getBoolean((abnormal ? "AllDeviceRelatedWhenOnExecute_" : "AllDeviceRelatedWhenOffExecute_") + n + "_" + io, false)) {
			try {
				switchTarget(Integer.parseInt(rule.substring(2)), rule.charAt(1) - '0', rule.charAt(0) == '1');
			} catch (Exception e) {
			}
		}
		final int camera = settings.getInt("AllDeviceRelatedCamera_" + when + n + "_" + io, -1);
		if (camera < 0) return;
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(DEFihomeService.this, CameraView_one.class).putExtra("CameraViewNo_1", camera).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		String picture = io == 4 ? (abnormal ? "UpperLimitTakePicture_" : "LowerLimitTakePicture_") : (abnormal ? "AbnormalTakePicture_" : "NormalTakePicture_");
		if (settings.getBoolean(picture + n, false)) takePicture(settings, camera);
	}

	// 拍照：向攝影機取一張影像，如 CameraView_one 的儲存鍵存成 DEFihome_Picture/<名稱>/<名稱>_yyyy-MMdd kk_mm_ss.png。
	private void takePicture(final SharedPreferences settings, final int camera) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String name = settings.getString("CameraName_" + camera, getResources().getString(R.string.DefaultCameraName));
				try {
					java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://" + settings.getString("CameraSource_" + camera, null)).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					String userpass = settings.getString("CameraAccount_" + camera, null) + ":" + settings.getString("CameraPassword_" + camera, null);
					connection.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(userpass.getBytes(), android.util.Base64.NO_WRAP));
					android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeStream(connection.getInputStream());
					connection.disconnect();
					if (picture == null) return;
					java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Picture/" + name);
					dir.mkdirs();
					java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir,
							name + "_" + android.text.format.DateFormat.format("yyyy-MMdd kk_mm_ss", System.currentTimeMillis()) + ".png"));
					picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					android.util.Log.e("DEFihomeService", "picture of " + name + ": " + e);
				}
			}
		}).start();
	}

	// 警報：輸入 io 0-3 依 WhenOn/WhenOff 遮罩的位元(SensorUni 用服務中的 alarmWhenOnMask/OffMask)，溫度(io 4)越過上下限時一律。
	private void alarm(SharedPreferences settings, int n, int io, boolean abnormal) {
		if (io < 4) {
			int mask = deviceTypes.get(n).equals("SensorUni") ? (abnormal ? alarmWhenOnMask : alarmWhenOffMask).get(n)
					: settings.getInt((abnormal ? "AllDeviceAlarmWhenOnMask_" : "AllDeviceAlarmWhenOffMask_") + n, 0);
			if ((mask & 1 << io) == 0) return;
			lastAlarmTimes[n] = System.currentTimeMillis();
		}
		String message = settings.getString((abnormal ? "AllDeviceSensorAlarmWhenOnMessage_" : "AllDeviceSensorAlarmWhenOffMessage_") + n + "_" + io, "");
		if (message.length() == 0) {
			int[] sensorNames = { R.string.DefaultSensorName_1, R.string.DefaultSensorName_2, R.string.DefaultSensorName_3, R.string.DefaultSensorName_4 };
			if (io == 4) {
				message = deviceNames.get(n) + " " + getResources().getString(R.string.Temperature) + " " + getResources().getString(abnormal ? R.string.Over : R.string.Under)
						+ settings.getInt("AllDeviceTempAlarm_" + n + (abnormal ? "_0" : "_1"), abnormal ? 120 : -40) + "\u2103";
			} else {
				message = deviceNames.get(n) + (inputMask(n) == 0x01 ? "" : "_" + settings.getString("ServerIOName" + n + "_" + (io + 1),
						getResources().getString(sensorNames[inputMask(n) == 0x0C ? io - 2 : io]))) + " " + getResources().getString(abnormal ? R.string.Abnormal : R.string.Normal);
			}
		}
		alert(message);
	}

	// 持續警報(SensorUni)：警報後狀態不變且勾選 KeepAlarmWhenAbnormal/Normal 時，每 KEEP_ALARM_INTERVAL 再警報一次。
	private void keepAlarm(SharedPreferences settings, int n) {
		if (lastAlarmTimes[n] == 0 || !deviceTypes.get(n).equals("SensorUni") || System.currentTimeMillis() - lastAlarmTimes[n] < KEEP_ALARM_INTERVAL) return;
		boolean abnormal = (deviceFlags[n] & 1) != 0;
		if (abnormal ? keepAlarmWhenAbnormal[n] : keepAlarmWhenNormal[n]) alarm(settings, n, 0, abnormal);
	}

	// 服務的提示：歷史紀錄與通知(點選開啟歷史紀錄，其返回時清除通知)；提示開啟時顯示(語音提示時並朗讀)；開啟傳送訊息時寄 Gmail，LINE 開通時傳 LINE。
	void alert(final String text) {
		HashMap<String, String> entry = new HashMap<String, String>();
		entry.put("time", android.text.format.DateFormat.format("yyyy/MMdd/kk:mm:ss", System.currentTimeMillis()).toString());
		entry.put("event", text);
		historyList.add(0, entry);
		History.historySavePending = true;
		SharedPreferences settings = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
		Notification.Builder builder = new Notification.Builder(this)
				.setContentIntent(android.app.PendingIntent.getActivity(this, 0, new Intent(this, History.class), android.app.PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.reminder_icon)
				.setLargeIcon(android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setAutoCancel(true)
				.setContentTitle(prefsName)
				.setContentText(text);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("1121", "DEFihome_Alarm", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(android.graphics.Color.RED);
			channel.setShowBadge(true);
			channel.setDescription("DEFi");
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId("1121");
		}
		Notification notification = builder.build();
		notification.sound = android.net.Uri.parse(settings.getString("CustomNotificationSound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		notification.vibrate = new long[] { 10, 200, 100, 200, 100, 500 };
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notificationManager.notify(nextNotification++, notification);
		if (toastEnabled) showToast(text, ttsToastEnabled);
		if (settings.getBoolean("SendMessageActivated", false)) sendMail(settings, text);
		if (lineNotifyActivated && SendMessageSetting.isLineNotifyAuthorized()) sendLine(settings, text);
	}

	// 提示(toast1…toast5 輪流)，在主執行緒建立；speak 時並朗讀(每次一個 TextToSpeech，唸完即關閉)。
	private void showToast(final String text, final boolean speak) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				switch (nextToast++ % 5) {
					case 0: toast1 = toast; break;
					case 1: toast2 = toast; break;
					case 2: toast3 = toast; break;
					case 3: toast4 = toast; break;
					default: toast5 = toast;
				}
				toast.show();
				if (!speak) return;
				final android.speech.tts.TextToSpeech[] speech = new android.speech.tts.TextToSpeech[1];
				speech[0] = new android.speech.tts.TextToSpeech(getApplicationContext(), new android.speech.tts.TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != android.speech.tts.TextToSpeech.SUCCESS) {
							speech[0].shutdown();
							return;
						}
						speech[0].setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
							@Override
							public void onStart(String id) {
							}

							@Override
							public void onDone(String id) {
								speech[0].shutdown();
							}

							@Override
							public void onError(String id) {
								speech[0].shutdown();
							}
						});
						speech[0].speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, null, "DEFihomeAlarm");
					}
				});
			}
		});
	}

	// Gmail：如 SendMessageSetting，以 GmailAccount 的 GoogleAccountCredential 寄給 RecieverList 的每一行("名稱:地址" 或地址)；
	// 沒有 Google Play 服務時停下，顯示 SendMessageSetting 此時顯示的 AcquireGooglePlayService。
	private void sendMail(final SharedPreferences settings, final String text) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sender = settings.getString("GmailAccount", null);
				try {
					com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
							.usingOAuth2(getApplicationContext(), Arrays.asList(com.google.api.services.gmail.GmailScopes.GMAIL_SEND))
							.setBackOff(new com.google.api.client.util.ExponentialBackOff()).setSelectedAccountName(sender);
					com.google.api.services.gmail.Gmail gmail = new com.google.api.services.gmail.Gmail.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
							com.google.api.client.json.gson.GsonFactory.getDefaultInstance(), credential).setApplicationName("GMail").build();
					if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(DEFihomeService.this) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
						android.util.Log.e("DEFihomeService", getResources().getString(R.string.AcquireGooglePlayService));
						showToast(getResources().getString(R.string.AcquireGooglePlayService), false);
						return;
					}
					for (String receiver : settings.getString("RecieverList", "").split("\\r?\\n")) {
						try {
							javax.mail.internet.MimeMessage mail = SendMessageSetting.createMimeMessage(receiver.contains(":") ? receiver.split(":")[1] : receiver, sender,
									prefsName + " " + text, android.text.format.DateFormat.format("yyyy/MMdd/kk:mm:ss", System.currentTimeMillis()) + " " + text);
							gmail.users().messages().send(sender, SendMessageSetting.createGmailMessage(mail)).execute();
						} catch (Exception e) {
							android.util.Log.e("DEFihomeService", receiver + " " + getResources().getString(R.string.TestMailSendFail) + e);
						}
					}
				} catch (Exception e) {
					android.util.Log.e("DEFihomeService", getResources().getString(R.string.TestMailSendFail) + e);
				}
			}
		}).start();
	}

	// LINE Notify：如 SendMessageSetting，LineRecieverList 每一行 "adm:名稱:權杖" 或 "名稱:權杖"。
	private void sendLine(SharedPreferences settings, final String text) {
		if (lineQueue == null) lineQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
		for (String receiver : settings.getString("LineRecieverList", "").split("\\r?\\n")) {
			String[] parts = receiver.split(":");
			final String token = parts[0].equals("adm") && parts.length == 3 ? parts[2] : parts.length == 2 ? parts[1] : null;
			if (token == null) continue;
			lineQueue.add(new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://notify-api.line.me/api/notify",
					new com.android.volley.Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							android.util.Log.i("DEFihomeService", response);
						}
					}, new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(com.android.volley.VolleyError error) {
							android.util.Log.e("DEFihomeService", error.toString());
						}
					}) {
				@Override
				public java.util.Map<String, String> getHeaders() {
					java.util.Map<String, String> params = new HashMap<String, String>();
					params.put("Authorization", "Bearer " + token);
					return params;
				}

				@Override
				protected java.util.Map<String, String> getParams() {
					java.util.Map<String, String> params = new HashMap<String, String>();
					params.put("message", text);
					return params;
				}
			});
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
		loadAuthorityKey(settings);
		// Only this app's own screens and listener send these, so other apps cannot reach them.
		ContextCompat.registerReceiver(this, speechReceiver, new IntentFilter("SpeechRecognizer"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("ControlByMessageTrigger"), ContextCompat.RECEIVER_NOT_EXPORTED);
		listen();
		updateConnectionMode();
		loadCloudSettings(settings);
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
		unregisterReceiver(speechReceiver);
		unregisterReceiver(messageReceiver);
		if (sensorManager != null) sensorManager.unregisterListener(shakeListener);
		if (speechRecognizer != null) speechRecognizer.destroy();
		if (textToSpeech != null) textToSpeech.shutdown();
		destroyed = true;
		if (locationListener != null && locationManager != null) locationManager.removeUpdates(locationListener);
		closeVoiceSocket();
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		wifiLock = null;
		sendBusy = false;
		receiveBusy = false;
		super.onDestroy();
	}
}

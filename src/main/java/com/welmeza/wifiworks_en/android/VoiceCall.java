/*
 * Runs a voice-call screen where the user picks a target from a list, places or answers a call,
 * and can watch a network camera at the same time. Background threads do the work: a UDP signaling
 * loop (or, in private-cloud mode, a loop that trades strings through static fields of
 * DEFihomeService), a microphone sender and a speaker player that share one DatagramSocket, a
 * ringtone repeater, and a camera poller watched by a restart monitor. Signaling threads update
 * the UI only by posting codes to uiHandler, while camera threads post runnables straight to their
 * views. Threads coordinate through plain fields: callPeer, pendingTarget and rejectTarget hold
 * call state, callRequested and hangupRequested carry button presses into the loops, audioActive
 * keeps signaling off the socket while audio flows, and closing ends each loop. onStop and
 * onBackPressed set the stop flags and finish the activity.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is its own click, checked-change and long-click listener, and each callback picks
 * its branch from the view id.
 */
public class VoiceCall extends Activity implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, android.view.View.OnLongClickListener {
	private ProgressBar connectProgressBar = null;

	/**
	 * Set only when leaving the screen; both camera loops exit on it, and monitorCameraFrames also
	 * uses it to stop counting failures.
	 */
	private boolean stopRequested = false;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Main shutdown flag; every worker loop in this class polls it and exits, so once it is set
	 * the call and camera threads wind down on their next check.
	 */
	private boolean closing = false;
	/**
	 * Decides what CallButton does: true makes a press a hang-up, false makes it start a call to
	 * selectedTarget.
	 */
	private boolean connected = false;

	/**
	 * Latest decoded camera image; startCameraStream resets it to null before each request, so a
	 * slow or failed request reads as a missed frame to the monitor.
	 */
	private Bitmap cameraFrame = null;
	boolean cameraFetching = false;
	/**
	 * Consecutive monitor ticks with no frame; cleared whenever a frame is present or shown.
	 */
	int failCount = 0;
	/**
	 * While true, both camera loops exit, so a restart or a camera switch can start fresh threads
	 * without the old ones still fetching.
	 */
	boolean cameraRestarting = false;
	ProgressBar cameraProgress = null;
	String[] cameraNames;
	String cameraSource = null;
	String cameraAccount = null;
	String cameraPassword = null;
	ImageView cameraScreen = null;
	Button cameraChangeButton = null;

	/**
	 * Index of the camera stored under "CameraOnVoiceCall"; -1 means no camera, and the camera
	 * views are hidden.
	 */
	int cameraIndex = -1;
	/**
	 * Position chosen in the camera dialog, where 0 is the "None" entry and position n is camera
	 * index n-1.
	 */
	int selectedCamera = 0;
	boolean cameraRunning = false;

	HttpClient httpClient = null;

	Button callButton = null;
	CheckBox autoLinkSwitch = null;
	CheckBox speakerSwitch = null;

	/**
	 * After onCreate this holds the rebuilt key string that is sent in every ACK, PAIR and REJECT
	 * datagram.
	 */
	private String authorityKey;
	String cloudIp = "";
	static Activity currentActivity;
	/**
	 * Extra passed by whoever launched the screen, in the form "<name> <action>" or containing
	 * "PAIR:<peer>"; the private-cloud loop sets it to null once it has handled it.
	 */
	String initialAction = "";
	/**
	 * Peer of the current or outgoing call; a non-empty value makes signaling send PAIR, and
	 * emptying it stops both audio threads.
	 */
	String callPeer = "";
	String selectedTarget = "";
	ArrayList<String> clientNames = new ArrayList<String>();
	String[] targetNames;
	TextView phoneTargetView = null;
	/**
	 * Row picked in the target dialog; -1 leaves nothing pre-selected, and onStart resets it to
	 * -1.
	 */
	int selectedTargetIndex = -1;

	/**
	 * Set by the hang-up and decline buttons; the signaling loops read it, act on it, then clear
	 * it.
	 */
	boolean hangupRequested = false;
	/**
	 * Set by the UI or by startAutoAction; the signaling wait loop turns it into callPeer.
	 */
	boolean callRequested = false;
	/**
	 * True from the moment playVoiceStream is called until its playback loop ends; signaling skips
	 * the socket while it is set.
	 */
	boolean audioActive = false;
	boolean speakerChanged = false;
	/**
	 * Name of a caller whose request is waiting for an answer; while non-empty, ACK replies do not
	 * reset the UI to the idle state.
	 */
	String pendingTarget = "";
	Button initialCallOnButton = null;
	Button initialCallOffButton = null;
	/**
	 * Peer to send a REJECT to; while non-empty it replaces PAIR or ACK in every outgoing
	 * signaling datagram, and it is cleared once the server replies.
	 */
	String rejectTarget = "";
	boolean autoLink = false;
	/**
	 * Counts signaling passes without audio; the mic loop resets it, and the signaling loops
	 * finish the activity once it passes their limit.
	 */
	int idleCount = 0;
	int cloudVoicePort = 50000;
	/**
	 * One socket carries both signaling and audio, so the signaling loop must not receive on it
	 * while playVoiceStream is receiving.
	 */
	DatagramSocket socket;
	SocketAddress serverAddress;
	boolean ringing = false;
	Ringtone ringtone;

	/**
	 * Value stored under "AEC_Delay" and copied to DEFihomeService; this class only edits it and
	 * does not apply it to the audio path.
	 */
	private int aecDelay = 200;
	View aecDelayView = null;
	EditText aecDelayInput = null;

	AcousticEchoCanceler echoCanceler;

	Display display;

	/**
	 * Built on the thread that creates the activity, so the worker threads can change views
	 * through it. Codes: 1 idle and ready to call, 2 connecting, 3 status text with a hang-up
	 * button, 4 toast, 5 status text with a call button, 6 incoming request with accept and
	 * decline buttons, 7 hide accept and decline.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = (String) msg.obj;
			switch (msg.what) {
			case 1:
				phoneTargetView.setClickable(true);
				// Only an unselected target gets the hint; a chosen target's label stays in place.
				if (selectedTarget.length() == 0) {
					phoneTargetView.setText(getResources().getString(R.string.CallTargetHint));
				}
				callButton.setVisibility(View.VISIBLE);
				callButton.setClickable(true);
				callButton.setBackgroundResource(R.drawable.phone_on);
				connectProgressBar.setVisibility(View.INVISIBLE);
				initialCallOnButton.setVisibility(View.GONE);
				initialCallOffButton.setVisibility(View.GONE);
				break;
			case 2:
				connectProgressBar.setVisibility(View.VISIBLE);
				initialCallOnButton.setVisibility(View.GONE);
				initialCallOffButton.setVisibility(View.GONE);
				break;
			case 3:
				// Stops the target from being changed mid-call; code 1 makes it clickable again.
				phoneTargetView.setClickable(false);
				phoneTargetView.setText(message);
				callButton.setClickable(true);
				callButton.setBackgroundResource(R.drawable.phone_off);
				connectProgressBar.setVisibility(View.INVISIBLE);
				break;
			case 4:
				Toast.makeText(VoiceCall.this, message, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				phoneTargetView.setText(message);
				callButton.setClickable(true);
				callButton.setBackgroundResource(R.drawable.phone_on);
				break;
			case 6:
				phoneTargetView.setText(message);
				connectProgressBar.setVisibility(View.INVISIBLE);
				callButton.setVisibility(View.INVISIBLE);
				initialCallOnButton.setVisibility(View.VISIBLE);
				initialCallOffButton.setVisibility(View.VISIBLE);
				initialCallOnButton.setClickable(true);
				initialCallOffButton.setClickable(true);
				break;
			case 7:
				initialCallOnButton.setVisibility(View.GONE);
				initialCallOffButton.setVisibility(View.GONE);
				callButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a preferences name nothing below can be read, so the user is sent to MainScreen
		// instead.
		if (DEFihomeService.prefsName == null) {
			startActivity(new Intent(VoiceCall.this, MainScreen.class));
			finish();
		} else {

		setContentView(R.layout.voice_call);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// noinspection deprecation
		wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DEFi:WiFiKeepAwake");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// High-performance Wi-Fi lock keeps the radio awake for the UDP traffic while the screen
		// is up.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
		wifiLock.setReferenceCounted(false);
		wifiLock.acquire();

		// The service supplies the static fields this screen reads; from API 26 onward a
		// background start must go through startForegroundService.
		if (!isServiceRunning(DEFihomeService.class)) {
			Intent serviceIntent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				this.startForegroundService(serviceIntent);
			} else {
				this.startService(serviceIntent);
			}
		}

		ringtone = RingtoneManager.getRingtone(this,
				RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
		currentActivity = this;

		SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		// The stored key is four 3-digit groups; each group is narrowed to a signed byte
		authorityKey = preferences.getString("AuthorityKey", "000000000000");
		// Each 3-digit group is parsed and cast to a signed byte, then the four values are joined.
		// For example, "200100050255" gives 200→-56, 100, 50 and 255→-1, which becomes
		// "-5610050-1".
		byte authorityKey1 = (byte) Integer.parseInt(authorityKey.substring(0, 3));
		byte authorityKey2 = (byte) Integer.parseInt(authorityKey.substring(3, 6));
		byte authorityKey3 = (byte) Integer.parseInt(authorityKey.substring(6, 9));
		byte authorityKey4 = (byte) Integer.parseInt(authorityKey.substring(9));
		authorityKey = Integer.toString(authorityKey1) + Integer.toString(authorityKey2) + Integer.toString(authorityKey3)
				+ Integer.toString(authorityKey4);

		cloudIp = preferences.getString("CloudIP", "000.000.000.000");
		// Port is stored as a string; a non-numeric value throws here.
		cloudVoicePort = Integer.parseInt(preferences.getString("CloudVoicePort", "50000"));

		connectProgressBar = (ProgressBar) findViewById(R.id.ConnectProgressBar);

		cameraChangeButton = (Button) findViewById(R.id.CameraChange);
		cameraChangeButton.setOnClickListener(this);
		RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.layout1);
		cameraScreen = (ImageView) findViewById(R.id.CameraScreen);
		cameraProgress = (ProgressBar) findViewById(R.id.CameraProgress);

		callButton = (Button) findViewById(R.id.CallButton);
		callButton.setOnClickListener(this);
		callButton.setClickable(false);

		initialCallOnButton = (Button) findViewById(R.id.InitialCallOnButton);
		initialCallOnButton.setOnClickListener(this);
		initialCallOnButton.setClickable(false);
		initialCallOffButton = (Button) findViewById(R.id.InitialCallOffButton);
		initialCallOffButton.setOnClickListener(this);
		initialCallOffButton.setClickable(false);

		phoneTargetView = (TextView) findViewById(R.id.PhoneTarget);
		phoneTargetView.setOnClickListener(this);
		phoneTargetView.setClickable(false);

		autoLinkSwitch = (CheckBox) findViewById(R.id.AutoLinkSwitch);
		autoLinkSwitch.setOnCheckedChangeListener(this);
		// setChecked fires onCheckedChanged only when the state changes, which is how autoLink
		// takes a stored true value. A stored false matches the field's default.
		autoLinkSwitch.setChecked(preferences.getBoolean("VoiceCallAutoLink", false));
		speakerSwitch = (CheckBox) findViewById(R.id.SpeakerSwitch);
		speakerSwitch.setOnCheckedChangeListener(this);
		speakerSwitch.setChecked(preferences.getBoolean("VoiceCallSpeakerOn", false));
		speakerSwitch.setOnLongClickListener(this);

		Intent intent = getIntent();
		// Launch intent decides the first screen state: an incoming pair request, a request to
		// call, or a voice call to place.
		if (intent.getStringExtra("InitialAction") != null) {
			initialAction = intent.getStringExtra("InitialAction");
			if (!initialAction.equals("")) {
				// For "PAIR:<peer>", callPeer is whatever follows the first colon, so the first
				// signaling datagram is a PAIR and the phone rings.
				if (initialAction.contains("PAIR")) {
					callPeer = initialAction.split(":")[1];
					ringing = true;
					startRingtone();
				} else {
					callPeer = "";
				}
				// The second space-separated word selects the mode. A request to call shows accept
				// and decline buttons (like handler code 6) and remembers the first word as the
				// caller.
				if (initialAction.split(" ")[1].equals(getResources().getString(R.string.RequestToCall))) {
					phoneTargetView.setText(initialAction);
					connectProgressBar.setVisibility(View.INVISIBLE);
					callButton.setVisibility(View.INVISIBLE);
					initialCallOnButton.setVisibility(View.VISIBLE);
					initialCallOffButton.setVisibility(View.VISIBLE);
					initialCallOnButton.setClickable(true);
					initialCallOffButton.setClickable(true);
					pendingTarget = initialAction.split(" ")[0];
					if (!preferences.getBoolean("VoiceCallAutoLink", false)) {
						ringing = true;
						startRingtone();
					}
				} else {
					// An incoming voice call must wake and unlock the screen, so the partial wake
					// lock is swapped for a full one.
					if (initialAction.split(" ")[1].equals(getResources().getString(R.string.VoiceCall))) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
						// Released before being replaced so the old lock does not stay held with
						// no reference to it.
						wakeLock.release();
						powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
						//noinspection deprecation
						wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DEFi:WiFiKeepAwake");
						wakeLock.setReferenceCounted(false);
						wakeLock.acquire();
					}
				}
			}
		}
		// With auto-link on, the screen is woken the same way even when there is no launch action.
		if (preferences.getBoolean("VoiceCallAutoLink", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
			wakeLock.release();
			powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			//noinspection deprecation
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DEFi:WiFiKeepAwake");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}

		cameraIndex = preferences.getInt("CameraOnVoiceCall", -1);
		cameraSource = preferences.getString("CameraSource_" + cameraIndex, null);
		cameraAccount = preferences.getString("CameraAccount_" + cameraIndex, null);
		cameraPassword = preferences.getString("CameraPassword_" + cameraIndex, null);

		// Slot 0 is "None", and camera i sits at slot i+1. With three cameras the array holds four
		// names, and the dialog position equals cameraIndex + 1.
		cameraNames = new String[preferences.getInt("NumberOfCameras", 0) + 1];
		cameraNames[0] = getResources().getString(R.string.None);
		for (int i = 0; i < preferences.getInt("NumberOfCameras", 0); i++) {
			cameraNames[i + 1] = preferences.getString("CameraName_" + i, getResources().getString(R.string.DefaultCameraName));
		}

		if (cameraIndex == -1) {
			cameraScreen.setVisibility(View.GONE);
			cameraProgress.setVisibility(View.GONE);
		} else {
			// The frame monitor is not started here; onStart starts it whenever a camera is set.
			startCameraStream();
		}
		stopRequested = false;

		// Locale is applied only when "ShowLandscape" is off.
		if (!preferences.getBoolean("ShowLandscape", false)) {
			LocaleHelper.apply(this);
		}

		// Inflated once and reused by the AEC delay dialog, which detaches it again after each
		// use.
		aecDelayView = LayoutInflater.from(VoiceCall.this).inflate(R.layout.edit_name, null);
		aecDelay = preferences.getInt("AEC_Delay", 200);
	} }

	@SuppressWarnings("deprecation")
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!isServiceRunning(DEFihomeService.class)) {
			Intent serviceIntent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				this.startForegroundService(serviceIntent);
			} else {
				this.startService(serviceIntent);
			}
		}
		// Tells the service the call screen is shown and active; onPause, onStop, onBackPressed
		// and onDestroy clear these flags.
		DEFihomeService.voiceCallVisible = true;
		DEFihomeService.voiceCallActive = true;

		// Starts only the monitor; the stream was started in onCreate or by the camera dialog.
		if (cameraIndex != -1) {
			cameraProgress.setVisibility(View.VISIBLE);
			monitorCameraFrames();
		}

		if (!AcousticEchoCanceler.isAvailable()) {
			uiHandler.sendMessage(uiHandler.obtainMessage(4, getResources().getString(R.string.AecNotAvailable)));
		}

		selectedTargetIndex = -1;

		SharedPreferences preferencesPHE = DEFihomeService.appContext.getSharedPreferences("PHE_Config", Context.MODE_PRIVATE);
		// Picks the transport: UDP signaling to the cloud server, or the private-cloud loop that
		// trades messages through DEFihomeService's static strings.
		if (!preferencesPHE.getBoolean("UsePrivateCloud_PHE", false)) {
			runVoiceSignaling();
		} else {
			runPrivateCloudLoop();
		}

		SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// "KeepClientMessage" is set to true, once, only in public-cloud mode.
		if (!preferences.getBoolean("KeepClientMessage", false) && !preferencesPHE.getBoolean("UsePrivateCloud_PHE", false)) {
			editor.putBoolean("KeepClientMessage", true);
			editor.apply();
		}

		// The service can ask for the screen to close before it is ever shown.
		if (DEFihomeService.closeVoiceCall) {
			this.finish();
		}
	}

	/**
	 * Watchdog over startCameraStream that checks every 500 ms whether a frame is present. More
	 * than five misses in a row (about three seconds) restarts the stream. It exits on closing,
	 * stopRequested or cameraRestarting.
	 */
	private void monitorCameraFrames() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (closing || stopRequested || cameraRestarting) {
						break;
					}
					cameraRunning = true;
					// A null frame counts as a failure only while no stop or restart is under way.
					if (cameraFrame == null && !stopRequested && !cameraRestarting) {
						failCount++;
					} else {
						failCount = 0;
						cameraProgress.post(new Runnable() {
							@Override
							public void run() {
								cameraProgress.setVisibility(View.INVISIBLE);
							}
						});
					}
					// Restart the camera stream after too many empty frames
					if (failCount > 5 && !stopRequested && !cameraRestarting) {
						// The progress spinner shows again while the stream is rebuilt.
						cameraProgress.post(new Runnable() {
							@Override
							public void run() {
								cameraProgress.setVisibility(View.VISIBLE);
							}
						});
						failCount = 0;
						// Setting the flag first makes the stream loop exit after its current
						// request.
						cameraRestarting = true;
						// Shutting down the connection manager aborts a request blocked in
						// execute, so cameraFetching can drop.
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
						int timeoutCount2 = 0;
						// Waits up to about 101 × 100 ms, roughly ten seconds, for the old stream
						// thread to finish before starting a new one.
						while (cameraFetching) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							if (++timeoutCount2 > 100) {
								break;
							}
						}
						// Must be cleared before startCameraStream, or the new stream loop would
						// exit at once.
						cameraRestarting = false;
						startCameraStream();
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				cameraRunning = false;
			}
		}).start();
	}

	/**
	 * Repeatedly GETs the camera URL with HTTP Basic credentials, decodes each response body as
	 * one bitmap and shows it, about twice a second. The loop ends on closing, stopRequested or
	 * cameraRestarting, and cameraFetching tells waiters when it has stopped.
	 */
	private void startCameraStream() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				// The display size is only logged.
				display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				android.util.Log.d("Display WXH", size.x + "  " + size.y);
				httpClient = new DefaultHttpClient();
				HttpGet method;
				try {
					method = new HttpGet("http://" + cameraSource);
				} catch (Exception e2) {
					return;
				}
				// The Basic value is Base64 of "account:password" with no line wrapping; null
				// fields become the text "null".
				method.setHeader(
						"Authorization",
						"Basic "
								+ Base64.encodeToString((cameraAccount + ":" + cameraPassword).getBytes(),
								Base64.NO_WRAP));
				while (true) {
					// Checked once per request, so a blocked execute delays exit until it returns
					// or its connection is shut down.
					if (closing || stopRequested || cameraRestarting) {
						break;
					}
					cameraFetching = true;
					try {
						cameraFrame = null;
						in = httpClient.execute(method).getEntity().getContent();
						cameraFrame = BitmapFactory.decodeStream(in);
						// Views may only be touched on the UI thread, so the frame is handed over
						// by posting to the ImageView.
						cameraScreen.post(new Runnable() {
							@Override
							public void run() {
								if (cameraFrame != null) {
									cameraProgress.setVisibility(View.INVISIBLE);
									cameraScreen.setImageBitmap(cameraFrame);
									failCount = 0;
								}
							}
						});
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					} catch (Exception e) {
						// Any request or decode failure just shows the spinner and retries at
						// once; the monitor decides when to restart.
						cameraProgress.post(new Runnable() {
							@Override
							public void run() {
								cameraProgress.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				try {
					in.close();
				} catch (Exception e1) {
				}
				// Cleared last, so the waits in monitorCameraFrames, onClick, onBackPressed and
				// onStop see the loop as finished only after the stream is closed.
				cameraFetching = false;
			}
		}).start();
	}

	/**
	 * Replays the default ringtone whenever it has stopped, checking once a second until ringing
	 * is cleared or the screen closes. Each call starts another thread; extra threads only repeat
	 * the same check.
	 */
	private void startRingtone() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (!ringing || closing) {
						return;
					}
					if (!ringtone.isPlaying()) {
						ringtone.play();
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

					}
				}
			}
		}).start();
	}

	/**
	 * Public-cloud signaling. An outer loop opens a fresh UDP socket and sends one ACK, PAIR or
	 * REJECT, with a 2-second reply timeout, until the server answers with a known keyword. An
	 * inner loop then keeps that socket and repeats the exchange, handling incoming requests,
	 * starting audio on ACCEPT, and waiting for the user between rounds. A hang-up or an
	 * unanswered reply drops back to the outer loop and a new socket.
	 */
	private void runVoiceSignaling() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String toSendString = "";
				// Address is fixed for the life of the thread; changing the stored IP or port
				// needs a new screen.
				serverAddress = new InetSocketAddress(cloudIp, cloudVoicePort);
				while (true) {
					if (!closing && !DEFihomeService.closeVoiceCall) {
						// Reply buffer shared by every receive on this thread; replies longer than
						// 512 bytes are cut off.
						byte[] toSendData = new byte[512];
						DatagramPacket receivePacket = new DatagramPacket(toSendData, toSendData.length);
						try {
							socket = new DatagramSocket();
						} catch (Exception e1) {
						}
						if (callPeer.length() == 0) {
							toSendString = "ACK:" + authorityKey + ":" + Long.toString(new Date().getTime()) + ":";
						} else if (callPeer.length() == 0) {
							toSendString = "";
						} else {
							toSendString = "PAIR:" + authorityKey + ":" + callPeer + ":" + Long.toString(new Date().getTime())
									+ ":";
						}
						// A pending REJECT overrides the ACK or PAIR just built.
						if (!rejectTarget.equals("")) {
							toSendString = "REJECT:" + authorityKey + ":" + rejectTarget + ":"
									+ Long.toString(new Date().getTime()) + ":";
						}
						byte[] sendData = toSendString.getBytes();
						DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress);
						try {
							socket.send(sendPacket);
							// Timeout is set after sending, before the blocking receive; a silent
							// server shows the connecting state (code 2) and the outer loop
							// retries with a new socket.
							socket.setSoTimeout(2000);
							socket.receive(receivePacket);
						} catch (Exception e) {
							uiHandler.sendMessage(uiHandler.obtainMessage(2));
							socket.close();
							continue;
						}
						String serverReply = new String(receivePacket.getData(), 0, receivePacket.getLength());
						// Keywords are matched with contains, checked in this order, so the first
						// keyword found in a reply decides the branch.
						if (serverReply.contains("ACK") || serverReply.contains("ACCEPT") || serverReply.contains("REQUESTING")
								|| serverReply.contains("NOTAVAILABLE") || serverReply.contains("REJECT")) {
							if (serverReply.contains("ACK")) {
								connected = false;
								clientNames = new ArrayList<>();
								// An ACK reply is "ACK:<names separated by commas>"; empty entries
								// are dropped, so "ACK:Kitchen,Garage," yields two targets.
								String[] names = serverReply.split(":")[1].split(",");
								for (int j = 0; j < names.length; j++) {
									if (names[j].length() != 0) {
										clientNames.add(names[j]);
									}
								}
								if (pendingTarget.equals("")) {
									uiHandler.sendMessage(uiHandler.obtainMessage(1));
								}
							} else if (serverReply.contains("ACCEPT")) {
								connected = true;
								uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply.split(":")[1] + " "
										+ getResources().getString(R.string.EstablishingConnection)));
							} else if (serverReply.contains("REQUESTING")) {
								connected = true;
								uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply.split(":")[1] + " "
										+ getResources().getString(R.string.EstablishingConnection)));
								// The server says someone is calling this client, so the ringtone
								// starts.
								ringing = true;
								startRingtone();
							} else if (serverReply.contains("NOTAVAILABLE")) {
								connected = false;
								uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply.split(":")[1] + " "
										+ getResources().getString(R.string.TargetNotAvailable)));
								// Clearing the shared call state lets the inner loop go back to
								// sending ACKs.
								DEFihomeService.incomingMessage = "";
								rejectTarget = "";
								callPeer = "";
								pendingTarget = "";
							} else if (serverReply.contains("REJECT")) {
								DEFihomeService.incomingMessage = "";
								callPeer = "";
								pendingTarget = "";
								ringing = false;
								if (ringtone.isPlaying()) {
									ringtone.stop();
								}
							}
							int delay;
							// Inner loop; it leaves only on close, on a hang-up with no audio, or
							// on a reply with no keyword while no peer is set.
							while (true) {
								if (closing || DEFihomeService.closeVoiceCall) {
									break;
								}
								// An incoming request from the service is picked up only when no
								// call or rejection is in progress.
								if (!DEFihomeService.incomingMessage.equals("") && callPeer.equals("") && rejectTarget.equals("")) {
									if (DEFihomeService.incomingMessage.contains(getResources().getString(R.string.RequestToCall))) {
										pendingTarget = DEFihomeService.incomingMessage.split(" ")[0];
										uiHandler.sendMessage(uiHandler.obtainMessage(6, DEFihomeService.incomingMessage));
										if (!autoLink) {
											ringing = true;
											startRingtone();
										} else {
											// With auto-link on, the request is answered with no
											// ringing.
											startAutoAction(pendingTarget + ":AutoAnswer");
										}
									} else {
										if (DEFihomeService.incomingMessage.contains(getResources().getString(R.string.VoiceCall))) {
											pendingTarget = DEFihomeService.incomingMessage.split(" ")[0];
											startAutoAction(pendingTarget + ":AutoCall");
										}
									}
								}
								// While audio runs, waits up to seven 500 ms sleeps, about 3.5
								// seconds, or until hang-up, before any signaling, so the player
								// keeps the socket to itself.
								delay = 0;
								while (audioActive) {
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
									if (++delay > 6 || hangupRequested) {
										break;
									}
								}
								if (!audioActive) {
									// Hang-up when idle closes the socket and leaves the inner
									// loop; the outer loop then starts over with a new socket.
									if (hangupRequested) {
										hangupRequested = false;
										callPeer = "";
										pendingTarget = "";
										DEFihomeService.incomingMessage = "";
										socket.close();
										break;
									}
									String toSendString2;
									// Same message choice as the first exchange: PAIR when a peer
									// is set, otherwise ACK, with REJECT overriding both.
									if (callPeer.length() != 0) {
										toSendString2 = "PAIR:" + authorityKey + ":" + callPeer
												+ ":" + Long.toString(new Date().getTime()) + ":";
									} else {
										toSendString2 = "ACK:" + authorityKey + ":" + Long.toString(new Date().getTime()) + ":";
									}
									if (!rejectTarget.equals("")) {
										toSendString2 = "REJECT:" + authorityKey + ":" + rejectTarget + ":"
												+ Long.toString(new Date().getTime()) + ":";
									}
									byte[] sendData2 = toSendString2.getBytes();
									DatagramPacket sendPacket2 = new DatagramPacket(sendData2, sendData2.length,
											serverAddress);
									try {
										socket.send(sendPacket2);
										socket.setSoTimeout(2000);
										socket.receive(receivePacket);
									} catch (Exception e) {
										// A lost reply keeps the same socket and tries again after
										// one second.
										uiHandler.sendMessage(uiHandler.obtainMessage(2));
										try {
											Thread.sleep(1000);
										} catch (Exception e1) {
										}
										continue;
									}
									String serverReply2 = new String(receivePacket.getData(), 0, receivePacket.getLength());
									if (!serverReply2.contains("ACK")) {
										if (serverReply2.contains("ACCEPT")) {
											connected = true;
											uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply2.split(":")[1] + " "
													+ getResources().getString(R.string.DuringCall)));
											// ACCEPT starts the microphone, which in turn starts
											// playback, then waits up to about 1.1 seconds for
											// audioActive before showing the mic-failure toast.
											if (!audioActive) {
												startMicCapture();
												int timeoutCount = 0;
												while (true) {
													if (audioActive) {
														break;
													}
													Log.d("VoiceRelay", "VoiceRecorder_isNotRunning");
													timeoutCount++;
													try {
														Thread.sleep(100);
													} catch (Exception e) {
													}
													if (timeoutCount > 10) {
														uiHandler.sendMessage(uiHandler.obtainMessage(
																4,
																getResources().getString(R.string.InitializeMIC)));
														break;
													}
												}
											}
										} else if (serverReply2.contains("REQUESTING")) {
											connected = true;
											uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply2.split(":")[1] + " "
													+ getResources().getString(R.string.EstablishingConnection)));
											try {
												Thread.sleep(2000);
											} catch (Exception e) {
											}
										} else if (serverReply2.contains("REJECT")) {
											DEFihomeService.incomingMessage = "";
											// An empty rejectTarget means the peer turned the call
											// down; when this client sent the REJECT, the server's
											// echo is not shown.
											if (rejectTarget.equals("")) {
												uiHandler.sendMessage(uiHandler.obtainMessage(5, serverReply2.split(":")[1] + " "
														+ getResources().getString(R.string.RejectCall)));
												selectedTarget = "";
												ringing = false;
												if (ringtone.isPlaying()) {
													ringtone.stop();
												}
												try {
													Thread.sleep(1000);
												} catch (Exception e) {
												}
											}
											rejectTarget = "";
											callPeer = "";
											pendingTarget = "";
											// Skips the wait for a pick, so the next round goes
											// out at once.
											continue;
										} else if (serverReply2.contains("NOTAVAILABLE")) {
											connected = false;
											uiHandler.sendMessage(uiHandler.obtainMessage(3, serverReply2.split(":")[1] + " "
													+ getResources().getString(R.string.TargetNotAvailable)));
											DEFihomeService.incomingMessage = "";
											try {
												Thread.sleep(1000);
											} catch (Exception e) {
											}
											rejectTarget = "";
											callPeer = "";
											pendingTarget = "";
											continue;
										} else {
											// A reply with none of the keywords counts as an
											// active call when a peer is set, and audio is started
											// if it is not already running.
											if (callPeer.length() != 0) {
												connected = true;
												uiHandler.sendMessage(uiHandler.obtainMessage(3, callPeer + " "
														+ getResources().getString(R.string.DuringCall)));
												if (!audioActive) {
													startMicCapture();
													// Waits until audio starts or the user hangs up,
													// with no timeout.
													while (!audioActive && !hangupRequested) {
														try {
															Thread.sleep(500);
														} catch (Exception e) {
														}
													}
												}
											} else {
												// A keyword-free reply with no peer ends the inner
												// loop; the outer loop reconnects.
												socket.close();
												break;
											}
										}
									} else {
										// Same name-list parsing as the first ACK.
										connected = false;
										clientNames = new ArrayList<>();
										String[] zlist = serverReply2.split(":")[1].split(",");
										for (int j2 = 0; j2 < zlist.length; j2++) {
											if (zlist[j2].length() != 0) {
												clientNames.add(zlist[j2]);
											}
										}
										if (pendingTarget.equals("")) {
											uiHandler.sendMessage(uiHandler.obtainMessage(1));
										}
									}
									// Wait for the user to pick or answer a call
									delay = 0;
									// Up to eleven 500 ms sleeps, about 5.5 seconds, ending early
									// on hang-up, on a new incoming message, or on a call press.
									while (callPeer.length() == 0 && rejectTarget.equals("")) {
										try {
											Thread.sleep(500);
										} catch (Exception e) {
										}
										if (++delay > 10 || hangupRequested || !DEFihomeService.incomingMessage.equals("")) {
											break;
										}
										// A pending incoming caller takes priority over the chosen
										// target, and is cleared along with the service message
										// once it is taken.
										if (callRequested) {
											callRequested = false;
											if (pendingTarget.equals("")) {
												callPeer = selectedTarget;
											} else {
												callPeer = pendingTarget;
												pendingTarget = "";
												DEFihomeService.incomingMessage = "";
											}
											break;
										}
									}
									// At 500 ms steps, 41 rounds with no audio take at least about
									// 20 seconds before the screen closes itself; the mic loop
									// resets the count.
									idleCount++;
									if (idleCount > 40) {
										finish();
									}
								}
							}
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(2));
							socket.close();
						}
					} else {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Handles "<target>:AutoAnswer" or "<target>:AutoCall" on its own thread and then sets
	 * callRequested so the signaling wait loop starts the call. Any other suffix does nothing.
	 */
	private void startAutoAction(final String action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (action.split(":")[1].equals("AutoAnswer")) {
					uiHandler.sendMessage(uiHandler.obtainMessage(7));
					// Answering takes the waiting caller as the peer and clears the service
					// message so the request is not seen again.
					callPeer = pendingTarget;
					rejectTarget = "";
					DEFihomeService.incomingMessage = "";
				} else if (action.split(":")[1].equals("AutoCall")) {
					// Status text is built from callPeer before it is replaced with pendingTarget
					// on the next lines.
					uiHandler.sendMessage(uiHandler.obtainMessage(3, callPeer + " "
							+ getResources().getString(R.string.EstablishingConnection)));
					rejectTarget = "";
					callPeer = pendingTarget;
				} else {
					return;
				}
				callRequested = true;
			}
		}).start();
	}

	/**
	 * Records 16 kHz mono 16-bit audio and sends each 512-byte chunk as one datagram to the
	 * server, about every 16 ms (256 samples). It starts playback on the same audio session first,
	 * and sends until the peer is cleared, audio stops or the screen closes.
	 */
	private void startMicCapture() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ringing = false;
				AudioRecord recorder;
				// The minimum buffer size only sizes the recorder's internal buffer; each read
				// still takes 512 bytes.
				int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				byte[] audioData = new byte[512];
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				// State 0 is AudioRecord.STATE_UNINITIALIZED; without a working mic, no playback
				// is started and audioActive stays false.
				if (recorder.getState() == 0) {
					Log.d("MIC", "NotInitialized");
					recorder.release();
					return;
				}
				// The echo canceler is attached to the recorder's session; playVoiceStream puts
				// its AudioTrack on that same session when AEC is available.
				if (AcousticEchoCanceler.isAvailable()) {
					Log.d("AEC", "OK");
					echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
					echoCanceler.setEnabled(true);
				} else {
					Log.d("AEC", "NotAvailable");
				}
				// playVoiceStream sets audioActive to true before returning, so the loop condition
				// below does not exit on the first pass.
				playVoiceStream(recorder.getAudioSessionId());
				recorder.startRecording();
				while (true) {
					// When playback ends it sets audioActive to false, so a playback timeout also
					// stops the microphone.
					if (callPeer.length() == 0 || !audioActive || closing) {
						break;
					} else {
						if (ringtone.isPlaying()) {
							ringtone.stop();
						}
						// read blocks until 512 bytes are ready, which paces the loop.
						recorder.read(audioData, 0, audioData.length);
						DatagramPacket sendPacket = new DatagramPacket(audioData, audioData.length, serverAddress);
						try {
							socket.send(sendPacket);
							Log.d("Audio", "Client isStreaming");
						} catch (Exception e) {
							Log.d("Audio", "Client Error");
							break;
						}
					}
					// Keeps the signaling loop from closing the screen for as long as audio is
					// being sent.
					idleCount = 0;
				}
				recorder.stop();
				recorder.release();
				if (echoCanceler != null) {
					echoCanceler.release();
				}
			}
		}).start();
	}

	/**
	 * Receives audio datagrams on the shared socket and writes them to a voice-call AudioTrack at
	 * 16 kHz mono 16-bit. It sets speaker routing from the switch and re-applies it whenever
	 * speakerChanged is set. It stops when the peer is cleared, the screen closes, or no datagram
	 * arrives for two seconds, then restores normal audio mode and clears audioActive.
	 */
	private void playVoiceStream(final int sessionId) {
		// Set before the thread starts, on the caller's thread, so the mic loop and signaling see
		// audio as active at once.
		audioActive = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				speakerChanged = false;
				AudioTrack audioTrack;
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Communication mode routes audio as a call, which lets setSpeakerphoneOn switch
				// between earpiece and speaker.
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(speakerSwitch.isChecked());
				int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				byte[] toSendData = new byte[512];
				DatagramPacket receivePacket = new DatagramPacket(toSendData, toSendData.length);
				if (AcousticEchoCanceler.isAvailable()) {
					// Sharing the recorder's session id lets the echo canceler see this playback;
					// the buffer is four times the minimum to absorb network jitter.
					audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000,
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4,
							AudioTrack.MODE_STREAM, sessionId);
				} else {
					audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000,
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4,
							AudioTrack.MODE_STREAM);
				}
				audioTrack.setStereoVolume(0.8f, 0.8f);
				audioTrack.play();
				try {
					// A 2-second timeout turns a silent peer into the end of the audio.
					socket.setSoTimeout(2000);
				} catch (Exception e2) {
				}
				while (true) {
					if (callPeer.length() == 0 || closing) {
						break;
					}
					audioActive = true;
					if (ringtone.isPlaying()) {
						ringtone.stop();
					}
					try {
						socket.receive(receivePacket);
					} catch (Exception e) {
						android.util.Log.e("e", "e");
						break;
					}
					byte[] audiodata = receivePacket.getData();
					// The whole 512-byte buffer is written each time, which matches the 512-byte
					// chunks the sender produces.
					audioTrack.write(audiodata, 0, audiodata.length);
					// Speaker changes are applied between packets, so they take effect within one
					// received packet.
					if (speakerChanged) {
						mAudioManager.setSpeakerphoneOn(speakerSwitch.isChecked());
						speakerChanged = false;
					}
				}
				audioTrack.stop();
				audioTrack.release();
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				audioActive = false;
			}
		}).start();
	}

	/**
	 * Private-cloud mode. Every 500 ms it reads DEFihomeService.incomingMessage ("<name>
	 * <KEYWORD>"), updates the UI and call state, clears the message, and writes its own request
	 * to DEFihomeService.outgoingMessage: "<peer> PAIR" while a call is set, or "<target> REJECT"
	 * on hang-up. No socket is used here, so no audio threads are started from this loop.
	 */
	private void runPrivateCloudLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean offeredCall = false;
				SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,
						Context.MODE_PRIVATE);
				// Targets come from stored client names rather than from a server list.
				clientNames = new ArrayList<>();
				for (int i = 0; i < preferences.getInt("NumberOfClients", 0); i++) {
					clientNames.add(preferences.getString("ClientName_" + i,
							getResources().getString(R.string.DefaultClientName)));
				}
				if (pendingTarget.equals("")) {
					uiHandler.sendMessage(uiHandler.obtainMessage(1));
				}
				while (true) {
					if (!closing && !DEFihomeService.closeVoiceCall) {
						// The launch action is handled once: a voice-call action places the call
						// automatically, then initialAction is set to null.
						if (initialAction != null && initialAction.split(" ").length > 1) {
							if (initialAction.split(" ")[1].equals(getResources().getString(R.string.VoiceCall))) {
								pendingTarget = initialAction.split(" ")[0];
								startAutoAction(pendingTarget + ":AutoCall");
							}
							initialAction = null;
						}
						// Checked in this order, so one message triggers at most one branch.
						if (DEFihomeService.incomingMessage.contains("ClientREQUESTCALL") && callPeer.equals("")) {
							connected = false;
							pendingTarget = DEFihomeService.incomingMessage.split(" ")[0];
							uiHandler.sendMessage(uiHandler.obtainMessage(6, DEFihomeService.incomingMessage.split(" ")[0] + " "
									+ getResources().getString(R.string.RequestToCall)));
							if (!autoLink) {
								ringing = true;
								startRingtone();
							} else {
								startAutoAction(pendingTarget + ":AutoAnswer");
							}
						} else if (DEFihomeService.incomingMessage.contains("ACCEPT")) {
							connected = true;
							// Remembers that the call was accepted so later REQUESTING messages do
							// not overwrite the "during call" status.
							offeredCall = true;
							uiHandler.sendMessage(uiHandler.obtainMessage(3, DEFihomeService.incomingMessage.split(" ")[0] + " "
									+ getResources().getString(R.string.DuringCall)));
							idleCount = 0;
						} else if (DEFihomeService.incomingMessage.contains("REQUESTING")) {
							connected = true;
							if (!offeredCall) {
								uiHandler.sendMessage(uiHandler.obtainMessage(3, DEFihomeService.incomingMessage.split(" ")[0] + " "
										+ getResources().getString(R.string.EstablishingConnection)));
							}
						} else if (DEFihomeService.incomingMessage.contains("REJECT")) {
							// A REJECT is acted on only when the shown label contains the sender's
							// name, so rejections meant for another call are ignored.
							if (phoneTargetView.getText().toString().contains(DEFihomeService.incomingMessage.split(" ")[0])) {
								connected = false;
								uiHandler.sendMessage(uiHandler.obtainMessage(5, DEFihomeService.incomingMessage.split(" ")[0] + " "
										+ getResources().getString(R.string.RejectCall)));
								rejectTarget = "";
								callPeer = "";
								pendingTarget = "";
								DEFihomeService.outgoingMessage = "";
								selectedTarget = "";
								ringing = false;
								if (ringtone.isPlaying()) {
									ringtone.stop();
								}
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
								}
								uiHandler.sendMessage(uiHandler.obtainMessage(1));
							}
						} else if (DEFihomeService.incomingMessage.contains("NOTAVAILABLE")) {
							connected = false;
							uiHandler.sendMessage(uiHandler.obtainMessage(3, DEFihomeService.incomingMessage.split(" ")[0] + " "
									+ getResources().getString(R.string.TargetNotAvailable)));
							rejectTarget = "";
							callPeer = "";
							pendingTarget = "";
							DEFihomeService.outgoingMessage = "";
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
							}
							uiHandler.sendMessage(uiHandler.obtainMessage(1));
						}
						// Each message is consumed once per tick, whether or not it matched.
						DEFihomeService.incomingMessage = "";
						if (hangupRequested) {
							hangupRequested = false;
							callPeer = "";
							pendingTarget = "";
							connected = false;
							// rejectTarget is set by the hang-up or decline button; when it is
							// empty the message is just " REJECT".
							DEFihomeService.outgoingMessage = rejectTarget + " REJECT";
							uiHandler.sendMessage(uiHandler.obtainMessage(1));
						}
						// PAIR is re-sent every tick while a peer is set; offeredCall is reset
						// once the peer is cleared.
						if (!callPeer.equals("")) {
							rejectTarget = "";
							DEFihomeService.outgoingMessage = callPeer + " PAIR";
							if (offeredCall) {
								idleCount = 0;
							}
						} else {
							offeredCall = false;
						}
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						// 401 ticks of 500 ms, about 200 seconds, without an accepted call close
						// the screen.
						idleCount++;
						if (idleCount > 400) {
							finish();
						}
					} else {
						break;
					}
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		DEFihomeService.voiceCallActive = false;
		int timeoutCount = 0;
		stopRequested = true;
		closing = true;
		// Either service flag sends the user to the stand-by screen instead of just closing.
		if (DEFihomeService.returnToStandBy || DEFihomeService.standByMode) {
			Intent start = new Intent();
			start.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
			startActivity(start);
		}
		// Aborts a blocked camera request so cameraFetching can drop during the wait below.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		while (cameraFetching) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			if (++timeoutCount > 15) {
				break;
			}
		}
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		switch (buttonView.getId()) {
		case R.id.AutoLinkSwitch:
			if (isChecked) {
				editor.putBoolean("VoiceCallAutoLink", true);
				autoLink = true;
			} else {
				editor.putBoolean("VoiceCallAutoLink", false);
				autoLink = false;
			}
			editor.apply();
			break;

		case R.id.SpeakerSwitch:
			if (isChecked) {
				DEFihomeService.speakerOn = true;
				editor.putBoolean("VoiceCallSpeakerOn", true);
			} else {
				DEFihomeService.speakerOn = false;
				editor.putBoolean("VoiceCallSpeakerOn", false);
			}
			editor.apply();
			// playVoiceStream picks this up after its next received packet.
			speakerChanged = true;
			DEFihomeService.speakerChanged = true;
			break;

		default:
			break;
		}
	}

	@SuppressLint("UseValueOf")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CameraChange:
			// Stops both camera loops while the dialog is open; every button below restarts or
			// turns off the camera.
			cameraRestarting = true;
			selectedCamera = cameraIndex + 1;
			// Not cancellable, so the camera is resumed only through one of the two buttons.
			new AlertDialog.Builder(new ContextThemeWrapper(VoiceCall.this, R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.SelectCameraViewTitle)
					.setSingleChoiceItems(cameraNames, cameraIndex + 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedCamera = which;
						};
					})
					.setPositiveButton(
							R.string.check,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int timeoutCount = 0;
									SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();
									// Position 0 is "None": it saves -1, waits for the old stream,
									// and hides the camera views.
									if (selectedCamera == 0) {
										editor.putInt("CameraOnVoiceCall", -1);
										editor.apply();
										failCount = 0;
										if (httpClient != null) {
											httpClient.getConnectionManager().shutdown();
										}
										// Waits up to about ten seconds, but only while both the
										// fetch and the monitor are still running.
										while (cameraFetching && cameraRunning) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
											if (++timeoutCount > 100) {
												break;
											}
										}
										cameraIndex = -1;
										cameraScreen.setVisibility(View.GONE);
										cameraProgress.setVisibility(View.GONE);
										cameraRestarting = false;
									} else {
										cameraScreen.setVisibility(View.VISIBLE);
										cameraProgress.setVisibility(View.VISIBLE);
										// Stores the camera index, which is the dialog position
										// minus one, then reloads that camera's URL and
										// credentials from preferences.
										editor.putInt("CameraOnVoiceCall", selectedCamera - 1);
										editor.apply();
										failCount = 0;
										if (httpClient != null) {
											httpClient.getConnectionManager().shutdown();
										}
										while (cameraFetching && cameraRunning) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
											if (++timeoutCount > 100) {
												break;
											}
										}
										cameraIndex = preferences.getInt("CameraOnVoiceCall", -1);
										cameraSource = preferences.getString("CameraSource_" + cameraIndex, null);
										cameraAccount = preferences.getString("CameraAccount_" + cameraIndex, null);
										cameraPassword = preferences.getString("CameraPassword_" + cameraIndex, null);
										cameraRestarting = false;
										// Starts both the stream and the monitor, because both
										// exited when cameraRestarting was set.
										startCameraStream();
										monitorCameraFrames();
									}
								}
							})
					.setNegativeButton(
							R.string.Cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel keeps the current camera but still has to restart it,
									// because the press that opened the dialog stopped both loops.
									int timeoutCount = 0;
									failCount = 0;
									if (httpClient != null) {
										httpClient.getConnectionManager().shutdown();
									}
									while (cameraFetching && cameraRunning) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										if (++timeoutCount > 100) {
											break;
										}
									}
									cameraRestarting = false;
									startCameraStream();
									monitorCameraFrames();
								}
							}).show();
			break;

		case R.id.CallButton:
			// While connected, the button hangs up: the peer becomes the REJECT target, and
			// hangupRequested makes the signaling loop act on it.
			if (connected) {
				rejectTarget = callPeer;
				callPeer = "";
				selectedTarget = "";
				uiHandler.sendMessage(uiHandler.obtainMessage(1));
				hangupRequested = true;
				ringing = false;
				if (ringtone.isPlaying()) {
					ringtone.stop();
				}
			} else {
				// Not connected: it calls the chosen target. callRequested and callPeer are set
				// here so PAIR goes out on the next signaling round, and the local ringtone plays
				// until audio starts.
				if (selectedTarget.length() != 0) {
					uiHandler.sendMessage(uiHandler.obtainMessage(3, selectedTarget + " "
							+ getResources().getString(R.string.EstablishingConnection)));
					rejectTarget = "";
					callPeer = selectedTarget;
					callRequested = true;
					ringing = true;
					startRingtone();
				} else {
					uiHandler.sendMessage(uiHandler.obtainMessage(4, getResources().getString(R.string.NoTarget)));
					ringing = false;
					if (ringtone.isPlaying()) {
						ringtone.stop();
					}
				}
			}
			break;

		case R.id.PhoneTarget:
			// Nothing opens until a target list has arrived from the server or from preferences.
			if (clientNames.size() != 0) {
				// The list is copied into an array because the dialog needs one, and clientNames
				// can be replaced by a worker thread at any time.
				targetNames = new String[clientNames.size()];
				for (int i = 0; i < clientNames.size(); i++) {
					targetNames[i] = clientNames.get(i);
				}
				new AlertDialog.Builder(new ContextThemeWrapper(VoiceCall.this, R.style.Theme_AppCompat_Dialog))
						.setCancelable(true)
						.setSingleChoiceItems(targetNames, selectedTargetIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedTargetIndex = which;
							};
						})
						.setPositiveButton(
								R.string.check,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirming with no row picked keeps the previous target.
										if (selectedTargetIndex >= 0) {
											selectedTarget = targetNames[selectedTargetIndex];
											phoneTargetView.setText(getResources().getString(R.string.HaveChooseTarget) + " "
													+ selectedTarget
													+ " "
													+ getResources().getString(R.string.VoiceCall));
										}
									}
								})
						.setNegativeButton(
								R.string.Cancel,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create().show();
			}
			break;

		// Accept: the waiting caller becomes the peer, and callRequested starts the call on the
		// next signaling check.
		case R.id.InitialCallOnButton:
			initialCallOnButton.setVisibility(View.GONE);
			initialCallOffButton.setVisibility(View.GONE);
			callButton.setVisibility(View.VISIBLE);
			callPeer = pendingTarget;
			rejectTarget = "";
			DEFihomeService.incomingMessage = "";
			callRequested = true;
			ringing = false;
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			break;

		// Decline: the waiting caller becomes the REJECT target and hangupRequested is set, so the
		// signaling loop sends the rejection and resets.
		case R.id.InitialCallOffButton:
			initialCallOnButton.setVisibility(View.GONE);
			initialCallOffButton.setVisibility(View.GONE);
			callButton.setVisibility(View.VISIBLE);
			rejectTarget = pendingTarget;
			callPeer = "";
			pendingTarget = "";
			DEFihomeService.incomingMessage = "";
			hangupRequested = true;
			ringing = false;
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.apply(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ringing = false;
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		// Nulled after release so a second call does not release again.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		DEFihomeService.voiceCallVisible = false;
		DEFihomeService.voiceCallActive = false;
		DEFihomeService.returnToStandBy = false;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		DEFihomeService.outgoingMessage = "";
		DEFihomeService.incomingMessage = "";
		// Only a hint to the runtime to collect now.
		System.gc();
	}

	@SuppressLint("InflateParams")
	@Override
	public boolean onLongClick(View v) {
		SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);

		switch (v.getId()) {
		case R.id.SpeakerSwitch:
			// The field is filled with the current delay each time the dialog opens.
			aecDelayInput = (EditText) aecDelayView.findViewById(R.id.NameEditText);
			aecDelayInput.setText(Integer.toString(aecDelay));
			new AlertDialog.Builder(new ContextThemeWrapper(VoiceCall.this, R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("AEC Delay(ms)")
					.setView(aecDelayView)
					.setPositiveButton(
							R.string.SaveFieldNameCheck,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();
									int delayValue;
									try {
										// A value that is not a number keeps the previous delay.
										delayValue = Integer.parseInt(aecDelayInput.getText().toString());
									} catch (NumberFormatException e) {
										delayValue = aecDelay;
									}
									editor.putInt("AEC_Delay", delayValue);
									editor.apply();
									aecDelay = delayValue;
									// The service gets the new delay too. Each button then
									// detaches the shared view, because a view that still has a
									// parent cannot be placed in the next dialog.
									DEFihomeService.aecDelay = aecDelay;
									((ViewGroup) aecDelayView.getParent()).removeView(aecDelayView);
								}
							})
					.setNegativeButton(
							R.string.Cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((ViewGroup) aecDelayView.getParent()).removeView(aecDelayView);
								}
							}).show();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		DEFihomeService.voiceCallVisible = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!isServiceRunning(DEFihomeService.class)) {
			Intent serviceIntent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				this.startForegroundService(serviceIntent);
			} else {
				this.startService(serviceIntent);
			}
		}
		DEFihomeService.voiceCallVisible = true;
		DEFihomeService.voiceCallActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		int timeoutCount2 = 0;
		DEFihomeService.voiceCallVisible = false;
		DEFihomeService.voiceCallActive = false;
		DEFihomeService.returnToStandBy = false;
		stopRequested = true;
		closing = true;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		System.gc();
		// Bounded at 16 sleeps of 100 ms so the UI thread is not held for long.
		while (cameraFetching) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			if (++timeoutCount2 > 15) {
				break;
			}
		}
		this.finish();
	}
}

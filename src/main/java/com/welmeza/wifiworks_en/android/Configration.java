/*
 * Runs a Wi-Fi setup screen that finds a master device on the local network and stores what it
 * learns in shared preferences. A start tap opens a confirmation dialog, then startAutoConfig,
 * which first tries a TCP exchange with the saved master address on port 51001. If that exchange
 * fails, it sets masterSearchFailed and posts message 5 to mainHandler, which starts
 * listenForMaster. That method waits for an 8-byte UDP broadcast on port 51000 and then starts the
 * TCP exchange again. Both worker threads share the static search flags, the master address array
 * and the server arrays. They report progress only by posting codes to mainHandler, which updates
 * the UI on the main thread.
 */
package com.welmeza.wifiworks_en.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import c.c.a.b_2;

import com.welmeza.wifiworks_en.android.display.ConfigNotifier;
import com.welmeza.wifiworks_en.android.util.LocaleHelper;
import com.welmeza.wifiworks_en.android.display.WifiHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click, checkbox, key-text and b_2 status listener, so all of those callbacks
 * run on this one instance and share its fields.
 */
public class Configration extends Activity implements
		View.OnClickListener, b_2,
		CompoundButton.OnCheckedChangeListener, TextWatcher {
	/**
	 * Created in onCreate and reused by mainHandler, which replaces its text for each progress
	 * step, so later steps overwrite earlier ones instead of queuing more toasts.
	 */
	Toast toast;
	/**
	 * Static, so it holds across instances. It is true while the no-network dialog is showing, and
	 * the timer, onCreate and the Wi-Fi receiver check it so they do not open that dialog again.
	 */
	public static boolean alertShowing;
	/**
	 * Static and shared by both worker threads. True means the TCP exchange with the stored master
	 * failed and UDP listening should run. listenForMaster starts its thread and loops only while
	 * this is true.
	 */
	static boolean masterSearchFailed = false;
	/**
	 * Counts UDP packets that did not match and UDP timeouts. At 10 or more, a message 5 resets it
	 * to 0 and shows the fallback dialog once. More than 30 mismatches in a row end the receive
	 * loop.
	 */
	static int searchAttempts = 0;
	/**
	 * Static text describing the saved master and servers. onCreate rebuilds it from preferences
	 * each time the screen is created.
	 */
	static String masterInfoText;
	private ImageButton helperButton;
	private Button startButton = null;
	private EditText ssidInput = null;
	private EditText passwordInput = null;
	private TextView gatewayText = null;
	private EditText keyInput = null;
	private EditText deviceNameInput = null;
	private ConfigNotifier notifier = null;
	private CheckBox encryptionCheckbox = null;
	private ProgressBar progressBar = null;
	private ProgressBar progressCircle = null;
	private Timer timer = new Timer();
	public boolean wifiConnected = false;
	private TextView remoteAddressText = null;
	/**
	 * Bound to port 51000 for each search pass and closed when the loop exits or in the catch
	 * block, so the next pass can bind the same port again.
	 */
	DatagramSocket s = null;
	/**
	 * A 12-digit string from preferences. The four authorityPart fields hold it sliced into
	 * three-digit decimal parts: characters 0–3, 3–6, 6–9 and 9 to the end.
	 */
	String authorityKey;
	int authorityPart1;
	int authorityPart2;
	int authorityPart3;
	int authorityPart4;
	/**
	 * Created again on each TCP pass. The catch block of that thread closes it.
	 */
	Socket ts = null;
	/**
	 * The four octets of the master address, each 0–255. They are loaded from preferences in
	 * onCreate, overwritten from bytes 4–7 of a matching UDP broadcast, and zeroed by the
	 * clear-data button.
	 */
	int[] masterIp = new int[4];
	String masterIpString = null;
	String masterType;
	/**
	 * Set to false while a configuration run or TCP exchange is in progress. onBackPressed ignores
	 * the back key until it is true again.
	 */
	boolean idle = true;
	/**
	 * Holds unique server codes. Each code is the signed decimal of a type byte followed by the
	 * unsigned decimal of a last address octet. onCreate fills it from saved entries, so a new
	 * scan adds to the previous list rather than replacing it.
	 */
	ArrayList<String> serverCodes = new ArrayList<String>();
	int serverCount = 0;
	String[] serverCodeArray;
	String[] serverTypes;
	String[] serverIps;
	private Button remoteIpSaveButton = null;
	private Button authorityCheckButton = null;
	private Button clearDataButton = null;
	private EditText remoteIpInput = null;
	private EditText remotePortInput = null;
	private EditText authorityKeyInput1 = null;
	private EditText authorityKeyInput2 = null;
	private EditText authorityKeyInput3 = null;
	private EditText authorityKeyInput4 = null;
	String remoteIp;
	String remotePort;
	public boolean running = false;
	private Button reviewNetDataButton = null;
	/**
	 * Makes sure the fallback dialog opens at most once per start tap. The start button resets it
	 * to false.
	 */
	private boolean apFallbackShown = false;
	Button cameraSettingButton = null;
	Button positioningButton = null;
	/**
	 * This flag and tcpConnecting show that a worker thread is running. Both mainHandler case 5
	 * and startAutoConfig check them so that a second UDP or TCP thread is not started.
	 */
	boolean udpSearching = false;
	boolean tcpConnecting = false;
	private Button saveCloudButton = null;
	private EditText cloudIpInput = null;
	private EditText cloudPortInput = null;
	private TextView cloudResultText = null;
	private String cloudIp = "";
	private String cloudPort = "";
	private Button systemSettingButton = null;
	private EditText cloudMessagePortInput = null;
	private String cloudMessagePort = "";
	private Button sendMessageButton = null;
	private Button messageRemoteButton = null;
	private EditText cloudVoicePortInput = null;
	private String cloudVoicePort = "";
	Button masterManualButton = null;

	/**
	 * Runs on the main thread. msg.what is both the step code posted by the worker threads and the
	 * value shown on the progress bar, e.g. code 50 sets the bar to 50.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String string = (String) msg.obj;
			switch (msg.what) {
			case 10:
				progressBar.setProgress(10);
				toast.setText(getResources()
						.getString(R.string.InitializeAutoConfig));
				toast.show();
				break;
			case 25:
				progressBar.setProgress(25);
				toast.setText(getResources().getString(R.string.MasterFound));
				toast.show();
				break;
			case 5:
				progressBar.setProgress(5);
				toast.setText(getResources().getString(R.string.SearchingMaster));
				toast.show();
				// searchAttempts is raised by the UDP thread. This check is reached only when case
				// 5 is posted, so the dialog appears on the first retry after 10 failures.
				if (searchAttempts >= 10) {
					searchAttempts = 0;
					if (!apFallbackShown) {
						showInfoDialog(2);
					}
				}
				// Case 5 is the retry point for both threads: a failed TCP pass or a UDP timeout
				// posts 5, which starts listening again only if neither thread is active.
				if (!udpSearching && !tcpConnecting) {
					listenForMaster();
				}
				break;
			case 30:
				progressBar.setProgress(30);
				break;
			case 35:
				progressBar.setProgress(35);
				toast.setText(getResources().getString(R.string.SearchingOtherServer));
				toast.show();
				// Code 35 is posted once the TCP streams are open, so this dialog appears while
				// the server list is being requested.
				showInfoDialog(1);
				break;
			case 50:
				progressBar.setProgress(50);
				toast.setText(getResources().getString(R.string.SearchingOtherServer));
				toast.show();
				break;
			case 70:
				progressBar.setProgress(70);
				toast.setText(getResources().getString(R.string.SearchingOtherServer));
				toast.show();
				break;
			case 100:
				progressBar.setProgress(100);
				break;
			}
		}
	};
	/**
	 * Created by createSession on each start. stopAutoConfig and the ends of both worker threads
	 * call a() on it.
	 */
	private c.c.a.a_2 ftcSession = null;
	/**
	 * Mirrors the encryption checkbox. createSession reads it to decide whether to pass the key
	 * text to the session.
	 */
	private boolean keyEnabled = false;
	int keyLength = 0;
	/**
	 * Receives the b_2 status codes from the callback a(...). The notifier is shown with that same
	 * number as its id.
	 */
	private Handler helperHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				sendTimeout(8);
				break;
			case 7:
				sendError(7);
				break;
			// Code 6 has no break, so it runs into the empty default.
			case 6:
				sendSuccess(6);
			default:
			}
			// Every message, including an unknown code, ends the running configuration here.
			stopAutoConfig();
		}
	};
	private AlertDialog alertDialog = null;
	/**
	 * Registered in onCreate for four Wi-Fi actions, but only two of them are handled below; the
	 * other two fall through both checks.
	 */
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				@SuppressWarnings("deprecation")
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			    // On a supplicant disconnect, the SSID and gateway fields are cleared. The status
			    // check runs only when no alert is already up, and its result is not used here.
			    if (!connected) {
			    	if (!alertShowing) {
			       	 getWifiHelper().isWifiConnected();
			    	}
			       	ssidInput.setText("");
			       	gatewayText.setText("");
			    }
			}
	    // When the network reaches CONNECTED, the SSID field is locked to the current network and
	    // the gateway field is refreshed.
	    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { 
	    	Parcelable parcel = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        NetworkInfo networkInfo = (NetworkInfo) parcel;
	        int networkType   = networkInfo.getType();
	        if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
	            wifiConnected = true;
	        	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	           	WifiInfo winfo = wifi.getConnectionInfo();
	           	ssidInput.setText(WifiHelper.formatSsid(winfo.getSSID()));
	           	ssidInput.setEnabled(false);
	           	ssidInput.setFocusable(false);
	           	ssidInput.setFocusableInTouchMode(false);
	           	DhcpInfo dhcpInfo = wifi.getDhcpInfo();
	           	int gatewayIp = dhcpInfo.gateway;
	           	int a1 = (gatewayIp & 0x0FF);
	           	int a2 = ((gatewayIp >> 8) & 0x0FF);
	           	int a3 = ((gatewayIp >> 16) & 0x0FF);
	           	int a4 = ((gatewayIp >> 24) & 0x0FF);
	           	String userIp = String.format("%d.%d.%d.%d", a1, a2, a3, a4).toString();
	           	gatewayText.setText(userIp);
	         }
	     }
	  }
	};

	/**
	 * Builds a session from the trimmed SSID, password and device name, plus the gateway address
	 * from WifiHelper. The resulting object reports its status back through the listener passed
	 * in.
	 */
	private c.c.a.a_2 createSession(b_2 listener)
			throws Exception {
		String ssid = ssidInput.getText().toString().trim();
		String passwd = passwordInput.getText().toString().trim();
		String deviceName = deviceNameInput.getText().toString().trim();
		byte[] key = null;
		// A blank device name is replaced by a fixed default name.
		if (deviceName.length() == 0)
			deviceName = "CC300";
		if (keyEnabled) {
			String strKey = keyInput.getText().toString().trim();
			// The key is passed only when encryption is on and the trimmed text is exactly 16
			// characters. In every other case the session gets a null key.
			if (strKey.length() == 16) {
				key = strKey.getBytes();
			}
		}
		return new c.c.a.a_2(listener, passwd, key, getWifiHelper().getGatewayIp(), ssid,
				deviceName);
	}

	/**
	 * The id chooses the dialog. 3 confirms the start, 1 reports that the master was found, 2 is
	 * the fallback notice, 4 is a background error, 5 confirms a full reset, and 6 and 7 report a
	 * rejected or accepted authority key.
	 */
	private void showInfoDialog(int id) {
		String str;
		switch (id) {
		case 3:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder3.setMessage(getResources().getString(
					R.string.StartAutoConfigIntroducing))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("ATTENTION")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Confirming starts configuration only when Wi-Fi is connected.
							// Otherwise checkWifiConnected shows the no-network dialog instead.
							if (checkWifiConnected("bUTTON")) {
								try {
									startAutoConfig();
									progressBar.setProgress(0);
								} catch (Exception e) {
								}
							}
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder3.show();
			break;
		case 1:
			AlertDialog.Builder builder4 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder4.setMessage(
					getResources()
							.getString(
									R.string.MasterFoundPerformServerSearching))
					.setCancelable(false).setIcon(R.drawable.appicon)
					.setTitle("ATTENTION").setPositiveButton("OK", null);
			builder4.show();
			break;
		case 2:
			// Set before the dialog is shown, so mainHandler case 5 does not show this notice
			// again during the same run.
			apFallbackShown = true;
		    AlertDialog.Builder builder5 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder5.setMessage(
					getResources().getString(
							R.string.MasterLostPerformAPInitiated))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("ATTENTION")
					.setPositiveButton("OK", null);
			builder5.show();
			break;
		case 4:
			String str2 = "Background error accured, please fully restart this APP.";
			AlertDialog.Builder builder2 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder2.setMessage(str2).setCancelable(false)
					.setIcon(R.drawable.appicon).setTitle("ATTENTION")
					.setPositiveButton("OK", null);
			builder2.show();
			break;
		case 5:
			str = getResources().getString(R.string.ResetAllMessage);
			String check = getResources().getString(R.string.check);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder.setMessage(str)
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("ATTENTION")
					.setPositiveButton(
							check,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clears every preference in the shared file, then puts the
									// default remote address and port and the key hints back into
									// the input fields.
									SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
											DEFihomeService.prefsName, 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.clear();
									editor.apply();
									remoteIpInput.setText("000.000.000.000");
									remotePortInput.setText("51001");
									authorityKeyInput1
											.setText(R.string.AuthorityKey_Hint);
									authorityKeyInput2
											.setText(R.string.AuthorityKey_Hint);
									authorityKeyInput3
											.setText(R.string.AuthorityKey_Hint);
									authorityKeyInput4
											.setText(R.string.AuthorityKey_Hint);
									try {
										// This sleep runs on the UI thread, so the screen is
										// blocked for 3 seconds before MainScreen opens. onDestroy
										// then writes the in-memory master fields, which the
										// clear-data button has already reset, back into the
										// cleared preferences.
										Thread.sleep(3000);
									} catch (Exception e) {
									}
									Intent mainscreen = new Intent(
											Configration.this, MainScreen.class);
									startActivity(mainscreen);
									finish();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			builder.show();
			break;
		case 6:
			AlertDialog.Builder builder6 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder6.setMessage(
					getResources().getString(R.string.ErrorAuthorityInput))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("ATTENTION")
					.setPositiveButton(
							getResources().getString(R.string.Understood), null);
			builder6.show();
			break;
		case 7:
			AlertDialog.Builder builder7 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			builder7.setMessage(
					getResources()
							.getString(R.string.SuccessAuthorityInput))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle("ATTENTION")
					.setPositiveButton(
							getResources().getString(R.string.Understood), null);
			builder7.show();
		}
	}

	/**
	 * Returns false and opens the no-network dialog through showDialog(2) when WifiHelper reports
	 * no connection. The text argument is not read.
	 */
	private boolean checkWifiConnected(String text) {
		if (!getWifiHelper().isWifiConnected()) {
			alertShowing = true;
			// A notifier is created here as well, so sendError, sendSuccess and sendTimeout find
			// one already present after this path has run.
			notifier = new ConfigNotifier(this);
			showDialog(2);
			return false;
		}
		return true;
	}

	/**
	 * sendError, sendSuccess and sendTimeout differ only in name. Each creates the notifier on
	 * first use and shows the given id.
	 */
	private void sendError(int String_id) {
		if (notifier == null) {
			notifier = new ConfigNotifier(this);
		}
		notifier.show(String_id);
	}

	private void sendSuccess(int String_id) {
		if (notifier == null) {
			notifier = new ConfigNotifier(this);
		}
		notifier.show(String_id);
	}

	private void sendTimeout(int String_id) {
		if (notifier == null) {
			notifier = new ConfigNotifier(this);
		}
		notifier.show(String_id);
	}

	/**
	 * Creates the helper the first time it is needed, so calls made before onCreate reaches
	 * bindViews still get an instance.
	 */
	public WifiHelper getWifiHelper() {
		if (wifiHelper == null) {
			wifiHelper = new WifiHelper(this);
		}
		return wifiHelper;
	}

	private WifiHelper wifiHelper = null;

	/**
	 * The first check runs after 1000 ms, and then every 180000 ms (3 minutes). The work is moved
	 * to the UI thread because showDialog needs it, and the no-network dialog is shown only when
	 * none is already open.
	 */
	void startUpdateTimer() {
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!alertShowing) {
							if (!getWifiHelper().isWifiConnected()) {
							       	showDialog(2);
							}
						}
					}
				});
			}
		}, 1000, 180000);
	}

	/**
	 * Rebuilds each ServerList_StringArray_i from ServerType_(i+1) and ServerIP_(i+1) by putting a
	 * two-digit type code in front of the IP suffix. For example, type "RelayCube" with IP "23"
	 * gives "6823". A type that matches no name leaves that entry unchanged.
	 */
	private void saveServerList(SharedPreferences settings, int serverCount) {
		SharedPreferences.Editor editor = settings.edit();
		// Keys are offset by one: list index i reads the type and IP stored at number i+1, because
		// index 0 of the type and IP keys belongs to the master.
		for (int i = 0; i < serverCount; i++) {
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"ControlCube"))
				editor.putString("ServerList_StringArray_" + i, "65"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"SensorCube"))
				editor.putString("ServerList_StringArray_" + i, "66"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"ComboCube"))
				editor.putString("ServerList_StringArray_" + i, "67"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"RelayCube"))
				editor.putString("ServerList_StringArray_" + i, "68"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"Wallembedded-2P"))
				editor.putString("ServerList_StringArray_" + i, "69"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"Wallembedded-2W"))
				editor.putString("ServerList_StringArray_" + i, "70"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"Wallembedded-4P"))
				editor.putString("ServerList_StringArray_" + i, "71"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"Wallembedded-4W"))
				editor.putString("ServerList_StringArray_" + i, "72"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"ControlUni"))
				editor.putString("ServerList_StringArray_" + i, "73"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"SensorUni"))
				editor.putString("ServerList_StringArray_" + i, "74"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"RelayUni"))
				editor.putString("ServerList_StringArray_" + i, "75"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"PowerUni"))
				editor.putString("ServerList_StringArray_" + i, "76"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"PowerUni Gate"))
				editor.putString("ServerList_StringArray_" + i, "77"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"PowerUni Gate_F"))
				editor.putString("ServerList_StringArray_" + i, "78"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"PowerUni Dimmer"))
				editor.putString("ServerList_StringArray_" + i, "79"
						+ settings.getString("ServerIP_" + (i + 1), null));
			if (settings.getString("ServerType_" + (i + 1), null).equals(
					"UniversalControl"))
				editor.putString("ServerList_StringArray_" + i, "81"
						+ settings.getString("ServerIP_" + (i + 1), null));
		}
		editor.apply();
	}

	/**
	 * Starts a background thread only if masterSearchFailed is already true. The thread waits for
	 * a master broadcast and, once it has one or gives up, hands over to startAutoConfigThread.
	 */
	private void listenForMaster() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String ssid = ssidInput.getText().toString().trim();
				udpSearching = true;
				try {
					int port = 51000;
					byte[] message = new byte[8];
					DatagramPacket p = new DatagramPacket(message, message.length);
					// The socket binds port 51000 fresh on each pass. If binding fails, control
					// goes to the catch block, which counts an attempt and posts 5 again while
					// running.
					s = new DatagramSocket(port);
					// Each receive waits up to 10 s. A timeout throws into the catch block, which
					// raises searchAttempts and, while running, posts 5 to try again.
					s.setSoTimeout(10000);
					// Loops while the master is still missing. The break statements below exit on
					// a match or after more than 30 mismatches.
					while (masterSearchFailed) {
						if (masterSearchFailed == true) {
							// Adds a half-second pause before each receive, on top of the 10 s
							// receive timeout.
							Thread.sleep(500);
							s.receive(p);
							// Master broadcast: 'C' 'M' 0xFF, device type, then its IPv4 address
							if ((((int) message[0]) & 0x00FF) == 0x43
									&& (((int) message[1]) & 0x00FF) == 0x4D
									&& (message[2]) == (byte) 0xFF) {
								searchAttempts = 0;
								if (message[3] == 0x41)
									masterType = "ControlCube";
								else if (message[3] == 0x42)
									masterType = "SensorCube";
								else if (message[3] == 0x43)
									masterType = "ComboCube";
								else if (message[3] == 0x44)
									masterType = "RelayCube";
								else if (message[3] == 0x45)
									masterType = "Wallembedded-2P";
								else if (message[3] == 0x46)
									masterType = "Wallembedded-2W";
								else if (message[3] == 0x47)
									masterType = "Wallembedded-4P";
								else if (message[3] == 0x48)
									masterType = "Wallembedded-4W";
								else if (message[3] == 0x49)
									masterType = "ControlUni";
								else if (message[3] == 0x4A)
									masterType = "SensorUni";
								else if (message[3] == 0x4B)
									masterType = "RelayUni";
								else if (message[3] == 0x4C)
									masterType = "PowerUni";
								else if (message[3] == 0x4D)
									masterType = "PowerUni Gate";
								else if (message[3] == 0x4E)
									masterType = "PowerUni Gate_F";
								else if (message[3] == 0x4F)
									masterType = "PowerUni Dimmer";
								else if (message[3] == 0x50)
									masterType = "CentralUni";
								else
									masterType = "Unknown";
								// Bytes are signed in Java, so each octet is masked with 0xFF. For
								// example, byte -64 becomes 192.
								masterIp[0] = (((int) message[4]) & 0x00FF);
								masterIp[1] = (((int) message[5]) & 0x00FF);
								masterIp[2] = (((int) message[6]) & 0x00FF);
								masterIp[3] = (((int) message[7]) & 0x00FF);
								String masterName = "Master" + masterType
										+ masterIp[0] + "." + masterIp[1] + "."
										+ masterIp[2] + "." + masterIp[3];
								mainHandler.sendMessage(mainHandler
										.obtainMessage(25));
								// Clearing the flag here lets the TCP thread started below run its
								// exchange instead of returning at once.
								masterSearchFailed = false;
								SharedPreferences settings = DEFihomeService.appContext.
										getSharedPreferences(DEFihomeService.prefsName, 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("MasterType", masterType);
								editor.putInt("MasterIP_0", masterIp[0]);
								editor.putInt("MasterIP_1", masterIp[1]);
								editor.putInt("MasterIP_2", masterIp[2]);
								editor.putInt("MasterIP_3", masterIp[3]);
								// serverCount still holds the count from before this scan. The TCP
								// exchange stores the new count afterwards.
								editor.putInt("NumberOfServers", serverCount);
								editor.putString("ServerType_0", masterType);
								editor.putString("ServerIP_0", "0");
								editor.putString("NetSSID", ssid);
								editor.apply();
								// Leaves the receive loop on the first matching broadcast,
								// skipping the mismatch count below.
								break;
							} else {
								searchAttempts++;
								// After more than 30 mismatches the loop stops while
								// masterSearchFailed is still true. The TCP thread then returns at
								// once and posts 5, which starts listening again.
								if (searchAttempts > 30) {
									break;
								} else {
									Thread.sleep(1000);
								}
							}
						}
					}
					// Closes the socket before handing over, so the next pass can bind port 51000
					// again. The TCP thread starts only if one is not already connecting.
					s.close();
					Thread.sleep(1000);
					idle = true;
					udpSearching = false;
					if (!tcpConnecting)
						startAutoConfigThread();
				} catch (Exception e) {
					// Any socket failure or receive timeout ends up here. The attempt is counted
					// and the search flag is cleared so that case 5 can start a new pass.
					s.close();
					idle = true;
					searchAttempts++;
					udpSearching = false;
					// While a run is active, posting 5 repeats the search. Otherwise, a() is
					// called on the session and the thread ends after a 2 s pause.
					if (running) {
						mainHandler.sendMessage(mainHandler.obtainMessage(5));
					} else {
						try {
							if (ftcSession != null) {
								ftcSession.a();
							}
							Thread.sleep(2000);
						} catch (Exception exe) {
						}
					}
				}
			}
		});
		// The thread is created in every case but started only when a search is needed.
		if (masterSearchFailed)
			thread.start();
	}

	/**
	 * Connects to the stored master, requests the server list, decodes and saves it, then opens
	 * the next screen. On any failure it falls back to UDP listening by setting masterSearchFailed
	 * and posting 5.
	 */
	private void startAutoConfigThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String ssid = ssidInput.getText().toString().trim();
				tcpConnecting = true;
				try {
					// If the master is still unknown, the thread posts 5 so that listenForMaster
					// runs, and returns without opening a socket.
					if (masterSearchFailed == false) {
					} else {
						tcpConnecting = false;
						mainHandler.sendMessage(mainHandler.obtainMessage(5));
						return;
					}
					byte[] tcpOut = new byte[8];
					byte[] tcpIn = new byte[8];
					// From here until the catch or the end of the thread, idle is false, so the
					// back key is ignored during the exchange.
					idle = false;
					masterSearchFailed = false;
					ts = new Socket();
					masterIpString = Integer.toString(masterIp[0]) + "."
							+ Integer.toString(masterIp[1]) + "."
							+ Integer.toString(masterIp[2]) + "."
							+ Integer.toString(masterIp[3]);
					mainHandler.sendMessage(mainHandler.obtainMessage(10));
					// The connection uses the saved master address on port 51001 and gives up
					// after 8 s. On failure the outer catch switches to UDP search.
					ts.connect(new InetSocketAddress(masterIpString, 51001), 8000);
					// Each read below waits at most 6 s. A read timeout ends only the current
					// inner reply loop.
					ts.setSoTimeout(6000);
					mainHandler.sendMessage(mainHandler.obtainMessage(30));
					OutputStream os = ts.getOutputStream();
					InputStream is = ts.getInputStream();
					mainHandler.sendMessage(mainHandler.obtainMessage(35));
					SharedPreferences settings = DEFihomeService.appContext.
							getSharedPreferences(DEFihomeService.prefsName, 0);
					authorityKey = settings.getString("AuthorityKey",
							"000000000000");
					// Reloads the key in case it was changed on this screen since onCreate. It is
					// sliced into four three-digit numbers.
					authorityPart1 = Integer.parseInt(
							authorityKey.substring(0, 3), 10);
					authorityPart2 = Integer.parseInt(
							authorityKey.substring(3, 6), 10);
					authorityPart3 = Integer.parseInt(
							authorityKey.substring(6, 9), 10);
					authorityPart4 = Integer.parseInt(
							authorityKey.substring(9), 10);
					// Server list request: 'M' 'C' 0xFF, the four authority key parts, 0xFF
					tcpOut[0] = 0x4D;
					tcpOut[1] = 0x43;
					tcpOut[2] = (byte) 0xFF;
					// Each part is cut down to one byte by the cast. For example, part 255 becomes
					// 0xFF and part 300 becomes 300−256 = 44.
					tcpOut[3] = (byte) authorityPart1;
					tcpOut[4] = (byte) authorityPart2;
					tcpOut[5] = (byte) authorityPart3;
					tcpOut[6] = (byte) authorityPart4;
					tcpOut[7] = (byte) 0xFF;
					try {
						// The request is sent three times, one second apart. Replies are read
						// after each send, so a device that misses one request can still answer a
						// later one.
						for (int i = 0; i <= 2; i++) {
							Thread.sleep(1000);
							os.write(tcpOut);
							mainHandler.sendMessage(mainHandler
									.obtainMessage(50));
							// Reads up to 200 replies of 8 bytes each. The first read error or
							// timeout breaks out and the request is sent again.
							for (int j = 0; j < 200; j++) {
								try {
									// The return value of read is not checked, so a short read
									// leaves bytes from the previous reply in the tail of tcpIn.
									is.read(tcpIn);
								} catch (Exception ex) {
									break;
								}
								if ((((int) tcpIn[0]) & 0x00FF) == 0x43
										&& (((int) tcpIn[1]) & 0x00FF) == 0x4D) {
									// The type byte stays signed while the octet is masked. For
									// example, bytes 0x41 and 0x14 give "65" + "20" = "6520": type
									// code 65 with last octet 20.
									String code = Integer.toString(tcpIn[2])
											+ Integer.toString(tcpIn[3] & 0x0FF);
									// Duplicate codes from repeated replies or from earlier saved
									// lists are added only once.
									if (!serverCodes.contains(code))
										serverCodes.add(code);
								}
							}
						}
						// After the three request rounds, a closing frame carrying the same key
						// bytes is sent before the socket is closed.
						Thread.sleep(1500);
						// Ends the server list exchange
						tcpOut[0] = 0x4F;
						tcpOut[1] = 0x43;
						tcpOut[2] = 0x00;
						tcpOut[3] = (byte) authorityPart1;
						tcpOut[4] = (byte) authorityPart2;
						tcpOut[5] = (byte) authorityPart3;
						tcpOut[6] = (byte) authorityPart4;
						tcpOut[7] = (byte) 0xFF;
						os.write(tcpOut);
						ts.close();
						is.close();
						os.flush();
						os.close();
					} catch (Exception e) {
					}
					mainHandler.sendMessage(mainHandler.obtainMessage(70));
					// Decodes whatever was collected, even if the exchange above failed part way,
					// since its exceptions are ignored.
					serverCount = serverCodes.size();
					serverCodeArray = serverCodes.toArray(new String[0]);
					String scanResultList = "";
					serverTypes = new String[serverCount];
					serverIps = new String[serverCount];
					if (serverCount > 0) {
						for (int i = 0; i < serverCount; i++) {
							// The first two characters of a code pick the type name, and the rest
							// becomes the last address octet. For example, "6823" gives RelayCube
							// at masterIp[0..2] followed by ".23".
							if (serverCodeArray[i].substring(0, 2).equals("65"))
								serverTypes[i] = "ControlCube";
							else if (serverCodeArray[i].substring(0, 2)
									.equals("66"))
								serverTypes[i] = "SensorCube";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"67"))
								serverTypes[i] = "ComboCube";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"68"))
								serverTypes[i] = "RelayCube";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"69"))
								serverTypes[i] = "Wallembedded-2P";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"70"))
								serverTypes[i] = "Wallembedded-2W";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"71"))
								serverTypes[i] = "Wallembedded-4P";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"72"))
								serverTypes[i] = "Wallembedded-4W";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"73"))
								serverTypes[i] = "ControlUni";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"74"))
								serverTypes[i] = "SensorUni";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"75"))
								serverTypes[i] = "RelayUni";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"76"))
								serverTypes[i] = "PowerUni";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"77"))
								serverTypes[i] = "PowerUni Gate";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"78"))
								serverTypes[i] = "PowerUni Gate_F";
							else if (serverCodeArray[i].substring(0, 2).equals(
									"79"))
								serverTypes[i] = "PowerUni Dimmer";
							else
								serverTypes[i] = "Unknown";
							// Servers share the first three octets of the master, so only the last
							// octet is kept for each one.
							serverIps[i] = serverCodeArray[i].substring(2);
							scanResultList = scanResultList + "Server no."
									+ (i + 1) + ": " + serverTypes[i] + masterIp[0] + "."
									+ masterIp[1] + "." + masterIp[2] + "."
									+ serverIps[i] + "\n";
						}
					}
					mainHandler
							.sendMessage(mainHandler
									.obtainMessage(
											1,
											"MasterIP: "
													+ masterIp[0]
													+ "."
													+ masterIp[1]
													+ "."
													+ masterIp[2]
													+ "."
													+ masterIp[3]
													+ "\nNumber of server(s): "
													+ serverCount + "\n"
													+ scanResultList));
					mainHandler.sendMessage(mainHandler.obtainMessage(100));
					// Saves the master and the full server list. Server entries use numbers
					// 1..serverCount for type and IP, and 0..serverCount−1 for the combined code
					// list.
					SharedPreferences oSettings = DEFihomeService.appContext.
							getSharedPreferences(DEFihomeService.prefsName, 0);
					SharedPreferences.Editor oEditor = oSettings.edit();
					oEditor.putString("MasterType", masterType);
					oEditor.putInt("MasterIP_0", masterIp[0]);
					oEditor.putInt("MasterIP_1", masterIp[1]);
					oEditor.putInt("MasterIP_2", masterIp[2]);
					oEditor.putInt("MasterIP_3", masterIp[3]);
					oEditor.putInt("NumberOfServers", serverCount);
					oEditor.putString("ServerType_0", masterType);
					oEditor.putString("ServerIP_0", "0");
					oEditor.putString("NetSSID", ssid);
					if (serverCount > 0) {
						for (int i = 1; i <= serverCount; i++) {
							oEditor.putString("ServerType_" + i,
									serverTypes[i - 1]);
							oEditor.putString("ServerIP_" + i,
									serverIps[i - 1]);
							oEditor.putString("ServerList_StringArray_"
									+ (i - 1), serverCodeArray[i - 1]);
						}
					}
					oEditor.apply();
					// After saving, a() is called on the session, and the thread waits 2 s before
					// resetting its flags and opening the next screen.
					if (ftcSession != null)
						ftcSession.a();
					Thread.sleep(2000);
					idle = true;
					masterSearchFailed = false;
					tcpConnecting = false;
					// A CentralUni master lists no stations: its serial devices are set up next.
					Intent mainscreen = new Intent(Configration.this,
							"CentralUni".equals(masterType) ? CentralUniSetting.class : MainScreen.class);
					startActivity(mainscreen);
					finish();
				} catch (Exception e) {
					try {
						ts.close();
					} catch (Exception ex) {
					}
					// Setting the flag before posting 5 lets the case-5 handler start
					// listenForMaster, whose thread runs only while this is true.
					masterSearchFailed = true;
					tcpConnecting = false;
					mainHandler.sendMessage(mainHandler.obtainMessage(5));
					idle = true;
				}
			}
		});
		thread.start();
	}

	/**
	 * Looks up every view from the configration layout, so it must run after setContentView. It
	 * also needs masterType loaded from preferences beforehand.
	 */
	private void bindViews() {
		startButton = (Button) findViewById(R.id.config_start_button);
		helperButton = (ImageButton) findViewById(R.id.Helper);
		ssidInput = (EditText) findViewById(R.id.config_ssid_input);
		passwordInput = (EditText) findViewById(R.id.config_passwd_input);
		gatewayText = (TextView) findViewById(R.id.config_gateway_input);
		gatewayText.setOnClickListener(this);
		gatewayText.setClickable(true);
		keyInput = (EditText) findViewById(R.id.config_key_input);
		deviceNameInput = (EditText) findViewById(R.id.config_device_name_input);
		progressBar = (ProgressBar) findViewById(R.id.config_progress);
		progressCircle = (ProgressBar) findViewById(R.id.config_progress_circle);
		encryptionCheckbox = (CheckBox) findViewById(R.id.config_key_checkbox);
		// The checkbox starts unchecked on every launch, which keeps the key field disabled until
		// the user turns encryption on.
		encryptionCheckbox.setChecked(false);
		encryptionCheckbox.setOnCheckedChangeListener(this);
		keyInput.addTextChangedListener(this);
		remoteIpSaveButton = (Button) findViewById(R.id.RemoteIPSave);
		authorityCheckButton = (Button) findViewById(R.id.AuthorityKeyCheckButton);
		reviewNetDataButton = (Button) findViewById(R.id.ReviewNetData);
		clearDataButton = (Button) findViewById(R.id.ClearUserDataButton);
		remoteIpInput = (EditText) findViewById(R.id.RemoteIPText);
		remotePortInput = (EditText) findViewById(R.id.RemotePort);
		remoteAddressText = (TextView) findViewById(R.id.RemoteAddress_show);
		authorityKeyInput1 = (EditText) findViewById(R.id.AuthorityKey_1EditText);
		authorityKeyInput2 = (EditText) findViewById(R.id.AuthorityKey_2EditText);
		authorityKeyInput3 = (EditText) findViewById(R.id.AuthorityKey_3EditText);
		authorityKeyInput4 = (EditText) findViewById(R.id.AuthorityKey_4EditText);
		cameraSettingButton = (Button) findViewById(R.id.CameraSetting);
		positioningButton = (Button) findViewById(R.id.PositioningSetting);
		saveCloudButton = (Button) findViewById(R.id.SaveCloudSetting);
		cloudIpInput = (EditText) findViewById(R.id.CloudIPSetting);
		cloudPortInput = (EditText) findViewById(R.id.CloudPort);
		cloudResultText = (TextView) findViewById(R.id.CloudSettingResult);
		systemSettingButton = (Button) findViewById(R.id.SystemSetting);
		cloudMessagePortInput = (EditText) findViewById(R.id.CloudMessagePort);
		sendMessageButton = (Button) findViewById(R.id.SendMessageSetting);
		messageRemoteButton = (Button) findViewById(R.id.MessageRemoteControlSetting);
		cloudVoicePortInput = (EditText) findViewById(R.id.CloudVoicePort);
		if (!encryptionCheckbox.isChecked()) {
			keyInput.setEnabled(false);
			keyInput.setFocusable(false);
		}
		// The camera settings button is shown only when a master type is known.
		if (masterType.equals("Unknown")) {
			cameraSettingButton.setVisibility(Button.INVISIBLE);
		} else {
			cameraSettingButton.setVisibility(Button.VISIBLE);
		}
		masterManualButton = (Button) findViewById(R.id.MasterManualSetting);
	}

	private void setClickListeners() {
		startButton.setOnClickListener(this);
		helperButton.setOnClickListener(this);
		remoteIpSaveButton.setOnClickListener(this);
		clearDataButton.setOnClickListener(this);
		authorityCheckButton.setOnClickListener(this);
		reviewNetDataButton.setOnClickListener(this);
		cameraSettingButton.setOnClickListener(this);
		positioningButton.setOnClickListener(this);
		saveCloudButton.setOnClickListener(this);
		systemSettingButton.setOnClickListener(this);
		sendMessageButton.setOnClickListener(this);
		messageRemoteButton.setOnClickListener(this);
		masterManualButton.setOnClickListener(this);
	}

	/**
	 * Fills the fields from the values read in onCreate. The SSID field is locked only when
	 * WifiHelper reports a non-empty SSID.
	 */
	private void restoreFields() {
		String ssid = getWifiHelper().getSsid();
		if ((ssid != null) && (ssid.length() > 0)) {
			WifiHelper wifiHelper = getWifiHelper();
			String userSsid = wifiHelper.getSsid();
			ssidInput.setText(userSsid);
			ssidInput.setEnabled(false);
			ssidInput.setFocusable(false);
			ssidInput.setFocusableInTouchMode(false);
		}
		WifiHelper wifiHelper = getWifiHelper();
		String userIp = wifiHelper.getGatewayIp();
		gatewayText.setText(userIp);
		remoteIpInput.setText(remoteIp);
		remotePortInput.setText(remotePort);
		// A key part below 100 is shown as an empty box instead of a short number. For example, a
		// stored part of 042 gives 42, which is displayed blank.
		if (authorityPart1 < 100) {
			authorityKeyInput1.setText("");
		} else {
			authorityKeyInput1.setText(Integer.toString(authorityPart1));
		}
		if (authorityPart2 < 100) {
			authorityKeyInput2.setText("");
		} else {
			authorityKeyInput2.setText(Integer.toString(authorityPart2));
		}
		if (authorityPart3 < 100) {
			authorityKeyInput3.setText("");
		} else {
			authorityKeyInput3.setText(Integer.toString(authorityPart3));
		}
		if (authorityPart4 < 100) {
			authorityKeyInput4.setText("");
		} else {
			authorityKeyInput4.setText(Integer.toString(authorityPart4));
		}
		cloudIpInput.setText(cloudIp);
		cloudPortInput.setText(cloudPort);
		cloudMessagePortInput.setText(cloudMessagePort);
		cloudVoicePortInput.setText(cloudVoicePort);
	}

	/**
	 * Back is ignored while a run or exchange is in progress. Otherwise it always returns to
	 * MainScreen rather than the previous screen.
	 */
	@Override
	public void onBackPressed() {
		if (!idle) {
			return;
		}
		Intent mainscreen = new Intent(Configration.this, MainScreen.class);
		startActivity(mainscreen);
		finish();
	}

	/**
	 * A single settings editor is prepared for all branches. Only the branches that write to it
	 * call apply.
	 */
	@Override
	public void onClick(View v) {
		Intent mainscreen;
		Intent intent2 = null;
		String key;
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, 0);
		SharedPreferences.Editor editor = settings.edit();
		// id holds the dialog number passed to showInfoDialog in each branch.
		int id = 3;
		switch (v.getId()) {
		case R.id.Helper:
			Uri uri = Uri
					.parse("http://www.device-vendor.example/cht/reservation.php?s=2");
			Intent helperIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(helperIntent);
			break;
		case R.id.config_start_button:
			// When idle, the tap only opens the confirmation dialog. Its OK button is what calls
			// startAutoConfig.
			if (!running) {
				id = 3;
				showInfoDialog(id);
				apFallbackShown = false;
			}
			// When already running, the tap reaches startAutoConfig, which stops the run through
			// its else branch. An exception shows error dialog 4.
			if (!running) {
				return;
			}
			id = 4;
			try {
				startAutoConfig();
			} catch (Exception e) {
				id = 4;
				showInfoDialog(id);
			}
			break;
		// Each of the four boxes must hold a number of at least 100. A box that is blank, not
		// numeric or too small is marked red and shows dialog 6, so up to four dialogs can open.
		case R.id.AuthorityKeyCheckButton:
			try {
				if (Integer.parseInt(authorityKeyInput1.getText().toString()) < 100) {
					authorityKeyInput1
							.setBackgroundResource(R.drawable.edittext_box_ng);
					id = 6;
					showInfoDialog(id);
				}
			} catch (Exception e) {
				authorityKeyInput1
						.setBackgroundResource(R.drawable.edittext_box_ng);
				id = 6;
				showInfoDialog(id);
			}
			try {
				if (Integer.parseInt(authorityKeyInput2.getText().toString()) < 100) {
					authorityKeyInput2
							.setBackgroundResource(R.drawable.edittext_box_ng);

					id = 6;
					showInfoDialog(id);
				}
			} catch (Exception e) {
				authorityKeyInput2
						.setBackgroundResource(R.drawable.edittext_box_ng);
				id = 6;
				showInfoDialog(id);
			}
			try {
				if (Integer.parseInt(authorityKeyInput3.getText().toString()) < 100) {
					authorityKeyInput3
							.setBackgroundResource(R.drawable.edittext_box_ng);
					id = 6;
					showInfoDialog(id);
				}
			} catch (Exception e) {
				authorityKeyInput3
						.setBackgroundResource(R.drawable.edittext_box_ng);
				id = 6;
				showInfoDialog(id);
			}
			try {
				if (Integer.parseInt(authorityKeyInput4.getText().toString()) < 100) {
					authorityKeyInput4
							.setBackgroundResource(R.drawable.edittext_box_ng);
					id = 6;
					showInfoDialog(id);
				}
			} catch (Exception e) {
				authorityKeyInput4
						.setBackgroundResource(R.drawable.edittext_box_ng);
				id = 6;
				showInfoDialog(id);
			}
			// The key is saved only when all four parts pass. The four texts are joined as typed,
			// e.g. "123" "456" "789" "101" gives "123456789101".
			try {
				if ((Integer.parseInt(authorityKeyInput1.getText()
						.toString()) >= 100)
						&& (Integer.parseInt(authorityKeyInput2.getText()
								.toString()) >= 100)
						&& (Integer.parseInt(authorityKeyInput3.getText()
								.toString()) >= 100)
						&& (Integer.parseInt(authorityKeyInput4.getText()
								.toString()) >= 100)) {
					key = authorityKeyInput1.getText().toString()
							+ authorityKeyInput2.getText().toString()
							+ authorityKeyInput3.getText().toString()
							+ authorityKeyInput4.getText().toString();
					authorityKey = key;
					editor.putString("AuthorityKey", authorityKey);
					editor.apply();
					authorityKeyInput1.setBackgroundColor(Color.GREEN);
					authorityKeyInput2.setBackgroundColor(Color.GREEN);
					authorityKeyInput3.setBackgroundColor(Color.GREEN);
					authorityKeyInput4.setBackgroundColor(Color.GREEN);

					id = 7;
					showInfoDialog(id);
				}
			} catch (Exception e) {
			}
			break;
		case R.id.ReviewNetData:
			Intent intent1 = new Intent(Configration.this, NetData.class);
			startActivity(intent1);
			break;
		case R.id.CameraSetting:
			intent2 = new Intent(Configration.this, CameraListScreen.class);
			startActivity(intent2);
			break;
		case R.id.PositioningSetting:
			intent2 = new Intent(Configration.this, PositioningSettingScreen.class);
			startActivity(intent2);
			break;
		// Stores the remote address and port exactly as typed, with no format check, and echoes
		// them under the fields.
		case R.id.RemoteIPSave:
			String ip = remoteIpInput.getText().toString();
			remoteIp = ip;
			String port = remotePortInput.getText().toString();
			remotePort = port;
			editor.putString("RemoteIP", ip);
			editor.putString("RemotePort", port);
			editor.apply();
			remoteAddressText.setText(getResources().getString(
					R.string.SaveRemoteAddress)
					+ ip + ":" + port);
			break;
		// Resets the in-memory master data right away. The stored preferences are cleared only if
		// the user confirms dialog 5.
		case R.id.ClearUserDataButton:
			serverCount = 0;
			masterType = "Unknown";
			masterIp[0] = 0;
			masterIp[1] = 0;
			masterIp[2] = 0;
			masterIp[3] = 0;
			id = 5;
			showInfoDialog(id);
			break;
		// Saves the four cloud fields as typed and echoes them as ip:port :messagePort :voicePort.
		case R.id.SaveCloudSetting:
			editor.putString("CloudIP", cloudIpInput.getText().toString());
			editor.putString("CloudPort", cloudPortInput.getText().toString());
			editor.putString("CloudMessagePort", cloudMessagePortInput.getText()
					.toString());
			editor.putString("CloudVoicePort", cloudVoicePortInput.getText()
					.toString());
			editor.apply();
			cloudResultText.setText(getResources().getString(
					R.string.SaveCloudAddress)
					+ cloudIpInput.getText().toString()
					+ ":"
					+ cloudPortInput.getText().toString()
					+ " :"
					+ cloudMessagePortInput.getText().toString()
					+ " :"
					+ cloudVoicePortInput.getText().toString());
			break;
		case R.id.SystemSetting:
			// Without storage permission, the click only asks for it and returns. This class opens
			// SystemSetting only from a later click once permission has been granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(Configration.this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE }, 2);
				return;
			}
			intent2 = new Intent(Configration.this, SystemSetting.class);
			startActivity(intent2);
			finish();
			break;
		case R.id.SendMessageSetting:
			intent2 = new Intent(Configration.this, SendMessageSetting.class);
			startActivity(intent2);
			break;
		case R.id.MessageRemoteControlSetting:
			intent2 = new Intent(Configration.this,
					MessageRemoteControlSetting.class);
			startActivity(intent2);
			break;
		// This branch and SystemSetting finish this screen after starting the next one. The other
		// setting screens keep it on the back stack.
		case R.id.MasterManualSetting:
			mainscreen = new Intent(Configration.this, MasterManualSetting.class);
			startActivity(mainscreen);
			finish();
			break;
		// Tapping the gateway field asks whether to save the shown gateway address under
		// VOIP_GateWayIP.
		case R.id.config_gateway_input:
			String title = "VOIP Server";
			String point = getResources().getString(R.string.SaveVOIPgateway);
			String confirm = getResources().getString(R.string.Yes);
			String cancel = getResources().getString(R.string.No);
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
			dialog.setMessage(point)
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences shared = DEFihomeService.appContext.getSharedPreferences(
									DEFihomeService.prefsName, 0);
							SharedPreferences.Editor editor = shared.edit();
							editor.putString("VOIP_GateWayIP",
									gatewayText.getText().toString());
							editor.apply();
							Toast.makeText(
									Configration.this,
									title
											+ " "
											+ getResources().getString(
													R.string.HaveSaved),
									Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
		}
	}

	/**
	 * With encryption on, start is enabled only when the key is exactly 16 characters long. With
	 * encryption off, the key field is disabled, but the start button's state is left unchanged.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		keyEnabled = checked;
		if (checked) {
			if (keyInput.length() != 16) {
				startButton.setEnabled(false);
				startButton.getBackground().setAlpha(150);
			} else {
				startButton.setEnabled(true);
				startButton.getBackground().setAlpha(255);
			}
			keyInput.setEnabled(true);
			keyInput.setFocusable(true);
			keyInput.setFocusableInTouchMode(true);
			// The key field is recolored along with its enabled state, so its appearance matches
			// whether it can be edited.
			keyInput.setTextColor(getResources().getColor(R.color.black));
		} else {
			keyInput.setEnabled(false);
			keyInput.setFocusable(false);
			keyInput.setFocusableInTouchMode(false);
			keyInput.setTextColor(getResources().getColor(
					R.color.disabled_text_color));
		}
	}

	/**
	 * Works as a toggle. When idle it sets up and starts a run, and when already running it stops
	 * the run.
	 */
	private void startAutoConfig() {
		if (!running) {
			running = true;
			idle = false;
			startButton.setText(getResources().getString(R.string.stop_label));
				try {
						ftcSession = createSession(this);
				} catch (Exception e) {
				}
			// The session is started before the worker thread, so its work runs alongside the
			// master search.
			ftcSession.b();
			startButton.setBackgroundResource(R.drawable.selection_focus_btn);
			progressBar.setVisibility(View.VISIBLE);
			progressCircle.setVisibility(View.VISIBLE);
			// The run starts by assuming the saved master is valid. The TCP thread tries it first,
			// and UDP search follows only if that fails.
			masterSearchFailed = false;
			if (!udpSearching && !tcpConnecting)
				startAutoConfigThread();
		} else {
			if (ftcSession != null)
				stopAutoConfig();
		}
	}

	/**
	 * Has effect only while running, so the repeated calls from onStop and helperHandler are
	 * harmless. It resets the button and progress views, calls a() on the session, and saves the
	 * master and server data.
	 */
	private void stopAutoConfig() {
		if (running) {
		try {
			running = false;
			startButton.setText(getResources().getString(R.string.start_label));
			startButton.setBackgroundResource(R.drawable.selection);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
				progressCircle.setVisibility(View.INVISIBLE);
			}
				ftcSession.a();
			// Writes the same master keys as onDestroy. The server list is written only when the
			// count is above 0.
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
					DEFihomeService.prefsName, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("MasterType", masterType);
			editor.putInt("MasterIP_0", masterIp[0]);
			editor.putInt("MasterIP_1", masterIp[1]);
			editor.putInt("MasterIP_2", masterIp[2]);
			editor.putInt("MasterIP_3", masterIp[3]);
			editor.putInt("NumberOfServers", serverCount);
			if (serverCount > 0) {
				for (int i = 1; i <= serverCount; i++) {
					editor.putString("ServerType_" + i, serverTypes[i - 1]);
					editor.putString("ServerIP_" + i, serverIps[i - 1]);
				}
			}
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	@Override
	public void afterTextChanged(Editable string) {
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int n, int n1,
			int n2) {
	}

	/**
	 * Re-checks the 16-character rule on each keystroke while encryption is on, keeping the start
	 * button in step with the key length.
	 */
	@Override
	public void onTextChanged(CharSequence charSequence, int n, int n1, int n2) {
		if (encryptionCheckbox.isChecked()) {
			keyLength = keyInput.getText().length();
			if (keyLength == 16) {
				startButton.setEnabled(true);
				startButton.getBackground().setAlpha(255);
			} else {
				startButton.setEnabled(false);
				startButton.getBackground().setAlpha(150);
			}
		}
	}

	/**
	 * The b_2 status callback may run off the main thread, so it only posts a code (8, 7 or 6) to
	 * helperHandler, which then updates the UI.
	 */
	@Override
	public void a(b_2.a_2 status, Exception exception) {
		// The try absorbs the NullPointerException raised when a status arrives without an
		// exception.
		try {
			exception.printStackTrace();
		} catch (Exception exc) {
		}
		switch (status) {
		case FTC_TIMEOUT:
			helperHandler.sendEmptyMessage(8);
			break;
		case FTC_ERROR:
			helperHandler.sendEmptyMessage(7);
			break;
		case FTC_SUCCESS:
			helperHandler.sendEmptyMessage(6);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reapplies the saved locale after a configuration change so that resource strings keep the
	 * chosen language.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.apply(getApplicationContext());
	}

	/**
	 * The order matters. Preferences are read first, then the layout is set, views are bound,
	 * saved values are restored, the timer starts and the receiver is registered last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected preferences name, the screen redirects to FieldSelectScreen and stops
		// before any preferences are read.
		if (DEFihomeService.prefsName == null) {
			Intent intent = new Intent(this, FieldSelectScreen.class);
			startActivity(intent);
			finish();
			return;
		}
		// The background service is stopped while this screen is in use.
		stopService(new Intent(this, DEFihomeService.class));
		toast = Toast.makeText(
				Configration.this,
				getResources().getString(R.string.ConfigWellcome),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, 0);
		// The same three-digit slicing as the TCP thread. A stored key shorter than 12 digits
		// would throw here.
		authorityKey = settings.getString("AuthorityKey", "000000000000");
		authorityPart1 = Integer.parseInt(authorityKey.substring(0, 3), 10);
		authorityPart2 = Integer.parseInt(authorityKey.substring(3, 6), 10);
		authorityPart3 = Integer.parseInt(authorityKey.substring(6, 9), 10);
		authorityPart4 = Integer.parseInt(authorityKey.substring(9), 10);
		masterIp[0] = settings.getInt("MasterIP_0", 0);
		masterIp[1] = settings.getInt("MasterIP_1", 0);
		masterIp[2] = settings.getInt("MasterIP_2", 0);
		masterIp[3] = settings.getInt("MasterIP_3", 0);
		masterType = settings.getString("MasterType", "Unknown");
		serverCount = settings.getInt("NumberOfServers", 0);
		// The arrays are sized from the stored count so that the loop below can fill indexes
		// 0..serverCount−1.
		serverCodeArray = new String[serverCount];
		serverTypes = new String[serverCount];
		serverIps = new String[serverCount];
		String showMastername = getResources().getString(R.string.Master);
		String showServername = new String();
		String showServerNumber;
		if (serverCount > 0) {
			// Combined codes are rebuilt from the stored types and IPs before they are read back,
			// so serverCodes starts from entries that match them.
			saveServerList(settings, serverCount);
			for (int i = 1; i <= serverCount; i++) {
				serverTypes[i - 1] = settings.getString("ServerType_" + i,
						null);
				serverIps[i - 1] = settings.getString("ServerIP_" + i, null);
				showServername = showServername + serverTypes[i - 1] + "  IP:"
						+ masterIp[0] + "." + masterIp[1] + "."
						+ masterIp[2] + "." + serverIps[i - 1] + "\n";
				// A missing combined code falls back to "00000".
				serverCodeArray[i - 1] = settings.getString("ServerList_StringArray_" + (i - 1), "00000");
				serverCodes.add(serverCodeArray[i - 1]);
			}
			showServerNumber = getResources()
					.getString(R.string.ServerDataBelow) + ":\n"
					+ showServername;
		} else {
			showServerNumber = getResources().getString(R.string.NoServer);
		}
		masterInfoText = showMastername + ": \n" + masterType + "  IP:"
				+ masterIp[0] + "." + masterIp[1] + "." + masterIp[2] + "."
				+ masterIp[3] + "\n\n"
				+ getResources().getString(R.string.HaveScanned) + " "
				+ serverCount + " "
				+ getResources().getString(R.string.NumberOfServers) + "\n"
				+ showServerNumber;
		// Each remote and cloud value falls back to a fixed default when it has never been saved.
		remoteIp = settings.getString("RemoteIP", "000.000.000.000");
		remotePort = settings.getString("RemotePort", "51001");
		authorityKey = settings.getString("AuthorityKey", "000000000000");
		cloudIp = settings.getString("CloudIP", "000.000.000.000");
		cloudPort = settings.getString("CloudPort",
				"51100");
		cloudMessagePort = settings.getString("CloudMessagePort",
				"50100");
		cloudVoicePort = settings.getString("CloudVoicePort",
				"52100");
		LocaleHelper.apply(this);
		// The locale is applied before the layout is inflated, so the views load strings in the
		// chosen language.
		setContentView(R.layout.configration);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs before bindViews. Its dialog does not use the input fields, so it can appear before
		// they are bound.
		if (!wifiConnected && !alertShowing) {
			checkWifiConnected("ONCREATE");
		}
		bindViews();
		setClickListeners();
		restoreFields();
		startUpdateTimer();
		// The receiver is registered after the views are bound, because onReceive writes to
		// ssidInput and gatewayText.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	/**
	 * Any previous dialog is dismissed first. For id 2, a fresh dialog is built and shown here.
	 * super returns null, so the activity caches nothing and every showDialog(2) runs this method
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		} catch (Exception e) {
			;
		}
		
		// The OK button clears alertShowing, which lets the timer and receiver check the network
		// again.
		if (id == 2) {
			alertShowing = true;
			AlertDialog.Builder dialogBuilder = 
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)); 
			dialogBuilder.setCancelable(true)
					.setTitle(
							getResources().getString(
									R.string.alert_cc3x_title))
					.setMessage(
							getResources().getString(
									R.string.alert_no_network_title))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertShowing = false;
								}
							});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Saves the current master and server state, stops the 3-minute timer and unregisters the
	 * receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MasterType", masterType);
		editor.putInt("MasterIP_0", masterIp[0]);
		editor.putInt("MasterIP_1", masterIp[1]);
		editor.putInt("MasterIP_2", masterIp[2]);
		editor.putInt("MasterIP_3", masterIp[3]);
		editor.putInt("NumberOfServers", serverCount);
		if (serverCount > 0) {
			for (int i = 1; i <= serverCount; i++) {
				editor.putString("ServerType_" + i, serverTypes[i - 1]);
				editor.putString("ServerIP_" + i, serverIps[i - 1]);
			}
		}
		editor.apply();
		timer.cancel();
		// The early-return path in onCreate never registers the receiver, and unregistering it
		// then throws. The try absorbs that case.
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Leaving the screen ends any running configuration and saves what has been gathered so far.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopAutoConfig();
	}

}

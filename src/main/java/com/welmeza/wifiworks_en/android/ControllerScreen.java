/*
 * Runs an Android screen that drives one networked device's four switches and shows its averaged
 * temperature reading. onCreate loads the access key, addresses and names from shared preferences,
 * fills the views and starts a background thread that opens a TCP socket and exchanges 8-byte
 * frames with the device. That thread never touches views: it posts numbered messages to
 * messageHandler, which runs on the main thread and updates the progress bar, toggles and
 * temperature, or starts a new session, or returns to the main screen. UI callbacks reach the
 * thread only through shared fields. Toggle clicks edit commandBuffer and set sendPending, long
 * clicks set dialogOpen to pause polling, and leaving the screen sets running false and
 * leavingScreen true. idleCounter counts poll cycles since the last user input and ends the
 * session once it passes 20.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ControllerScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Static flags are shared by every instance of this screen. running keeps the comm loop going;
	 * it is set true at each connect and false by the loop's own exits, navigation clicks and
	 * onDestroy.
	 */
	static boolean running = true;
	/**
	 * Written true on the UI thread by a toggle click and cleared on the comm thread once a reply
	 * to the switch frame arrives. While true and no dialog is open, the thread stops waiting and
	 * sends commandBuffer.
	 */
	static boolean sendPending = false;
	/**
	 * Set false before each exchange and true at the end of each loop cycle.
	 */
	static boolean responseReceived = false;
	/**
	 * Set true only when a comm thread has closed or failed; message 10 waits on it before leaving
	 * the screen.
	 */
	static boolean sessionEnded = false;
	/**
	 * timeoutCounter counts 200 ms naps in the thread's wait loop, which ends once it passes 20,
	 * so an idle poll goes out about 4.2 s after the last exchange reset it. retryCount counts
	 * reconnects and is reset by each successful connect.
	 */
	static int timeoutCounter, retryCount;

	private EditText toggleButton1Label, toggleButton2Label, toggleButton3Label, toggleButton4Label, tempUpperLimitView, tempLowerLimitView;
	/**
	 * Loaded in onCreate with defaults 120 and -40 and only shown; the long-click dialogs store
	 * new values.
	 */
	private int upperTempLimit, lowerTempLimit; 
	private TextView adDataText;
	private Button fieldResponseButton, scheduleButton1, scheduleButton2, scheduleButton3, scheduleButton4, listenedResponseButton1, listenedResponseButton2, listenedResponseButton3, listenedResponseButton4, tempResponseSettingButton;
	/**
	 * authorityPart1..4 are the 12-digit key split into four 3-digit numbers, each sent as one
	 * byte. For example, "123045067300" gives 123, 45, 67 and 300, and 300 wraps to 44 when cast
	 * to byte.
	 */
	int authorityPart1,authorityPart2,authorityPart3,authorityPart4,serverNo;
	String authorityKey,masterIpText,remoteIp,remotePort,ioName1,ioName2,ioName3,ioName4,serverType,serverName,serverIp;
	/**
	 * Four octets from preferences, joined into masterIpText for the local-mode connection.
	 */
	int masterIpParts[] = new int[4];
	private RelativeLayout footerView = null;
	Socket socket = null;
	private ProgressBar connectProgressBar = null;
	private ToggleButton toggleButton1 = null, toggleButton2 = null, toggleButton3 = null, toggleButton4 = null;
	/**
	 * Switch frame: 'E', 'C', device number, four key bytes, then byte 7 as a bitmask with bit 0
	 * for switch 1 up to bit 3 for switch 4. Clicks edit byte 7, and valid replies overwrite it
	 * when no click is pending.
	 */
	byte[] commandBuffer = new byte[8];
	/**
	 * True while a long-click dialog is open; it holds the comm thread in its wait loop and blocks
	 * idle polls.
	 */
	private boolean dialogOpen = false;
	/**
	 * Raised once per comm loop cycle and reset to 0 by any click or long click. The 21st idle
	 * cycle ends the session: the first cycle is immediate, so that is roughly 20 waits of 4.2 s,
	 * about 84 s plus exchange time.
	 */
	private int idleCounter = 0;		 
	PowerManager.WakeLock wakeLock = null;
	WifiManager wifiManager = null;
	WifiManager.WifiLock wifiLock = null;
	/**
	 * Once true, the comm thread returns without posting 10 or 11, so a screen being left neither
	 * reconnects nor navigates again.
	 */
	private boolean leavingScreen = false;
	private EditText controllerNameEditText;
	/**
	 * One view is shared by every dialog. Each dialog button removes it from its parent so the
	 * next setView can attach it, because Android refuses to add a view that still has a parent.
	 */
	View editNameView = null;
	/**
	 * A valid offset entry sets offsetPending. The next idle poll then sends a 'T' frame carrying
	 * temperatureOffset instead of the 'R' poll, until a valid reply clears the flag.
	 */
	private int temperatureOffset = 0;
	private boolean offsetPending = false;
	/**
	 * Running sum and count of byte 4 from valid replies, used for the displayed average; both are
	 * reset at each connect.
	 */
	private int responseCount = 0, responseTotal = 0;

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_screen);
		// Keeps the display awake while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LocaleHelper.apply(this);						
		// Stops DEFihomeService before this screen opens its own connection to the device.
		stopService(new Intent(this, DEFihomeService.class));
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated once without a parent so any of the dialogs can attach it.
		editNameView = inflater.inflate(R.layout.edit_name, null);
		dialogOpen = false;

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		// The key must be at least 9 characters, all digits in each part, or substring and
		// parseInt throw during onCreate. Characters 9 onward all go into the fourth part.
		authorityKey = settings.getString("AuthorityKey", "000000000000");
		authorityPart1 = Integer.parseInt(authorityKey.substring(0, 3));
		authorityPart2 = Integer.parseInt(authorityKey.substring(3, 6));
		authorityPart3 = Integer.parseInt(authorityKey.substring(6, 9));
		authorityPart4 = Integer.parseInt(authorityKey.substring(9));
		masterIpParts[0] = settings.getInt("MasterIP_0", 0);
		masterIpParts[1] = settings.getInt("MasterIP_1", 0);
		masterIpParts[2] = settings.getInt("MasterIP_2", 0);
		masterIpParts[3] = settings.getInt("MasterIP_3", 0);
		masterIpText = Integer.toString(masterIpParts[0]) + "." + Integer.toString(masterIpParts[1]) + "." + Integer.toString(masterIpParts[2]) + "." + Integer.toString(masterIpParts[3]);
		remoteIp = settings.getString("RemoteIP", "000.000.000.000");
		// Both are kept as text; the port is parsed only when connecting in Remote Mode.
		remotePort = settings.getString("RemotePort", "51001");
		controllerNameEditText = (EditText) findViewById(R.id.ControllerNameEditText);
		controllerNameEditText.setOnLongClickListener(this);
		fieldResponseButton = (Button) findViewById(R.id.FieldResponseSettingButton);
		fieldResponseButton.setOnClickListener(this);
		footerView = (RelativeLayout) findViewById(R.id.config_footerview);
		footerView.setOnClickListener(this);
		connectProgressBar = (ProgressBar) findViewById(R.id.ConnectProgressBar);
		toggleButton1 = (ToggleButton) findViewById(R.id.ControllerToggleButton1);
		toggleButton1.setOnClickListener(this);
		toggleButton2 = (ToggleButton) findViewById(R.id.ControllerToggleButton2);
		toggleButton2.setOnClickListener(this);
		toggleButton3 = (ToggleButton) findViewById(R.id.ControllerToggleButton3);
		toggleButton3.setOnClickListener(this);
		toggleButton4 = (ToggleButton) findViewById(R.id.ControllerToggleButton4);
		toggleButton4.setOnClickListener(this);
		toggleButton1Label = (EditText) findViewById(R.id.ControllerToggleButton1Lable);
		toggleButton1Label.setOnLongClickListener(this);
		toggleButton2Label = (EditText) findViewById(R.id.ControllerToggleButton2Lable);
		toggleButton2Label.setOnLongClickListener(this);
		toggleButton3Label = (EditText) findViewById(R.id.ControllerToggleButton3Lable);
		toggleButton3Label.setOnLongClickListener(this);
		toggleButton4Label = (EditText) findViewById(R.id.ControllerToggleButton4Lable);
		toggleButton4Label.setOnLongClickListener(this);
		adDataText = (TextView) findViewById(R.id.ControllerADDataText);
		adDataText.setOnLongClickListener(this);
		scheduleButton1 = (Button) findViewById(R.id.Control1_ScheduleSetting);
		scheduleButton1.setOnClickListener(this);
		scheduleButton2 = (Button) findViewById(R.id.Control2_ScheduleSetting);
		scheduleButton2.setOnClickListener(this);
		scheduleButton3 = (Button) findViewById(R.id.Control3_ScheduleSetting);
		scheduleButton3.setOnClickListener(this);
		scheduleButton4 = (Button) findViewById(R.id.Control4_ScheduleSetting);
		scheduleButton4.setOnClickListener(this);
		tempUpperLimitView = (EditText) findViewById(R.id.TempUpperLimit);
		tempUpperLimitView.setOnLongClickListener(this);
		tempLowerLimitView = (EditText) findViewById(R.id.TempLowerLimit);
		tempLowerLimitView.setOnLongClickListener(this);
		tempResponseSettingButton = (Button) findViewById(R.id.Temp_RelatedResponseSetting);
		tempResponseSettingButton.setOnClickListener(this);
		listenedResponseButton1 = (Button) findViewById(R.id.Control1_ListenedResponseSetting);
		listenedResponseButton1.setOnClickListener(this);
		listenedResponseButton2 = (Button) findViewById(R.id.Control2_ListenedResponseSetting);
		listenedResponseButton2.setOnClickListener(this);
		listenedResponseButton3 = (Button) findViewById(R.id.Control3_ListenedResponseSetting);
		listenedResponseButton3.setOnClickListener(this);
		listenedResponseButton4 = (Button) findViewById(R.id.Control4_ListenedResponseSetting);
		listenedResponseButton4.setOnClickListener(this);		
		Intent intent = getIntent();
		// serverNo selects the device, and every per-device preference key includes it. For
		// example, serverNo 2 and switch 3 read "ServerIOName2_3".
		serverNo = intent.getIntExtra("Server NO.", 0);
		serverType = settings.getString("ServerType_" + serverNo, null);
		// With no stored name, the device type string is shown instead.
		serverName = settings.getString("ServerName_" + serverNo, serverType);
		serverIp = settings.getString("ServerIP_" + serverNo, null);
		ioName1 = settings.getString("ServerIOName" + serverNo + "_1", getResources().getString(R.string.DefaultSwitchName_1));
		ioName2 = settings.getString("ServerIOName" + serverNo + "_2", getResources().getString(R.string.DefaultSwitchName_2));
		ioName3 = settings.getString("ServerIOName" + serverNo + "_3", getResources().getString(R.string.DefaultSwitchName_3));
		ioName4 = settings.getString("ServerIOName" + serverNo + "_4", getResources().getString(R.string.DefaultSwitchName_4));
		controllerNameEditText.setText(serverName);
		toggleButton1Label.setText(ioName1);
		toggleButton2Label.setText(ioName2);
		toggleButton3Label.setText(ioName3);
		toggleButton4Label.setText(ioName4);
		// Suffix _0 holds the upper alarm limit and _1 the lower one.
		upperTempLimit = settings.getInt("AllDeviceTempAlarm_" + serverNo + "_0", 120);
		tempUpperLimitView.setText(Integer.toString(upperTempLimit));
		lowerTempLimit = settings.getInt("AllDeviceTempAlarm_" + serverNo + "_1", -40);
		tempLowerLimitView.setText(Integer.toString(lowerTempLimit));
		idleCounter = 0;
		// Starts the first comm thread; later sessions start from message 11.
		startSession();
		// Header of the switch frame. Byte 7 starts at 0 and takes the device's real switch state
		// from the first valid reply.
		commandBuffer[0] = 'E';
		commandBuffer[1] = 'C';
		// serverIp must hold a decimal device number; its low 8 bits become byte 2 of every frame
		// and are checked against byte 2 of replies.
		commandBuffer[2] = (byte) Integer.parseInt(serverIp);
		commandBuffer[3] = (byte) authorityPart1;
		commandBuffer[4] = (byte) authorityPart2;
		commandBuffer[5] = (byte) authorityPart3;
		commandBuffer[6] = (byte) authorityPart4;
		commandBuffer[7] = 0;
	}


	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and handleMessage runs there. Codes: 1 and 2 show and hide the progress bar, 3 to 6
	 * set switches 1 to 4 from an "ON"/"OFF" obj, 7 shows the temperature, 10 leaves for
	 * MainScreen and 11 reconnects.
	 */
	Handler messageHandler = new Handler()	
	{
		@SuppressWarnings("deprecation")
		@Override 			
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);			
			// obj is null for codes without text; only cases 3 to 7 use it.
			String messageText = (String)msg.obj;
			switch(msg.what)
			{
			case 1:
				connectProgressBar.setVisibility(View.VISIBLE);
				break;
			case 2:
				connectProgressBar.setVisibility(View.INVISIBLE);
				break;
			case 3:
				// "ON" gives a red label and a checked toggle; any other text gives black and
				// unchecked.
				if (messageText == "ON") {
					toggleButton1Label.setBackgroundColor(Color.RED);
					toggleButton1.setChecked(true);
				} else {
					toggleButton1Label.setBackgroundColor(Color.BLACK);
					toggleButton1.setChecked(false);
				}
				break;
			case 4:
				if (messageText == "ON") {
					toggleButton2Label.setBackgroundColor(Color.RED);
					toggleButton2.setChecked(true);
				} else {
					toggleButton2Label.setBackgroundColor(Color.BLACK);
					toggleButton2.setChecked(false);
				}
				break;
			case 5:
				if (messageText == "ON") {
					toggleButton3Label.setBackgroundColor(Color.RED);
					toggleButton3.setChecked(true);
				} else {
					toggleButton3Label.setBackgroundColor(Color.BLACK);
					toggleButton3.setChecked(false);
				}
				break;
			case 6:
				if (messageText == "ON") {
					toggleButton4Label.setBackgroundColor(Color.RED);
					toggleButton4.setChecked(true);
				} else {
					toggleButton4Label.setBackgroundColor(Color.BLACK);
					toggleButton4.setChecked(false);
				}
				break;
			case 7:
				// Appends the degree Celsius sign, U+2103.
				adDataText.setText(messageText + "\u2103");
				break;
			case 10:
				// Waits, checking every 500 ms, until the comm thread has set sessionEnded.
				while (!sessionEnded) try { Thread.sleep(500); } catch (Exception e) { }
				Intent intent = new Intent(ControllerScreen.this, MainScreen.class);
				// These flags bring an existing MainScreen forward and clear activities above it
				// instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
				break;
			case 11:
				// Each reconnect runs a new thread; retryCount keeps its value across threads.
				startSession();
				break;
			}
		}
	};


	// Polls the device over a socket; after a failure it reconnects up to five times before returning to the main screen.
	private void startSession() {
		Thread CommThread = new Thread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				
				// Per-session locals. bytesRead holds the length of the last read, and the two
				// arrays hold the idle or offset frame sent and the reply received.
				int bytesRead = 0;
				boolean switchSent = false;
				byte[] outgoingCommand = new byte[8];
				byte[] incomingCommand = new byte[8];			
				// Asks for Wi-Fi to be on before connecting.
				wifiManager.setWifiEnabled(true);
				try {
					socket = new Socket();
					// Remote Mode uses the stored remote address and port; otherwise the master IP
					// on port 51001. The connect gives up after 2 s, and the failure lands in the
					// outer catch.
					if (DEFihomeService.connectionMode.equals("Remote Mode")) {
						socket.connect(new InetSocketAddress(remoteIp, Integer.parseInt(remotePort)),2000);
					} else {
						socket.connect(new InetSocketAddress(masterIpText, 51001),2000);
					}
					// A successful connect resets the retry count, so only consecutive failures
					// count toward the limit.
					retryCount=0;
					// Each read blocks at most 2 s; a timeout throws inside the exchange try and
					// breaks the loop.
					socket.setSoTimeout(2000);
					OutputStream outputstream = socket.getOutputStream();
					InputStream inputstream = socket.getInputStream();
					// Starting above 20 skips the first wait, so the first poll goes out at once.
					timeoutCounter=30;
					running = true;
					responseTotal = 0;
					responseCount = 0;
					
					while (running){

						sessionEnded=false;
						// Naps 200 ms at a time. It exits once the counter passes 20, or as soon
						// as a switch frame is pending with no dialog open. For example, a toggle
						// click during a wait is sent within about 200 ms.
						while ((dialogOpen && timeoutCounter<=20) ||  !sendPending && timeoutCounter<=20) {
							Thread.sleep(200L); timeoutCounter++;
						}
						// Raised every cycle, idle or not; only clicks and long clicks reset it.
						idleCounter++;
						if (idleCounter>20) {
							running=false;
							timeoutCounter = 0;
							// Leaving with idleCounter above 20 leads to the closing 'O' frame
							// after the loop.
							break;
						}
						// Snapshot of the flag. The flag is cleared below only if this cycle sent
						// the switch frame, so a click arriving after the snapshot stays pending
						// for the next cycle.
						switchSent = sendPending;
						if (switchSent) {
							timeoutCounter=0;
							responseReceived = false;
							// Shows the progress bar, then pauses 200 ms before writing.
							messageHandler.sendMessage(messageHandler.obtainMessage(1));
							Thread.sleep(200L);
							try {
								// Sends the switch frame with the current bitmask and waits up to
								// 2 s for one reply. Any I/O error leaves the loop toward the
								// reconnect path.
								outputstream.write(commandBuffer);
								bytesRead = inputstream.read(incomingCommand);
							} catch (Exception e) {
								break;
							}
						} else {
							// While a dialog is open, nothing is sent and the wait restarts from
							// 0.
							if (dialogOpen) {
								if (dialogOpen) timeoutCounter=0;
							} else {							
								timeoutCounter=0;
								responseReceived = false;
								if (!offsetPending) {
									// Idle poll: 'R', 'C', device number, key bytes, and 1 in byte
									// 7.
									outgoingCommand[0] = 'R';
									outgoingCommand[1] = 'C';
									outgoingCommand[2] = (byte) Integer.parseInt(serverIp);
									outgoingCommand[3] = (byte) authorityPart1;
									outgoingCommand[4] = (byte) authorityPart2;
									outgoingCommand[5] = (byte) authorityPart3;
									outgoingCommand[6] = (byte) (authorityPart4);
									outgoingCommand[7] = 1;
								} else {
									// Offset frame: byte 7 carries the offset as a signed byte.
									// For example, -5 is sent as 0xFB, and values outside
									// -128..127 wrap.
									outgoingCommand[0] = 'T';
									outgoingCommand[1] = 'C';
									outgoingCommand[2] = (byte) Integer.parseInt(serverIp);
									outgoingCommand[3] = (byte) authorityPart1;
									outgoingCommand[4] = (byte) authorityPart2;
									outgoingCommand[5] = (byte) authorityPart3;
									outgoingCommand[6] = (byte) (authorityPart4);
									outgoingCommand[7] = (byte) temperatureOffset;
								}
								try {
									messageHandler.sendMessage(messageHandler.obtainMessage(1));
									outputstream.write(outgoingCommand);						
									// The reply read waits up to 2 s; the 200 ms sleep follows the
									// read.
									bytesRead = inputstream.read(incomingCommand);
									Thread.sleep(200L);
								} catch (Exception e) {
									break;
								}
							}
						} 
						// Any reply to a sent switch command clears the pending flag, even one that
						// fails the checks below.
						if (bytesRead > 0) {
							if (switchSent) sendPending = false;
							// A reply counts only if it starts with 'C', 'M', names this device in
							// byte 2 and has 0 in byte 6. Other replies change no display and are
							// not averaged.
							if (((incomingCommand[0] & 0xff) == 'C') && ((incomingCommand[1] & 0xff) == 'M') && ((incomingCommand[2] & 0xff) == Integer.parseInt(serverIp)) 
									&& ((incomingCommand[6] & 0xff) == 0)) {
								offsetPending = false;
								// Adopts the device's switch state as the next switch frame's
								// bitmask, but not while a new click is pending, so that click's
								// bits are not overwritten.
								if (!sendPending) commandBuffer[7] = incomingCommand[7];
								// Bits 0 to 3 of byte 7 map to messages 3 to 6. For example, 0x05
								// turns switches 1 and 3 ON and switches 2 and 4 OFF.
								if ((incomingCommand[7] & 1) == 0) {
									messageHandler.sendMessage(messageHandler.obtainMessage(3,"OFF"));
								} else {
									messageHandler.sendMessage(messageHandler.obtainMessage(3,"ON"));								
								}
								if ((incomingCommand[7] & 2) == 0) {
									messageHandler.sendMessage(messageHandler.obtainMessage(4,"OFF"));
								} else {
									messageHandler.sendMessage(messageHandler.obtainMessage(4,"ON"));								
								}
								if ((incomingCommand[7] & 4) == 0) {
									messageHandler.sendMessage(messageHandler.obtainMessage(5,"OFF"));
								} else {
									messageHandler.sendMessage(messageHandler.obtainMessage(5,"ON"));								
								}
								if ((incomingCommand[7] & 8) == 0) {
									messageHandler.sendMessage(messageHandler.obtainMessage(6,"OFF"));
								} else {
									messageHandler.sendMessage(messageHandler.obtainMessage(6,"ON"));								
								}
								responseCount++;
								// Byte 4 is added as a signed value (-128..127). Integer division
								// truncates, so a total of 76 over 3 replies shows "25".
								responseTotal = responseTotal + (int)incomingCommand[4];
								messageHandler.sendMessage(messageHandler.obtainMessage(7,Integer.toString(responseTotal / responseCount)));
							}
						} else {
							// An empty read with no dialog open stops the loop, which then closes
							// the socket and reconnects.
							if (bytesRead <= 0 && !dialogOpen) {
								running = false;									
								break;
							} 
						}
						// Hides the progress bar at the end of every cycle.
						messageHandler.sendMessage(messageHandler.obtainMessage(2));
						responseReceived = true;
					}
					
					// When the idle limit or the retry limit ends the loop, sends the closing 'O'
					// frame (byte 2 is 0, byte 7 is -1, i.e. 0xFF), closes the streams and returns
					// to the main screen unless the screen is already being left.
					if (retryCount > 5 || idleCounter > 20) {
						retryCount = 0;
						running=false;
						outgoingCommand[0] = 'O';
						outgoingCommand[1] = 'C';
						outgoingCommand[2] = 0;
						outgoingCommand[3] = (byte) authorityPart1; 
						outgoingCommand[4] = (byte) authorityPart2; 
						outgoingCommand[5] = (byte) authorityPart3; 
						outgoingCommand[6] = (byte) authorityPart4; 
						outgoingCommand[7] = -1; 
						try {
							outputstream.write(outgoingCommand);
							socket.close();
							inputstream.close();
							outputstream.flush();
							outputstream.close();
							// sessionEnded is set before posting 10, because message 10 waits on
							// it.
							sessionEnded=true;
							if (leavingScreen) return;
							messageHandler.sendMessage(messageHandler.obtainMessage(10));
						} catch (Exception e) {
							sessionEnded=true;
							if (leavingScreen)	return;
							messageHandler.sendMessage(messageHandler.obtainMessage(10));
						}				
						return;				
					}
					// Any other loop exit, such as an I/O error, an empty read or running cleared,
					// closes the socket and counts one retry before asking for a new session.
					try { socket.close(); } catch (Exception e) { }
					retryCount++;
					if (leavingScreen) return;
					messageHandler.sendMessage(messageHandler.obtainMessage(11));								
				} catch (Exception e) {	
					sessionEnded = true;
					if (retryCount<= 5 && idleCounter <= 20) {
						retryCount++;
						if (leavingScreen) return;
						messageHandler.sendMessage(messageHandler.obtainMessage(11));				
					} else {
						if (leavingScreen) return;
						messageHandler.sendMessage(messageHandler.obtainMessage(10));
					}
				}
				}
		}); 
		// Each session gets its own thread, so a new one is created on every reconnect.
		CommThread.start();
	}
	
	
	//Other utility methods
	private void openAboutScreen() {
		// Opens the about screen on top; this screen and its session keep running.
		Intent aboutScreenIntent = new Intent(ControllerScreen.this, AboutMe.class);
		startActivity(aboutScreenIntent);
	}
	
	@Override
	public void onBackPressed() {	
		// Back does not finish the screen directly. Setting idleCounter far above 20 makes the
		// comm thread end the session after its current wait, which restarts from 0 and so lasts
		// up to about 4.2 s. The thread then sends the 'O' frame and posts 10.
		timeoutCounter = 0;
		idleCounter = 200;
	}
	
	//OnClick method
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void onClick(View OnClickView) {
		// Any click counts as activity and restarts the idle limit.
		idleCounter = 0;
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		SharedPreferences.Editor editor = settings.edit();
		Intent intent;
		
		switch(OnClickView.getId()) {
		// Each toggle sets or clears its bit in commandBuffer[7]: 0x01, 0x02, 0x04 or 0x08 for
		// switches 1 to 4. For example, 0x05 with switch 2 turned on becomes 0x07. sendPending
		// then wakes the comm thread.
		case R.id.ControllerToggleButton1:
			if (toggleButton1.isChecked()) {
				commandBuffer[7] = (byte) (commandBuffer[7] | 0x01);
			} else {
				commandBuffer[7] = (byte) (commandBuffer[7] &~ 0x01);
			}
			sendPending = true;
			break;
		case R.id.ControllerToggleButton2:
			if (toggleButton2.isChecked()) {
				commandBuffer[7] = (byte) (commandBuffer[7] | 0x02);
			} else {
				commandBuffer[7] = (byte) (commandBuffer[7] &~ 0x02);
			}
			sendPending = true;
			break;
		case R.id.ControllerToggleButton3:
			if (toggleButton3.isChecked()) {
				commandBuffer[7] = (byte) (commandBuffer[7] | 0x04);
			} else {
				commandBuffer[7] = (byte) (commandBuffer[7] &~ 0x04);
			}
			sendPending = true;
			break;
		case R.id.ControllerToggleButton4:
			if (toggleButton4.isChecked()) {
				commandBuffer[7] = (byte) (commandBuffer[7] | 0x08);
			} else {
				commandBuffer[7] = (byte) (commandBuffer[7] &~ 0x08);
			}
			sendPending = true;
			break;
		case R.id.FieldResponseSettingButton:
			// Settings buttons stop the loop after its current cycle and set leavingScreen, so the
			// thread posts no reconnect or return. DeviceIONumber is 0 to 3 for the switches and 4
			// for the temperature sensor.
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ControllerFieldResponse.class);
			intent.putExtra("Server NO.", serverNo);
			startActivity(intent);
			finish();
			break;
		case R.id.Control1_ScheduleSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ScheduleSetting.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 0);
			startActivity(intent);
			finish();
			break;
		case R.id.Control2_ScheduleSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ScheduleSetting.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 1);
			startActivity(intent);
			finish();
			break;
		case R.id.Control3_ScheduleSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ScheduleSetting.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 2);
			startActivity(intent);
			finish();
			break;
		case R.id.Control4_ScheduleSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ScheduleSetting.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 3);
			startActivity(intent);
			finish();
			break;
		case R.id.Control1_ListenedResponseSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ControlListenedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 0);
			startActivity(intent);
			finish();
			break;
		case R.id.Control2_ListenedResponseSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ControlListenedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 1);
			startActivity(intent);
			finish();
			break;
		case R.id.Control3_ListenedResponseSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ControlListenedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 2);
			startActivity(intent);
			finish();
			break;
		case R.id.Control4_ListenedResponseSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, ControlListenedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 3);
			startActivity(intent);
			finish();
			break;
		case R.id.Temp_RelatedResponseSetting:
			running = false;
			leavingScreen = true;
			intent = new Intent(this, SensorRelatedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 4);
			startActivity(intent);
			finish();
			break;			
		case R.id.config_footerview:
			openAboutScreen();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app locale after a configuration change.
		LocaleHelper.apply(getApplicationContext());		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the comm loop and silences its navigation messages, then releases any held wake or
		// Wi-Fi lock.
		running=false;
		leavingScreen = true;
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock=null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock=null;
		}
		finish();
	}


	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public boolean onLongClick(View OnLongClickView) {
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		// dialogOpen is set before any dialog opens and is cleared by every dialog button. Because
		// the dialogs are not cancelable, one of those buttons has to close each dialog, so
		// polling resumes.
		idleCounter = 0;
		dialogOpen = true;
		switch (OnLongClickView.getId()) {
		case R.id.ControllerNameEditText:
			// Every dialog edits the same NameEditText inside editNameView, prefilled here from
			// the stored value.
			final EditText deviceNameInput = (EditText) editNameView.findViewById(R.id.NameEditText);
			deviceNameInput.setText(settings.getString("ServerName_" + serverNo, serverType));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditDeviceName)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					// apply() saves asynchronously; the label is updated directly rather than
					// reread.
					editor.putString("ServerName_" + serverNo, deviceNameInput.getText().toString());
					editor.apply();
					controllerNameEditText.setText(deviceNameInput.getText());
					// Detaches the shared view so the next dialog can reuse it.
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;
		case R.id.ControllerToggleButton1Lable:
			// The four label dialogs differ only in the key suffix _1 to _4 and the label they
			// update.
			final EditText ioNameInput1 = (EditText) editNameView.findViewById(R.id.NameEditText);
			ioNameInput1.setText(settings.getString("ServerIOName" + serverNo + "_1", getResources().getString(R.string.DefaultSwitchName_1)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditButtonName)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					editor.putString("ServerIOName" + serverNo + "_1", ioNameInput1.getText().toString());
					editor.apply();
					toggleButton1Label.setText(ioNameInput1.getText());
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;
		case R.id.ControllerToggleButton2Lable:
			final EditText ioNameInput2 = (EditText) editNameView.findViewById(R.id.NameEditText);
			ioNameInput2.setText(settings.getString("ServerIOName" + serverNo + "_2", getResources().getString(R.string.DefaultSwitchName_2)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditButtonName)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					editor.putString("ServerIOName" + serverNo + "_2", ioNameInput2.getText().toString());
					editor.apply();
					toggleButton2Label.setText(ioNameInput2.getText());
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;
		case R.id.ControllerToggleButton3Lable:
			final EditText ioNameInput3 = (EditText) editNameView.findViewById(R.id.NameEditText);
			ioNameInput3.setText(settings.getString("ServerIOName" + serverNo + "_3", getResources().getString(R.string.DefaultSwitchName_3)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditButtonName)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					editor.putString("ServerIOName" + serverNo + "_3", ioNameInput3.getText().toString());
					editor.apply();
					toggleButton3Label.setText(ioNameInput3.getText());
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;
		case R.id.ControllerToggleButton4Lable:
			final EditText ioNameInput4 = (EditText) editNameView.findViewById(R.id.NameEditText);
			ioNameInput4.setText(settings.getString("ServerIOName" + serverNo + "_4", getResources().getString(R.string.DefaultSwitchName_4)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditButtonName)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					editor.putString("ServerIOName" + serverNo + "_4", ioNameInput4.getText().toString());
					editor.apply();
					toggleButton4Label.setText(ioNameInput4.getText());
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;	
		case R.id.ControllerADDataText:
			final EditText offsetInput = (EditText) editNameView.findViewById(R.id.NameEditText);
			// The offset dialog starts at 0 and does not show the last offset sent.
			offsetInput.setText(Integer.toString(0));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.SetTemperatureOffSetValue)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Invalid input shows a toast and leaves temperatureOffset and
						// offsetPending unchanged; a valid number goes out with the next idle
						// poll.
						temperatureOffset = Integer.parseInt(offsetInput.getText().toString());
						offsetPending = true; 
					} catch (Exception e) {
						Toast toast = Toast.makeText(ControllerScreen.this, getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);  
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;			
		case R.id.TempUpperLimit:
			final EditText upperLimitInput = (EditText) editNameView.findViewById(R.id.NameEditText);
			// Prefills with the stored upper limit, or 100 when none is stored.
			upperLimitInput.setText(Integer.toString(settings.getInt("AllDeviceTempAlarm_" + serverNo + "_0", 100)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditTemperatureUpperLimit)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					try {
						// Parsing comes first, so invalid text stores nothing, leaves the view as
						// it was and shows a toast.
						editor.putInt("AllDeviceTempAlarm_" + serverNo + "_0", Integer.parseInt(upperLimitInput.getText().toString()));
						editor.apply();
						tempUpperLimitView.setText(upperLimitInput.getText());
					} catch (Exception e) {
						Toast toast = Toast.makeText(ControllerScreen.this, getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);  
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} 
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.EditSensorAlarmMessage, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					final SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
					final EditText alarmMessageInput = (EditText) editNameView.findViewById(R.id.NameEditText);
					// The over-limit message is stored under the WhenOn key with suffix _4, empty
					// by default.
					alarmMessageInput.setText(settings.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_4",""));
					new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.EditSensorAlarmMessage)
					.setMessage(getResources().getString(R.string.Customize) + settings.getString("ServerName_" + serverNo, serverType) + getResources().getString(R.string.MessageForTemperatureOverLimit)
							)
					.setView(editNameView) 
					.setPositiveButton(R.string.SaveNameCheck, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
							editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_4", alarmMessageInput.getText().toString());
							editor.apply();
							ViewGroup parent = (ViewGroup) editNameView.getParent();
							parent.removeView(editNameView);
							dialogOpen = false;
						}
					})
					.setNegativeButton(R.string.Cancel, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ViewGroup parent = (ViewGroup) editNameView.getParent();
							parent.removeView(editNameView);
							dialogOpen = false;
						}
					}).show();						
				}
			}).setNeutralButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;	
		case R.id.TempLowerLimit:
			final EditText lowerLimitInput = (EditText) editNameView.findViewById(R.id.NameEditText);
			// Prefills with the stored lower limit, or 0 when none is stored.
			lowerLimitInput.setText(Integer.toString(settings.getInt("AllDeviceTempAlarm_" + serverNo + "_1", 0)));
			new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditTemperatureLowerLimit)
			.setView(editNameView) 
			.setPositiveButton(R.string.SaveNameCheck, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
					try {
						editor.putInt("AllDeviceTempAlarm_" + serverNo + "_1", Integer.parseInt(lowerLimitInput.getText().toString()));
						editor.apply();
						tempLowerLimitView.setText(lowerLimitInput.getText());
					} catch (Exception e) {
							Toast toast = Toast.makeText(ControllerScreen.this, getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);  
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
					} 
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			})
			.setNegativeButton(R.string.EditSensorAlarmMessage, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					final SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
					final EditText alarmMessageInput = (EditText) editNameView.findViewById(R.id.NameEditText);
					alarmMessageInput.setText(settings.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_4",""));
					new AlertDialog.Builder(new ContextThemeWrapper(ControllerScreen.this ,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.EditSensorAlarmMessage)
					.setMessage(getResources().getString(R.string.Customize) + settings.getString("ServerName_" + serverNo, serverType) + getResources().getString(R.string.MessageForTemperatureUnderLimit)
							)
					.setView(editNameView) 
					.setPositiveButton(R.string.SaveNameCheck, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
							editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_4", alarmMessageInput.getText().toString());
							editor.apply();
							ViewGroup parent = (ViewGroup) editNameView.getParent();
							parent.removeView(editNameView);
							dialogOpen = false;
						}
					})
					.setNegativeButton(R.string.Cancel, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ViewGroup parent = (ViewGroup) editNameView.getParent();
							parent.removeView(editNameView);
							dialogOpen = false;
						}
					}).show();						
				}
			}).setNeutralButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ViewGroup parent = (ViewGroup) editNameView.getParent();
					parent.removeView(editNameView);
					dialogOpen = false;
				}
			}).show();
			break;	
		}
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}
}

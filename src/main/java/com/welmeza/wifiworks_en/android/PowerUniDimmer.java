/*
 * Runs the control screen for one dimmer device: an on/off toggle, a brightness slider, a
 * temperature reading with upper and lower alarm limits, and an optional camera picture. User
 * actions do not talk to the device directly; they add entries to static queues on DEFihomeService
 * and set its commandPending flag. A background receive thread reads the service's serverStates
 * and deviceFlags arrays about every two seconds and posts numbered messages to the handler, which
 * updates the views on the main thread. When a camera is assigned, a frame-fetch thread repeatedly
 * downloads a picture over HTTP, and a watchdog thread restarts it when frames stop arriving. The
 * shared flags navigateAway, stopThread and switchCamera end these threads, while fetchFrame and
 * watchDog report whether they are still running. Before opening a settings screen, the code waits
 * for the service's send and receive to go idle, stops the service, starts the target activity and
 * finishes.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PowerUniDimmer extends Activity implements OnClickListener,
		OnLongClickListener
{
	/**
	 * Four parts of the master address, read from MasterIP_0 to MasterIP_3 in onCreate, with 0 for
	 * any part that is missing.
	 */
	private int[] IPbyte = new int[4];
	private boolean nameEdited;
	private String serverType;
	private String serverName;
	/**
	 * Device slot taken from the "Server NO." intent extra. It indexes the service's static arrays
	 * and forms the suffix of every per-device preference key.
	 */
	private int serverIndex;
	private String serverIP;
	private EditText nameEditText;
	private Button fieldResponseButton;
	private Button listenedResponseButton;
	private ProgressBar connectProgressBar = null;
	private ToggleButton controlToggle = null;
	/**
	 * Filled at the end of onCreate: two fixed bytes, the device number parsed from
	 * ServerIP_<index>, the four authority parts, and a trailing zero.
	 */
	private byte[] packetBuffer = new byte[8];
	/**
	 * Set whenever the user sends a command. The receive thread clears it and pushes its next poll
	 * back, so a stale state does not overwrite the control the user just moved.
	 */
	private boolean refresh = false;
	/**
	 * While true, the receive thread's wait keeps restarting, so polling pauses while a dialog
	 * edits settings.
	 */
	private boolean dialogOpen = false;
	/**
	 * Set by the back key, or by onStop unless the help page was opened. It ends the receive,
	 * frame-fetch and watchdog loops.
	 */
	private boolean stopThread = false;
	private PowerManager pm = null;
	private WakeLock wakeLock = null;
	private WifiManager wifiManager = null;
	private WifiLock wifiLock = null;
	/**
	 * Set before starting another activity. It ends the worker loops and keeps the receive thread
	 * from sending message 10.
	 */
	private boolean navigateAway = false;
	private Button schShCommittal = null;
	private View editView = null;
	/**
	 * On/off state last shown on the toggle. A tap on the toggle sends the opposite command.
	 */
	private boolean UniONF = false;
	/**
	 * True only after the help web page has been opened, so that onStop leaves the worker threads
	 * running; onRestart clears it.
	 */
	private boolean runnable = false;
	private EditText tempUpperLimitEdit;
	private EditText tempLowerLimitEdit;
	private int upperTempLimit;
	private int lowerTempLimit;
	private TextView adDataText;
	private Button tempRelatedButton;
	private Button speechButton = null;
	/**
	 * Twelve-digit string from the AuthorityKey preference, split in onCreate into four
	 * three-digit numbers; for example "123456789012" gives 123, 456, 789 and 12.
	 */
	private String authorityKey;
	private int authorityPart1;
	private ImageButton helperButton;
	/**
	 * Last decoded camera frame. It is set to null before each request, so the watchdog sees null
	 * while a request is stuck or failing.
	 */
	private Bitmap PCScreen = null;
	/**
	 * Number of consecutive watchdog checks that found no frame; it is reset whenever a frame is
	 * shown.
	 */
	int fetchFrameFailCount = 0;
	/**
	 * While true, both camera loops exit. It is raised during the camera-choice dialog and while
	 * the watchdog restarts fetching.
	 */
	boolean switchCamera = false;
	ProgressBar camProgress = null;
	String camaddress = null;
	String camaccount = null;
	String campassword = null;
	int authorityPart2;
	int authorityPart3;
	int authorityPart4;
	/**
	 * Choices for the camera dialog: index 0 is the "None" string and camera n sits at index n +
	 * 1.
	 */
	String[] camnames;
	ImageView picFrame = null;
	Button camChange = null;
	/**
	 * Camera number from CameraOnDevice_<index>; -1 means no camera, and then the picture and its
	 * spinner are hidden.
	 */
	int camIndex = 0;
	/**
	 * Position picked in the camera dialog, so the chosen camera number is selectedChoice - 1.
	 */
	int selectedChoice = 0;
	/**
	 * Client used by the frame-fetch thread. Shutting down its connection manager from another
	 * thread aborts a blocking request, so the fetch loop can reach its exit check.
	 */
	HttpClient httpClient = null;

	/**
	 * Created on the main thread, so every message is handled there. Codes: 1 shows the connect
	 * spinner, 2 hides it, 3 sets the toggle state, 7 shows the temperature, 10 leaves the screen,
	 * 11 restarts the receive thread.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String getStstus = (String) msg.obj;
			switch (msg.what)
			{
				case 1:
					connectProgressBar.setVisibility(View.VISIBLE);
				break;
				case 2:
					connectProgressBar.setVisibility(View.INVISIBLE);
				break;
				case 3:
					// The comparison is by reference. It matches only because every sender passes
					// these exact string literals, which Java interns, so a built or copied string
					// would fall through every branch.
					if (getStstus == "ON")
					{
						controlToggle
								.setBackgroundResource(R.drawable.btn_controluni_toggle_on);
						UniONF = true;
					}
					else if (getStstus == "OFF")
					{
						controlToggle
								.setBackgroundResource(R.drawable.btn_controluni_toggle_off);
						UniONF = false;
					}
					else if (getStstus == "Unwork")
						controlToggle
								.setBackgroundResource(R.drawable.btn_controluni_toggle_d);

					// Every state message also moves the slider to dimmerLV. Because that change
					// is not from the user, the slider listener does not send it back to the
					// device.
					dimmerBar.setProgress(dimmerLV);
					tmo.setText(Integer.toString(dimmerBar.getProgress()));
				break;
				case 7:
					// The value is the raw serverStates entry with the degree sign appended, or
					// "----" when the device has stopped answering.
					adDataText.setText(getStstus + "℃");
				break;
				// Sent by the receive thread when it stops because of stopThread. With
				// layoutNumber 100, the default extra, the code returns to MainScreen; any other
				// number opens LayoutScreen with that layout.
				case 10:
					int i = 0;
					if (layoutNumber == 100)
					{
						Intent intent = new Intent();
						intent.setClass(PowerUniDimmer.this, MainScreen.class);
						startActivity(intent);

						navigateAway = true;
						// On the main thread, waits for the frame-fetch loop to see navigateAway,
						// for at most 16 sleeps of 100 ms (about 1.6 s): i reaches 16 after the
						// sixteenth sleep and breaks.
						while (fetchFrame == true)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e)
							{}
							i++;
							if (i > 15) break;
						}
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass(PowerUniDimmer.this, LayoutScreen.class);
						intent.putExtra("LayoutNumber", layoutNumber);
						startActivity(intent);

						navigateAway = true;
						while (fetchFrame == true)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e)
							{}
							i++;
							if (i > 15) break;
						}
					}
					finish();
				break;
				// Blocks the main thread in 500 ms steps until dialogOpen clears, then starts a
				// fresh receive thread.
				case 11:
					while (dialogOpen == true)
						try
						{
							Thread.sleep(500);
						}
						catch (Exception e)
						{}
					startReceiveThread();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no preference file name, no settings can be read, so the code goes back to
		// MainScreen and finishes instead of building this screen.
		if (DEFihomeService.prefsName == null)
		{
			Intent intent = new Intent();
			intent.setClass(PowerUniDimmer.this, MainScreen.class);
			startActivity(intent);
			finish();
		}
		else
		{
			setContentView(R.layout.power_uni_dimmer);
			// The screen stays on, and a partial wake lock and a high-performance Wi-Fi lock are
			// held until onDestroy. Neither lock is reference counted, so the single release there
			// frees it.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"DEFi:PowerUniDimmer");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
					"MyWifiLock");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			// The service owns the device connection. On API 26 and later it must be started as a
			// foreground service.
			if (isServiceRunning(DEFihomeService.class) == false)
			{
				Intent intent = new Intent(this, DEFihomeService.class);
				if (Build.VERSION.SDK_INT >= 26)
					startForegroundService(intent);
				else
					startService(intent);
			}
			// One inflated view is shared by every edit dialog. A view can have only one parent,
			// so each dialog button removes it from its parent before it can be attached again.
			editView = LayoutInflater.from(PowerUniDimmer.this).inflate(
					R.layout.edit_name, null);
			dialogOpen = false;
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
					DEFihomeService.prefsName, 0);
			authorityKey = settings.getString("AuthorityKey", "000000000000");
			// Integer.parseInt throws if the stored key is shorter than twelve characters or not
			// all digits.
			authorityPart1 = Integer.parseInt(authorityKey.substring(0, 3));
			authorityPart2 = Integer.parseInt(authorityKey.substring(3, 6));
			authorityPart3 = Integer.parseInt(authorityKey.substring(6, 9));
			authorityPart4 = Integer.parseInt(authorityKey.substring(9));
			IPbyte[0] = settings.getInt("MasterIP_0", 0);
			IPbyte[1] = settings.getInt("MasterIP_1", 0);
			IPbyte[2] = settings.getInt("MasterIP_2", 0);
			IPbyte[3] = settings.getInt("MasterIP_3", 0);
			String netIP = Integer.toString(IPbyte[0]) + "."
					+ Integer.toString(IPbyte[1]) + "." + Integer.toString(IPbyte[2])
					+ "." + Integer.toString(IPbyte[3]);
			String getSSID = settings.getString("NetSSID", "NONE");
			String getRemoteIP = settings.getString("RemoteIP", "000.000.000.000");
			String getRemotePort = settings.getString("RemotePort", "51001");
			nameEditText = (EditText) findViewById(R.id.ControlUniNameEditText);
			nameEditText.setOnLongClickListener(this);
			fieldResponseButton = (Button) findViewById(R.id.FieldResponseSettingButton);
			fieldResponseButton.setOnClickListener(this);
			helperButton = (ImageButton) findViewById(R.id.Helper);
			helperButton.setOnClickListener(this);
			connectProgressBar = (ProgressBar) findViewById(R.id.ConnectProgressBar);
			controlToggle = (ToggleButton) findViewById(R.id.ControlUniButton);
			controlToggle.setOnClickListener(this);
			adDataText = (TextView) findViewById(R.id.ControlUniADDataText);
			adDataText.setOnLongClickListener(this);
			schShCommittal = (Button) findViewById(R.id.ControlUni_ScheduleSetting);
			schShCommittal.setOnClickListener(this);
			tempUpperLimitEdit = (EditText) findViewById(R.id.TempUpperLimit);
			tempUpperLimitEdit.setOnLongClickListener(this);
			tempLowerLimitEdit = (EditText) findViewById(R.id.TempLowerLimit);
			tempLowerLimitEdit.setOnLongClickListener(this);
			tempRelatedButton = (Button) findViewById(R.id.Temp_RelatedResponseSetting);
			tempRelatedButton.setOnClickListener(this);
			listenedResponseButton = (Button) findViewById(R.id.ControlUni_ListenedResponseSetting);
			listenedResponseButton.setOnClickListener(this);
			speechButton = (Button) findViewById(R.id.SpeechSetting);
			speechButton.setOnClickListener(this);
			camChange = (Button) this.findViewById(R.id.CameraChange);
			camChange.setOnClickListener(this);
			RelativeLayout picLayout = (RelativeLayout) this
					.findViewById(R.id.layout1);
			picFrame = (ImageView) this.findViewById(R.id.CameraScreen);
			camProgress = (ProgressBar) this.findViewById(R.id.CameraProgress);
			tmo = (TextView) this.findViewById(R.id.DimmerValue);
			dimmerBar = (SeekBar) this.findViewById(R.id.DimmerBar);
			dimmerBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only drags by the user are sent, and only while the device is responding, so
					// the handler's own setProgress calls never queue a command.
					if (DEFihomeService.serverStates[serverIndex] != 254 && fromUser)
					{
						tmo.setText(Integer.toString(progress));
						// Queue entries take the form "index##level"; for example, device 3
						// dragged to 40 gives "3##40".
						String dimmerData = Integer.toString(serverIndex) + "##"
								+ Integer.toString(progress);
						DEFihomeService.dimmerLevelQueue.add(dimmerData);
						// Writing the level into deviceFlags right away means the next poll shows
						// the new level even before the device reports it.
						DEFihomeService.deviceFlags[serverIndex] = (byte) progress;
						dimmerLV = progress;
						DEFihomeService.commandPending = true;
						refresh = true;
						// Level 0 shows the toggle as off, and any other level shows it as on.
						if (progress == 0) handler.sendMessage(handler
								.obtainMessage(3, "OFF"));
						else
							handler.sendMessage(handler.obtainMessage(3, "ON"));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{}

				public void onStopTrackingTouch(SeekBar seekBar)
				{}
			});
			int cIndex;
			Intent intent = getIntent();
			layoutNumber = intent.getIntExtra("LayoutNumber", 100);
			serverIndex = intent.getIntExtra("Server NO.", 0);
			serverType = settings.getString("ServerType_" + serverIndex, null);
			serverName = settings.getString("ServerName_" + serverIndex, serverType);
			serverIP = settings.getString("ServerIP_" + serverIndex, null);
			// With no camera assigned, camIndex is -1, and the three camera keys are read with a
			// -1 suffix.
			camIndex = settings.getInt("CameraOnDevice_" + serverIndex, -1);
			camaddress = settings.getString("CameraSource_" + camIndex, null);
			camaccount = settings.getString("CameraAccount_" + camIndex, null);
			campassword = settings.getString("CameraPassword_" + camIndex, null);
			// Array size is the camera count plus one; with two cameras it holds {None, name0,
			// name1}.
			camnames = new String[settings.getInt("NumberOfCameras", 0) + 1];
			camnames[0] = getResources().getString(R.string.None);
			for (cIndex = 0; cIndex < settings.getInt("NumberOfCameras", 0); cIndex++)
				camnames[cIndex + 1] = settings.getString("CameraName_" + cIndex,
						getResources().getString(R.string.DefaultCameraName));
			if (camIndex == -1)
			{
				picFrame.setVisibility(View.GONE);
				camProgress.setVisibility(View.GONE);
			}
			else startFrameFetch();
			nameEditText.setText(serverName);
			// Limits fall back to 120 and -40 when they were never saved.
			upperTempLimit = settings.getInt("AllDeviceTempAlarm_"
					+ Integer.toString(serverIndex) + "_0", 120);
			tempUpperLimitEdit.setText(Integer.toString(upperTempLimit));
			lowerTempLimit = settings.getInt("AllDeviceTempAlarm_"
					+ Integer.toString(serverIndex) + "_1", -40);
			tempLowerLimitEdit.setText(Integer.toString(lowerTempLimit));
			stopThread = false;
			controlToggle
					.setBackgroundResource(R.drawable.btn_controluni_toggle_d);
			// The locale is applied only when the landscape preference is off.
			boolean Landscape = settings.getBoolean("ShowLandscape", false);
			if (!Landscape)
				LocaleHelper.apply(this);
			// The receive thread starts polling right away, showing the connect spinner until the
			// first state arrives.
			startReceiveThread();
			packetBuffer[0] = 69;
			packetBuffer[1] = 67;
			// ServerIP_<index> must hold a decimal integer, or parseInt throws. The cast keeps
			// only the low 8 bits, so 200 becomes -56.
			packetBuffer[2] = (byte) Integer.parseInt(serverIP);
			packetBuffer[3] = (byte) authorityPart1;
			packetBuffer[4] = (byte) authorityPart2;
			packetBuffer[5] = (byte) authorityPart3;
			packetBuffer[6] = (byte) authorityPart4;
			packetBuffer[7] = 0;
		}
	}

	/**
	 * The activity is not finished here. Setting stopThread ends the receive thread, which then
	 * sends message 10 to navigate and finish, and the client shutdown aborts any camera request
	 * in progress.
	 */
	@Override
	public void onBackPressed()
	{
		stopThread = true;
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleHelper.apply(getApplicationContext());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		DEFihomeService.controlScreenActive = false;
		dialogOpen = false;
		// When the help page was opened, runnable is true, so the threads keep polling while the
		// browser covers this screen.
		if (runnable == false) stopThread = true;
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
		System.gc();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
		DEFihomeService.controlScreenActive = false;
		dialogOpen = false;
		// Frees the last camera frame's pixel memory once the screen is destroyed.
		if (PCScreen != null) PCScreen.recycle();
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
		System.gc();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (isServiceRunning(DEFihomeService.class) == false)
		{
			Intent intent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else
				startService(intent);
		}
		// Returning to this screen ends the help-page exception, so the next onStop stops the
		// threads again.
		runnable = false;
		DEFihomeService.controlScreenActive = true;
		dialogOpen = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (isServiceRunning(DEFihomeService.class) == false)
		{
			Intent intent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else
				startService(intent);
		}
		DEFihomeService.controlScreenActive = true;
		dialogOpen = false;
		// A new watchdog starts on each start while a camera is assigned; frame fetching itself is
		// started by onCreate, by the camera dialog, or by the watchdog's restart.
		if (camIndex != -1)
		{
			camProgress.setVisibility(View.VISIBLE);
			startWatchdog();
		}
	}

	public void onClick(View v)
	{
		Intent intent;
		int i = 0;
		// The editor below writes to the "PHE_Config" file, not the device preference file named
		// by prefsName.
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, 0);
		Editor settingsEditor = DEFihomeService.appContext.getSharedPreferences(
				"PHE_Config", 0).edit();
		switch (v.getId())
		{
			case R.id.CameraChange:
				// Both camera loops stop as soon as the dialog opens; its buttons wait for them
				// and start them again as needed.
				switchCamera = true;
				// Preselects the current camera; with no camera, -1 + 1 selects "None".
				selectedChoice = camIndex + 1;
				new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.SelectCameraViewTitle)
						.setSingleChoiceItems(camnames, camIndex + 1,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										selectedChoice = which;
									}
								})
						.setPositiveButton(R.string.check,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										SharedPreferences settings = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0);
										Editor settingsEditor = settings.edit();
										// Choosing "None" stores -1 for this device and hides the
										// picture instead of restarting the camera threads.
										if (selectedChoice == 0)
										{
											settingsEditor.putInt(
													"CameraOnDevice_"
															+ Integer.toString(serverIndex),
													-1);
											settingsEditor.apply();
											fetchFrameFailCount = 0;
											// Aborts the request, then waits on the main thread
											// until either thread reports it stopped, for at most
											// 101 sleeps of 100 ms (about 10 s).
											if (httpClient != null) httpClient
													.getConnectionManager()
													.shutdown();
											int i = 0;
											while (fetchFrame == true && watchDog == true)
											{
												try
												{
													Thread.sleep(100);
												}
												catch (InterruptedException e)
												{}
												i++;
												if (i > 100) break;
											}
											camIndex = -1;
											picFrame.setVisibility(View.GONE);
											camProgress.setVisibility(View.GONE);
											switchCamera = false;
										}
										else
										{
											picFrame.setVisibility(View.VISIBLE);
											camProgress.setVisibility(View.VISIBLE);
											settingsEditor.putInt("CameraOnDevice_"
													+ Integer.toString(serverIndex),
													selectedChoice - 1);
											settingsEditor.apply();
											fetchFrameFailCount = 0;
											if (httpClient != null) httpClient
													.getConnectionManager()
													.shutdown();
											int i = 0;
											while (fetchFrame == true && watchDog == true)
											{
												try
												{
													Thread.sleep(100);
												}
												catch (InterruptedException e)
												{}
												i++;
												if (i > 100) break;
											}
											// apply() updates the in-memory preferences at once,
											// so reading the key back returns the number just
											// stored; the camera's address and login are then
											// loaded for it.
											camIndex = settings.getInt("CameraOnDevice_"
													+ Integer.toString(serverIndex),
													-1);
											camaddress = settings.getString("CameraSource_"
													+ Integer.toString(camIndex),
													null);
											camaccount = settings.getString("CameraAccount_"
													+ Integer.toString(camIndex),
													null);
											campassword = settings.getString("CameraPassword_"
													+ Integer.toString(camIndex),
													null);
											switchCamera = false;
											startFrameFetch();
											startWatchdog();
										}
									}
								})
						.setNegativeButton(R.string.Cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Cancel keeps the old camera and restarts the loops that
										// opening the dialog stopped, unless no camera is
										// assigned.
										fetchFrameFailCount = 0;
										if (httpClient != null) httpClient
												.getConnectionManager()
												.shutdown();
										int i = 0;
										while (fetchFrame == true && watchDog == true)
										{
											try
											{
												Thread.sleep(100);
											}
											catch (InterruptedException e)
											{}
											i++;
											if (i > 100) break;
										}
										switchCamera = false;
										if (camIndex != -1)
										{
											startFrameFetch();
											startWatchdog();
										}
									}
								}).show();
			break;
			case R.id.ControlUniButton:
				// Taps are ignored while the device is not responding. Otherwise the opposite
				// state is queued and shown at once, before the device confirms it.
				if (DEFihomeService.serverStates[serverIndex] != 254)
					if (UniONF == false)
					{
						DEFihomeService.turnOnQueue.add(serverIndex);
						UniONF = true;
						handler.sendMessage(handler.obtainMessage(3, "ON"));
						DEFihomeService.commandPending = true;
						refresh = true;
					}
					else
					{
						DEFihomeService.turnOffQueue.add(serverIndex);
						UniONF = false;
						handler.sendMessage(handler.obtainMessage(3, "OFF"));
						DEFihomeService.commandPending = true;
						refresh = true;
					}
			break;
			case R.id.FieldResponseSettingButton:
				// Each settings button follows the same order: mark HaveManualStarted_PHE false,
				// disable the service's connection and ask it to stop, wait until it is neither
				// sending nor receiving, stop it, start the target screen, wait for the camera
				// loop and finish.
				navigateAway = true;
				fieldResponseButton
						.setTextColor(getResources().getColor(R.color.red));
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				// No time limit: the main thread blocks until both of the service's busy flags are
				// clear.
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopServiceIntent = new Intent(this, DEFihomeService.class);
				stopService(stopServiceIntent);
				intent = new Intent(PowerUniDimmer.this, UniFieldResponse.class);
				intent.putExtra("Server NO.", serverIndex);
				startActivity(intent);

				navigateAway = true;
				while (fetchFrame == true)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
					// i is incremented before the test, so the loop makes at most 16 sleeps of 100
					// ms.
					if ((++i) > 15) break;
				}
				finish();
			break;
			case R.id.ControlUni_ScheduleSetting:
				navigateAway = true;
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopServiceIntent2 = new Intent(this, DEFihomeService.class);
				stopService(stopServiceIntent2);
				intent = new Intent(PowerUniDimmer.this, ScheduleSetting.class);
				intent.putExtra("DeviceNumber", serverIndex);
				// The schedule screen is opened for I/O number 0 of this device.
				intent.putExtra("DeviceIONumber", 0);
				startActivity(intent);

				navigateAway = true;
				while (fetchFrame == true)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
					if ((++i) > 15) break;
				}
				finish();
			break;
			case R.id.ControlUni_ListenedResponseSetting:
				navigateAway = true;
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopServiceIntent3 = new Intent(this, DEFihomeService.class);
				stopService(stopServiceIntent3);
				// The listened-response screen also receives I/O number 0.
				intent = new Intent(PowerUniDimmer.this, ControlListenedResponse.class);
				intent.putExtra("DeviceNumber", serverIndex);
				intent.putExtra("DeviceIONumber", 0);
				startActivity(intent);

				navigateAway = true;
				while (fetchFrame == true)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
					if ((++i) > 15) break;
				}
				finish();
			break;
			case R.id.SpeechSetting:
				navigateAway = true;
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopServiceIntent4 = new Intent(this, DEFihomeService.class);
				stopService(stopServiceIntent4);
				// The speech screen receives the same device and I/O number 0.
				intent = new Intent(PowerUniDimmer.this, SpeechSetting.class);
				intent.putExtra("DeviceNumber", serverIndex);
				intent.putExtra("DeviceIONumber", 0);
				startActivity(intent);

				navigateAway = true;
				while (fetchFrame == true)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
					if ((++i) > 15) break;
				}
				finish();
			break;
			case R.id.Temp_RelatedResponseSetting:
				navigateAway = true;
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopServiceIntent5 = new Intent(this, DEFihomeService.class);
				stopService(stopServiceIntent5);
				intent = new Intent(PowerUniDimmer.this, SensorRelatedResponse.class);
				intent.putExtra("DeviceNumber", serverIndex);
				// The sensor-response screen is opened for I/O number 4, the same number that
				// appears in the temperature alarm message keys.
				intent.putExtra("DeviceIONumber", 4);
				startActivity(intent);

				navigateAway = true;
				while (fetchFrame == true)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
					if ((++i) > 15) break;
				}
				finish();
			break;
			case R.id.Helper:
				// Marks the external browser visit so onStop does not stop the polling threads.
				runnable = true;
				Uri uri = Uri.parse("http://www.device-maker.example/cht/product_produce.php?s=2");
				Intent intentweb = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentweb);
		}
	}

	public boolean onLongClick(View v)
	{
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, 0);
		Editor settingsEditor = DEFihomeService.appContext.getSharedPreferences(
				"PHE_Config", 0).edit();
		// Set for every long-click case, so the receive thread holds its poll while any of these
		// dialogs is open.
		dialogOpen = true;
		AlertDialog.Builder alertDialog;
		switch (v.getId())
		{
			// Renaming stops the service first. Each of the dialog's buttons starts it again if it
			// is not running.
			case R.id.ControlUniNameEditText:
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				dialogOpen = true;
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopService = new Intent(this, DEFihomeService.class);
				stopService(stopService);
				final EditText input = (EditText) editView
						.findViewById(R.id.NameEditText);
				input.setText(settings.getString(
						"ServerName_" + Integer.toString(serverIndex), serverType));
				alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.EditDeviceName)
						.setView(editView)
						.setPositiveButton(R.string.SaveNameCheck,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										Editor settingsEditor = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0)
												.edit();
										settingsEditor.putString("ServerName_"
												+ Integer.toString(serverIndex),
												input.getText().toString());
										// The same name is also stored as I/O 1's name, under a
										// key with no underscore between the prefix and the index.
										settingsEditor.putString("ServerIOName"
												+ Integer.toString(serverIndex) + "_"
												+ Integer.toString(1), input
												.getText().toString());
										settingsEditor.apply();
										nameEditText.setText(input.getText());
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								})
						.setNegativeButton(R.string.Cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								});
				alertDialog.show();
			break;
			// The temperature offset dialog neither stops the service nor parses the input. The
			// text is queued as "index##text", so entering -2 on device 3 queues "3##-2".
			case R.id.ControlUniADDataText:
				final EditText input2 = (EditText) editView
						.findViewById(R.id.NameEditText);
				input2.setText(Integer.toString(0));
				alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.SetTemperatureOffSetValue)
						.setView(editView)
						.setPositiveButton(R.string.SaveNameCheck,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										nameEdited = true;
										String dimmerData = Integer.toString(serverIndex)
												+ "##" + input2.getText().toString();
										DEFihomeService.tempOffsetQueue.add(dimmerData);
										DEFihomeService.commandPending = true;
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
									}
								})
						.setNegativeButton(R.string.Cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
									}
								});
				alertDialog.show();
			break;
			// The upper limit dialog shows 100 when no limit was saved. Save parses the input as
			// an integer; a non-number shows a toast and stores nothing.
			case R.id.TempUpperLimit:
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				dialogOpen = true;
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopService2 = new Intent(this, DEFihomeService.class);
				stopService(stopService2);
				final EditText input4 = (EditText) editView
						.findViewById(R.id.NameEditText);
				input4.setText(Integer.toString(settings.getInt(
						"AllDeviceTempAlarm_" + Integer.toString(serverIndex) + "_"
								+ Integer.toString(0), 100)));
				alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.EditTemperatureUpperLimit)
						.setView(editView)
						.setPositiveButton(R.string.SaveNameCheck,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										Editor settingsEditor = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0)
												.edit();
										try
										{
											settingsEditor.putInt("AllDeviceTempAlarm_"
													+ Integer.toString(serverIndex)
													+ "_" + Integer.toString(0),
													Integer.parseInt(input4
															.getText().toString()));
											settingsEditor.apply();
											tempUpperLimitEdit.setText(input4
													.getText());
										}
										catch (Exception e)
										{
											Toast toast = Toast.makeText(
													PowerUniDimmer.this,
													getResources()
															.getString(
																	R.string.InvalidTemperatureInput),
													Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								})
						.setNegativeButton(R.string.EditSensorAlarmMessage,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										// The shared edit view is detached first so that the
										// second dialog can attach it.
										final SharedPreferences settings = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0);
										final EditText input;
										input = (EditText) editView
												.findViewById(R.id.NameEditText);
										// The message key uses I/O number 4 and defaults to an
										// empty field.
										input.setText(settings
												.getString(
														"AllDeviceSensorAlarmWhenOnMessage_"
																+ Integer.toString(serverIndex)
																+ "_"
																+ Integer.toString(4),
														""));
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(
												new ContextThemeWrapper(
														PowerUniDimmer.this,
														R.style.Theme_AppCompat_Dialog))
												.setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(
														R.string.EditSensorAlarmMessage)
												.setMessage(
														getResources()
																.getString(
																		R.string.Customize)
																+ " "
																+ settings.getString(
																		"ServerName_"
																				+ Integer.toString(serverIndex),
																		serverType)
																+ " "
																+ getResources()
																		.getString(
																				R.string.MessageForTemperatureOverLimit))
												.setView(editView)
												.setPositiveButton(
														R.string.SaveNameCheck,
														new DialogInterface.OnClickListener()
														{
															public void onClick(
																	DialogInterface dialog,
																	int which)
															{
																Editor settingsEditor = DEFihomeService.appContext
																		.getSharedPreferences(
																				DEFihomeService.prefsName,
																				0)
																		.edit();
																settingsEditor
																		.putString(
																				"AllDeviceSensorAlarmWhenOnMessage_"
																						+ Integer.toString(serverIndex)
																						+ "_"
																						+ Integer.toString(4),
																				input.getText()
																						.toString());
																settingsEditor
																		.apply();
																((ViewGroup) editView
																		.getParent())
																		.removeView(editView);
																dialogOpen = false;
																if (isServiceRunning(DEFihomeService.class) == false)
																{
																	Intent intent = new Intent(
																			PowerUniDimmer.this,
																			DEFihomeService.class);
																	if (Build.VERSION.SDK_INT >= 26)
																		startForegroundService(intent);
																	else
																		startService(intent);
																}
															}
														})
												.setNegativeButton(
														R.string.Cancel,
														new DialogInterface.OnClickListener()
														{
															public void onClick(
																	DialogInterface dialog,
																	int which)
															{
																((ViewGroup) editView
																		.getParent())
																		.removeView(editView);
																dialogOpen = false;
																if (isServiceRunning(DEFihomeService.class) == false)
																{
																	Intent intent = new Intent(
																			PowerUniDimmer.this,
																			DEFihomeService.class);
																	if (Build.VERSION.SDK_INT >= 26)
																		startForegroundService(intent);
																	else
																		startService(intent);
																}
															}
														});
										alertDialog.show();
									}
								})
						.setNeutralButton(R.string.Cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								});
				alertDialog.show();
			break;
			// Works like the upper limit, but shows 0 when no lower limit was saved and edits the
			// under-limit ("WhenOff") alarm message.
			case R.id.TempLowerLimit:
				settingsEditor.putBoolean("HaveManualStarted_PHE", false);
				settingsEditor.apply();
				dialogOpen = true;
				DEFihomeService.connectionEnabled = false;
				DEFihomeService.stopRequested = true;
				while (true)
				{
					if (DEFihomeService.sendBusy == true
							|| DEFihomeService.receiveBusy == true)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
					}
					else break;
				}
				Intent stopService3 = new Intent(this, DEFihomeService.class);
				stopService(stopService3);
				final EditText input5 = (EditText) editView
						.findViewById(R.id.NameEditText);
				input5.setText(Integer.toString(settings.getInt(
						"AllDeviceTempAlarm_" + Integer.toString(serverIndex) + "_"
								+ Integer.toString(1), 0)));
				alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.EditTemperatureLowerLimit)
						.setView(editView)
						.setPositiveButton(R.string.SaveNameCheck,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										Editor settingsEditor = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0)
												.edit();
										try
										{
											settingsEditor.putInt("AllDeviceTempAlarm_"
													+ Integer.toString(serverIndex)
													+ "_" + Integer.toString(1),
													Integer.parseInt(input5
															.getText().toString()));
											settingsEditor.apply();
											tempLowerLimitEdit.setText(input5
													.getText());
										}
										catch (Exception e)
										{
											Toast toast = Toast.makeText(
													PowerUniDimmer.this,
													getResources()
															.getString(
																	R.string.InvalidTemperatureInput),
													Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								})
						.setNegativeButton(R.string.EditSensorAlarmMessage,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										final SharedPreferences settings = DEFihomeService.appContext
												.getSharedPreferences(
														DEFihomeService.prefsName, 0);
										final EditText input;
										input = (EditText) editView
												.findViewById(R.id.NameEditText);
										input.setText(settings
												.getString(
														"AllDeviceSensorAlarmWhenOffMessage_"
																+ Integer.toString(serverIndex)
																+ "_"
																+ Integer.toString(4),
														""));
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(
												new ContextThemeWrapper(
														PowerUniDimmer.this,
														R.style.Theme_AppCompat_Dialog))
												.setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(
														R.string.EditSensorAlarmMessage)
												.setMessage(
														getResources()
																.getString(
																		R.string.Customize)
																+ " "
																+ settings.getString(
																		"ServerName_"
																				+ Integer.toString(serverIndex),
																		serverType)
																+ " "
																+ getResources()
																		.getString(
																				R.string.MessageForTemperatureUnderLimit))
												.setView(editView)
												.setPositiveButton(
														R.string.SaveNameCheck,
														new DialogInterface.OnClickListener()
														{
															public void onClick(
																	DialogInterface dialog,
																	int which)
															{
																Editor settingsEditor = DEFihomeService.appContext
																		.getSharedPreferences(
																				DEFihomeService.prefsName,
																				0)
																		.edit();
																settingsEditor
																		.putString(
																				"AllDeviceSensorAlarmWhenOffMessage_"
																						+ Integer.toString(serverIndex)
																						+ "_"
																						+ Integer.toString(4),
																				input.getText()
																						.toString());
																settingsEditor
																		.apply();
																((ViewGroup) editView
																		.getParent())
																		.removeView(editView);
																dialogOpen = false;
																if (isServiceRunning(DEFihomeService.class) == false)
																{
																	Intent intent = new Intent(
																			PowerUniDimmer.this,
																			DEFihomeService.class);
																	if (Build.VERSION.SDK_INT >= 26)
																		startForegroundService(intent);
																	else
																		startService(intent);
																}
															}
														})
												.setNegativeButton(
														R.string.Cancel,
														new DialogInterface.OnClickListener()
														{
															public void onClick(
																	DialogInterface dialog,
																	int which)
															{
																((ViewGroup) editView
																		.getParent())
																		.removeView(editView);
																dialogOpen = false;
																if (isServiceRunning(DEFihomeService.class) == false)
																{
																	Intent intent = new Intent(
																			PowerUniDimmer.this,
																			DEFihomeService.class);
																	if (Build.VERSION.SDK_INT >= 26)
																		startForegroundService(intent);
																	else
																		startService(intent);
																}
															}
														});
										alertDialog.show();
									}
								})
						.setNeutralButton(R.string.Cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										((ViewGroup) editView.getParent())
												.removeView(editView);
										dialogOpen = false;
										if (isServiceRunning(DEFihomeService.class) == false)
										{
											Intent intent = new Intent(
													PowerUniDimmer.this,
													DEFihomeService.class);
											if (Build.VERSION.SDK_INT >= 26)
												startForegroundService(intent);
											else
												startService(intent);
										}
									}
								});
				alertDialog.show();
		}
		// Returning true consumes the long press, so the view's normal click handling does not
		// also run.
		return true;
	}

	/**
	 * Matches by fully qualified class name against every running service the system reports.
	 */
	private boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Level shown on the slider by message 3. It is updated by both the user's drags and the
	 * polled device flags.
	 */
	int dimmerLV = 0;
	SeekBar dimmerBar = null;
	TextView tmo = null;
	int layoutNumber = 100;
	/**
	 * True while a frame-fetch loop runs. It is set at the top of each pass and cleared only after
	 * the loop ends.
	 */
	boolean fetchFrame = false;
	/**
	 * True while a watchdog loop runs. The camera dialog waits on it together with fetchFrame.
	 */
	boolean watchDog = false;
	Display screenDisplay;

	private void startFrameFetch()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// The display size is read only to write it to the log.
				screenDisplay = getWindowManager().getDefaultDisplay();
				Point szPoint = new Point();
				screenDisplay.getSize(szPoint);
				Log.d("Display WXH", szPoint.x + "  " + szPoint.y);
				InputStream urlStream = null;
				// Each start makes a new client and replaces the field, so a later shutdown
				// reaches the newest request.
				httpClient = new DefaultHttpClient();
				HttpResponse response = null;
				HttpGet request = null;
				try
				{
					// An address HttpGet cannot parse ends the thread before fetchFrame is set, so
					// the watchdog will keep counting failures and retrying.
					request = new HttpGet("http://" + camaddress);
				}
				catch (Exception e)
				{
					return;
				}
				// Sends HTTP Basic authentication: "account:password" encoded in Base64 without
				// line breaks. A null account or password becomes the text "null".
				String authStr = camaccount + ":" + campassword;
				String authEncoded = Base64.encodeToString(authStr.getBytes(),
						Base64.NO_WRAP);
				request.setHeader("Authorization", "Basic " + authEncoded);
				while (true)
				{
					if (navigateAway == true || stopThread == true
							|| switchCamera == true) break;
					fetchFrame = true;
					try
					{
						PCScreen = null;
						response = httpClient.execute(request);
						HttpEntity entity = response.getEntity();
						urlStream = entity.getContent();
						// A response that is not an image decodes to null, and the posted update
						// then leaves the spinner and the old picture in place.
						PCScreen = BitmapFactory.decodeStream(urlStream);
						// Views may only be changed on the main thread, so the frame is shown
						// through a posted runnable.
						picFrame.post(new Runnable()
						{
							public void run()
							{
								if (PCScreen != null)
								{
									camProgress.setVisibility(View.INVISIBLE);
									picFrame.setImageBitmap(PCScreen);
									fetchFrameFailCount = 0;
								}
							}
						});
						try
						{
							// Limits requests to about two per second when they succeed.
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{}
					}
					catch (Exception e)
					{
						// On failure the spinner is shown again and the loop retries with no
						// pause.
						camProgress.post(new Runnable()
						{
							public void run()
							{
								camProgress.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				try
				{
					// urlStream is null if no request ever succeeded; the exception from close is
					// swallowed.
					urlStream.close();
				}
				catch (Exception e)
				{}
				// Cleared last, so threads waiting on fetchFrame resume only after this loop has
				// ended.
				fetchFrame = false;
			}
		}).start();
	}

	private void startWatchdog()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					if (navigateAway == true || stopThread == true
							|| switchCamera == true) break;
					watchDog = true;
					// One check every 500 ms, so more than 5 checks without a frame means about 3
					// s of no picture.
					if (PCScreen == null && stopThread != true
							&& switchCamera != true) fetchFrameFailCount++;
					else
					{
						fetchFrameFailCount = 0;
						camProgress.post(new Runnable()
						{
							public void run()
							{
								camProgress.setVisibility(View.INVISIBLE);
							}
						});
					}
					// restart the frame fetch after too many checks without a frame
					if (fetchFrameFailCount > 5 && stopThread != true
							&& switchCamera != true)
					{
						camProgress.post(new Runnable()
						{
							public void run()
							{
								camProgress.setVisibility(View.VISIBLE);
							}
						});
						fetchFrameFailCount = 0;
						// Raising switchCamera ends the current fetch loop, and the shutdown frees
						// it if it is blocked in a request. It is lowered again before this loop's
						// next check, so the watchdog itself keeps running.
						switchCamera = true;
						if (httpClient != null) httpClient.getConnectionManager()
								.shutdown();
						int i = 0;
						// Waits at most 101 sleeps of 100 ms for the old fetch loop to end before
						// starting a new one.
						while (fetchFrame == true)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{}
							i++;
							if (i > 100) break;
						}
						switchCamera = false;
						startFrameFetch();
					}
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{}
				}
				watchDog = false;
			}
		}).start();
	}

	private void startReceiveThread()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int reConnectTimes = 0;
				// Shows the connect spinner until the first responding state hides it.
				handler.sendMessage(handler.obtainMessage(1));
				while (true)
				{
					if (navigateAway == true || stopThread == true) break;
					// 254 marks a device that does not respond
					if (DEFihomeService.serverStates[serverIndex] != 254)
					{
						// Any response clears the count of failed polls.
						reConnectTimes = 0;
						handler.sendMessage(handler.obtainMessage(2));
						// A flag of 0 means off at level 0. A positive flag is the dimmer level,
						// except 101, which shows off and keeps the previous level. A negative
						// flag leaves the toggle as it is.
						if (DEFihomeService.deviceFlags[serverIndex] == 0)
						{
							handler.sendMessage(handler.obtainMessage(3, "OFF"));
							dimmerLV = 0;
						}
						else if (DEFihomeService.deviceFlags[serverIndex] > 0)
							if (DEFihomeService.deviceFlags[serverIndex] == 101)
							{
								handler.sendMessage(handler.obtainMessage(3, "OFF"));
							}
							else
							{
								handler.sendMessage(handler.obtainMessage(3, "ON"));
								dimmerLV = DEFihomeService.deviceFlags[serverIndex];
							}
						// The serverStates entry for this device is shown as the temperature.
						handler.sendMessage(handler.obtainMessage(7, Integer
								.toString(DEFihomeService.serverStates[serverIndex])));
					}
					else
					{
						handler.sendMessage(handler.obtainMessage(1));
						// Only the third consecutive unresponsive poll marks the device as not
						// working; the first two just show the spinner.
						if (++reConnectTimes > 2)
						{
							handler.sendMessage(handler.obtainMessage(3, "Unwork"));
							handler.sendMessage(handler.obtainMessage(7, "----"));
						}
					}
					// a new command postpones the next poll, an open dialog holds it
					int delay = 0;
					while (true)
					{
						// Normally 21 sleeps of 100 ms, about 2.1 s. A refresh sets delay to -50,
						// so about 71 more sleeps (roughly 7 s) pass before the next poll, and an
						// open dialog keeps resetting delay to 0.
						if (delay > 20) break;
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}
						delay++;
						if (refresh == true)
						{
							delay = -50;
							refresh = false;
						}
						if (dialogOpen == true) delay = 0;
						if (stopThread == true || navigateAway == true) break;
					}
					Log.d("ReceiveThread", "ReceiveThread is running");
				}
				// Only a stop from the back key or onStop, not a move to another screen, makes the
				// handler leave and finish this activity.
				if (stopThread == true && navigateAway != true) handler
						.sendMessage(handler.obtainMessage(10));
			}
		}).start();
	}
}

/*
 * Drives the control screen for one device. Button taps become command strings of the form
 * "<serverNo>##<tail>", which are added to DEFihomeService.commandQueue, and the screen polls the
 * service's shared serverStates and deviceFlags arrays for the device's state and
 * acknowledgements. Background threads work alongside the UI thread and share plain boolean
 * fields: a receive loop that turns device state into handler messages, a camera thread that
 * fetches images over HTTP with basic authentication, and a monitor that restarts the camera
 * thread after repeated empty frames. In teach mode the same buttons open dialogs to teach, delete
 * or rename, and awaitCommandResponse reports the result through handler message 12. Leaving the
 * screen sets navigatingAway or exitRequested, which every loop tests before each pass.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as its own click and long-click listener, so each button wired in onCreate is handled by
 * onClick or onLongClick according to its view id. The flag fields below are written on the UI
 * thread and read by the worker threads, or the other way round. Threads coordinate only by
 * testing these flags in their loop conditions, so the order in which a method sets a flag and
 * then starts or waits on a thread matters.
 */
public class UniversalControl extends Activity implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Index of the controlled device, read from the "Server NO." intent extra with 0 as default.
	 * It indexes DEFihomeService.serverStates and deviceFlags, starts every queued command string,
	 * and ends per-device preference keys such as ServerProtocol_, ServerName_ and
	 * CameraOnDevice_.
	 */
	private int serverNo; 
	/**
	 * Read from the "LayoutNumber" extra. The value 100, which is also the default when the extra
	 * is absent, makes message 10 return to MainScreen or the standby screen. Any other value
	 * returns to LayoutScreen with this same number passed back.
	 */
	int layoutNumber = 100;

	/**
	 * Twelve-character string that onCreate cuts into authorityGroup1 to authorityGroup4: three
	 * characters for each of the first three groups, and the rest for the last. These groups fill
	 * bytes 3 to 6 of packetBuffer.
	 */
	private String authorityKey;
	private int authorityGroup1;
	int authorityGroup2;
	int authorityGroup3;
	int authorityGroup4;
	/**
	 * Four octets read from MasterIP_0 to MasterIP_3, each defaulting to 0. onCreate joins them
	 * with dots in index order.
	 */
	private int[] masterIp = new int[4];
	private String serverName;
	private String serverType;
	private String serverIp;

	private EditText nameEditText;
	private Button fieldResponseButton;
	private Button listenedResponseButton;
	private ProgressBar connectProgressBar=null;
	private Button scheduleButton=null;
	private Button upButton=null;
	private Button downButton=null;
	private Button stopButton=null;
	private Button leftButton=null;
	private Button rightButton=null;
	private Button customButton1=null;
	private Button customButton2=null;
	private Button customButton3=null;
	private Button customButton4=null;
	private Button customButton5=null;
	private Button customButton6=null;
	Button speechButton=null;
	private Button teachButton=null;


	/**
	 * Eight-byte packet filled at the end of onCreate with two letter bytes, the server IP number,
	 * the four authority groups and a trailing zero. Each value is narrowed to a byte.
	 */
	private byte[] packetBuffer=new byte[8];
	private View editNameView = null;

	boolean teachMode = false;
	private boolean working;
	private boolean reachable;
	/**
	 * Decides which of two commands the stop button sends next. When false, the button sends code
	 * 1 and becomes locked; when true, it sends code 0 and unlocks. Message 3 with "StatusOn"
	 * forces it to true. In teach mode it picks button number 1 or 0 for both teaching and
	 * deleting.
	 */
	private boolean stopLocked;
	/**
	 * Set after each queued command. The receive loop sees it during its wait, clears it and moves
	 * its counter back to -50. This adds about 7 s before the next status poll.
	 */
	private boolean commandPending = false;
	/**
	 * While true, the receive loop keeps resetting its wait counter to 0 and so does not poll. The
	 * device-name long press sets it, and both buttons of that dialog clear it. onCreate, onStart,
	 * onRestart, onStop and onDestroy also reset it to false.
	 */
	private boolean dialogOpen = false;
	/**
	 * Set when this screen hands over to another activity. The receive loop, camera thread and
	 * stream monitor all test it in their loop conditions and stop. Because it is set, the receive
	 * loop then does not post message 10.
	 */
	private boolean navigatingAway = false;


	/**
	 * Set by onBackPressed, and by onStop unless the help page was opened. The receive loop exits
	 * on it and, if navigatingAway is still false, posts message 10, which navigates back and
	 * finishes the activity.
	 */
	private boolean exitRequested = false;
	// Button currently being taught; 254 means none
	int buttonCode = 254;

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * Camera slot bound to this device, or -1 for none. The keys CameraSource_, CameraAccount_ and
	 * CameraPassword_ are looked up with this number. The camera picker list is offset by one, so
	 * slot 0 appears at list position 1.
	 */
	int cameraIndex = 0;
	/**
	 * While true, both the camera thread and the monitor leave their loops. It is cleared again
	 * before every startCameraStream call, because the new thread's loop would end at once if the
	 * flag were still set.
	 */
	boolean restarting = false;
	String[] cameraNames;
	/**
	 * Position chosen in the camera picker: 0 means none and n means camera slot n - 1. It starts
	 * as cameraIndex + 1 so the current camera is preselected.
	 */
	int selectedCameraChoice = 0;
	/**
	 * Number of consecutive half-second monitor checks that found no bitmap. The camera thread's
	 * UI post and the monitor both reset it whenever a frame is present.
	 */
	int streamFailCount = 0;
	/**
	 * True while a camera thread is inside its fetch loop. The shutdown and restart paths poll it
	 * for a bounded time before finishing or starting a new stream.
	 */
	boolean streamRunning = false;
	/**
	 * True while the stream monitor thread is running. onStart launches a monitor only when this
	 * is false.
	 */
	boolean pollRunning = false;
	/**
	 * Set just before the help page opens in a browser, so the onStop that follows leaves
	 * exitRequested unset and this screen is still there on return. onRestart clears it.
	 */
	private boolean helperOpened = false;
	HttpClient httpClient = null;
	ImageView cameraScreen = null;
	ProgressBar cameraProgress = null;
	TextView teachModeLabel = null;

	String cameraSource = null;
	String cameraAccount = null;
	String cameraPassword = null;
	private Bitmap cameraBitmap = null;
	RelativeLayout mainLayout = null;
	Button cameraChangeButton = null;

	Display display;

	/**
	 * Runs on the thread that created the activity, so worker threads make UI changes by posting a
	 * message number here. Messages 1 and 2 show and hide the connection spinner, 3 repaints the
	 * control buttons for a state string, 10 leaves the screen, 11 restarts the receive loop once
	 * no dialog is open, and 12 reports a teach-mode result.
	 */
	Handler messageHandler=new Handler()
	{
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String presentState;

			// obj holds a string only for messages 3, 7 and 12. For the other messages it is null,
			// and those cases do not read it.
			presentState = (String)msg.obj;

			switch (msg.what)
			{
				case 1:
					connectProgressBar.setVisibility(View.VISIBLE);
					break;
				case 2:
					connectProgressBar.setVisibility(View.INVISIBLE);
					break;
				case 3:	// Update the control buttons from the device state
					// The device reports its stop function as on. The stop button shows the lock
					// image, and stopLocked becomes true so the next press sends code 0. Up and
					// down are made unclickable and show their unknown images.
					if (presentState == "StatusOn")
					{
						stopButton.setBackgroundResource(R.drawable.btn_lock);
						stopLocked = true;
						upButton.setClickable(false);
						downButton.setClickable(false);
						upButton.setBackgroundResource(R.drawable.up_unknown);
						downButton.setBackgroundResource(R.drawable.down_unknown);
					}
					else if (presentState == "Unlock")
					{
						// After an unlock, the stop image follows the lock state tracked on this
						// screen, and the four direction buttons get their normal selector images
						// back.
						if (stopLocked)
							stopButton.setBackgroundResource(R.drawable.stop_start);
						else
							stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
				
						upButton.setBackgroundResource(R.drawable.up_btn_selector);
						downButton.setBackgroundResource(R.drawable.down_btn_selector);
						leftButton.setBackgroundResource(R.drawable.left_btn_selector);
						rightButton.setBackgroundResource(R.drawable.right_btn_selector);						
					}
					else if (presentState == "Unwork")
					{
						// Sent by the receive loop after three missed polls in a row. It clears
						// working and reachable and puts every control back to its unknown image,
						// showing that no state is arriving from the device.
						working = false;
						reachable = false;
						stopButton.setBackgroundResource(R.drawable.stop_unknown);
						upButton.setBackgroundResource(R.drawable.up_unknown);
						downButton.setBackgroundResource(R.drawable.down_unknown);
						leftButton.setBackgroundResource(R.drawable.left_unknown);
						rightButton.setBackgroundResource(R.drawable.right_unknown);
					}
					else if (presentState.equals("DuringLearning"))
					{
						// Sent by the receive loop when a protocol-1 device's flag shows teaching.
						// The screen switches to teach mode, greys the background and shows the
						// teach label, in the same way as the "Enter Teach" result of message 12.
						upButton.setBackgroundResource(R.drawable.up_btn_selector);
						downButton.setBackgroundResource(R.drawable.down_btn_selector);
						leftButton.setBackgroundResource(R.drawable.left_btn_selector);
						rightButton.setBackgroundResource(R.drawable.right_btn_selector);
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.SuccessToTeachMode),Toast.LENGTH_SHORT).show(); 
						mainLayout.setBackgroundColor(getResources().getColor(R.color.grey_text_color));
						teachModeLabel.setVisibility(View.VISIBLE);
						teachMode = true;
					}
					break;
				case 7:
					break;
				case 10:	// Navigate back to the origin activity
					// The destination depends on where the user came from. layoutNumber 100 means
					// the main or standby screen, chosen by the service's returnToStandBy flag;
					// any other value means LayoutScreen. The standby screen is named by an
					// explicit package and class string rather than a class literal.
					if (layoutNumber == 100)	
					{
						if (! DEFihomeService.returnToStandBy)
						{
							Intent intent =new Intent(UniversalControl.this,MainScreen.class);  
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent();
							intent.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");      		    	      
							startActivity(intent);
						}
						navigatingAway = true;
						// Gives the camera thread up to 16 waits of 100 ms (about 1.6 s) to see
						// navigatingAway and leave its loop. If it is still running after that,
						// the activity finishes anyway. The handler's thread sleeps during this
						// wait.
						int skipCount = 0;
						while (streamRunning)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e)
							{}

							skipCount++;
							if (skipCount > 15)
								break;
						}

					}
					else
					{
						// Any other layout number returns to LayoutScreen, passing the same number
						// back as the LayoutNumber extra.
						Intent intent =new Intent(UniversalControl.this,LayoutScreen.class);   
						intent.putExtra("LayoutNumber", layoutNumber);	
						startActivity(intent);	
						navigatingAway = true;
						int skipCount = 0;
						while (streamRunning)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e)
							{}

							skipCount++;
							if (skipCount > 15)
								break;
						}
					}
					// Both branches end here, so the activity finishes after the next screen has
					// been started and the camera wait has ended.
					finish();
					break;
				case 11:	// Wait for the dialog to finish and reopen the receive loop
					// Checks every 500 ms until no dialog is open, and only then starts a fresh
					// receive loop, so polling does not resume from here while a dialog is
					// showing.
					while (dialogOpen)
					{
						try
						{
							Thread.sleep(500);
						}
						catch (Exception e)
						{}
					}

					startReceiveLoop();
					break;
				case 12:	// Display the information of teaching success or fail
					// Preferences are needed here only to look up custom button names in the
					// "During Learning" branch.
					SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
					// The result strings come from awaitCommandResponse, and each one is tested
					// separately. The success and failure branches set teachMode, which decides
					// whether the buttons' click handlers send commands or open teach dialogs.
					if (presentState.equals("Exit Teach"))
					{
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.SuccessToExitTeachMode),Toast.LENGTH_SHORT).show(); 
						mainLayout.setBackground(getResources().getDrawable(R.drawable.layout_background_gradient));
						teachModeLabel.setVisibility(View.GONE);
						teachMode = false;
					}
					if (presentState.equals("Enter Teach"))
					{
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.SuccessToTeachMode),Toast.LENGTH_SHORT).show(); 
						mainLayout.setBackgroundColor(getResources().getColor(R.color.grey_text_color));
						teachModeLabel.setVisibility(View.VISIBLE);
						teachMode = true;
					}
					if (presentState.equals("During Learning"))
					{
						// buttonCode was stored by the click handler that opened the teach dialog.
						// Codes 0 to 5 map to fixed button names. Codes 6 to 11 map to stored
						// custom names with index buttonCode - 5, so code 8 reads
						// ServerCustomButtonName_<serverNo>_3 and falls back to the Customize
						// string. Any other code, such as 254, leaves the name empty.
						String destButtonName = "";
						if (buttonCode == 0)
							destButtonName = getResources().getString(R.string.CentralButtonOFF);
						else if (buttonCode == 1)
							destButtonName = getResources().getString(R.string.CentralButtonON);
						else if (buttonCode == 2)
							destButtonName = getResources().getString(R.string.UpButton);
						else if (buttonCode == 3)
							destButtonName = getResources().getString(R.string.DownButton);
						else if (buttonCode == 4)
							destButtonName = getResources().getString(R.string.LeftButton);
						else if (buttonCode == 5)
							destButtonName = getResources().getString(R.string.RightButton);
						else if (buttonCode >= 6 && buttonCode <= 11)
							destButtonName = phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + (buttonCode - 5), getResources().getString(R.string.Customize));

						// The dialog is not cancelable, and its only button, the neutral one, has
						// an empty listener, so pressing it just dismisses the dialog.
						new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(destButtonName + " " + getResources().getString(R.string.DuringLearning))
						.setNeutralButton(getResources().getString(R.string.LogOut),new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
							}
						}).show();
					}
					if (presentState.equals("Delete"))
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.SuccessToDelete),Toast.LENGTH_LONG).show(); 
					// If leaving teach mode timed out, teachMode stays true so the buttons keep
					// opening teach dialogs. A failed entry below keeps it false in the same way.
					if (presentState.equals("Exit Teach Fail"))
					{
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.FailToExitTeachMode),Toast.LENGTH_LONG).show(); 
						teachMode = true;
					}
					if (presentState.equals("Enter Teach Fail"))
					{
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.FailToEnterTeachMode),Toast.LENGTH_LONG).show(); 
						teachMode = false;
					}
					if (presentState.equals("During Learning Fail"))
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.FailToEnterDuringLearning),Toast.LENGTH_LONG).show(); 
					if (presentState.equals("Delete Fail"))
						Toast.makeText(UniversalControl.this ,getResources().getString(R.string.FailToDelete),Toast.LENGTH_LONG).show(); 
					break;
			}
		}
	};

	// Protocol 1 devices get the command byte as tail; other protocols get none
	private String buildCommandTail(SharedPreferences preferences, int serverNumber, byte commandCode, byte sensorCode)
	{
	    String commandTail;
	    int serverProtocol;

	    serverProtocol = preferences.getInt("ServerProtocol_" + serverNumber, 0);

	    // Example with protocol 1: command code 2 with offset 16 gives (2 + 16) & 0xff = 18, so
	    // the tail is "18" and server 3 queues "3##18". The sums used in this class range from 16
	    // to 75, so they print as non-negative bytes. Protocol 0, any other value or a missing key
	    // give an empty tail, leaving just "3##".
	    if (serverProtocol == 1)
	        commandTail = Byte.toString((byte)((commandCode + sensorCode) & 0x00ff));
	    else if (serverProtocol == 0)
	        commandTail = "";
	    else
	        commandTail = "";

	    return commandTail;
	}

	/**
	 * Watches the camera thread every 500 ms on its own thread. It counts checks that find
	 * cameraBitmap null. After more than five in a row (about 3 s), it shuts the HTTP client down,
	 * waits for the old camera thread to stop and starts a new one. It stops when the screen is
	 * left or a camera switch sets restarting.
	 */
	private void startStreamMonitor()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				while (!navigatingAway && !exitRequested && !restarting)
				{
					// Set on every pass so onStart and the camera picker can see that a monitor is
					// alive. It is cleared only after the loop ends.
					pollRunning = true;

					// The camera thread sets cameraBitmap to null before each request and fills it
					// only after a successful decode. A null here therefore means the current
					// fetch has not delivered a frame yet.
					if (cameraBitmap == null && !exitRequested && !restarting)
						streamFailCount = streamFailCount + 1;
					else
					{
						streamFailCount = 0;
						cameraProgress.post(new Runnable()
						{
							public void run()
							{
								cameraProgress.setVisibility(View.INVISIBLE);
							}
						});
					}

					// Example: with no frame at all, the count reaches 6 on the sixth check, about
					// 3 s in, and triggers a restart. Any check that sees a frame resets the count
					// to 0.
					if (streamFailCount > 5 && ! exitRequested && ! restarting)
					{
						cameraProgress.post(new Runnable()
						{
							public void run()
							{
								cameraProgress.setVisibility(View.VISIBLE);
							}
						});

						streamFailCount = 0;
						// restarting makes the camera thread's loop end. Shutting down the
						// connection manager closes open connections, so a request in progress
						// fails and that thread reaches its loop test sooner.
						restarting = true;

						if (httpClient != null)
							httpClient.getConnectionManager().shutdown();

						int waitLoops = 0;

						// Waits at most 101 polls of 100 ms (about 10 s) for streamRunning to
						// drop. It then clears restarting in either case, so the new camera thread
						// can enter its loop.
						while (streamRunning)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{}

							waitLoops = waitLoops + 1;
							if (waitLoops > 100)
								break;
						}

						restarting = false;

						// The monitor keeps running after this restart, because restarting is
						// already false again when its loop condition is next tested.
						startCameraStream();
					}

					try
		            {
		                Thread.sleep(500);
		            }
		            catch (InterruptedException e)
		            {}
				}

				pollRunning = false;
			}
		}).start();
	}
	
	/**
	 * Waits on a new thread for the device to acknowledge a teach-mode command. Up to 500 checks,
	 * 10 ms apart (at least 5 s), compare DEFihomeService.deviceFlags[serverNo] with the expected
	 * flag. A match posts message 12 with the success string; running out of checks posts the
	 * matching failure string. Only protocol-1 devices are checked, so for other protocols nothing
	 * is reported.
	 */
	private void awaitCommandResponse(final byte flag)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);

				int responseCheckCount = 0;

				// The counter is declared outside the loop so that afterwards a value of 500 tells
				// a timeout apart from an early break on a match.
				for (responseCheckCount = 0; responseCheckCount < 500; responseCheckCount++)
				{
					// The protocol is read again on every check, so a preference change during the
					// wait takes effect on the next check.
					if (phePreferences.getInt("ServerProtocol_" + serverNo, 0) == 1)
					{
						if (DEFihomeService.deviceFlags[serverNo] == flag)
						{
							// Each of the four flags maps to one result string. A match on any
							// other flag only ends the loop early, with no message.
							if (flag == (byte)0xcd)	// Exit teaching mode
								messageHandler.sendMessage(messageHandler.obtainMessage(12,"Exit Teach"));
							if (flag == (byte)0xcc)	// Enter teaching mode
								messageHandler.sendMessage(messageHandler.obtainMessage(12,"Enter Teach"));
							if (flag == (byte)0xca)	// During learning
								messageHandler.sendMessage(messageHandler.obtainMessage(12,"During Learning"));
							if (flag == (byte)0xce)	// Delete button command
								messageHandler.sendMessage(messageHandler.obtainMessage(12,"Delete"));
							break;
						}
					}

					try
					{
						Thread.sleep(10);
					}
					catch (Exception e)
					{}

					Log.d("CheckResponseRuning",Integer.toString(responseCheckCount));
				} 
				
				if (responseCheckCount >= 500)  
				{	
					if (phePreferences.getInt("ServerProtocol_" + serverNo, 0) == 1)
					{
						if (flag == (byte)0xcd)	// Exit teaching mode
							messageHandler.sendMessage(messageHandler.obtainMessage(12,"Exit Teach Fail"));
						if (flag == (byte)0xcc)	// Enter teaching mode
							messageHandler.sendMessage(messageHandler.obtainMessage(12,"Enter Teach Fail"));
						if (flag == (byte)0xca)	// During learning
							messageHandler.sendMessage(messageHandler.obtainMessage(12,"During Learning Fail"));
						if (flag == (byte)0xce)	// Delete button command
							messageHandler.sendMessage(messageHandler.obtainMessage(12,"Delete Fail"));
					}										
				}
			}
		}).start();	
	}

	/**
	 * Scans the services that ActivityManager reports as running and compares class names. The
	 * lifecycle methods and the name dialog call it so that DEFihomeService is started only when
	 * it is not already running.
	 */
	private boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(runningServiceInfo.service.getClassName()))
				return true;
		}

		return false;
	}

	private void startCameraStream()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The display size is read only for the log line below.
				display =  getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				Log.d("Display WXH",size.x + "  " + size.y);

				// Kept in a field so that other threads can shut down its connection manager to
				// stop this loop. Each new stream replaces it with a new client.
				httpClient = new DefaultHttpClient();

				HttpGet httpGet;
				try
				{
					// If HttpGet rejects the address, for example because of illegal characters,
					// the thread ends here before streamRunning is set, so anything waiting on
					// that flag sees no running stream.
					httpGet = new HttpGet("http://" + cameraSource);
				}
				catch (Exception e)
				{
					return;
				}

				// Basic authentication: the account and password are joined by a colon and
				// Base64-encoded without line breaks. A null account or password becomes the text
				// "null" in the concatenation.
				String authenticationString = cameraAccount + ":" + cameraPassword;
				String encodedAuthenticationString = Base64.encodeToString(authenticationString.getBytes(),Base64.NO_WRAP);
				httpGet.setHeader("Authorization", "Basic " + encodedAuthenticationString);

				InputStream inputStream = null;

				while (!navigatingAway && !exitRequested && !restarting)
				{
					streamRunning = true;

					try
					{
						// Cleared first so that the monitor sees null until this pass delivers a
						// frame; that is how the monitor detects a stalled stream.
						cameraBitmap = null;
						HttpResponse screenResponse =  httpClient.execute(httpGet);
						HttpEntity entity = screenResponse.getEntity();
						inputStream = entity.getContent();
						// decodeStream returns null for data it cannot decode. getHeight below
						// then throws, and the catch shows the spinner instead of updating the
						// image.
						cameraBitmap = BitmapFactory.decodeStream(inputStream);

						int destHeight = cameraBitmap.getHeight();
						Log.d("WXH",cameraBitmap.getWidth() + "  " + destHeight);

						// The ImageView may only be changed on the UI thread, so the frame is
						// posted to it. The null check covers the case where the next pass or
						// onStop clears the field before the runnable runs.
						cameraScreen.post(new Runnable()
						{
							public void run()
							{
								if (cameraBitmap != null)
								{
									cameraProgress.setVisibility(View.INVISIBLE);
									cameraScreen.setImageBitmap(cameraBitmap);
									streamFailCount = 0;
								}
							}
						});

						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{}
					}
					catch (Exception e)
					{
						// Any failure shows the spinner, including a connection shut down by
						// another thread. The loop then retries at once, because the 100 ms pause
						// sits inside the try and is skipped.
						cameraProgress.post(new Runnable()
						{
							public void run()
							{
								cameraProgress.setVisibility(View.VISIBLE);
							}
						});
					}
				}  

				// Only the stream from the last response is closed. Any exception here is ignored,
				// including one from a null stream when no request succeeded.
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{}

				// Cleared last, so a thread that sees false knows this thread has left its loop.
				streamRunning = false;
			}
		}).start();
	}
	
	// This function starts a separate thread to receive terminal feedback signal to allow operation of the app while receiving   
	private void startReceiveLoop()
	{
		// Polls the service's shared state for this device about every 2.1 s and turns it into
		// handler messages. It ends as soon as exitRequested or navigatingAway is set.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{	
				SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);

				int receiveFailCount = 0;
				// Shows the connection spinner until the first poll finds a state.
				messageHandler.sendMessage(messageHandler.obtainMessage(1));

				while (!navigatingAway && !exitRequested)
				{
					// A value of 254 in serverStates means the service has no state for this
					// device; any other value counts as a successful poll.
					if (DEFihomeService.serverStates[serverNo] != 254)
					{
						messageHandler.sendMessage(messageHandler.obtainMessage(2));

						// Protocol-1 devices also report a flag byte. 0xc2 repaints the controls
						// as unlocked, and 0xcc puts the screen into teach mode, both through
						// message 3.
						if (phePreferences.getInt("ServerProtocol_" + serverNo, 0) == 1)
						{
							if (DEFihomeService.deviceFlags[serverNo] == (byte)0xc2)		// Unlock
								messageHandler.sendMessage(messageHandler.obtainMessage(3,"Unlock"));
							if (DEFihomeService.deviceFlags[serverNo] == (byte)0xcc)		// During teaching
								messageHandler.sendMessage(messageHandler.obtainMessage(3,"DuringLearning"));
						}
						else
						{
							int serverProtocol = phePreferences.getInt("ServerProtocol_" + serverNo, 0);
						}
						messageHandler.sendMessage(messageHandler.obtainMessage(7, Integer.toString(DEFihomeService.serverStates[serverNo])));
						receiveFailCount = 0;
					}
					else
					{
						// A missed poll keeps the spinner visible. From the third miss in a row,
						// every further miss sends "Unwork" and "----" again, until a successful
						// poll resets the count.
						messageHandler.sendMessage(messageHandler.obtainMessage(1));
						receiveFailCount = receiveFailCount + 1;
						if (receiveFailCount > 2)
						{
							messageHandler.sendMessage(messageHandler.obtainMessage(3,"Unwork"));
							messageHandler.sendMessage(messageHandler.obtainMessage(7, "----"));
						}
					}

					// Waits in 100 ms steps so the flags below are noticed quickly. Normally the
					// counter runs from 1 to 21, about 2.1 s. A pending command sets it to -50,
					// which adds 71 more steps, about 7.1 s. An open dialog holds it at 0 for as
					// long as the dialog stays open.
					int sleepIndex = 0;				

					while (sleepIndex <= 20)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{}

						sleepIndex = sleepIndex + 1;
						if (commandPending)
						{
							sleepIndex = -50;
							commandPending = false;
						}
						if (dialogOpen)
							sleepIndex = 0;
						// Tested on every 100 ms step so that leaving the screen ends even the
						// longest wait within one step.
						if (exitRequested || navigatingAway)
							break;
					}
					Log.d("ReceiveThread","ReceiveThread is running");
				}

				// Only a back press or onStop leads here with navigatingAway still false, so
				// message 10 performs the return navigation. When navigatingAway is set, another
				// screen has already been started.
				if (exitRequested && ! navigatingAway)
				{
					messageHandler.sendMessage(messageHandler.obtainMessage(10));
				}
			}
		}).start();		
	}

	/**
	 * Does not call the superclass, so the activity is not finished here. exitRequested makes the
	 * receive loop end within about 100 ms and post message 10, which navigates back and finishes.
	 * Shutting down the HTTP connections stops the camera thread's current request.
	 */
	@Override
	public void onBackPressed()
	{
		exitRequested = true;
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();

		// When returning to the standby screen, the camera thread gets up to about 1.6 s to stop
		// before this method returns.
		if (DEFihomeService.returnToStandBy)
		{
			int skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
		}
	}

	/**
	 * Dispatches on view id. Outside teach mode, a device button queues its command only when the
	 * service has a state for the device (serverStates not 254). In teach mode it opens a dialog
	 * to teach, delete or, for custom buttons, rename. Settings buttons stop the service and
	 * switch activity, the help button opens a web page, and the camera button picks a camera.
	 */
	@Override
	public void onClick(View v) 
	{
		final SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
		Intent intent;
		// This editor writes to the "PHE_Config" preferences, which are separate from
		// DEFihomeService.prefsName. It is used only by the settings branches to clear
		// HaveManualStarted_PHE.
		final SharedPreferences.Editor phePreferencesEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();

		switch (v.getId())
		{
		case R.id.StopButton:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// The stop button toggles between code 1 when unlocked and code 0 when locked,
					// both with offset 16. Under protocol 1, server 2 queues "2##17" on one press
					// and "2##16" on the next.
					if (! stopLocked)
					{
						String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)1, (byte)16);
						// Every command follows the same pattern: add the string to the service
						// queue, set the service's commandPending flag, and set the local flag so
						// the receive loop lengthens its next wait.
						DEFihomeService.commandQueue.add(commandString);
						DEFihomeService.commandPending = true;
						commandPending = true;
						stopButton.setBackgroundResource(R.drawable.stop_start);						
						stopLocked = true;
					}
					else
					{
						String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)0, (byte)16);
						DEFihomeService.commandQueue.add(commandString);
						DEFihomeService.commandPending = true;		
						commandPending = true;
						stopButton.setBackgroundResource(R.drawable.stop);
						stopLocked = false;
					}
				}
			}
			else
			{
				// In teach mode the button shows its unknown image while the dialog is open. Every
				// outcome below restores the image that matches stopLocked.
				stopButton.setBackgroundResource(R.drawable.stop_unknown);
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(stopButton.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										int buttonNumber;
										// The stop button teaches one of two codes depending on
										// the lock state. buttonCode records the code so message
										// 12 can name the button in the learning dialog. Code 1
										// with offset 32 gives the tail "33".
										if (stopLocked)
										{
											buttonNumber = 1;
											buttonCode = 1;
										}
										else
										{
											buttonNumber = 0;
											buttonCode = 0;
										}
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)buttonNumber,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										// Starts a watcher for flag 0xca, so the result arrives
										// later as message 12 with "During Learning" or "During
										// Learning Fail". The dialog closes without waiting for
										// it.
										awaitCommandResponse((byte) 0xca);
										if (stopLocked)
											stopButton.setBackgroundResource(R.drawable.stop_start);						
										else
											stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												// A second dialog asks for confirmation, and only
												// its positive button sends commands.
												new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
												.setMessage(getResources().getString(R.string.DeleteButtonCommand))
												.setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(stopButton.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
												.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
														int buttonNumber;
														if (stopLocked)
														{
															buttonNumber = 1;
															buttonCode = 1;
														}
														else
														{
															buttonNumber = 0;
															buttonCode = 0;
														}
														String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)buttonNumber,(byte)48);
														DEFihomeService.commandQueue.add(commandString);
														DEFihomeService.commandPending = true;
														// Deletion takes two commands. After the offset-48
														// command is queued, the UI thread waits up to 101 ×
														// 100 ms for the service to clear commandPending.
														// Only then is the offset-64 command queued. For
														// code 1 the tails are "49" and then "65".
														int waitLoop = 0;
														while (DEFihomeService.commandPending)
														{
															try
															{
																Thread.sleep(100);
															}
															catch (InterruptedException e)
															{}

															waitLoop = waitLoop + 1;
															if (waitLoop > 100)
																break;
														}
														commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)buttonNumber,(byte)64);
														DEFihomeService.commandQueue.add(commandString);
														DEFihomeService.commandPending = true;		
														commandPending = true;
														// The watcher for 0xce reports "Delete" or "Delete
														// Fail" through message 12.
														awaitCommandResponse((byte) 0xce);
														if (stopLocked)
															stopButton.setBackgroundResource(R.drawable.stop_start);						
														else
															stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
													}
														})
														.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which) 
															{
																if (stopLocked)
																	stopButton.setBackgroundResource(R.drawable.stop_start);						
																else
																	stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
															}
														}).show();
											}
										}).show();

			}
			break;
		case R.id.UpButton:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Direction and custom buttons send their button number plus offset 16. Up is
					// number 2, so under protocol 1 server 4 queues "4##18".
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)2, (byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				upButton.setBackgroundResource(R.drawable.up_unknown);
				// buttonCode is set when the dialog opens, before the user chooses teach or
				// delete, so message 12's learning dialog can name this button.
				buttonCode = 2;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(getResources().getString(R.string.UpButton)+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										// Teaching uses offset 32: for up, 2 + 32 = 34, giving the
										// tail "34".
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)2,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										upButton.setBackgroundResource(R.drawable.up_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(getResources().getString(R.string.UpButton) + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												// Deleting the up button queues the tail "50" (2 +
												// 48), waits for the service, and then queues "66"
												// (2 + 64).
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)2,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)2,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												upButton.setBackgroundResource(R.drawable.up_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														upButton.setBackgroundResource(R.drawable.up_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.DownButton:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Down is button number 3: the tail is "19" for a press, "35" for teach, and
					// "51" then "67" for delete.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)3, (byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				downButton.setBackgroundResource(R.drawable.down_unknown);
				buttonCode = 3;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(getResources().getString(R.string.DownButton)+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)3,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										downButton.setBackgroundResource(R.drawable.down_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(getResources().getString(R.string.DownButton) + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)3,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)3,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												downButton.setBackgroundResource(R.drawable.down_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														downButton.setBackgroundResource(R.drawable.down_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.LeftButton:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Left is button number 4: the tail is "20" for a press, "36" for teach, and
					// "52" then "68" for delete.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)4, (byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				leftButton.setBackgroundResource(R.drawable.left_unknown);
				buttonCode = 4;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(getResources().getString(R.string.LeftButton)+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)4,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										leftButton.setBackgroundResource(R.drawable.left_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(getResources().getString(R.string.LeftButton) + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)4,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)4,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												leftButton.setBackgroundResource(R.drawable.left_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														leftButton.setBackgroundResource(R.drawable.left_btn_selector);
													}
												}).show();
									}
								}).show();

			}
			break;
		case R.id.RightButton:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Right is button number 5: the tails are "21" for a press, "37" for teach,
					// and "53" then "69" for delete.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)5,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				rightButton.setBackgroundResource(R.drawable.right_unknown);
				buttonCode = 5;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(getResources().getString(R.string.RightButton)+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)5,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										rightButton.setBackgroundResource(R.drawable.right_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(getResources().getString(R.string.RightButton) + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)5,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)5,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												rightButton.setBackgroundResource(R.drawable.right_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														rightButton.setBackgroundResource(R.drawable.right_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom1:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom buttons 1 to 6 use button numbers 6 to 11, so custom 1 sends the tail
					// "22" when pressed under protocol 1.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)6,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				// Custom buttons show a different image while their teach dialog is open, and
				// their dialog has an extra neutral Name button.
				customButton1.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 6;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton1.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)6,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton1.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										// The rename dialog reuses the single editNameView
										// inflated in onCreate, filled in with the stored name or
										// the Customize string.
										final EditText b=(EditText)editNameView.findViewById(R.id.NameEditText);
										b.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "1", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "1", b.getText().toString());
														editor.apply();
														// The new name is saved under the key that onCreate
														// and message 12 read. On the next line the shared
														// edit view is detached from this dialog, because
														// Android throws when setView is given a view that
														// still has a parent, as the next rename dialog
														// would do.
														customButton1.setText(b.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										// The rename dialog is shown without waiting for an
										// answer, so the button image is restored as soon as the
										// dialog appears.
										customButton1.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton1.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)6,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)6,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton1.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton1.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom2:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom 2 is button number 7: the tails are "23" for a press, "39" for teach,
					// and "55" then "71" for delete.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)7,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}				 
			}
			else
			{
				customButton2.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 7;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton2.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)7,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton2.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										final EditText b=(EditText)editNameView.findViewById(R.id.NameEditText);
										b.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "2", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "2", b.getText().toString());
														editor.apply();
														customButton2.setText(b.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										customButton2.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton2.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)7,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)7,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton2.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton2.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom3:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom 3 is button number 8: the tails are "24", "40", and "56" then "72".
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)8,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}			
			else
			{
				customButton3.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 8;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton3.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)8,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton3.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										final EditText b=(EditText)editNameView.findViewById(R.id.NameEditText);
										b.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "3", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "3", b.getText().toString());
														editor.apply();
														customButton3.setText(b.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										customButton3.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton3.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)8,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)8,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton3.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton3.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom4:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom 4 is button number 9: the tails are "25", "41", and "57" then "73".
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)9,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				customButton4.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 9;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton4.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)9,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton4.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										final EditText editText=(EditText)editNameView.findViewById(R.id.NameEditText);
										editText.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "4", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "4", editText.getText().toString());
														editor.apply();
														customButton4.setText(editText.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										customButton4.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton4.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)9,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)9,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton4.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton4.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom5:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom 5 is button number 10: the tails are "26", "42", and "58" then "74".
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)10,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				customButton5.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 10;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton5.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)10,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton5.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										final EditText editText=(EditText)editNameView.findViewById(R.id.NameEditText);
										editText.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "5", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "5", editText.getText().toString());
														editor.apply();
														customButton5.setText(editText.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										customButton5.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton5.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)10,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)10,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton5.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton5.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		case R.id.Custom6:
			if (! teachMode)
			{
				if (DEFihomeService.serverStates[serverNo] != 254)
				{
					// Custom 6 is button number 11: the tails are "27", "43", and "59" then "75",
					// which is the largest sum this class produces.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)11,(byte)16);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
				}
			}
			else
			{
				customButton6.setBackgroundResource(R.drawable.btn_appointment_day_n);
				buttonCode = 11;
				new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(customButton6.getText().toString()+ " " + getResources().getString(R.string.TeachMode))
						.setPositiveButton(getResources().getString(R.string.Teach),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)11,(byte)32);
										DEFihomeService.commandQueue.add(commandString);
										DEFihomeService.commandPending = true;
										commandPending = true;
										awaitCommandResponse((byte) 0xca);
										customButton6.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNeutralButton(getResources().getString(R.string.Name),new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
										final EditText editText=(EditText)editNameView.findViewById(R.id.NameEditText);
										editText.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_" + "6", getResources().getString(R.string.Customize)));
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
												.setIcon(R.drawable.appicon)
												.setTitle(R.string.Name)
												.setView(editNameView)
												.setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
														editor.putString("ServerCustomButtonName_" + serverNo + "_" + "6", editText.getText().toString());
														editor.apply();
														customButton6.setText(editText.getText());
														((ViewGroup)editNameView.getParent()).removeView(editNameView);
														dialogOpen = false;
													}
														})
														.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																((ViewGroup)editNameView.getParent()).removeView(editNameView);
																dialogOpen = false;
															}
														}).show();
										customButton6.setBackgroundResource(R.drawable.custom_btn_selector);
									}
								}).setNegativeButton(getResources().getString(R.string.Delete),new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog))
										.setMessage(getResources().getString(R.string.DeleteButtonCommand))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setTitle(customButton6.getText().toString() + " " + getResources().getString(R.string.ConfirmDelete))
										.setPositiveButton(getResources().getString(R.string.check),new DialogInterface.OnClickListener()
												{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
												String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)11,(byte)48);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												int waitLoop = 0;
												while (DEFihomeService.commandPending)
												{
													try
													{
														Thread.sleep(100);
													}
													catch (InterruptedException e)
													{}

													waitLoop = waitLoop + 1;
													if (waitLoop > 100)
														break;
												}
												commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)11,(byte)64);
												DEFihomeService.commandQueue.add(commandString);
												DEFihomeService.commandPending = true;
												commandPending = true;

												awaitCommandResponse((byte) 0xce);
												customButton6.setBackgroundResource(R.drawable.custom_btn_selector);
											}
												})
												.setNegativeButton(getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which) 
													{
														customButton6.setBackgroundResource(R.drawable.custom_btn_selector);
													}
												}).show();
									}
								}).show();
			}
			break;
		// Every settings button hands over the same way. It clears HaveManualStarted_PHE, sets
		// navigatingAway to end this screen's loops, tells the service to stop and waits until it
		// is idle, stops it, opens the target screen, and finishes after giving the camera thread
		// up to about 1.6 s.
		case R.id.FieldResponseSettingButton:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			navigatingAway = true;
			fieldResponseButton.setTextColor(getResources().getColor(R.color.red));
			// connectionEnabled and stopRequested are set before the loop below, which ends only
			// when both of the service's receiveBusy and sendBusy flags are false.
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}
			

			// The service is stopped only after its busy flags clear, so stopping does not cut off
			// a send or receive in progress.
			stopService(new Intent(UniversalControl.this, DEFihomeService.class));
			
			intent =new Intent(UniversalControl.this,UniFieldResponse.class);	
			// The field response screen gets the device index under the "Server NO." key. The
			// other settings screens get it as "DeviceNumber" together with a "DeviceIONumber".
			intent.putExtra("Server NO.", serverNo);						
			startActivity(intent);	
			navigatingAway = true;
			int skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
			finish();
			break;
			
		case R.id.ControlUni_ScheduleSetting:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			navigatingAway = true;
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}


			stopService(new Intent(UniversalControl.this, DEFihomeService.class));
			
			intent =new Intent(UniversalControl.this,ScheduleSetting.class);
			// ScheduleSetting is given the device index and I/O number 0.
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 0);
			startActivity(intent);
			navigatingAway = true;
			// skipCount reuses the variable declared in the field response case, because all cases
			// of one switch share a single scope.
			skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
			finish();
			break;
		case R.id.ControlUni_ListenedResponseSetting:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			navigatingAway = true;
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}


			stopService(new Intent(UniversalControl.this, DEFihomeService.class));

			intent =new Intent(UniversalControl.this,ControlListenedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 0);						
			startActivity(intent);	
			navigatingAway = true;
			skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
			finish();
			break;

		case R.id.SpeechSetting:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			navigatingAway = true;
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}

			stopService(new Intent(UniversalControl.this, DEFihomeService.class));

			intent = new Intent(UniversalControl.this,SpeechSetting.class);
			intent.putExtra("DeviceNumber", serverNo);
			intent.putExtra("DeviceIONumber", 0);
			startActivity(intent);
			navigatingAway = true;
			skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
			finish();
			break;

		case R.id.Temp_RelatedResponseSetting:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			navigatingAway = true;
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}

			stopService(new Intent(UniversalControl.this, DEFihomeService.class));

			intent = new Intent(UniversalControl.this,SensorRelatedResponse.class);
			intent.putExtra("DeviceNumber", serverNo);
			// The sensor-related screen is the only one given I/O number 4; the other settings
			// screens get 0.
			intent.putExtra("DeviceIONumber", 4);
			startActivity(intent);
			navigatingAway = true;
			skipCount = 0;
			while (streamRunning)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				skipCount++;
				if (skipCount > 15)
					break;
			}
			finish();
			break;

		case R.id.Helper:
			// Marks that the browser is being opened, so the onStop that follows leaves
			// exitRequested unset and the screen stays alive to come back to.
			helperOpened = true;
			Uri uri = Uri.parse("http://www.product-site.example/cht/product_produce.php?s=4");
			intent =new Intent(android.content.Intent.ACTION_VIEW,uri);   
			startActivity(intent);
			break;
		case R.id.CameraChange:
			restarting = true;
			// The list position is the camera slot plus 1, so with no camera (cameraIndex -1)
			// position 0, None, is preselected. restarting is set first so that the running camera
			// thread and monitor leave their loops while the dialog is shown.
			selectedCameraChoice = cameraIndex + 1;
			new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.SelectCameraViewTitle)
					.setSingleChoiceItems(cameraNames, cameraIndex + 1, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									selectedCameraChoice = which;
								}
							})	
							.setPositiveButton(R.string.check,new DialogInterface.OnClickListener()
									{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									SharedPreferences cameraPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
									SharedPreferences.Editor editor = cameraPreferences.edit();

									// Choosing None stores -1, stops the stream and hides the
									// camera views. restarting is cleared, but no thread is
									// started, so nothing is fetched until a camera is chosen
									// again.
									if (selectedCameraChoice == 0)
									{
										editor.putInt("CameraOnDevice_" + serverNo, -1);
										editor.apply();

										streamFailCount = 0;
										if (httpClient != null)
											httpClient.getConnectionManager().shutdown();

										int waitLoops = 0;

										// Waits at most about 10 s, and only while both the camera
										// thread and the monitor are still marked as running; the
										// wait ends as soon as either flag drops.
										while (streamRunning && pollRunning)
										{
											try
											{
												Thread.sleep(100);
											}
											catch (InterruptedException e)
											{}

											waitLoops = waitLoops + 1;
											if (waitLoops > 100)
												break;
										}

										cameraIndex = -1;
										cameraScreen.setVisibility(View.GONE);
										cameraProgress.setVisibility(View.GONE);
										restarting = false;
									}
									else
									{
										cameraScreen.setVisibility(View.VISIBLE);
										cameraProgress.setVisibility(View.VISIBLE);
										// Example: list position 2 stores camera slot 1 under
										// CameraOnDevice_<serverNo>. That slot's source, account
										// and password are read back below before a new stream and
										// monitor start.
										editor.putInt("CameraOnDevice_" + serverNo, selectedCameraChoice - 1);
										editor.apply();

										streamFailCount = 0;
										if (httpClient != null)
											httpClient.getConnectionManager().shutdown();

										int waitLoops = 0;

										while (streamRunning && pollRunning)
										{
											try
											{
												Thread.sleep(100);
											}
											catch (InterruptedException e)
											{}

											waitLoops = waitLoops + 1;
											if (waitLoops > 100)
												break;
										}

										// Reads back the value just written. apply has already
										// updated the in-memory preferences, so the new slot is
										// returned.
										cameraIndex = cameraPreferences.getInt("CameraOnDevice_" + serverNo, -1);
										cameraSource = cameraPreferences.getString("CameraSource_" + cameraIndex, null);
										cameraAccount = cameraPreferences.getString("CameraAccount_" + cameraIndex, null);
										cameraPassword= cameraPreferences.getString("CameraPassword_" + cameraIndex, null);

										restarting = false;

										startCameraStream();
										startStreamMonitor();	
									}
								}
									})
									.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											// Cancel keeps the current camera settings but still
											// restarts the stream and monitor, because setting
											// restarting when the dialog opened has already ended
											// both loops.
											streamFailCount = 0;
											if (httpClient != null)
												httpClient.getConnectionManager().shutdown();

											int waitLoops = 0;

											while (streamRunning && pollRunning)
											{
												try
												{
													Thread.sleep(100);
												}
												catch (InterruptedException e)
												{}

												waitLoops = waitLoops + 1;
												if (waitLoops > 100)
													break;
											}

											restarting = false;
											startCameraStream();
											startStreamMonitor();
										}
									}).show();

			break;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Calls LocaleHelper.apply with the application context after each configuration change.
		LocaleHelper.apply(getApplicationContext());
	}

	/**
	 * Builds the screen for one device. Without DEFihomeService.prefsName there are no preferences
	 * to read, so it returns to MainScreen and finishes. Otherwise it takes wake and Wi-Fi locks,
	 * makes sure the service runs, wires the buttons, and loads device, custom-name and camera
	 * settings. It then starts the camera thread, if a camera is bound, and the receive loop.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (DEFihomeService.prefsName == null)
		{
			Intent intent = new Intent(UniversalControl.this,MainScreen.class);  
			startActivity(intent);
			finish();
		}
		else
		{
			setContentView(R.layout.universal_control);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DEFi:UniversalControl");
			// The lock is not reference counted, so the single release in onDestroy frees it
			// however many times acquire was called.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();

			wifiManager = (WifiManager)UniversalControl.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A high-performance Wi-Fi lock keeps Wi-Fi active for polling and the camera stream
			// while this activity exists. Like the wake lock, it is not reference counted and is
			// released in onDestroy.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();

			if (! isServiceRunning(DEFihomeService.class))
			{
				Intent intent = new Intent(this, DEFihomeService.class);

				// From API 26 the service is started with startForegroundService, and before that
				// with startService. onStart, onRestart and the name dialog repeat the same
				// pattern.
				if (Build.VERSION.SDK_INT >= 26)
					startForegroundService(intent);
				else 
					startService(intent);
			}

			// Inflated once with no parent and reused by every rename dialog; each of those
			// dialogs detaches it from its parent when it closes.
			editNameView = LayoutInflater.from(UniversalControl.this).inflate(R.layout.edit_name,null);
			dialogOpen = false;

			SharedPreferences phePreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

			authorityKey = phePreferences.getString("AuthorityKey", "000000000000");
			// Example: "123456789012" gives the groups 123, 456, 789 and 12, because the last
			// substring "012" parses to 12. A key shorter than 12 characters or containing
			// non-digits throws here.
			authorityGroup1 = Integer.parseInt(authorityKey.substring(0, 3));
			authorityGroup2 = Integer.parseInt(authorityKey.substring(3, 6));
			authorityGroup3 = Integer.parseInt(authorityKey.substring(6, 9));
			authorityGroup4 = Integer.parseInt(authorityKey.substring(9));

			// Each MasterIP_ octet defaults to 0, and the four are joined with dots below in index
			// order.
			masterIp[0] = phePreferences.getInt("MasterIP_0", 0);
			masterIp[1] = phePreferences.getInt("MasterIP_1", 0);
			masterIp[2] = phePreferences.getInt("MasterIP_2", 0);
			masterIp[3] = phePreferences.getInt("MasterIP_3", 0);
			
			String DeviceIP=Integer.toString(masterIp[0])+"."+Integer.toString(masterIp[1])+"."+Integer.toString(masterIp[2])+"."+Integer.toString(masterIp[3]);

			String NetSSID = phePreferences.getString("NetSSID", "NONE");
			String Remote = phePreferences.getString("RemoteIP", "000.000.000.000");
			String RemotePort = phePreferences.getString("RemotePort", "51001");

			connectProgressBar = (ProgressBar)findViewById(R.id.ConnectProgressBar);

			nameEditText = (EditText)findViewById(R.id.ControlUniNameEditText);
			nameEditText.setOnLongClickListener(this);

			fieldResponseButton = (Button)this.findViewById(R.id.FieldResponseSettingButton);
			fieldResponseButton.setOnClickListener(this);
			
			upButton = (Button)this.findViewById(R.id.UpButton);
			upButton.setOnClickListener(this);

			downButton = (Button)this.findViewById(R.id.DownButton);
			downButton.setOnClickListener(this);

			stopButton = (Button)this.findViewById(R.id.StopButton);
			stopButton.setOnClickListener(this);
			stopButton.setOnLongClickListener(this);

			leftButton = (Button)this.findViewById(R.id.LeftButton);
			leftButton.setOnClickListener(this);

			rightButton = (Button)this.findViewById(R.id.RightButton);
			rightButton.setOnClickListener(this);

			customButton1 = (Button)this.findViewById(R.id.Custom1);
			customButton1.setOnClickListener(this);

			customButton2 = (Button)this.findViewById(R.id.Custom2);
			customButton2.setOnClickListener(this);

			customButton3 = (Button)this.findViewById(R.id.Custom3);
			customButton3.setOnClickListener(this);

			customButton4 = (Button)this.findViewById(R.id.Custom4);
			customButton4.setOnClickListener(this);

			customButton5 = (Button)this.findViewById(R.id.Custom5);
			customButton5.setOnClickListener(this);

			customButton6 = (Button)this.findViewById(R.id.Custom6);
			customButton6.setOnClickListener(this);

			teachButton = (Button)this.findViewById(R.id.TeachButton);
			teachButton.setOnLongClickListener(this);

			cameraChangeButton = (Button)findViewById(R.id.CameraChange);
			cameraChangeButton.setOnClickListener(this);

			mainLayout = (RelativeLayout)findViewById(R.id.layout1);
			cameraScreen = (ImageView)findViewById(R.id.CameraScreen);
			cameraProgress = (ProgressBar)findViewById(R.id.CameraProgress);

			scheduleButton = (Button)findViewById(R.id.ControlUni_ScheduleSetting);
			scheduleButton.setOnClickListener(this);
			listenedResponseButton = (Button)findViewById(R.id.ControlUni_ListenedResponseSetting);
			listenedResponseButton.setOnClickListener(this);
			speechButton = (Button)findViewById(R.id.SpeechSetting);
			speechButton.setOnClickListener(this);

			teachModeLabel = (TextView)findViewById(R.id.TeachMode);
			teachModeLabel.setVisibility(View.GONE);

			Intent intent = getIntent();
			// These two extras set the way back (layoutNumber) and the device being controlled
			// (serverNo), with defaults 100 and 0.
			layoutNumber = intent.getIntExtra("LayoutNumber",100);
			serverNo = intent.getIntExtra("Server NO.", 0);
			serverType = phePreferences.getString("ServerType_" + serverNo, null);
			// If no name was saved, the device's type is used as its name.
			serverName = phePreferences.getString("ServerName_" + serverNo, serverType);
			serverIp = phePreferences.getString("ServerIP_" + serverNo, null);
			// The default custom labels add the button number to the Customize string. The rename
			// dialogs and message 12 fall back to the plain string instead.
			customButton1.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_1", getResources().getString(R.string.Customize) + " " + "1"));
			customButton2.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_2", getResources().getString(R.string.Customize) + " " + "2"));
			customButton3.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_3", getResources().getString(R.string.Customize) + " " + "3"));
			customButton4.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_4", getResources().getString(R.string.Customize) + " " + "4"));
			customButton5.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_5", getResources().getString(R.string.Customize) + " " + "5"));
			customButton6.setText(phePreferences.getString("ServerCustomButtonName_" + serverNo + "_6", getResources().getString(R.string.Customize) + " " + "6"));

			// When no camera is bound, the index is -1 and the camera views are hidden below, so
			// these three values are not used to fetch anything.
			cameraIndex = phePreferences.getInt("CameraOnDevice_" + serverNo, -1);
			cameraSource = phePreferences.getString("CameraSource_" + cameraIndex, null);
			cameraAccount = phePreferences.getString("CameraAccount_" + cameraIndex, null);
			cameraPassword = phePreferences.getString("CameraPassword_" + cameraIndex, null);

			// One extra entry holds None at position 0, and camera n goes at position n + 1, so
			// three cameras give a four-entry list.
			cameraNames = new String[phePreferences.getInt("NumberOfCameras", 0) + 1];
			cameraNames[0] = getResources().getString(R.string.None);
			for (int cameraCount = 0; cameraCount < phePreferences.getInt("NumberOfCameras",0); cameraCount++)
				cameraNames[cameraCount + 1] = phePreferences.getString("CameraName_" + cameraCount, getResources().getString(R.string.DefaultCameraName));

			nameEditText.setText(serverName);
			exitRequested = false;	

			stopButton.setBackgroundResource(R.drawable.stop_unknown);
			upButton.setBackgroundResource(R.drawable.up_unknown);
			downButton.setBackgroundResource(R.drawable.down_unknown);
			leftButton.setBackgroundResource(R.drawable.left_unknown);
			rightButton.setBackgroundResource(R.drawable.right_unknown);

			// Only the camera thread starts here. onStart, which runs after onCreate, starts its
			// monitor when cameraIndex is not -1.
			if (cameraIndex == -1)
			{
				cameraScreen.setVisibility(View.GONE);
				cameraProgress.setVisibility(View.GONE);
			}
			else
				startCameraStream();

			// LocaleHelper.apply is called only when the ShowLandscape preference is false.
			if (! phePreferences.getBoolean("ShowLandscape", false))
				LocaleHelper.apply(this);

			// Started once here. Message 11 can start another receive loop after a dialog closes.
			startReceiveLoop();

			// Packet layout: bytes 0 and 1 are the letters E and C, byte 2 is the ServerIP_
			// preference parsed as a decimal integer, bytes 3 to 6 are the authority groups, and
			// byte 7 is zero. The casts keep only the low 8 bits, so a group of 200 is stored as
			// -56. ServerIP_ must hold a decimal integer, or parseInt throws.
			packetBuffer[0] = 'E';
			packetBuffer[1] = 'C';
			packetBuffer[2] = (byte)Integer.parseInt(serverIp);
			packetBuffer[3] = (byte)authorityGroup1;
			packetBuffer[4] = (byte)authorityGroup2;
			packetBuffer[5] = (byte)authorityGroup3;
			packetBuffer[6] = (byte)authorityGroup4;
			packetBuffer[7] = (byte)0;
		}
	}

	/**
	 * Releases what onCreate acquired: both locks, the last bitmap and the HTTP connections. It
	 * also clears the service's controlScreenActive and returnToStandBy flags, as onStop does.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The null checks also cover onCreate's early exit when prefsName was null and no lock was
		// taken.
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock=null;
		}

		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}

		DEFihomeService.controlScreenActive = false;
		DEFihomeService.returnToStandBy = false;
		dialogOpen = false;

		// recycle frees the bitmap's pixel memory. The field is often null by now, because onStop
		// recycles it and clears the field.
		if (cameraBitmap != null)
			cameraBitmap.recycle();

		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();

		System.gc();
	}

	/**
	 * A long press on the name field renames the device, and a long press on the teach button
	 * toggles teach mode. Returning true marks every long press as handled, so no click follows.
	 * Views with no case here, such as the stop button, have their long press consumed with no
	 * action.
	 */
	@SuppressLint("NewApi")
	@Override	
	public boolean onLongClick(View v) 
	{
		SharedPreferences phePreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
		// The same "PHE_Config" editor as in onClick; here only the rename branch uses it.
		final SharedPreferences.Editor phePreferencesEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();

		switch (v.getId())
		{
		case R.id.ControlUniNameEditText:
			phePreferencesEditor.putBoolean("HaveManualStarted_PHE", false);
			phePreferencesEditor.apply();
			// dialogOpen holds the receive loop in its wait while the service is stopped for
			// editing. Either dialog button clears it and starts the service again.
			dialogOpen = true;
			DEFihomeService.connectionEnabled = false;
			DEFihomeService.stopRequested = true;
			// Waits with no upper bound for the service's receive and send work to finish before
			// stopping it.
			while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}

			stopService(new Intent(UniversalControl.this, DEFihomeService.class));

			final SharedPreferences pPreferences = DEFihomeService.appContext. getSharedPreferences(DEFihomeService.prefsName, 0);
			final EditText b=(EditText)editNameView.findViewById(R.id.NameEditText);
			b.setText(pPreferences.getString("ServerName_" + serverNo, serverType));
			new AlertDialog.Builder(new ContextThemeWrapper(UniversalControl.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditDeviceName)
			.setView(editNameView)
			.setPositiveButton(R.string.SaveNameCheck,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();	
							editor.putString("ServerName_" + serverNo, b.getText().toString());
							// The name is written under two keys with the same text:
							// ServerName_<n> and ServerIOName<n>_1, the second with no underscore
							// before the number.
							editor.putString("ServerIOName" + serverNo + "_1", b.getText().toString());
							editor.apply();
							nameEditText.setText(b.getText());
							((ViewGroup)editNameView.getParent()).removeView(editNameView);
							dialogOpen = false;

							// The service is started again after saving, because this long press
							// stopped it before showing the dialog.
							if (! isServiceRunning(DEFihomeService.class))
							{
								Intent intent = new Intent(UniversalControl.this, DEFihomeService.class);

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
						public void onClick(DialogInterface dialog, int which)
						{
							((ViewGroup)editNameView.getParent()).removeView(editNameView);
							dialogOpen = false;

							if (! isServiceRunning(DEFihomeService.class))
							{
								Intent intent = new Intent(UniversalControl.this, DEFihomeService.class);

								if (Build.VERSION.SDK_INT >= 26)
									startForegroundService(intent);
								else 
									startService(intent);
							}
						}

			}).show();
			break;
		case R.id.TeachButton:
			// When the service's teachDisabled flag is set, the teach button does nothing.
			if (! DEFihomeService.teachDisabled)
			{
				int exitTeach;

				if (! teachMode)
				{
					// Entering teach mode sends button number 14 with offset 32 (tail "46") and
					// waits for flag 0xcc. Leaving sends number 0 with offset 48 (tail "48") and
					// waits for 0xcd. teachMode changes later, when message 12 or the receive loop
					// reports the result.
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)14, (byte)32);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
					exitTeach = 0xcc;
				}

				else
				{
					String commandString = serverNo + "##" + buildCommandTail(phePreferences, serverNo, (byte)0,(byte)48);
					DEFihomeService.commandQueue.add(commandString);
					DEFihomeService.commandPending = true;
					commandPending = true;
					exitTeach = 0xcd;
				}

				awaitCommandResponse((byte)exitTeach);
			}
			break;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs when the screen comes back after being stopped, for example after the help page. It
	 * restarts the service if needed, clears helperOpened so a later onStop ends the screen again,
	 * and marks the control screen as active.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();		
		
		if (! isServiceRunning(DEFihomeService.class))
		{
			Intent intent = new Intent(this, DEFihomeService.class);

			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else 
				startService(intent);
		}
		
		helperOpened = false;
		DEFihomeService.controlScreenActive = true;
		dialogOpen = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs on every start, including the first one after onCreate. When a camera is bound and no
	 * monitor is running, it shows the spinner and starts the monitor.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	
		if (! isServiceRunning(DEFihomeService.class))
		{
			Intent intent = new Intent(this, DEFihomeService.class);

			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else 
				startService(intent);
		}
		
		DEFihomeService.controlScreenActive = true;
		dialogOpen = false;

		// No camera thread is started here. The monitor starts a new one once frames have been
		// missing for about 3 s.
		if (cameraIndex != -1 && ! pollRunning)
		{
			cameraProgress.setVisibility(View.VISIBLE);
			startStreamMonitor();	
		}
	}

	/**
	 * Marks the screen as inactive for the service and releases the camera frame and connections.
	 * Unless the help page was opened, it sets exitRequested, so the receive loop then posts
	 * message 10 and navigates back.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		DEFihomeService.controlScreenActive = false;
		DEFihomeService.returnToStandBy = false;
		dialogOpen = false;

		if (! helperOpened)
			exitRequested = true;

		if (cameraBitmap != null)
		{
			// The image view is cleared before recycling so that it never draws a recycled bitmap.
			cameraScreen.setImageBitmap(null);
			cameraBitmap.recycle();
			cameraBitmap = null;
		}

		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();

		System.gc();
	}

}

/*
 * Runs a full-screen control page for one switchable device, chosen by the "Server NO." intent
 * extra, which shows its on/off state and temperature, an optional camera feed and the device's
 * settings. Three background threads do the polling. The status loop reads DEFihomeService arrays
 * and posts what to show as numbered messages to uihandler. The snapshot loop pulls camera images
 * over HTTP, and the camera loop restarts the snapshot loop when images stop arriving. The threads
 * share plain boolean fields: StopRequested and NavigatingAway end them, Reconnecting pauses the
 * camera threads, DialogShowing freezes the status poll and RefreshRequested lengthens it. Every
 * path that leaves the screen sets NavigatingAway, waits briefly for the snapshot thread and then
 * calls finish(); settings pages also stop the background service first.
 */
package com.welmeza.wifiworks_en.android;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ControlUniScreen extends Activity
    implements View.OnLongClickListener, View.OnClickListener
{
    /**
     * Eight-byte frame filled at the end of onCreate with two fixed header bytes, the device
     * address byte and the four authority key parts, with a zero in the last byte.
     */
    private byte[] CommandBuffer = new byte[8];
    Display defaultDisplay;
    // --- Authority key ---
    private String AuthorityKey;
    /**
     * The four AuthorityPart fields hold the stored twelve-character AuthorityKey split into four
     * integers, three digits each, parsed in onCreate.
     */
    private int AuthorityPart1;
    int AuthorityPart2;
    int AuthorityPart3;
    int AuthorityPart4;

    // --- UI components ---
    private ProgressBar ConnectProgressBar;
    private ToggleButton ControlToggle;
    private Button FieldResponseButton;
    private Button ScheduleButton;
    private Button TempResponseButton;
    private Button ListenedResponseButton;
    private EditText NameEditText;
    private TextView ADDataText;
    private ImageButton Helper;
    private EditText TempUpperLimitEdit;
    private EditText TempLowerLimitEdit;

    // --- Device/state variables ---
    private int[] MasterIP = new int[4];
    /**
     * ServerType is the fallback display name when no ServerName_<n> is stored; ServerIP is parsed
     * as a decimal integer in onCreate.
     */
    private String ServerType;
    private String ServerName;
    private String ServerIP;
    private int ServerNumber;
    private int TempUpperLimit;
    private int TempLowerLimit;

    // --- Control flags ---
    private boolean ToggleOn = false;
    /**
     * Set after a toggle tap; the status loop then moves its wait counter back to -50, so the next
     * state read comes later and does not redraw the toggle at once.
     */
    private boolean RefreshRequested = false;
    /**
     * True while any settings dialog is open; the status loop resets its wait counter on every
     * tick while it holds, so no state is drawn until the dialog closes.
     */
    private boolean DialogShowing = false;
    /**
     * Ends the status and camera loops; set by back press and by onStop. When the status loop ends
     * with only this flag set, it sends message 10 to leave the screen.
     */
    private boolean StopRequested = false;
    /**
     * Set just before this screen starts another activity; it ends all three loops and stops the
     * status loop from sending message 10 a second time.
     */
    private boolean NavigatingAway = false;
    /**
     * Set only before opening the help link, so onStop leaves StopRequested alone and the loops
     * keep running while the browser is shown; onRestart clears it.
     */
    private boolean ReturningFromChild = false;
    private boolean settingsChanged;

    // --- System resources ---
    private PowerManager pm = null;
    private PowerManager.WakeLock wakelock = null;
    private WifiManager wifimanager = null;
    private WifiManager.WifiLock wifilock = null;

    // --- UI helpers ---
    private View editname = null;

    // --- Dialog helpers ---
    String[] CameraNames;

    // --- Button references ---
    Button SpeechButton = null;

    // --- Camera variables ---
    private Bitmap SnapshotBitmap=null;
    /**
     * True from the start of the snapshot loop's first request until that thread exits, not just
     * during one request, so the bounded waits on it really wait for the thread to end.
     */
    boolean FetchingSnapshot=false;
    /**
     * Counts camera-loop ticks that found no image; reset to zero whenever an image arrives or the
     * camera is changed.
     */
    int FailedFetchCount = 0;
    /**
     * Pauses camera work: while true, the snapshot loop and the camera loop both leave their
     * loops, and the camera loop sets no new reconnect.
     */
    boolean Reconnecting = false;
    ProgressBar CameraProgress = null;
    String CameraSource = null;
    String CameraAccount = null;
    String CameraPassword = null;
    ImageView CameraScreen = null;
    Button CameraChange = null;
    /**
     * Index of the camera chosen for this device, or -1 for none; the settings key
     * CameraOnDevice_<n> stores it and it selects which
     * CameraSource_/CameraAccount_/CameraPassword_ keys are read.
     */
    int CameraIndex = 0;
    /**
     * Row picked in the camera dialog, where row 0 is "None" and row i+1 is camera i.
     */
    int SelectedCameraChoice = 0;
    /**
     * True while a camera loop thread runs; the dialog waits use it with FetchingSnapshot so they
     * do not wait for a fetch thread that has no watchdog.
     */
    boolean SnapshotLoopRunning = false;
    /**
     * Shared by all snapshot threads: each new loop stores its own client here, so shutting it
     * down from another thread aborts the newest loop's request and makes execute throw.
     */
    HttpClient httpclient = null;
    RelativeLayout TemperatureLayout = null;
    /**
     * Layout to return to; 100, the intent default, means return to the main or standby screen
     * instead of LayoutScreen.
     */
    int LayoutNumber = 100;
    EditText SensorSettingEdit = null;
    Button SaveButton = null;
    /**
     * Non-empty only when a station name came in the intent; it makes message 10 return to
     * Station_16p instead of a layout.
     */
    String StationName = "";

    // --- Handler ---
    Handler uihandler = new Handler()
    {
        // Runs on the main thread and turns status-loop and click messages into view changes;
        // msg.obj is cast to String for every message, so only string payloads may be sent.
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String temp = (String) msg.obj;
            switch (msg.what)
            {
            	// Messages 1 and 2 show and hide the connection spinner; the status loop sends 1
            	// while it waits for a usable reading and 2 once one arrives.
            	case 1:
            		ConnectProgressBar.setVisibility(View.VISIBLE);
            		break;
            	case 2:
            		ConnectProgressBar.setVisibility(View.INVISIBLE);
            		break;
            	// Only the literals "ON", "OFF" and "Unwork", which the status loop and onClick
            	// pass, are matched here; ToggleOn follows only ON and OFF, and "Unwork" just
            	// draws the disabled toggle image.
            	case 3:
            		if (temp == "ON")
            		{
                        ControlToggle.setBackgroundResource(R.drawable.btn_controluni_toggle_on);
                        ToggleOn = true;
                    }
            		else if (temp == "OFF")
                    {
                        ControlToggle.setBackgroundResource(R.drawable.btn_controluni_toggle_off);
                        ToggleOn = false;
                    }
            		else if (temp == "Unwork")
                        ControlToggle.setBackgroundResource(R.drawable.btn_controluni_toggle_d);
            		break;
            	// Shows the reading with a degrees Celsius sign appended, or "----" when the
            	// device has not answered in three passes.
            	case 7:
            		ADDataText.setText(temp+ "\u2103");
            		break;
            	// Leaves the screen once the status loop has ended because StopRequested was set:
            	// first to the station page if a station name was given, else to the main or
            	// standby screen when LayoutNumber is 100, else back to that layout page.
            	case 10:
                    int controller = 0;

                    // Each branch waits at most 16 polls of 100 ms, about 1.6 s, for the snapshot
                    // thread to exit; this wait runs on the main thread.
                    if (!StationName.equals(""))
                    {
                        Intent intent = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.Station_16p.class);
                        intent.putExtra("Server NO.", ServerNumber);
                        intent.putExtra("StationName", StationName);
                        startActivity(intent);
                        NavigatingAway = true;
                        while (FetchingSnapshot == true)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {}
                            controller++;
                            if (controller > 15)
                                break;
                        }
                    }
                    else if (LayoutNumber == 100)
                    {
                        // returnToStandBy selects an activity in another package, started by
                        // explicit package and class name, instead of this app's main screen.
                        if (DEFihomeService.returnToStandBy == false)
                        {
                            Intent intent = new Intent(ControlUniScreen.this, MainScreen.class);
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
                            startActivity(intent);
                        }
                        NavigatingAway = true;
                        while (FetchingSnapshot == true)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {}
                            controller++;
                            if (controller > 15)
                                break;
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.LayoutScreen.class);
                        intent.putExtra("LayoutNumber", LayoutNumber);
                        startActivity(intent);
                        NavigatingAway = true;
                        while (FetchingSnapshot == true)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {}
                            controller++;
                            if (controller > 15)
                                break;
                        }
                    }
                    // Finished in every branch, so the screen never stays under the page it just
                    // opened.
                    finish();
            		break;
            	// Waits on the main thread in 500 ms steps until no dialog is open, then starts a
            	// new status loop; no code shown here sends message 11.
            	case 11:
            	    while (DialogShowing == true)
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e) {}
            	    startStatusLoop();
            	    break;
            }
        }
    };

    // ================== Camera methods ==================
    private void startCameraLoop()
    {
        // Camera watchdog: every 500 ms it checks whether an image is held and restarts the
        // snapshot loop after about 3 s without one.
        Thread th = new Thread(new Runnable()
        {
            public void run()
            {
                // Also ends while Reconnecting is true, but its own reconnect clears that flag
                // again within the same pass, so only an outside Reconnecting (the camera dialog)
                // stops it.
                while (NavigatingAway == false && StopRequested == false && Reconnecting == false)
                {
                    SnapshotLoopRunning = true;
                    // The snapshot loop clears SnapshotBitmap before each request, so a tick that
                    // lands during a slow request also counts as a miss.
                    if (SnapshotBitmap == null && StopRequested == false && Reconnecting == false)
                    {
                        FailedFetchCount++;
                    }
                    else
                    {
                        FailedFetchCount=0;
                        CameraProgress.post(new Runnable(){public void run(){CameraProgress.setVisibility(View.INVISIBLE);}});
                    }

                    // More than 5 misses in a row, i.e. the sixth tick at 500 ms each, starts a
                    // reconnect: spinner on, counter reset, Reconnecting set so the fetch thread
                    // leaves its loop.
                    if(FailedFetchCount > 5 && StopRequested == false && Reconnecting == false)
                    {
                        CameraProgress.post(new Runnable(){public void run(){CameraProgress.setVisibility(View.VISIBLE);}});
                        FailedFetchCount=0;
                        Reconnecting = true;

                        // Shutting down the connection manager makes a blocked execute throw, so
                        // the fetch thread can see Reconnecting and exit instead of waiting on the
                        // network.
                        if(httpclient!=null)
                            httpclient.getConnectionManager().shutdown();

                        int controller = 0;
                        // Waits up to 101 polls of 100 ms, about 10 s, for the old fetch thread to
                        // clear FetchingSnapshot; after that a new loop is started anyway.
                        while (FetchingSnapshot == true)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e) {}
                            controller++;
                            if (controller > 100)
                                break;
                        }
                        // Must be cleared before startSnapshotLoop, or the new thread's loop
                        // condition fails at once and it exits without fetching.
                        Reconnecting = false;
                        startSnapshotLoop();
                    }

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {}
                }
                SnapshotLoopRunning = false;
            }
        });
        th.start();
    }

    /**
     * Linear scan of the running services, matching by fully qualified class name; callers use it
     * to start DEFihomeService only when it is not already running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

	/**
	 * Fetch loop for the camera: one GET is built once and sent again and again, each reply body
	 * is decoded into SnapshotBitmap and posted to CameraScreen, about two images a second.
	 */
	private void startSnapshotLoop()
	{
    	Thread th = new Thread(new Runnable()
        {
    		InputStream is=null;

    		public void run()
    		{
    			// Only logs the display size; nothing below uses outSize.
    			defaultDisplay = getWindowManager().getDefaultDisplay();
    			Point outSize = new Point();
    			defaultDisplay.getSize(outSize);
    			Log.d("Display WXH", outSize.x+"  "+outSize.y);

    		    HttpGet get;
    		    // Stored in the shared field before any request, so stop paths elsewhere can shut
    		    // this thread's connections down.
    		    httpclient = new DefaultHttpClient();

    		    // If the URL built from CameraSource cannot be parsed, the thread returns before
    		    // setting FetchingSnapshot; the camera loop then only counts misses and retries.
    		    try
    		    {
    		        get = new HttpGet("http://"+CameraSource);
    		    }
    		    catch (Exception e)
    		    {
    		        return;
    		    }

    		    // HTTP Basic credentials, Base64 of "account:password" with NO_WRAP so the header
    		    // has no line break; a null account or password is joined as the text "null".
    		    get.setHeader("Authorization", "Basic " + Base64.encodeToString((CameraAccount + ":" + CameraPassword).getBytes(), Base64.NO_WRAP));

                // Same stop flags as the camera loop; the loop stops between requests, or sooner
                // when a shutdown makes execute throw.
                while(NavigatingAway == false && StopRequested == false && Reconnecting == false)
    			{
    				// Set on every pass and cleared only after the loop, so it reads true for the
    				// thread's whole life.
    				FetchingSnapshot=true;
    		        try
    		        {
    		        	// Cleared first so a failed or undecodable reply leaves null, which the
    		        	// camera loop counts as a miss.
    		        	SnapshotBitmap=null;
    		        	HttpResponse response = httpclient.execute(get);
    		            is = response.getEntity().getContent();

    		            // decodeStream returns null for data it cannot decode, which the post
    		            // below skips.
    		            SnapshotBitmap = BitmapFactory.decodeStream(is);

    		            // The view update runs on the main thread; it checks the field again
    		            // because the next pass may have cleared it before this Runnable runs.
    		            CameraScreen.post(new Runnable()
    		            {
    		            	public void run()
    		            	{
                                if (SnapshotBitmap != null)
                                {
                                    CameraProgress.setVisibility(View.INVISIBLE);
                                    CameraScreen.setImageBitmap(SnapshotBitmap);
                                    FailedFetchCount=0;
                                }
    		            	}
    		            });
                        // The 500 ms pause follows only a request that got a reply; after an
                        // exception the loop retries at once.
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {}
    		        }
    			    catch (Exception e)
    			    {
                        // Any failure, including the one caused by a shutdown, only shows the
                        // spinner; the loop condition decides whether to try again.
                        CameraProgress.post(new Runnable(){public void run(){CameraProgress.setVisibility(View.VISIBLE);}});
                    }
                }
                // Closes only the last stream read; if no request succeeded, is is null and the
                // resulting exception is swallowed here.
                try
                {
                    is.close();
                }
                catch(Exception e) {}
    			// Signals the waiting code in the camera loop, the dialogs and the navigation
    			// paths that this thread is done.
    			FetchingSnapshot = false;
    		}
        });
        th.start();
    }

    // ================== Status Thread ==================
	private void startStatusLoop()
	{
    	// Status poll: about every 2.1 s it reads this device's state from DEFihomeService and
    	// posts toggle and temperature messages to uihandler.
    	Thread th = new Thread(new Runnable()
        {
            // Index of the device whose flags drive the toggle: the linked status sensor's index
            // in deviceNames, or this device itself when no link is set.
            int temp;
            // Passes in a row without a usable state; the "Unwork" display appears only on the
            // third.
            int retry_count = 0;
            public void run()
            {
                // Spinner shown until the first usable reading hides it with message 2.
                uihandler.sendMessage(uihandler.obtainMessage(1));
                while (NavigatingAway == false && StopRequested == false)
                {
                	// Example: with StatusRelatedSensor for device 2 set to a name found at index
                	// 5 in deviceNames, temp is 5; with an empty or unknown name it is 2.
                	temp = DEFihomeService.StatusRelatedSensor.get(ServerNumber).length()>0 && DEFihomeService.deviceNames.contains(DEFihomeService.StatusRelatedSensor.get(ServerNumber)) ? DEFihomeService.deviceNames.indexOf(DEFihomeService.StatusRelatedSensor.get(ServerNumber)):ServerNumber;
                    if (DEFihomeService.StatusRelatedSensor.get(ServerNumber).length()==0 || !DEFihomeService.deviceNames.contains(DEFihomeService.StatusRelatedSensor.get(ServerNumber)))
                    {
	                	// A state of 254 counts as no reading; any other value is drawn as the
	                	// temperature and bit 0 of deviceFlags picks ON or OFF.
	                	if (DEFihomeService.serverStates[ServerNumber] != 254)
	                	{
	                		retry_count = 0;
	                		uihandler.sendMessage(uihandler.obtainMessage(2));
	                        if ((DEFihomeService.deviceFlags[ServerNumber] & 1) == 0)
	                            uihandler.sendMessage(uihandler.obtainMessage(3, "OFF"));
	                        else
	                            uihandler.sendMessage(uihandler.obtainMessage(3, "ON"));
	                        uihandler.sendMessage(uihandler.obtainMessage(7, Integer.toString(DEFihomeService.serverStates[ServerNumber])));
	                	}
	                	else
	                	{
                            // Without a reading, the first two passes only show the spinner; the
                            // third and later switch to the disabled toggle and "----".
                            uihandler.sendMessage(uihandler.obtainMessage(1));
	                		retry_count++;
	                        // With the 2.1 s wait, "Unwork" shows about 6 s after readings stop,
	                        // unless a refresh or an open dialog stretches the waits.
	                        if (retry_count > 2)
	                        {
	                        	uihandler.sendMessage(uihandler.obtainMessage(3, "Unwork"));
		                    	uihandler.sendMessage(uihandler.obtainMessage(7, "----"));
	                        }
	                	}
                    }
                    else
                    {
		               	// With a linked sensor both states must be readable; the toggle follows
		               	// the sensor's flags while the temperature text still comes from this
		               	// device.
		               	if (DEFihomeService.serverStates[ServerNumber] != 254 && DEFihomeService.serverStates[temp] != 254)
		            	{
	                		retry_count = 0;
	                		uihandler.sendMessage(uihandler.obtainMessage(2));
	                        if ((DEFihomeService.deviceFlags[temp] & 1) == 0)
	                            uihandler.sendMessage(uihandler.obtainMessage(3, "OFF"));
	                        else
	                            uihandler.sendMessage(uihandler.obtainMessage(3, "ON"));
	                        uihandler.sendMessage(uihandler.obtainMessage(7, Integer.toString(DEFihomeService.serverStates[ServerNumber])));
	                	}
		            	else
	                	{
	                		uihandler.sendMessage(uihandler.obtainMessage(1));
	                		retry_count++;
	                        if (retry_count > 2)
	                        {
	                        	uihandler.sendMessage(uihandler.obtainMessage(3, "Unwork"));
		                    	uihandler.sendMessage(uihandler.obtainMessage(7, "----"));
	                        }
	                	}
                    }
                    // Waits in 100 ms steps until the counter passes 20, which is 21 steps or
                    // about 2.1 s when nothing interrupts.
                    int controller = 0;
                    while (controller <= 20)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception e) {}
                        controller++;
                        // A refresh sets the counter to -50, so the wait lasts 71 more steps,
                        // about 7.1 s, giving a toggle command time to act before the next read.
                        if (RefreshRequested == true)
                        {
                            controller = -50;
                            RefreshRequested = false;
                        }
                        // An open dialog holds the counter at zero, so no new state is posted
                        // until DialogShowing is false again.
                        if (DialogShowing == true)
                        {
                            controller = 0;
                        }
                        if (StopRequested == true || NavigatingAway == true)
                            break;
                    }
                    Log.d("ReceiveThread", "ReceiveThread is running");
                }
                // Only a stop that did not come from navigation leads back through message 10;
                // navigation paths have already started the next screen.
                if (StopRequested == true && NavigatingAway == false)
                {
                    uihandler.sendMessage(uihandler.obtainMessage(10));
                }
            }
        });
        th.start();
    }

    // ================== Back press ==================
    @Override
    public void onBackPressed()
    {
        // super is not called, so back does not finish the screen here: the status loop sees
        // StopRequested within 100 ms and message 10 picks the return screen and finishes.
        StopRequested = true;
        // Aborts any blocked camera request so the fetch thread can see the stop flag.
        if(httpclient!=null)
            httpclient.getConnectionManager().shutdown();
        // In standby-return mode it also waits up to 1.6 s on the main thread for the fetch thread
        // to exit.
        if (DEFihomeService.returnToStandBy == true)
        {
            int controller = 0;
            while (FetchingSnapshot == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
                controller++;
                if (controller > 15)
                    return;
            }
        }

    }

    // ================== Click listener ==================

	@Override
    public void onClick(View v)
	{
		// Settings is the app preference file named by DEFihomeService.prefsName; Settings_editor
		// writes the separate "PHE_Config" file and is only used to clear HaveManualStarted_PHE
		// before leaving for a settings page.
		SharedPreferences Settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);		final SharedPreferences.Editor Settings_editor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", Context.MODE_PRIVATE).edit();
        switch (v.getId())
        {
            // Toggle tap: queues this device number for on or off in DEFihomeService, flips the
            // drawn state at once and marks a command pending.
            case R.id.ControlUniButton:
                // With a linked status sensor, the command direction comes from bit 0 of this
                // device's flags, while the drawn toggle just flips ToggleOn.
                if (DEFihomeService.StatusRelatedSensor.get(ServerNumber).length()>0 && DEFihomeService.deviceNames.contains(DEFihomeService.StatusRelatedSensor.get(ServerNumber)))
                {
                	// Ignored while either this device or its linked sensor has state 254, so
                	// nothing is queued without a reading.
                	if (DEFihomeService.serverStates[ServerNumber] == 254 || DEFihomeService.serverStates[DEFihomeService.deviceNames.indexOf(DEFihomeService.StatusRelatedSensor.get(ServerNumber))]==254) return;
                	((DEFihomeService.deviceFlags[ServerNumber] & 1)==0?DEFihomeService.turnOnQueue:DEFihomeService.turnOffQueue).add(ServerNumber);

	                // Example: ToggleOn false draws ON, even if the device flags chose the off
	                // queue.
	                if (ToggleOn == false)
	                {
	                    ToggleOn = true;
	                    uihandler.sendMessage(uihandler.obtainMessage(3, "ON"));
	                }
	                else if (ToggleOn == true)
	                {
	                    ToggleOn = false;
	                    uihandler.sendMessage(uihandler.obtainMessage(3, "OFF"));
	                }
                }
                else
                {
	                // Without a link, the direction comes from ToggleOn alone: off queues a
	                // turn-on, on queues a turn-off.
	                if (DEFihomeService.serverStates[ServerNumber] == 254) return;
	                if (ToggleOn == false)
	                {
	                    DEFihomeService.turnOnQueue.add(ServerNumber);
	                    ToggleOn = true;
	                    uihandler.sendMessage(uihandler.obtainMessage(3, "ON"));
	                }
	                else if (ToggleOn == true)
	                {
	                	DEFihomeService.turnOffQueue.add(ServerNumber);
	                    ToggleOn = false;
	                    uihandler.sendMessage(uihandler.obtainMessage(3, "OFF"));
	                }
                }
                // commandPending tells the service that a queue holds work; RefreshRequested makes
                // the status loop wait longer before it redraws.
                DEFihomeService.commandPending=true;
                RefreshRequested = true;
                break;
            // Each settings page is opened the same way: stop this screen's loops, stop the
            // service's sending and receiving, wait for it to go idle, stop the service, start the
            // page and finish this screen.
            case R.id.FieldResponseSettingButton:
            // 現場應對按鈕
            	Settings_editor.putBoolean("HaveManualStarted_PHE", false);
				Settings_editor.apply();
                // Set before the waits so the status and camera loops end instead of sending
                // message 10.
                NavigatingAway = true;
                FieldResponseButton.setTextColor(this.getResources().getColor(R.color.red));
                // The busy wait below has no timeout: it runs on the main thread until both
                // sendBusy and receiveBusy are false.
                DEFihomeService.connectionEnabled=false;
                DEFihomeService.stopRequested=true;
                while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }
                // The service is stopped only after it reports idle, so no transfer is cut off in
                // the middle.
                stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
                // This page takes the device number under "Server NO.", while the other settings
                // pages below take "DeviceNumber" and "DeviceIONumber".
                Intent intent_Field_Response = new Intent(this, com.welmeza.wifiworks_en.android.UniFieldResponse.class);
                intent_Field_Response.putExtra("Server NO.", ServerNumber);
                startActivity(intent_Field_Response);
                NavigatingAway = true;
                // Up to 1.6 s for the fetch thread to exit, then finish regardless.
                int controller = 0;
                while (FetchingSnapshot == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                    controller++;
                    if (controller > 15)
                        break;
                }
                // Finishing leaves no control screen under the settings page; that page starts the
                // next screen itself.
                finish();
                break;
            // Same sequence as the field response page, opening the listened response settings
            // with DeviceIONumber 0.
            case R.id.ControlUni_ListenedResponseSetting:
                // 被動回報動作設定
                NavigatingAway = true;
                Settings_editor.putBoolean("HaveManualStarted_PHE", false);
				Settings_editor.apply();
				DEFihomeService.connectionEnabled=false;
                DEFihomeService.stopRequested=true;
                while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }
                stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
                Intent intent_Field_Response2 = new Intent(this, com.welmeza.wifiworks_en.android.ControlListenedResponse.class);
                intent_Field_Response2.putExtra("DeviceNumber", ServerNumber);
                intent_Field_Response2.putExtra("DeviceIONumber", 0);
                startActivity(intent_Field_Response2);
                NavigatingAway = true;
                controller = 0;
                while (FetchingSnapshot == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                    controller++;
                    if (controller > 15)
                        break;
                }
                finish();
		        break;
            // Same sequence, opening the schedule page for this device with DeviceIONumber 0.
            case R.id.ControlUni_ScheduleSetting:
                // 排程功能
                NavigatingAway = true;
                Settings_editor.putBoolean("HaveManualStarted_PHE", false);
				Settings_editor.apply();
				DEFihomeService.connectionEnabled=false;
                DEFihomeService.stopRequested=true;
                while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }
                stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
                Intent intent_Scheduel_Setting = new Intent(this, com.welmeza.wifiworks_en.android.ScheduleSetting.class);
                intent_Scheduel_Setting.putExtra("DeviceNumber", ServerNumber);
                intent_Scheduel_Setting.putExtra("DeviceIONumber", 0);
                startActivity(intent_Scheduel_Setting);
                NavigatingAway = true;
                controller = 0;
                while (FetchingSnapshot == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                    controller++;
                    if (controller > 15)
                        break;
                }
                finish();
		        break;
            // Same sequence, but the sensor related response page is given DeviceIONumber 4.
            case R.id.Temp_RelatedResponseSetting:
            	// 溫度相關設定
                NavigatingAway = true;
                Settings_editor.putBoolean("HaveManualStarted_PHE", false);
				Settings_editor.apply();
				DEFihomeService.connectionEnabled=false;
                DEFihomeService.stopRequested=true;
                while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }
                stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
                Intent intent_SensorRelatedResponse = new Intent(this, com.welmeza.wifiworks_en.android.SensorRelatedResponse.class);
                intent_SensorRelatedResponse.putExtra("DeviceNumber", ServerNumber);
                // 4 is passed as it stands; its meaning lies in SensorRelatedResponse.
                intent_SensorRelatedResponse.putExtra("DeviceIONumber", 4);
                startActivity(intent_SensorRelatedResponse);
                NavigatingAway = true;
                controller = 0;
                while (FetchingSnapshot == true)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                    controller++;
                    if (controller > 15)
                        break;
                }
                finish();
		        break;
            // Help link opens in a browser while this screen stays; the flag makes onStop keep the
            // loops running.
            case R.id.Helper:
            	{
            		ReturningFromChild = true;
            		Uri uri = Uri.parse("http://www.device-maker.example/cht/product_produce.php?s=2");
		    	    startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    	    break;
            	}
            // Same stop-and-leave sequence as the other settings pages, opening speech settings
            // with DeviceIONumber 0.
            case R.id.SpeechSetting:
            // 語音朗讀設定
            NavigatingAway = true;
            Settings_editor.putBoolean("HaveManualStarted_PHE", false);
			Settings_editor.apply();
            DEFihomeService.connectionEnabled = false;
            DEFihomeService.stopRequested = true;
            while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
            }
            stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
            Intent intent_Speech_Setting = new Intent(this, com.welmeza.wifiworks_en.android.SpeechSetting.class);
            intent_Speech_Setting.putExtra("DeviceNumber", ServerNumber);
            intent_Speech_Setting.putExtra("DeviceIONumber", 0);
            startActivity(intent_Speech_Setting);
            NavigatingAway = true;
            controller = 0;
            while (FetchingSnapshot == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
                controller++;
                if (controller > 15)
                    break;
            }
            finish();
            break;
            // Camera picker: pauses both camera loops while the single-choice dialog is open, then
            // saves the pick and restarts or hides the feed.
            case R.id.CameraChange:
                // Ends the current fetch and camera loops for the length of the dialog; every
                // button clears it again.
                Reconnecting = true;
                // Row 0 is "None", so CameraIndex -1 preselects row 0 and camera 1 preselects row
                // 2.
                SelectedCameraChoice = CameraIndex + 1;
                new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(CameraNames, CameraIndex + 1, new DialogInterface.OnClickListener()
                        {
            	            // Only records the row; nothing is saved until the confirm button.
            	            public void onClick(DialogInterface dialog, int whichButton)
                            {
		        	            SelectedCameraChoice = whichButton;
                            }
 			            })
        	            .setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
    		            {
		    	            public void onClick(DialogInterface dialog,int which)
                            {
	        		            // The pick is saved under CameraOnDevice_<n> as the camera index,
	        		            // -1 for "None".
	        		            SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
    		        		    SharedPreferences.Editor editor = settings.edit();
    		        		    // "None": after the old fetch thread exits (at most about 10 s),
    		        		    // the feed views are hidden and no loop is restarted.
    		        		    if(SelectedCameraChoice == 0)
    		        		    {
    		        		    	editor.putInt("CameraOnDevice_" + ServerNumber, -1);
    		        		    	editor.apply();
                                    FailedFetchCount = 0;
                                    // Shuts down the old client so a blocked request throws and
                                    // the old fetch thread can exit.
                                    if(httpclient!=null)
                                        httpclient.getConnectionManager().shutdown();
                                    int controller = 0;
                                    // Waits only if a camera loop is also running; both flags must
                                    // be true for the wait to go on.
                                    while (FetchingSnapshot == true && SnapshotLoopRunning == true)
                                    {
                                        try
                                        {
                                            Thread.sleep(100);
                                        }
                                        catch (InterruptedException e) {}
                                        controller++;
                                        if (controller > 100)
                                            break;
                                    }
	        		    	    // With CameraIndex -1, onStart and the cancel button will not
	        		    	    // start camera loops again.
	        		    	    CameraIndex = -1;
    	    		    		CameraScreen.setVisibility(View.GONE);
    	    		    		CameraProgress.setVisibility(View.GONE);
    	    		    		Reconnecting = false;
	        		    	    return;
    		        		}
                            // Any other row: feed shown, row minus one saved as the camera index,
                            // old fetch thread stopped, then its source and credentials loaded.
                            CameraScreen.setVisibility(View.VISIBLE);
                            CameraProgress.setVisibility(View.VISIBLE);
                            // Example: picking row 2 stores 1, so CameraSource_1, CameraAccount_1
                            // and CameraPassword_1 are read below.
                            editor.putInt("CameraOnDevice_" + ServerNumber, SelectedCameraChoice - 1);
				editor.apply();
                            FailedFetchCount = 0;
                            if(httpclient!=null)
                                httpclient.getConnectionManager().shutdown();
                            int controller = 0;
                            while (FetchingSnapshot == true && SnapshotLoopRunning == true)
                            {
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e) {}
                                controller++;
                                if (controller > 100)
                                    break;
                            }
        		    	    // Read back right after apply(); apply updates the in-memory
        		    	    // preferences at once, so this sees the new index.
        		    	    CameraIndex = settings.getInt("CameraOnDevice_" + ServerNumber, -1);
        	        	    CameraSource = settings.getString("CameraSource_" + CameraIndex, null);
        	        	    CameraAccount = settings.getString("CameraAccount_" + CameraIndex, null);
        	        	    CameraPassword= settings.getString("CameraPassword_" + CameraIndex, null);
	    	    		    Reconnecting = false;
	    	    		    // Reconnecting is already false here, so both new loops enter their
	    	    		    // loops.
	    	    		    startSnapshotLoop();
	    	    		    startCameraLoop();
    		        	}
		            })
		            .setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
					{
			            // Cancel also waits out the old fetch thread, then resumes the current
			            // camera unless none is set.
			            public void onClick(DialogInterface dialog,int which)
                        {
                            FailedFetchCount = 0;
                            if(httpclient!=null)
                                httpclient.getConnectionManager().shutdown();
                            int controller=0;
                            while(FetchingSnapshot == true && SnapshotLoopRunning == true)
                            {
                                try {Thread.sleep(100);} catch (InterruptedException e) {}
                                controller++;
                                if(controller > 100)
                                    break;
                            }
					        Reconnecting = false;
				            // With no camera, the loops stay stopped and the views stay hidden
				            // from onCreate or an earlier pick.
				            if (CameraIndex != -1)
				            {
				                startSnapshotLoop();
				                startCameraLoop();
				            }
					    }
					}).show();
                break;
	    	// Links this device's shown state to another device by name; the status loop and the
	    	// toggle use the link from their next pass.
	    	case R.id.Save:
			    if(SensorSettingEdit.getText().toString().length()>0)
			    {
			    	// A name not in deviceNames is only reported in a toast and nothing is
			    	// changed.
			    	if(DEFihomeService.deviceNames.contains(SensorSettingEdit.getText().toString()))
			    	{
			    		// Updates the live list in the service and the StatusRelatedSensor_<n>
			    		// preference, so the link lasts past a restart.
			    		DEFihomeService.StatusRelatedSensor.set(ServerNumber, SensorSettingEdit.getText().toString());
			    		SharedPreferences.Editor sensorSettingsEditor = Settings.edit();
                        sensorSettingsEditor.putString("StatusRelatedSensor_" + ServerNumber, DEFihomeService.StatusRelatedSensor.get(ServerNumber));
                        sensorSettingsEditor.apply();
		            	Toast.makeText(this,this.getResources().getString(R.string.HaveSaved),Toast.LENGTH_SHORT).show();
			    	}
			    	else
			    		Toast.makeText(this,this.getResources().getString(R.string.StatusRelatedSensorNotFound),Toast.LENGTH_SHORT).show();
			    }
			    else
			    {
			    	// An empty box removes the link, after which the device's own flags and state
			    	// are used.
			    	DEFihomeService.StatusRelatedSensor.set(ServerNumber, "");
			    	SharedPreferences.Editor sensorSettingsEditor = Settings.edit();
                    sensorSettingsEditor.putString("StatusRelatedSensor_" + ServerNumber, "");
                    sensorSettingsEditor.apply();
		        	Toast.makeText(this,this.getResources().getString(R.string.CancelStatusRelatedSensor),Toast.LENGTH_SHORT).show();
			    }
    		    break;
        }
	}

    /**
     * After any configuration change, LocaleHelper.apply is called again on the application
     * context.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(this.getApplicationContext());
    }

    // ================== Lifecycle ==================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Without a loaded preference name the service has not set up shared state, so the screen
        // sends the user to MainScreen instead.
        super.onCreate(savedInstanceState);
        if (DEFihomeService.prefsName == null)
        {
            startActivity(new Intent(this, MainScreen.class));
            finish();
            return;
        }
        // The window flag keeps the screen on; the partial wake lock and the Wi-Fi lock below keep
        // the CPU and Wi-Fi up while the screen is open.
        setContentView(R.layout.control_uni_screen);
                // 获得窗口对象
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 保持屏幕常亮
                // 保持CPU唤醒

                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // Not reference counted, so the single release in onDestroy frees it however many
                // times acquire ran.
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "DEFi:ControlUniScreen");

                wakelock.setReferenceCounted(false);
                wakelock.acquire();

                // WIFI_MODE_FULL_HIGH_PERF asks Wi-Fi to stay in its high-performance mode while
                // held; also non-counted and released in onDestroy.
                wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifilock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"MyWifiLock");
                wifilock.setReferenceCounted(false);
                wifilock.acquire();
                // Starts the background service only if it is not running; from API 26 it must be
                // started as a foreground service.
                if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class))
                {
                    Intent Intent_Background_Service = new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class);

                    if (android.os.Build.VERSION.SDK_INT >= 26)
                        this.startForegroundService(Intent_Background_Service);
                    else
                        this.startService(Intent_Background_Service);
                }
                // One inflated edit view is shared by every long-click dialog; each dialog button
                // removes it from its parent, since a view with a parent cannot be set on the next
                // dialog.
                editname = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
                DialogShowing = false;

                // All device settings below are read from the app preference file named by
                // DEFihomeService.prefsName.
                SharedPreferences Settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                AuthorityKey = Settings.getString("AuthorityKey", "000000000000");

                // ---Authority Key---
                AuthorityPart1 = Integer.parseInt(AuthorityKey.substring(0,3));
                // Parts are characters 0-2, 3-5, 6-8 and 9 to the end; a stored key that is
                // shorter or not numeric makes onCreate throw here.
                AuthorityPart2 = Integer.parseInt(AuthorityKey.substring(3,6));
                AuthorityPart3 = Integer.parseInt(AuthorityKey.substring(6,9));
                AuthorityPart4 = Integer.parseInt(AuthorityKey.substring(9));

                // ---IP---
                MasterIP[0] = Settings.getInt("MasterIP_0", 0); 	MasterIP[1] = Settings.getInt("MasterIP_1", 0);
                // The master address, SSID, remote IP and port are read into locals here but not
                // used later in this method.
                MasterIP[2] = Settings.getInt("MasterIP_2", 0); 	MasterIP[3] = Settings.getInt("MasterIP_3", 0);
                String BindIPS = Integer.toString(MasterIP[0]) + "."+Integer.toString(MasterIP[1]) + "."+Integer.toString(MasterIP[2])
                        + "."+Integer.toString(MasterIP[3]);
                String net_ssid = Settings.getString("NetSSID", "NONE");
                String remoteip = Settings.getString("RemoteIP", "000.000.000.000");
                String remoteport = Settings.getString("RemotePort", "51001");

                // ---UI元件建立---
                NameEditText = (EditText) findViewById(R.id.ControlUniNameEditText);
                // A long press on the name opens the rename dialog; tapping does nothing.
                NameEditText.setOnLongClickListener(this);

                FieldResponseButton = (Button)findViewById(R.id.FieldResponseSettingButton);
                FieldResponseButton.setOnClickListener(this);

                Helper = (ImageButton)findViewById(R.id.Helper);
                Helper.setOnClickListener(this);

                ConnectProgressBar =(ProgressBar)findViewById(R.id.ConnectProgressBar);
                ControlToggle = (ToggleButton)findViewById(R.id.ControlUniButton);
                ControlToggle.setOnClickListener(this);

                ADDataText = (TextView)findViewById(R.id.ControlUniADDataText);
                ADDataText.setOnLongClickListener(this);

                ScheduleButton = (Button)findViewById(R.id.ControlUni_ScheduleSetting);
                ScheduleButton.setOnClickListener(this);

                TempUpperLimitEdit = (EditText)findViewById(R.id.TempUpperLimit);
                TempUpperLimitEdit.setOnLongClickListener(this);

                TempLowerLimitEdit = (EditText)findViewById(R.id.TempLowerLimit);
                TempLowerLimitEdit.setOnLongClickListener(this);

                TempResponseButton = (Button)findViewById(R.id.Temp_RelatedResponseSetting);
                TempResponseButton.setOnClickListener(this);

                ListenedResponseButton = (Button)findViewById(R.id.ControlUni_ListenedResponseSetting);
                ListenedResponseButton.setOnClickListener(this);
                ListenedResponseButton.setOnLongClickListener(this);

                SpeechButton =(Button)findViewById(R.id.SpeechSetting);
                SpeechButton.setOnClickListener(this);

		        CameraChange = (Button)findViewById(R.id.CameraChange);
                CameraChange.setOnClickListener(this);

		        RelativeLayout layout =(RelativeLayout)findViewById(R.id.layout1);
                CameraScreen = (ImageView)findViewById(R.id.CameraScreen);
                CameraProgress = (ProgressBar)findViewById(R.id.CameraProgress);

		        TemperatureLayout = (RelativeLayout)findViewById(R.id.TemperatureLayout);

                // ---Sensor---
                SensorSettingEdit = (EditText)findViewById(R.id.StatusRelatedSensor);
		        SaveButton = (Button)findViewById(R.id.Save);
		        SaveButton.setOnClickListener(this);

                // Extras decide the device shown and where message 10 will return to.
                Intent intent = this.getIntent();
                // 100 is the default that means no layout page, see message 10.
                LayoutNumber = intent.getIntExtra("LayoutNumber", 100);
                // Device 0 when no extra is given; all per-device keys below end in this number.
                ServerNumber = intent.getIntExtra("Server NO.", 0);
                ServerType = Settings.getString("ServerType_" + ServerNumber, null);
                ServerName = Settings.getString("ServerName_" + ServerNumber, ServerType);
                ServerIP = Settings.getString("ServerIP_" + ServerNumber, null);
		        SensorSettingEdit.setText(DEFihomeService.StatusRelatedSensor.get(ServerNumber));

                // getStringExtra returns null for a missing extra; null is turned into "" so
                // message 10 can call equals on it.
                try
                {
                    StationName = intent.getStringExtra("StationName");
                }
                catch (Exception e)
                {
                    StationName = "";
                }
                if (StationName == null)
                    StationName = "";

		        // Missing camera keys leave CameraIndex -1 and the source and credentials null.
		        CameraIndex = Settings.getInt("CameraOnDevice_" + ServerNumber, -1);
                CameraSource = Settings.getString("CameraSource_" + CameraIndex, null);
		        CameraAccount = Settings.getString("CameraAccount_" + CameraIndex, null);
		        CameraPassword = Settings.getString("CameraPassword_" + CameraIndex, null);

		        // One slot more than the stored camera count for the leading "None" row; example:
		        // NumberOfCameras 2 gives "None", CameraName_0, CameraName_1.
		        CameraNames = new String[Settings.getInt("NumberOfCameras", 0) + 1];
		        CameraNames[0] = this.getResources().getString(R.string.None);
		        for (int controller = 0; controller < Settings.getInt("NumberOfCameras", 0); controller++)
		        {
		        	CameraNames[controller + 1] = Settings.getString("CameraName_" + controller, this.getResources().getString(R.string.DefaultCameraName));
		        }
                // The snapshot loop starts here; its camera watchdog starts in onStart, which runs
                // after onCreate.
                if (CameraIndex == -1)// 內部攝影機開關
                {
                    CameraScreen.setVisibility(View.GONE);
                    CameraProgress.setVisibility(View.GONE);
                }
                else
                    startSnapshotLoop();

                NameEditText.setText(ServerName);

		        // Alarm limits come from AllDeviceTempAlarm_<n>_0 (upper, default 120) and _1
		        // (lower, default -40) and are shown in their fields.
		        TempUpperLimit = Settings.getInt("AllDeviceTempAlarm_" + ServerNumber + "_0", 120);
		        TempUpperLimitEdit.setText(Integer.toString(TempUpperLimit));
		        TempLowerLimit = Settings.getInt("AllDeviceTempAlarm_" + ServerNumber + "_1", -40);
		        TempLowerLimitEdit.setText(Integer.toString(TempLowerLimit));

                // Cleared before the status loop starts so its first loop check passes.
                StopRequested = false;
                ControlToggle.setBackgroundResource(R.drawable.btn_controluni_toggle_d);
		        // For a CentralUni master the temperature section is hidden.
		        if(Settings.getString("MasterType", "Unknown").equals("CentralUni"))
		        {
		        	TemperatureLayout.setVisibility(View.GONE);
		        }
		        if(!Settings.getBoolean("ShowLandscape",false))
                {
                    LocaleHelper.apply(this);
                }
                // The status loop runs until StopRequested or NavigatingAway is set; message 10
                // leaves the screen after a stop.
                startStatusLoop();
                CommandBuffer[0] = 0x45;
                CommandBuffer[1] = 0x43;
                // ServerIP_<n> must be a decimal integer or parseInt throws; the cast keeps the
                // low 8 bits, so "300" gives 44.
                CommandBuffer[2] = (byte) Integer.parseInt(ServerIP);
                CommandBuffer[3] = (byte) AuthorityPart1;
                CommandBuffer[4] = (byte) AuthorityPart2;
                CommandBuffer[5] = (byte) AuthorityPart3;
                CommandBuffer[6] = (byte) AuthorityPart4;
                CommandBuffer[7] = 0;
    }

        // ================== Lifecycle ==================
    @Override
    protected void onDestroy()
    {
        // Releases both locks and frees the last camera image; the wake and Wi-Fi locks are nulled
        // so a second release cannot happen.
        super.onDestroy();
        // Clears returnToStandBy so a later back press uses the normal return path.
        DEFihomeService.returnToStandBy = false;
        if (wakelock != null) { wakelock.release(); wakelock = null; }
        if (wifilock != null) { wifilock.release(); wifilock = null; }
        DEFihomeService.controlScreenActive = false;
        DialogShowing = false;
        // recycle() frees the bitmap's pixel memory; the image view must not draw it again after
        // this.
        if(SnapshotBitmap != null)
            SnapshotBitmap.recycle();
        // Ends any camera request still running after the activity is gone.
        if(httpclient!=null)
            httpclient.getConnectionManager().shutdown();
        System.gc();
    }

    /**
     * Each time the screen becomes visible it makes sure the service runs, tells the service the
     * control screen is showing and starts the camera watchdog when a camera is set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Same start rule as onCreate: foreground service from API 26.
        if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)) {
            Intent Intent_Background_Service = new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26)
                this.startForegroundService(Intent_Background_Service);
            else
                this.startService(Intent_Background_Service);
        }
        // controlScreenActive stays true while this screen is visible and is cleared in onStop and
        // onDestroy.
        DEFihomeService.controlScreenActive = true;
        DialogShowing = false;

		// A second watchdog is started on each onStart, while the fetch loop comes from onCreate
		// or the camera dialog.
		if (CameraIndex != -1)// 內部攝影機開關
		{
			CameraProgress.setVisibility(View.VISIBLE);
			startCameraLoop();
		}
    }

    /**
     * Coming back from the help page: service started if needed and the help flag cleared, so the
     * next onStop stops the loops again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)) {
            Intent Intent_Background_Service = new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26)
                this.startForegroundService(Intent_Background_Service);
            else
                this.startService(Intent_Background_Service);
        }
        // Cleared here so only the next trip through the help link counts as a child visit.
        ReturningFromChild = false;
        DEFihomeService.controlScreenActive = true;
        DialogShowing = false;
    }

    /**
     * Leaving the screen by any route other than the help link ends it: StopRequested stops all
     * loops and the status loop sends message 10 to go back and finish.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        DEFihomeService.controlScreenActive = false;
        DEFihomeService.returnToStandBy = false;
        DialogShowing = false;
        // With the help link open, the loops keep running in the background.
        if (ReturningFromChild == false)
        {
            StopRequested = true;
        }
        // Aborts the blocked camera request so the fetch thread can exit on the stop flag.
        if(httpclient!=null)
            httpclient.getConnectionManager().shutdown();
        System.gc();
    }

    /**
     * onResume and onPause only call super; all start and stop work is in onStart and onStop.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    // ================== Dialog listeners ==================
	@Override
	public boolean onLongClick(View v)
    {
		// Every long press opens a dialog on the shared edit view; Settings_editor writes the
		// separate "PHE_Config" file, as in onClick.
		SharedPreferences Settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		final SharedPreferences.Editor Settings_editor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", Context.MODE_PRIVATE).edit();
        // Set before any branch so the status loop stops redrawing while a dialog is up; each
        // dialog button clears it.
        DialogShowing = true;
        // ------------------- ID: NameEditText 裝置名稱 -------------------
        if (v.getId() == R.id.ControlUniNameEditText)
        {
            // Renaming stops the background service, waiting without a timeout for send and
            // receive to go idle, and restarts it when the dialog closes either way.
            Settings_editor.putBoolean("HaveManualStarted_PHE", false);
            Settings_editor.apply();
			DialogShowing = true;
            DEFihomeService.connectionEnabled=false;
            DEFihomeService.stopRequested=true;
            // Busy wait on the main thread; the dialog appears only after the service reports
            // idle.
            while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
            }
            stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
            // Prefilled with the stored name, or ServerType when none is stored, as in onCreate.
            final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
            input.setText(Settings.getString("ServerName_" + ServerNumber, ServerType));
            // Not cancelable, so one of the buttons always runs and detaches editname; a back
            // press cannot dismiss the dialog with the view still attached.
            AlertDialog.Builder dialog_name = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
    	            .setCancelable(false)
    	            .setIcon(R.drawable.appicon)
        	        .setTitle(R.string.EditDeviceName)
     		        .setView(editname)
            	    .setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener() 
            	    {
						public void onClick(DialogInterface dialog, int which)
                    	{
                    		// The new name is written under ServerName_<n> and also under
                    		// ServerIOName<n>_1, the key with no underscore after the prefix.
                    		SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                    		settings_editor.putString("ServerName_" + ServerNumber, input.getText().toString());
                            // Example: device 3 named "Heater" writes ServerName_3 and
                            // ServerIOName3_1, both "Heater".
                            settings_editor.putString("ServerIOName" + ServerNumber + "_1", input.getText().toString());
                            settings_editor.apply();
                            NameEditText.setText(input.getText());
							((ViewGroup) editname.getParent()).removeView(editname);
							DialogShowing = false;
							// Restarts the service stopped above; from API 26 it must be a
							// foreground start.
							if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)) {
								Intent intent = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
								if (android.os.Build.VERSION.SDK_INT >= 26)
									ControlUniScreen.this.startForegroundService(intent);
								else
									ControlUniScreen.this.startService(intent);
							}
                    	}
            		});
            	// Cancel leaves the stored name as it is but still detaches the view and restarts
            	// the service.
            	dialog_name.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
				{
	            	public void onClick(DialogInterface dialog, int which) 
	            	{
						((ViewGroup) editname.getParent()).removeView(editname);
						DialogShowing = false;
						if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)) {
							Intent intent = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
							if (android.os.Build.VERSION.SDK_INT >= 26)
								ControlUniScreen.this.startForegroundService(intent);
							else
								ControlUniScreen.this.startService(intent);
						}
	            	}
        	    }).show();
        }
        // ------------------- ID: ControlUniADDataText 溫度位移 -------------------
        else if (v.getId() == R.id.ControlUniADDataText)
        {
            // Temperature offset: the service is not stopped here; the value is queued for the
            // service to send.
            final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
            // The box starts at 0 each time, not at any stored offset.
            input.setText(Integer.toString(0));
            AlertDialog.Builder dialog_name = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle(R.string.SetTemperatureOffSetValue)
                    .setView(editname)
                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	settingsChanged = true;
                            // Queued as "<device>##<text>" with the text unchecked; example:
                            // device 3 and input 2 give "3##2".
                            String text = Integer.toString(ServerNumber) + "##" + input.getText().toString();
                        	// commandPending tells the service that a queue holds work.
                        	DEFihomeService.tempOffsetQueue.add(text);
                        	DEFihomeService.commandPending=true;
                            ((ViewGroup) editname.getParent()).removeView(editname);
                            DialogShowing = false;
                        }
                    });
            dialog_name.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ((ViewGroup) editname.getParent()).removeView(editname);
                    DialogShowing = false;
                }
            }).show();
        }
        // ------------------- ID: ControlUni_ListenedResponseSetting 被動回報 -------------------
        else if (v.getId() == R.id.ControlUni_ListenedResponseSetting)
        {
            // Delay response timer: the current value from the service's list is shown and a new
            // one is saved both to that list and to preferences.
            final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
            // DelayResponseTimer must hold an entry for this device number or get throws.
            input.setText(Integer.toString(DEFihomeService.DelayResponseTimer.get(ServerNumber)));
            AlertDialog.Builder dialog_name = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle(R.string.DelayResponse)
                    .setMessage(this.getResources().getString(R.string.DelayEffect))
                    .setView(editname)
                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            int delay;
                            try
                            {
                                // Input that is not a number becomes Integer.MAX_VALUE, so it
                                // fails the 5000 check and shows the same error.
                                delay = Integer.parseInt(input.getText().toString());
                            }
                            catch (NumberFormatException e)
                            {
                                delay = Integer.MAX_VALUE;
                            }
                            // Example: "6000" or "abc" gives the error toast and nothing is
                            // stored; "1500" is stored.
                            if (delay > 5000)
                        {
                                Toast.makeText(ControlUniScreen.this, ControlUniScreen.this.getResources().getString(R.string.DelaySettingError), Toast.LENGTH_SHORT).show();
                                // the dialog closes anyway, so detach the shared view for the next dialog
                                ((ViewGroup) editname.getParent()).removeView(editname);
                                DialogShowing = false;
                        }
                            else
                        {
                            // Stored under DelayResponseTimer_<n> as well, so it outlasts the
                            // service's in-memory list.
                            DEFihomeService.DelayResponseTimer.set(ServerNumber, delay);
                            SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                            settings_editor.putInt("DelayResponseTimer_" + ServerNumber, DEFihomeService.DelayResponseTimer.get(ServerNumber));
                            settings_editor.apply();
                            ((ViewGroup) editname.getParent()).removeView(editname);
                            DialogShowing = false;
                        }
                        }
                    });
            dialog_name.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ((ViewGroup) editname.getParent()).removeView(editname);
                    DialogShowing = false;
                }
            }).show();
        }
        // ------------------- ID: TempLowerLimit 溫度下限 (報警) -------------------
        else if (v.getId() == R.id.TempLowerLimit)
        {
            // Lower alarm limit: stops the service like the rename dialog, edits
            // AllDeviceTempAlarm_<n>_1 and offers a second dialog for the alarm message.
            Settings_editor.putBoolean("HaveManualStarted_PHE", false);
            Settings_editor.apply();
			DialogShowing=true;
            DEFihomeService.connectionEnabled=false;
            DEFihomeService.stopRequested=true;
            while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
            }
            stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
            final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
            // Prefilled from the stored lower limit with 0 as default, while onCreate shows -40
            // when the key is missing.
            input.setText(Integer.toString(Settings.getInt("AllDeviceTempAlarm_" + ServerNumber + "_1",0)));
            AlertDialog.Builder dialog_name = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle(R.string.EditTemperatureLowerLimit)
                    .setView(editname)
                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
		            // Writes the preference and updates the field on screen only when the text
		            // parses as an integer.
		            SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                	        try
                	        {
                        	    // Example: "-5" stores -5; "abc" or an empty box throws, shows a
                        	    // centered toast and keeps the old limit.
                        	    settings_editor.putInt("AllDeviceTempAlarm_" + ServerNumber + "_1", Integer.parseInt(input.getText().toString()));
                                    settings_editor.apply();
                                    TempLowerLimitEdit.setText(input.getText());
                                }
                                catch(Exception e)
                                {
                                	// The view is detached and the service restarted after the
                                	// toast, whether or not the value was saved.
                                	Toast toast = Toast.makeText(ControlUniScreen.this, ControlUniScreen.this.getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);
			                        toast.setGravity(Gravity.CENTER, 0, 0);
			                        toast.show();
                                }
                                ((ViewGroup) editname.getParent()).removeView(editname);
                        DialogShowing = false;
						// Restarts the service that was stopped when this dialog opened.
						if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
							Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
							if (android.os.Build.VERSION.SDK_INT >= 26)
								ControlUniScreen.this.startForegroundService(Intent_Background_Service);
							else
								ControlUniScreen.this.startService(Intent_Background_Service);
						}
                            }
                    })
                    .setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener()
                    {
            	        // The negative button opens a second dialog on the same edit view to edit
            	        // the message used when the temperature is under the limit.
            	        public void onClick(DialogInterface dialog, int which)
            	        {
            		    ((ViewGroup) editname.getParent()).removeView(editname);
            		    // The view is detached from the closing dialog first so the new dialog can
            		    // take it; DialogShowing stays true until that dialog closes.
            		    SharedPreferences group_setting_sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
            		    final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
               		    // Text is stored under AllDeviceSensorAlarmWhenOffMessage_<n>_4; both of
               		    // its buttons restart the service.
               		    input.setText(group_setting_sp.getString("AllDeviceSensorAlarmWhenOffMessage_" + ServerNumber + "_4", ""));
                            AlertDialog.Builder new_message_dialog = new AlertDialog.Builder(new ContextThemeWrapper(ControlUniScreen.this,R.style.Theme_AppCompat_Dialog))
                                    .setCancelable(false)
                                    .setIcon(R.drawable.appicon)
                                    .setTitle(R.string.EditSensorAlarmMessage)
                                    .setMessage(ControlUniScreen.this.getResources().getString(R.string.Customize) + " " + group_setting_sp.getString("ServerName_" + ServerNumber, ServerType) + " " + ControlUniScreen.this.getResources().getString(R.string.MessageForTemperatureUnderLimit))
                                    .setView(editname)
                                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                                    {
                            	        public void onClick(DialogInterface dialog, int which)
                            	        {
                            	            SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                    settings_editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + ServerNumber + "_4", input.getText().toString());
                                                    settings_editor.apply();
                                                    ((ViewGroup) editname.getParent()).removeView(editname);
							DialogShowing = false;
							if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
								Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
								if (android.os.Build.VERSION.SDK_INT >= 26)
									ControlUniScreen.this.startForegroundService(Intent_Background_Service);
								else
									ControlUniScreen.this.startService(Intent_Background_Service);
							}
                            	                }
                                    	});
                                    	new_message_dialog.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() 
                            	        {
	               			    public void onClick(DialogInterface dialog, int which) 
		      			    {
			                        ((ViewGroup) editname.getParent()).removeView(editname);
							DialogShowing = false;
							if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
								Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
								if (android.os.Build.VERSION.SDK_INT >= 26)
									ControlUniScreen.this.startForegroundService(Intent_Background_Service);
								else
									ControlUniScreen.this.startService(Intent_Background_Service);
							}
                            	                }	
                                    	}).show();
					}
		    });
            // The neutral button is the plain cancel here, since the negative button opens the
            // message editor.
            dialog_name.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener()
		    {
	            	public void onClick(DialogInterface dialog, int which) 
	            	{
                            ((ViewGroup) editname.getParent()).removeView(editname);
                            DialogShowing = false;
				if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
					Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
					if (android.os.Build.VERSION.SDK_INT >= 26)
						ControlUniScreen.this.startForegroundService(Intent_Background_Service);
					else
						ControlUniScreen.this.startService(Intent_Background_Service);
                		}
	            	}
            }).show();
	}
        // ------------------- ID: TempUpperLimit 溫度上限 (報警) -------------------
        else if (v.getId() == R.id.TempUpperLimit)
        {
            // Upper alarm limit: the same flow as the lower limit, using AllDeviceTempAlarm_<n>_0
            // and the message key for readings over the limit.
            Settings_editor.putBoolean("HaveManualStarted_PHE", false);
            Settings_editor.apply();
			DialogShowing=true;
            DEFihomeService.connectionEnabled=false;
            DEFihomeService.stopRequested=true;
            while (DEFihomeService.sendBusy == true || DEFihomeService.receiveBusy == true)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e) {}
            }
            stopService(new Intent(this, com.welmeza.wifiworks_en.android.DEFihomeService.class));
            final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
            // Prefilled with 100 when no limit is stored, while onCreate shows 120 for a missing
            // key.
            input.setText(Integer.toString(Settings.getInt("AllDeviceTempAlarm_" + ServerNumber + "_0",100)));
            AlertDialog.Builder dialog_name = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle(R.string.EditTemperatureUpperLimit)
                    .setView(editname)
                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                	        try
                	        {
                            	    // Only an integer is saved and copied into the field; other
                            	    // input shows the centered error toast.
                            	    settings_editor.putInt("AllDeviceTempAlarm_" + ServerNumber + "_0", Integer.parseInt(input.getText().toString()));
                            	    settings_editor.apply();
                            	    TempUpperLimitEdit.setText(input.getText());
                                }
                                catch(Exception e)
                                {
                                	Toast toast = Toast.makeText(ControlUniScreen.this, ControlUniScreen.this.getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);
			                        toast.setGravity(Gravity.CENTER, 0, 0);
			                        toast.show();
                                }
                                ((ViewGroup) editname.getParent()).removeView(editname);
				DialogShowing = false;
				if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
					Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
					if (android.os.Build.VERSION.SDK_INT >= 26)
						ControlUniScreen.this.startForegroundService(Intent_Background_Service);
					else
						ControlUniScreen.this.startService(Intent_Background_Service);
				}
                            }
                    })
                    .setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener()
                    {
            	        // Opens the second dialog on the shared view for the over-limit message,
            	        // after detaching it from the closing dialog.
            	        public void onClick(DialogInterface dialog, int which)
            	        {
                	    ((ViewGroup) editname.getParent()).removeView(editname);
                	    SharedPreferences group_setting_sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                	    final EditText input = (EditText) editname.findViewById(R.id.NameEditText);
                	    // Stored under AllDeviceSensorAlarmWhenOnMessage_<n>_4; saving or
                	    // cancelling restarts the service and clears DialogShowing.
                	    input.setText(group_setting_sp.getString("AllDeviceSensorAlarmWhenOnMessage_" + ServerNumber + "_4", ""));
                            AlertDialog.Builder new_message_dialog = new AlertDialog.Builder(new ContextThemeWrapper(ControlUniScreen.this,R.style.Theme_AppCompat_Dialog))
                                    .setCancelable(false)
                                    .setIcon(R.drawable.appicon)
                                    .setTitle(R.string.EditSensorAlarmMessage)
                                    .setMessage(ControlUniScreen.this.getResources().getString(R.string.Customize) + " " + group_setting_sp.getString("ServerName_" + ServerNumber, ServerType) + " " + ControlUniScreen.this.getResources().getString(R.string.MessageForTemperatureOverLimit))
                                    .setView(editname)
                                    .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener()
                                    {
                            	        public void onClick(DialogInterface dialog, int which)
                            	        {
                            		    SharedPreferences.Editor settings_editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                            		    settings_editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + ServerNumber + "_4", input.getText().toString());
                            		    settings_editor.apply();
                            		    ((ViewGroup) editname.getParent()).removeView(editname);
						    DialogShowing = false;
						if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
							Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
							if (android.os.Build.VERSION.SDK_INT >= 26)
								ControlUniScreen.this.startForegroundService(Intent_Background_Service);
							else
								ControlUniScreen.this.startService(Intent_Background_Service);
						}
                            	                    }
                                    	});
                                    	new_message_dialog.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() 
                            	        {
	               			    public void onClick(DialogInterface dialog, int which) 
		      			    {
			                        ((ViewGroup) editname.getParent()).removeView(editname);
						DialogShowing = false;
						if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
							Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
							if (android.os.Build.VERSION.SDK_INT >= 26)
								ControlUniScreen.this.startForegroundService(Intent_Background_Service);
							else
								ControlUniScreen.this.startService(Intent_Background_Service);
						}
                            	                }	
                                    	}).show();
					}
		    });
            // Plain cancel: nothing saved, view detached, service restarted.
            dialog_name.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener()
		    {
	            	public void onClick(DialogInterface dialog, int which) 
	            	{
                            ((ViewGroup) editname.getParent()).removeView(editname);
                            DialogShowing = false;
				if (!isServiceRunning(com.welmeza.wifiworks_en.android.DEFihomeService.class)){
					Intent Intent_Background_Service = new Intent(ControlUniScreen.this, com.welmeza.wifiworks_en.android.DEFihomeService.class);
					if (android.os.Build.VERSION.SDK_INT >= 26)
						ControlUniScreen.this.startForegroundService(Intent_Background_Service);
					else
						ControlUniScreen.this.startService(Intent_Background_Service);
                		}
	            	}
            }).show();
	}
        // Returns true for every view, so a long press never also fires onClick; this matters for
        // the listened-response button, which has both listeners.
        return true;
    }
}

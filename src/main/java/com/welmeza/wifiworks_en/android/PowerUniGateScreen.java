/*
 * Runs a control screen for one device, chosen by the "Server NO." intent extra, with up, down and
 * stop buttons, a lock toggle on long-press of stop, and an optional camera picture fetched over
 * HTTP. A background receive thread reads the status arrays held in static fields of
 * DEFihomeService and posts messages to the handler, which redraws the buttons on the UI thread
 * and, once the screen is exiting, opens the next screen and finishes. Button presses put the
 * device number on the service's command lists and raise commandPending. A stream thread fetches
 * camera frames and a watchdog thread restarts it when frames stop. The threads share the
 * leavingScreen, exiting and cameraRestarting flags, and each settings screen is opened only after
 * the service has been asked to stop and has cleared its busy flags.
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

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PowerUniGateScreen extends Activity
        implements View.OnClickListener, View.OnLongClickListener {
    private EditText nameEditText;
    private Button fieldResponseButton;
    private Button listenedResponseButton;
    private ImageButton helperButton;
    /**
     * Set by every command press. The receive thread sees it during its pause between polls,
     * clears it, and stretches that pause so the next status refresh comes about 7 s later.
     */
    private boolean commandSent = false;
    /**
     * True while the rename dialog is open. The receive thread keeps resetting its pause counter
     * while this holds, so no status messages are sent until the dialog closes.
     */
    private boolean nameEditing = false;
    /**
     * Set by back press and by onStop. It ends the receive, stream and watchdog loops, and when
     * leavingScreen is still false the receive thread then posts message 10 to navigate away.
     */
    private boolean exiting = false;
    /**
     * Set just before this screen opens another activity. It ends the same loops as exiting, but
     * it stops the receive thread from posting message 10, so navigation happens only once.
     */
    private boolean leavingScreen = false;
    /**
     * Index into DEFihomeService.serverStates and deviceFlags, and the suffix of this device's
     * preference keys.
     */
    private int serverNumber;
    private String serverType;
    private String serverName;
    private String serverIp;
    /**
     * Twelve-digit string that onCreate splits into four three-digit numbers. The default of all
     * zeros gives four zeros.
     */
    private String authorityKey;
    private int authorityFirst;
    int authoritySecond, authorityThird, authorityFourth;
    private int[] masterIp = new int[4];
    private ProgressBar connectProgressBar = null;
    private Button upButton = null;
    private Button downButton = null;
    private Button stopButton = null;
    /**
     * Eight-byte frame built at the end of onCreate: two ASCII letters, the server IP number, the
     * four authority numbers, and a zero byte.
     */
    private byte[] command = new byte[8];
    private Button scheduleButton = null;
    private View nameDialogView = null;
    /**
     * The two direction flags record a move the user started. While either is set and the device
     * is not locked, the receive thread shows the Working images rather than the lock state.
     */
    private boolean movingUp = false;
    private boolean movingDown = false;
    /**
     * Mirrors bit 0 of this device's deviceFlags entry. It is updated from the handler and from
     * the stop-button long-press. While it is set, taps on stop, up and down do nothing.
     */
    private boolean locked = false;
    /**
     * Set when the help page is opened in a browser, so that onStop leaves exiting false and the
     * receive thread keeps running. onRestart clears it.
     */
    private boolean helperOpened = false;
    /**
     * Raised while the camera is being switched or restarted. The stream and watchdog loops break
     * when they see it, and the code that raised it clears it before starting new threads.
     */
    boolean cameraRestarting = false;
    /**
     * True while the stream thread is inside its fetch loop. Navigation and restart code wait on
     * it with bounded sleeps.
     */
    boolean streamRunning = false;
    /**
     * True while the watchdog loop runs. onStart checks it so that only one watchdog is started.
     */
    boolean watchdogRunning = false;

    String cameraSource = null;
    String cameraAccount = null;
    String cameraPassword = null;
    ImageView cameraImage = null;
    ProgressBar cameraProgress = null;

    Display display;
    /**
     * Index of the camera assigned to this device in preferences. It is -1 when none is assigned,
     * and then no stream is started.
     */
    int selectedCamera = 0;
    /**
     * Holds the dialog's current pick until the positive button stores it.
     */
    int chosenCamera = 0;
    /**
     * Counts consecutive watchdog checks that found no frame. A successful frame on the UI thread
     * also resets it.
     */
    int cameraFailCount = 0;

    Button cameraChangeButton = null;
    String[] cameraNames;

    Button speechButton = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Latest decoded frame. The stream thread sets it to null before each request, so the watchdog
     * sees null while a request is stalled.
     */
    private Bitmap cameraBitmap = null;

    /**
     * Comes from the "LayoutNumber" extra. The default 100 means the screen returns to MainScreen
     * or the standby screen; any other value reopens LayoutScreen with that number.
     */
    int layoutNumber = 100;


    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main looper. Background threads post their updates through it, and the views are
     * changed only on the UI thread.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            String temp;

            switch(message.what)
            {
                // Codes 1 and 2 show and hide the connection spinner. The receive thread sends 1
                // when it starts and on each unanswered poll, and 2 on each answered poll.
                case 1:
                    connectProgressBar.setVisibility(ProgressBar.VISIBLE);
                    break;

                case 2:
                    connectProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    break;

                // Code 3 carries a state word in message.obj and sets the three button images and
                // clickability to match.
                case 3:
                    temp = (String)message.obj;

                    // Lock: stop shows the lock image, up and down turn grey and stop responding
                    // to taps.
                    if(temp == "Lock")
                    {
                        stopButton.setBackgroundResource(R.drawable.btn_lock);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);

                        locked = true;
                        upButton.setClickable(false);
                        downButton.setClickable(false);

                    }
                    else if(temp == "Unlock")
                    {
                        // Unlock restores the normal selectors and makes up and down tappable
                        // again.
                        stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);

                        locked = false;
                        upButton.setClickable(true);
                        downButton.setClickable(true);

                    }
                    else if(temp == "Unwork")
                    {
                        // Unwork is sent after repeated unanswered polls. It greys all three
                        // buttons and forgets any move in progress.
                        stopButton.setBackgroundResource(R.drawable.stop_unknown);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);

                        movingUp = false;
                        movingDown = false;
                    }
                    else if(temp == "Working")
                    {
                        // Working leaves stop active and greys up and down while a move the user
                        // started is running.
                        stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                    }
                    break;

                // Code 7 carries the state value as text, or "----" when the device does not
                // answer. No view is updated for it here.
                case 7:
                    break;

                // Code 10 is posted only by the receive thread, after it stops because exiting is
                // set while leavingScreen is false.
                case 10:
                    if(layoutNumber==100)
                    {
                        // returnToStandBy, a static field of the service, chooses between
                        // MainScreen and a standby activity in another package, which is started
                        // by explicit package and class name.
                        if(!DEFihomeService.returnToStandBy)
                        {
                            Intent m = new Intent(PowerUniGateScreen.this, MainScreen.class);
                            startActivity(m);
                        }
                        else
                        {
                            Intent m = new Intent();
                            m.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
                            startActivity(m);
                        }

                        leavingScreen = true;

                        // The stream thread stops once leavingScreen is set. This loop gives it up
                        // to 16 pauses of 100 ms, about 1.6 s, to clear streamRunning before
                        // finish().
                        for(int k=0; streamRunning; ++k)
                        {
                            try{ Thread.sleep(100);} catch(Exception e) {}
                            if(k>=15)
                                break;
                        }
                    }
                    else
                    {
                        // A value other than 100 means the screen was opened from a layout, so
                        // that layout is reopened with its number.
                        Intent CD = new Intent(PowerUniGateScreen.this, LayoutScreen.class);
                        CD.putExtra("LayoutNumber", layoutNumber);
                        startActivity(CD);

                        leavingScreen = true;

                        for(int k=0; streamRunning; ++k)
                        {
                            try{ Thread.sleep(100);} catch(Exception e) {}
                            if(k>=15)
                                break;
                        }
                    }
                    finish();
                    break;

                // Code 11 sleeps on the handler's thread in 500 ms steps until the rename dialog
                // closes, then starts a new receive thread.
                case 11:
                    while(nameEditing)
                    {
                        try{ Thread.sleep(500);}catch(Exception e){}
                    }

                    startReceiveThread();
                    break;
            }
        }
    };

    // Restarts the camera stream when no frame has arrived for several checks
    private void startCameraWatchdog()
    {
        // The loop runs until the screen is left or exited, and it checks once every 500 ms.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A break on cameraRestarting lets the camera dialog stop this thread before it
                // starts a new one.
                while(!leavingScreen && !exiting)
                {
                    if(cameraRestarting)
                        break;

                    // Set inside the loop, so watchdogRunning becomes true only after the thread
                    // has started and passed its first checks.
                    watchdogRunning=true;

                    // A null frame counts as a failure. Any frame present at check time resets the
                    // count and hides the camera spinner.
                    if(cameraBitmap==null  && !exiting && !cameraRestarting)
                    {
                        cameraFailCount++;
                    }
                    else
                    {
                        cameraFailCount=0;
                        cameraProgress.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                cameraProgress.setVisibility(ProgressBar.INVISIBLE);
                            }
                        });
                    }

                    // More than five failures means six checks in a row, about 3 s without a
                    // frame, which triggers a restart.
                    if(cameraFailCount>5 && !exiting && !cameraRestarting)
                    {
                        cameraProgress.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                cameraProgress.setVisibility(ProgressBar.VISIBLE);
                            }
                        });

                        cameraFailCount=0;
                        cameraRestarting=true;

                        // Shutting down the shared client makes a blocked execute() in the stream
                        // thread throw. cameraRestarting then makes that thread leave its loop.
                        if(httpClient!=null)
                            httpClient.getConnectionManager().shutdown();

                        // Waits up to 101 pauses of 100 ms, about 10 s, for the old stream thread
                        // to clear streamRunning, so that two streams do not share httpClient.
                        for(int i=0; streamRunning; ++i)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {

                            }

                            if(i>=100)
                                break;
                        }

                        // Cleared before startCameraStream so that the new stream and this
                        // watchdog do not break out of their loops at once. The watchdog keeps
                        // looping afterwards.
                        cameraRestarting=false;
                        startCameraStream();

                    }
                    try
                    {
                        // This pause sets the check rate, so the six-check limit above equals
                        // about 3 s.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {

                    }
                }

                // Cleared only on exit, so onStart and the camera dialog can tell whether a
                // watchdog still needs starting.
                watchdogRunning=false;
            }
        }).start();
    }


    /**
     * Scans the running services that ActivityManager reports and compares class names. It is used
     * before every start of DEFihomeService so that the service is started only when it is not
     * already listed.
     */
    private boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if(serviceClass.getName().equals(service.service.getClassName()))
                return true;

        return false;
    }

    /**
     * Shared between the stream thread, which replaces it with a new client on each start, and
     * every caller that aborts the stream by shutting down its connection manager.
     */
    HttpClient httpClient=null;
    /**
     * Starts one thread that fetches a still image from cameraSource over and over with HTTP basic
     * authentication, decodes it, and posts it to cameraImage. The request is built once and
     * reused for every frame.
     */
    private void startCameraStream()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream input = null;

                // The display size is read and logged only. It does not change the request or the
                // decoding.
                display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                Log.d("Display WXH", size.x + "  " + size.y);
                {
                    // A fresh client per stream thread, because a client whose connection manager
                    // has been shut down is not reused.
                    httpClient=new DefaultHttpClient();
                    HttpResponse response;
                    HttpGet resource;

                    try
                    {
                        resource = new HttpGet("http://"+cameraSource);
                    }
                    catch(Exception e)
                    {
                        return;
                    }


                    // NO_WRAP keeps the Base64 text on one line, because a line break would
                    // corrupt the Authorization header value.
                    String encodedCredentials= Base64.encodeToString((cameraAccount+":"+cameraPassword).getBytes(),Base64.NO_WRAP);
                    String authentication = "Basic "+encodedCredentials;
                    resource.setHeader("Authorization", authentication);

                    while(!leavingScreen && !exiting)
                    {
                        // The camera dialog and the watchdog raise cameraRestarting to stop this
                        // loop before they start a replacement.
                        if(cameraRestarting)
                            break;

                        streamRunning=true;

                        try
                        {
                            // Clearing the frame first means the watchdog counts a failure for any
                            // check that falls while this request is pending.
                            cameraBitmap = null;
                            response = httpClient.execute(resource);
                            HttpEntity entity = response.getEntity();
                            input = entity.getContent();


                            // decodeStream returns null for a body that is not an image, and the
                            // watchdog counts that as a missed frame too.
                            cameraBitmap=BitmapFactory.decodeStream(input);


                            // The post runs later on the UI thread and reads the field again, so
                            // it shows whichever frame is current when it runs. A null frame is
                            // skipped.
                            cameraImage.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(cameraBitmap!=null)
                                    {
                                        cameraProgress.setVisibility(ProgressBar.INVISIBLE);
                                        cameraImage.setImageBitmap(cameraBitmap);
                                        // A frame that reaches the screen also resets the
                                        // watchdog's failure count, on top of the reset done by
                                        // the watchdog itself.
                                        cameraFailCount=0;
                                    }
                                }
                            });

                            try
                            {
                                // The 500 ms pause sets the frame rate at about two frames a
                                // second plus request time.
                                Thread.sleep(500);
                            }
                            catch(InterruptedException e) {}
                        }
                        catch (Exception e)
                        {
                            // Any failure, including the exception thrown after the client is shut
                            // down, shows the camera spinner. The loop then goes round again
                            // without the 500 ms pause.
                            cameraProgress.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    cameraProgress.setVisibility(ProgressBar.VISIBLE);
                                }
                            });
                        }
                    }

                    try
                    {
                        input.close();
                    }
                    catch(Exception e){}

                    // Cleared only after the loop ends, so the code that waits on it knows the old
                    // thread no longer uses httpClient.
                    streamRunning=false;
                }
            }
        }).start();
    }

    /**
     * Starts the polling thread. Each round reads this device's entries in the service's static
     * state arrays, posts the matching button state to the handler, and then waits about 2.1 s. It
     * ends when leavingScreen or exiting is set.
     */
    private void startReceiveThread()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                int n = 0;


                // Shows the connection spinner until the first answered poll sends code 2.
                handler.sendMessage(handler.obtainMessage(1));

                while(true)
                {
                    // The flags are checked both here and inside the pause loop, so the thread
                    // stops within about 100 ms of either being set.
                    if(leavingScreen || exiting)
                        break;

                    // 0xfe marks a device that does not answer
                    if(DEFihomeService.serverStates[serverNumber]!=0xfe)
                    {
                        // An answer resets the count of unanswered polls.
                        n=0;
                        handler.sendMessage(handler.obtainMessage(2));
                        // A move started from this screen takes priority over the lock state, so
                        // the buttons keep the Working look until stop is pressed or Unwork is
                        // shown.
                        if((movingUp || movingDown) && !locked)
                        {
                            handler.sendMessage(handler.obtainMessage(3,"Working"));
                        }
                        else
                        {
                            // Bit 0 of the device flags selects the state: 0 sends Unlock and 1
                            // sends Lock. After masking with 0x01 only these two values are
                            // possible.
                            if((DEFihomeService.deviceFlags[serverNumber]&0x01)==0)
                                handler.sendMessage(handler.obtainMessage(3,"Unlock"));
                            else if((DEFihomeService.deviceFlags[serverNumber]&0x01)==1)
                                handler.sendMessage(handler.obtainMessage(3,"Lock"));
                        }

                        // The raw state value is sent as text under code 7.
                        handler.sendMessage(handler.obtainMessage(7,Integer.toString(DEFihomeService.serverStates[serverNumber])));
                    }
                    else
                    {
                        // Each unanswered poll shows the spinner again.
                        handler.sendMessage(handler.obtainMessage(1));

                        // The state resets only from the third unanswered poll in a row onward (n
                        // reaches 3), about 6 s at 2.1 s a round, so one or two missed polls do
                        // not grey the buttons.
                        if(++n>2)
                        {
                            handler.sendMessage(handler.obtainMessage(3,"Unwork"));
                            handler.sendMessage(handler.obtainMessage(7,"----"));
                        }
                    }

                    // The counter runs from 0 to 20 with a 100 ms sleep per step, 21 steps or
                    // about 2.1 s. The two resets below change that length.
                    for(int sleep=0; sleep<=20;)
                    {
                        try{ Thread.sleep(100);} catch(Exception e){}
                        ++sleep;

                        if(commandSent)
                        {
                            // Setting the counter to -50 adds 71 more steps from that point, about
                            // 7.1 s, so the button images set by a command press stay up before
                            // the next status read.
                            sleep=-50;
                            commandSent=false;
                        }

                        // While the rename dialog is open the counter keeps going back to 0, so
                        // this loop does not end until nameEditing clears.
                        if(nameEditing)
                            sleep=0;

                        if(exiting || leavingScreen)
                            break;
                    }

                    Log.d("ReceiveThread","ReceiveThread is running");
                }

                // Only an exit that is not a move to another screen asks the handler to navigate.
                // This covers back press and onStop without the helper open. Paths that set
                // leavingScreen finish by themselves.
                if(exiting && !leavingScreen)
                    handler.sendMessage(handler.obtainMessage(10));
            }
        }).start();
    }


    /**
     * Does not finish the activity itself. Setting exiting makes the receive thread stop and post
     * message 10, and the handler then opens the next screen and calls finish().
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        exiting = true;

        // Aborts any pending camera request at once, so the stream thread can see exiting and
        // stop.
        if(httpClient!=null)
            httpClient.getConnectionManager().shutdown();

        // Waits here only when returning to standby, up to about 1.6 s, for the stream thread to
        // finish.
        if(DEFihomeService.returnToStandBy)
        {
            for(int k=0; streamRunning; ++k)
            {
                try{ Thread.sleep(100);} catch(Exception e) {}
                if(k>=15)
                    break;
            }
        }
    }

    /**
     * Handles taps: stop, up and down queue commands for the service, and the settings buttons
     * stop the service and open their screens. The help button opens a web page, and the camera
     * button opens a picker.
     */
    @Override
    public void onClick(View v)
    {
        Context context = DEFihomeService.appContext;
        String FILENAME = DEFihomeService.prefsName;
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,0);
        SharedPreferences.Editor editor;

        // The editor is created from the "PHE_Config" file, so every HaveManualStarted_PHE write
        // below goes there and not to the service's preference file.
        context = DEFihomeService.appContext;
        FILENAME = "PHE_Config";
        preferences = context.getSharedPreferences(FILENAME,0);
        editor = preferences.edit();

        switch(v.getId())
        {
            // Stop is ignored while the device does not answer or is locked.
            case R.id.StopButton:
                if(DEFihomeService.serverStates[serverNumber]==0xfe || locked)
                    break;

                // The service reads these lists, so the device index is the whole command.
                DEFihomeService.stopCommands.add(serverNumber);
                movingUp=false;
                movingDown=false;
                upButton.setBackgroundResource(R.drawable.up_btn_selector);
                downButton.setBackgroundResource(R.drawable.down_btn_selector);
                // commandPending tells the service there is queued work. commandSent makes the
                // receive thread stretch its next pause.
                DEFihomeService.commandPending=true;
                commandSent=true;

                break;
            // Down and up act as toggles. From idle they start a move in their direction. During
            // any move either button queues a stop. While locked they do nothing.
            case R.id.DownButton:

                if(DEFihomeService.serverStates[serverNumber]==0xfe)
                    break;

                // Both direction images are greyed at once, so the same button cannot queue a
                // second move before stop is pressed.
                if(!movingUp && !movingDown && !locked)
                {
                    DEFihomeService.downCommands.add(serverNumber);
                    movingDown=true;
                    movingUp=false;
                    upButton.setBackgroundResource(R.drawable.up_unknown);
                    downButton.setBackgroundResource(R.drawable.down_unknown);
                    DEFihomeService.commandPending=true;
                    commandSent=true;
                }
                else if((movingUp || movingDown) && !locked)
                {
                    // A press during a move, in either direction, sends stop and restores both
                    // selectors.
                    DEFihomeService.stopCommands.add(serverNumber);
                    movingUp=false;
                    movingDown=false;
                    upButton.setBackgroundResource(R.drawable.up_btn_selector);
                    downButton.setBackgroundResource(R.drawable.down_btn_selector);
                    DEFihomeService.commandPending=true;
                    commandSent=true;
                }

                break;
            // Mirrors the down case with upCommands and movingUp.
            case R.id.UpButton:

                if(DEFihomeService.serverStates[serverNumber]==0xfe)
                    break;

                if(!movingUp && !movingDown && !locked)
                {
                    DEFihomeService.upCommands.add(serverNumber);
                    movingUp=true;
                    movingDown=false;
                    upButton.setBackgroundResource(R.drawable.up_unknown);
                    downButton.setBackgroundResource(R.drawable.down_unknown);
                    DEFihomeService.commandPending=true;
                    commandSent=true;
                }
                else if((movingUp || movingDown) && !locked)
                {
                    DEFihomeService.stopCommands.add(serverNumber);
                    movingUp=false;
                    movingDown=false;
                    upButton.setBackgroundResource(R.drawable.up_btn_selector);
                    downButton.setBackgroundResource(R.drawable.down_btn_selector);
                    DEFihomeService.commandPending=true;
                    commandSent=true;
                }

                break;
            // Opens the sensor-response settings for this device with DeviceIONumber 4. Like the
            // other settings buttons, it first asks the service to stop.
            case R.id.Temp_RelatedResponseSetting:
                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();
                // leavingScreen is set before the wait, so the receive, stream and watchdog
                // threads start to stop while the service winds down.
                leavingScreen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                // Polls every 100 ms with no limit until the service reports that both its send
                // and receive work are idle. Only then is stopService called.
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                Intent stopDefiHomeService = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHomeService);

                // The settings screen gets the device index under "DeviceNumber", while the
                // field-response screen uses the same "Server NO." key that onCreate reads.
                Intent Temp_RelatedResponse = new Intent(this, SensorRelatedResponse.class);
                Temp_RelatedResponse.putExtra("DeviceNumber", serverNumber);
                Temp_RelatedResponse.putExtra("DeviceIONumber", 4);
                startActivity(Temp_RelatedResponse);
                leavingScreen=true;

                // The same bounded wait of about 1.6 s for the stream thread as in message 10,
                // before finish().
                for(int k=0; streamRunning; ++k)
                {
                    try{ Thread.sleep(100);} catch(Exception e) {}
                    if(k>=15)
                        break;
                }

                finish();
                break;
            // Same sequence as the other settings buttons. The button text also turns red while
            // the wait runs.
            case R.id.FieldResponseSettingButton:
                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();
                leavingScreen = true;
                fieldResponseButton.setTextColor(getResources().getColor(R.color.red));
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                Intent stopDefiHome = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHome);

                Intent F2 = new Intent(this, UniFieldResponse.class);
                F2.putExtra("Server NO.", serverNumber);
                startActivity(F2);

                leavingScreen = true;

                for(int y=0; streamRunning; ++y)
                {
                    try{ Thread.sleep(100);} catch(Exception e){}
                    if(y>=15)
                        break;
                }
                finish();
                break;
            // Opens ScheduleSetting for this device with DeviceIONumber 0, after the same service
            // shutdown.
            case R.id.ControlUni_ScheduleSetting:
                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();
                leavingScreen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                Intent stopDefiHomeService2 = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHomeService2);

                Intent Schedule = new Intent(this, ScheduleSetting.class);
                Schedule.putExtra("DeviceNumber", serverNumber);
                Schedule.putExtra("DeviceIONumber", 0);
                startActivity(Schedule);
                leavingScreen = true;
                for(int k=0; streamRunning; ++k)
                {
                    try{ Thread.sleep(100);} catch(Exception e) {}
                    if(k>=15)
                        break;
                }
                finish();
                break;
            // Opens ControlListenedResponse with DeviceIONumber 0, after the same service
            // shutdown.
            case R.id.ControlUni_ListenedResponseSetting:
                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();
                leavingScreen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                Intent stopDefiHome2 = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHome2);

                Intent Listened = new Intent(this, ControlListenedResponse.class);
                Listened.putExtra("DeviceNumber", serverNumber);
                Listened.putExtra("DeviceIONumber", 0);
                startActivity(Listened);
                leavingScreen = true;
                for(int k=0; streamRunning; ++k)
                {
                    try{ Thread.sleep(100);} catch(Exception e) {}
                    if(k>=15)
                        break;
                }
                finish();
                break;
            // helperOpened keeps onStop from setting exiting, so this screen and its polling
            // thread survive while the browser is in front.
            case R.id.Helper:
                helperOpened = true;
                String Url = "http://www.gate-help.example/cht/product_produce.php?s=4";

                Uri uri = Uri.parse(Url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);

                break;
            // Picks another camera for this device. Both buttons stop the current stream and
            // watchdog and start new ones. Only the positive button changes the camera.
            case R.id.CameraChange:
                // Raised before the dialog appears, so the stream and watchdog loops break at
                // their next check.
                cameraRestarting=true;
                // A device with no camera has selectedCamera -1, so the pick starts at camera 0.
                // For example, with -1 the value is max(-1, 0) = 0.
                chosenCamera = Math.max(selectedCamera, 0);

                // The dialog cannot be cancelled, so one of the two buttons always runs and starts
                // the threads again.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false).setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, selectedCamera,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which)
                            {
                                chosenCamera = which;
                            }
                        })
                        .setPositiveButton(R.string.check,new DialogInterface.OnClickListener()
                        {
                            // Stores the choice under "CameraOnDevice_" plus the device index and
                            // reads it back to reload the camera's address and credentials.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("CameraOnDevice_"+serverNumber,chosenCamera);
                                editor.apply();

                                cameraFailCount=0;
                                // Aborting the request lets a stream thread blocked in execute()
                                // reach its cameraRestarting check.
                                if(httpClient!=null)
                                    httpClient.getConnectionManager().shutdown();


                                // Waits up to about 10 s, but only while both threads still report
                                // running. The loop stops as soon as either of them has stopped.
                                for(int i=0; streamRunning && watchdogRunning; ++i)
                                {
                                    try
                                    {
                                        Thread.sleep(100);
                                    }
                                    catch (InterruptedException e)
                                    {

                                    }

                                    if(i>=100)
                                        break;
                                }

                                // Camera settings are keyed by camera index. For example, choosing
                                // camera 2 reads CameraSource_2, CameraAccount_2 and
                                // CameraPassword_2.
                                selectedCamera = preferences.getInt("CameraOnDevice_"+serverNumber,0);
                                cameraSource = preferences.getString("CameraSource_"+selectedCamera,null);
                                cameraAccount = preferences.getString("CameraAccount_"+selectedCamera,null);
                                cameraPassword = preferences.getString("CameraPassword_"+selectedCamera,null);


                                // Must be cleared before the new threads start, because they break
                                // out of their loops at once while it is set.
                                cameraRestarting=false;


                                startCameraStream();
                                startCameraWatchdog();
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    // Cancel keeps the current camera but still restarts both threads, because
                    // cameraRestarting already stopped them when the dialog opened.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        cameraFailCount=0;
                        if(httpClient!=null)
                            httpClient.getConnectionManager().shutdown();


                        for(int i=0; streamRunning && watchdogRunning; ++i)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {

                            }

                            if(i>=100)
                                break;
                        }

                        cameraRestarting=false;

                        startCameraStream();
                        startCameraWatchdog();
                    }
                }).show();
                break;
            // Opens SpeechSetting with DeviceIONumber 0, after the same service shutdown as the
            // other settings buttons.
            case R.id.SpeechSetting:
                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();
                leavingScreen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
                Intent stopDefiHomeService3 = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHomeService3);

                Intent Speech = new Intent(this, SpeechSetting.class);
                Speech.putExtra("DeviceNumber", serverNumber);
                Speech.putExtra("DeviceIONumber", 0);
                startActivity(Speech);
                leavingScreen = true;
                for(int k=0; streamRunning; ++k)
                {
                    try{ Thread.sleep(100);} catch(Exception e) {}
                    if(k>=15)
                        break;
                }
                finish();
                break;
        }
    }

    /**
     * Applies the app locale again after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(getApplicationContext());
    }

    /**
     * Builds the screen for the device in the "Server NO." extra: it takes wake and Wi-Fi locks,
     * starts the service if needed, reads device and camera settings, and starts the polling and
     * camera threads.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String deleteCamera = "";
        int xy = 0;

        // When the service has not set its preference file name, the screen goes straight to
        // MainScreen and builds nothing. The onStart that follows still runs.
        if(DEFihomeService.prefsName == null)
        {
            Intent mainDefi = new Intent(PowerUniGateScreen.this, MainScreen.class);
            startActivity(mainDefi);
            finish();
        }
        else
        {
            setContentView(R.layout.power_uni_gate_screen);
            // Keeps the display on while this screen is shown. The wake lock below keeps the CPU
            // running for the background threads.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:PowerUniGate");
            // Both locks are not reference-counted, so the single release in onDestroy frees them
            // however many times they were acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();

            // Taken from the application context so that the Wi-Fi lock is not tied to this
            // activity's context.
            wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();

            // From Android O, startForegroundService is required to start a service from the
            // background.
            if(!isServiceRunning(DEFihomeService.class))
            {
                Intent start = new Intent(this, DEFihomeService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(start);
                }
                else
                {
                    startService(start);
                }
            }

            // The rename dialog reuses this one inflated view each time, which is why the dialog
            // buttons detach it from its parent.
            LayoutInflater nameChanger = LayoutInflater.from(this);
            nameDialogView = nameChanger.inflate(R.layout.edit_name,null);
            nameEditing = false;

            Context context = DEFihomeService.appContext;
            String FILENAME = DEFihomeService.prefsName;
            SharedPreferences preferences = context.getSharedPreferences(FILENAME,0);
            // Expects twelve digits. For example, "123045006789" gives 123, 45, 6 and 789. The
            // last field takes everything from index 9 onward.
            authorityKey = preferences.getString("AuthorityKey", "000000000000");
            authorityFirst = Integer.parseInt(authorityKey.substring(0, 3));
            authoritySecond = Integer.parseInt(authorityKey.substring(3, 6));
            authorityThird = Integer.parseInt(authorityKey.substring(6, 9));
            authorityFourth=Integer.parseInt(authorityKey.substring(9));

            masterIp[0] = preferences.getInt("MasterIP_0", 0);
            masterIp[1] = preferences.getInt("MasterIP_1", 0);
            masterIp[2] = preferences.getInt("MasterIP_2", 0);
            masterIp[3] = preferences.getInt("MasterIP_3", 0);

            String MasterName = preferences.getString("NetSSID", "NONE");
            String MasterRemoteIP = preferences.getString("RemoteIP", "000.000.000.000");
            String MasterRemotePort = preferences.getString("RemotePort", "51001");

            String TimeStamp1 = Integer.toString(masterIp[0]);
            String TimeStamp2 = Integer.toString(masterIp[1]);
            String TimeStamp3 = Integer.toString(masterIp[2]);
            String TimeStamp4 = Integer.toString(masterIp[3]);
            String Master = TimeStamp1 + "." + TimeStamp2 + "." + TimeStamp3 + "." + TimeStamp4;

            nameEditText = (EditText) findViewById(R.id.ControlUniNameEditText);
            nameEditText.setOnLongClickListener(this);

            fieldResponseButton = (Button) findViewById(R.id.FieldResponseSettingButton);
            fieldResponseButton.setOnClickListener(this);
            helperButton = (ImageButton) findViewById(R.id.Helper);
            helperButton.setOnClickListener(this);

            connectProgressBar = (ProgressBar)findViewById(R.id.ConnectProgressBar);

            upButton = (Button)findViewById(R.id.UpButton);
            upButton.setOnClickListener(this);
            downButton = (Button)findViewById(R.id.DownButton);
            downButton.setOnClickListener(this);
            stopButton = (Button)findViewById(R.id.StopButton);
            stopButton.setOnClickListener(this);
            // Stop gets both listeners: a tap stops, and a long-press toggles the lock.
            stopButton.setOnLongClickListener(this);

            cameraChangeButton = (Button)findViewById(R.id.CameraChange);
            cameraChangeButton.setOnClickListener(this);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout1);

            cameraImage = (ImageView)findViewById(R.id.CameraScreen);
            cameraProgress = (ProgressBar)findViewById(R.id.CameraProgress);

            scheduleButton = (Button) findViewById(R.id.ControlUni_ScheduleSetting);
            scheduleButton.setOnClickListener(this);

            listenedResponseButton = (Button) findViewById(R.id.ControlUni_ListenedResponseSetting);
            listenedResponseButton.setOnClickListener(this);

            speechButton = (Button) findViewById(R.id.SpeechSetting);
            speechButton.setOnClickListener(this);

            Intent intent = getIntent();
            // Without the extra, layoutNumber stays 100 and serverNumber becomes 0.
            layoutNumber = intent.getIntExtra("LayoutNumber", 100);
            serverNumber=intent.getIntExtra("Server NO.", 0);

            serverType = preferences.getString("ServerType_"+serverNumber,null);
            // Falls back to the device type when no name is stored.
            serverName = preferences.getString("ServerName_"+serverNumber,serverType);
            serverIp = preferences.getString("ServerIP_"+serverNumber, null);

            // -1 marks a device with no camera and turns off the stream here and the watchdog in
            // onStart.
            selectedCamera = preferences.getInt("CameraOnDevice_"+serverNumber,-1);
            cameraSource = preferences.getString("CameraSource_"+selectedCamera,null);
            cameraAccount = preferences.getString("CameraAccount_"+selectedCamera,null);
            cameraPassword = preferences.getString("CameraPassword_"+selectedCamera,null);

            // The array is sized from NumberOfCameras, and every name missing from preferences
            // takes the default camera name string.
            cameraNames = new String[preferences.getInt("NumberOfCameras", 0)];
            for(xy=0; xy<preferences.getInt("NumberOfCameras", 0); ++xy)
            {
                deleteCamera = "CameraName_" + xy;
                cameraNames[xy] = preferences.getString(deleteCamera,getResources().getString(R.string.DefaultCameraName));
            }

            nameEditText.setText(serverName);
            exiting=false;
            stopButton.setBackgroundResource(R.drawable.stop_unknown);
            upButton.setBackgroundResource(R.drawable.up_unknown);
            downButton.setBackgroundResource(R.drawable.down_unknown);

            // Only the stream starts here. The watchdog starts in onStart, which always follows
            // onCreate.
            if(selectedCamera!=-1)
                startCameraStream();


            // The locale is applied only when ShowLandscape is false.
            boolean changeLanguage = preferences.getBoolean("ShowLandscape", false);
            if(!changeLanguage)
            {
                LocaleHelper.apply(this);

            }

            // Polling starts before the command frame is filled in.
            startReceiveThread();


            // Each value is cast to a byte, so only its low 8 bits are kept. For example, an
            // authority part of 300 becomes 44.
            command[0]='E';
            command[1]='C';
            // ServerIP is stored as a decimal number string, and parseInt needs one here.
            command[2]=(byte) (Integer.parseInt(serverIp));
            command[3]=(byte)authorityFirst;
            command[4]=(byte)authoritySecond;
            command[5]=(byte)authorityThird;
            command[6]=(byte)authorityFourth;
            command[7]=0;


        }
    }

    /**
     * Releases the locks, clears the service's screen flags, recycles the last frame and aborts
     * any camera request.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(wakeLock!=null)
        {
            // Setting the fields to null keeps a second call from releasing the locks again.
            wakeLock.release();
            wakeLock = null;
        }

        if(wifiLock!=null)
        {
            wifiLock.release();
            wifiLock = null;
        }

        // Tells the service that no control screen is active and clears the standby return, which
        // message 10 reads.
        DEFihomeService.controlScreenActive = false;
        DEFihomeService.returnToStandBy = false;

        nameEditing = false;

        // The frame is recycled here as the activity is torn down, and the stream thread sets the
        // field to null before each new request.
        if(cameraBitmap!=null)
        {
            cameraBitmap.recycle();
        }

        if(httpClient!=null)
            httpClient.getConnectionManager().shutdown();

        System.gc();

    }


    /**
     * Handles long-presses: on stop it toggles the device lock, and on the name field it stops the
     * service and opens the rename dialog. It always returns true, so the tap handler does not
     * also run.
     */
    @Override
    public boolean onLongClick(View v)
    {
        Context context = DEFihomeService.appContext;
        String FILENAME = DEFihomeService.prefsName;
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,0);
        SharedPreferences.Editor editor;

        // As in onClick, the editor writes to "PHE_Config", while preferences still reads the
        // service's file.
        context = DEFihomeService.appContext;
        FILENAME = "PHE_Config";
        editor = context.getSharedPreferences(FILENAME,0).edit();


        switch(v.getId())
        {
            // A long-press on stop is ignored while the device does not answer. Unlike a tap, it
            // works while locked, because that is how the lock is removed.
            case R.id.StopButton:
                if(DEFihomeService.serverStates[serverNumber]==0xfe)
                    break;

                if(locked)
                {
                    // Unlocking queues the device index plus 100 on downCommands, and locking
                    // queues the same value on upCommands. For example, device 3 queues 103.
                    DEFihomeService.downCommands.add(serverNumber+100);
                    locked=false;
                    movingUp=false;
                    movingDown=false;
                    upButton.setBackgroundResource(R.drawable.up_btn_selector);
                    downButton.setBackgroundResource(R.drawable.down_btn_selector);
                    handler.sendMessage(handler.obtainMessage(3,"Unlock"));
                }
                else
                {
                    // Locking also clears any move, so the receive thread reports the lock state
                    // and not Working.
                    DEFihomeService.upCommands.add(serverNumber+100);
                    locked=true;
                    movingUp=false;
                    movingDown=false;
                    upButton.setBackgroundResource(R.drawable.up_unknown);
                    downButton.setBackgroundResource(R.drawable.down_unknown);
                    handler.sendMessage(handler.obtainMessage(3,"Lock"));
                }
                // Both lock paths mark a pending command and stretch the receive thread's next
                // pause, so the new images stay up.
                DEFihomeService.commandPending=true;
                commandSent=true;
                break;
            // Renames the device. The service is stopped first, and polling pauses while
            // nameEditing holds.
            case R.id.ControlUniNameEditText:

                editor.putBoolean("HaveManualStarted_PHE",false);
                editor.apply();

                nameEditing = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                // Same unbounded wait for the service's send and receive work as in the settings
                // paths, before stopService.
                for(int loop1=0; DEFihomeService.sendBusy || DEFihomeService.receiveBusy; loop1++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }

                Intent stopDefiHomeService = new Intent(this, DEFihomeService.class);
                this.stopService(stopDefiHomeService);


                // The field is filled from the stored name, or the device type when there is none.
                EditText nameField=(EditText)nameDialogView.findViewById(R.id.NameEditText);
                String name = preferences.getString("ServerName_" + serverNumber, serverType);
                nameField.setText(name);
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditDeviceName)
                        .setView(nameDialogView)
                        .setPositiveButton(R.string.SaveNameCheck,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                Context context=DEFihomeService.appContext;
                                String FILENAME=DEFihomeService.prefsName;
                                SharedPreferences preferences=context.getSharedPreferences(FILENAME,0);
                                SharedPreferences.Editor editor2=preferences.edit();

                                // The name is saved under two keys: the device name and the IO
                                // name with suffix _1.
                                editor2.putString("ServerName_"+serverNumber,nameField.getText().toString());
                                editor2.putString("ServerIOName"+serverNumber+"_1",nameField.getText().toString());

                                editor2.apply();

                                // The inflated view is detached after use because setView on a
                                // view that still has a parent throws the next time the dialog
                                // opens.
                                nameEditText.setText(nameField.getText());
                                ((ViewGroup)nameDialogView.getParent()).removeView(nameDialogView);
                                nameEditing = false;

                                // The rename stopped the service, so it is started again if it is
                                // not listed as running. The cancel path does the same.
                                if(!isServiceRunning(DEFihomeService.class))
                                {
                                    Intent start = new Intent(PowerUniGateScreen.this, DEFihomeService.class);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    {
                                        startForegroundService(start);
                                    }
                                    else
                                    {
                                        startService(start);
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((ViewGroup)nameDialogView.getParent()).removeView(nameDialogView);
                        // Clearing the flag lets the receive thread's pause loop end again.
                        nameEditing = false;

                        if(!isServiceRunning(DEFihomeService.class))
                        {
                            Intent start = new Intent(PowerUniGateScreen.this, DEFihomeService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                startForegroundService(start);
                            }
                            else
                            {
                                startService(start);
                            }
                        }
                    }
                }).show();
                break;
        }
        // Returning true consumes the long-press, so no click is also delivered to the view.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * When the screen comes back into view, the service is restarted if needed, the helper flag is
     * reset, and the screen is marked active again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(!isServiceRunning(DEFihomeService.class))
        {
            Intent start = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(start);
            }
            else
            {
                startService(start);
            }
        }

        // Clearing helperOpened means the next onStop sets exiting unless the help page is opened
        // again.
        helperOpened=false;
        DEFihomeService.controlScreenActive = true;
        nameEditing = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs after onCreate and after every onRestart. It makes sure the service is running and
     * marks the screen active.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if(!isServiceRunning(DEFihomeService.class))
        {
            Intent start = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(start);
            }
            else
            {
                startService(start);
            }
        }

        DEFihomeService.controlScreenActive = true;
        nameEditing = false;
        // The spinner stays visible until the watchdog or the first frame hides it.
        cameraProgress.setVisibility(ProgressBar.VISIBLE);

        // Starts a watchdog only for a device with a camera and only if none is running, so that a
        // return from the browser does not start a second one.
        if(selectedCamera!=-1 && !watchdogRunning)
            startCameraWatchdog();
    }

    /**
     * Marks the screen inactive and aborts any camera request. The threads stop only when exiting
     * is set here.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        DEFihomeService.controlScreenActive = false;
        DEFihomeService.returnToStandBy = false;

        nameEditing = false;

        // When the help page is not open, exiting is set and the receive thread soon posts message
        // 10, which navigates away and finishes this screen.
        if(!helperOpened)
        {
            exiting = true;
        }

        // Aborting the request lets the stream thread leave a blocked fetch and see exiting.
        if(httpClient!=null)
            httpClient.getConnectionManager().shutdown();

        System.gc();
    }
}

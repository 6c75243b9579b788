/*
 * Shows and edits the settings of one sensor unit, chosen by the index serverNumber, while a
 * background thread polls DEFihomeService's static status arrays and posts numbered messages to
 * uiHandler to update the progress bar, status image and temperature text. Click, long-click and
 * checkbox handlers write per-unit values into SharedPreferences under keys ending in
 * serverNumber, and mirror some of them into DEFihomeService's static arrays and masks. Most edits
 * that write preferences first stop the service: they clear connectionEnabled, set stopRequested,
 * wait until sendBusy and receiveBusy are both false, call stopService, and start the service
 * again when the dialog closes. The flags dialogOpen, leaving and exitRequested are shared between
 * the UI thread and the status thread and control its pacing and how it ends. onCreate must run
 * first, because it reads serverNumber from the intent, loads the stored values and starts the
 * status thread.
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
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * Implements the click, long-click and checked-change listener interfaces itself, so each handler
 * below dispatches on the view id. An id the switch does not list falls to a default branch that
 * writes nothing.
 */
public class SensorUniScreen extends Activity
        implements View.OnClickListener,
        View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Four octets read from MasterIP_0 to MasterIP_3 in onCreate, each defaulting to 0, and joined
     * there into a dotted string.
     */
    private int[] masterIp = new int[4];
    /**
     * serverNumber indexes every DEFihomeService array used here and ends every per-unit
     * preference key. Bit 0 of whenOnMask and whenOffMask mirrors whenOnEnabled and
     * whenOffEnabled; the other bits are kept as loaded. upperLimit and lowerLimit are loaded with
     * defaults 120 and -40.
     */
    private int serverNumber, whenOnMask, whenOffMask, upperLimit, lowerLimit;

    /**
     * Made visible by message 1 (unit state equal to 0xfe, and once when the thread starts) and
     * hidden by message 2 (any other state).
     */
    private ProgressBar connectProgress = null;
    private Button whenOnButton, whenOffButton, responseButton, tempResponseButton;
    /**
     * Shows one of three pictures chosen by message 3: the blinking animation for "ON", the off
     * icon for "OFF", and the unwork icon for anything else.
     */
    private ImageView statusImage;
    private EditText sensorNameEdit, upperLimitEdit, lowerLimitEdit;
    /**
     * tempDataText receives the polled state value with a degree Celsius sign appended; a long
     * click on it opens the offset dialog.
     */
    private TextView tempDataText, abnormalMessageText, normalMessageText;
    /**
     * authorityKey is read in onCreate as a twelve-character string, split into groups of three
     * characters, and each group is parsed as an int.
     */
    private String authorityKey, serverType, serverName;
    /**
     * dialogOpen holds the status thread's one-second wait open while a dialog is up.
     * exitRequested, set by Back or onStop, ends the thread, which then posts message 10 to
     * navigate away. leaving ends the thread without that message, because the code that sets it
     * already starts another activity itself. offsetChanged is only set, in the offset dialog.
     */
    private boolean dialogOpen = false, whenOnEnabled = false, whenOffEnabled = false, exitRequested = false, leaving = false, offsetChanged;
    /**
     * Both locks are taken in onCreate and released in onDestroy. They are not reference counted,
     * so the single release undoes the single acquire.
     */
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * One inflated view is shared by every edit dialog. Each dialog button that closes a dialog
     * removes it from its parent, so the next setView can attach it again.
     */
    private View editDialogView = null;
    /**
     * Set when the help page is opened so that onStop does not request an exit; cleared again in
     * onRestart.
     */
    private boolean helperOpened = false;
    private ImageButton helperButton;
    RelativeLayout temperatureLayout = null;
    /**
     * The default 100, also used when the intent has no LayoutNumber extra, sends the exit path to
     * the main or standby screen. Any other value reopens LayoutScreen with this number.
     */
    int layoutNumber = 100;
    /**
     * Hidden in onCreate unless the PHE_Config preference UsePrivateCloud_PHE is true.
     */
    RelativeLayout latchLayout = null;
    EditText abnormalLatchEdit = null, normalLatchEdit = null;
    Button saveLatchButton = null;
    CheckBox noContactCheck = null;
    TextView switchToNoText = null;
    /**
     * When non-empty, the exit path opens Station_16p instead of the layout or main screens.
     * onCreate turns a missing extra into "".
     */
    String stationName = "";

    /**
     * Bound to the keep-alarm flags for this unit in onCreate and handled by onCheckedChanged.
     */
    CheckBox abnormalKeepCheck=null,normalKeepCheck=null;

    /**
     * Reloaded from resources on every message 3 before it is started or stopped.
     */
    private AnimationDrawable blinkDrawable;

    /**
     * Back does not finish the activity directly. The status thread sees exitRequested within
     * about 100 ms, leaves its loop and posts message 10, and the handler then picks the next
     * screen and finishes.
     */
    @Override
    public void onBackPressed() {
        exitRequested = true;
    }

    /**
     * Polls the shared state of unit serverNumber about once a second until leaving or
     * exitRequested is set. All view changes go through uiHandler, because this thread must not
     * touch views. Message 1 shows the progress bar, 2 hides it, 3 sets the status image and 7
     * sets the temperature text. Each call starts a new thread with its own counters.
     */
    private void startStatusThread() {
        new Thread(new Runnable() {
            public void run() {
                int l,k=0;
                // Message 1 is posted before the first poll, so the progress bar is visible until
                // a valid state arrives.
                Message msg = new Message();
                msg.what = 1;
                uiHandler.sendMessage(msg);
                while (!leaving && !exitRequested) {
                    // Any state other than 0xfe counts as a valid reading. 0xfe shows progress and
                    // counts a miss.
                    if (DEFihomeService.serverStates[serverNumber] != 0xfe) {
                        // A new Message is created for every send, because a Message passed to
                        // sendMessage belongs to the queue until the handler has processed it.
                        msg = new Message();
                        msg.what = 2;
                        uiHandler.sendMessage(msg);
                        // Bit 0 of the device flags selects the status text. For example, flags
                        // 0x03 give "ON" and flags 0x02 give "OFF". The handler compares against
                        // exactly these string constants.
                        if ((DEFihomeService.deviceFlags[serverNumber] & 1) == 0) {
                            msg = new Message();
                            msg.what = 3;
                            msg.obj = "OFF";
                            uiHandler.sendMessage(msg);
                        } else {
                            msg = new Message();
                            msg.what = 3;
                            msg.obj = "ON";
                            uiHandler.sendMessage(msg);
                        }

                        msg = new Message();
                        msg.what = 7;
                        // The state value itself becomes the temperature text. For example, 25 is
                        // posted as "25", and the handler shows it as "25℃".
                        String tempStr = Integer.toString(DEFihomeService.serverStates[serverNumber]);
                        msg.obj = tempStr;
                        uiHandler.sendMessage(msg);
                        // Resetting the miss counter means that "Unwork" needs three consecutive
                        // readings of 0xfe again.
                        k=0;
                    } else {
                        msg = new Message();
                        msg.what = 1;
                        uiHandler.sendMessage(msg);
                        // Consecutive misses are counted. With three readings of 0xfe in a row, k
                        // becomes 1, 2 and 3. Only the third pass passes k>2 and posts "Unwork"
                        // and "----". Every later miss posts them again until a valid state resets
                        // k.
                        k++;
                        if(k>2){
                            msg = new Message();
                            msg.what=3;
                            msg.obj="Unwork";
                            uiHandler.sendMessage(msg);

                            msg = new Message();
                            msg.what=7;
                            msg.obj="----";
                            uiHandler.sendMessage(msg);
                        }
                    }
                    // Wait about one second; an open dialog restarts the wait
                    l = 0;
                    // Up to eleven sleeps of 100 ms give about 1.1 seconds between polls. An open
                    // dialog resets l to 0, so polling pauses while a dialog is shown. Either exit
                    // flag breaks out within one sleep, so the thread ends quickly.
                    while (l <= 10) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception localException) {
                        }
                        l++;
                        if (dialogOpen) {
                            l = 0;
                        }
                        if (exitRequested) {
                            break;
                        }
                        if (leaving) {
                            break;
                        }
                    }
                    // Logs once per polling pass, which helps confirm in logcat that the thread is
                    // still alive.
                    Log.d("ReceiveThread", "ReceiveThread is running");
                }
                // Only an exit request that did not come with leaving triggers navigation. The
                // leaving paths have already started their next activity, and posting 10 would
                // start a second one.
                if (exitRequested && !leaving) {
                    msg = new Message();
                    msg.what = 10;
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Scans the running services for one whose class name equals serviceClass's name. Every start
     * path below calls it first, so the service is only started when it is not already running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores each checkbox's state both in the matching DEFihomeService array at serverNumber and
     * in a boolean preference named prefix plus serverNumber. For example, checking
     * KeepAlarmWhenAbnormal with serverNumber 3 stores KeepAlarmWhenAbnormal_3=true. An unknown id
     * returns before apply, so the editor then writes nothing.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String Str1;
        SharedPreferences.Editor localEditor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
        switch (buttonView.getId()) {
            default:
                return;
            // The break inside the if skips the false branch below. The same shape is used in each
            // case.
            case R.id.KeepAlarmWhenAbnormal:
                Str1 = "KeepAlarmWhenAbnormal_";
                if (isChecked) {
                    DEFihomeService.keepAlarmWhenAbnormal[serverNumber] = true;
                    localEditor.putBoolean(Str1 + serverNumber, true);
                    break;
                }
                DEFihomeService.keepAlarmWhenAbnormal[serverNumber] = false;
                localEditor.putBoolean(Str1 + serverNumber, false);
                break;
            case R.id.KeepAlarmWhenNormal:
                Str1 = "KeepAlarmWhenNormal_";
                if (isChecked) {
                    DEFihomeService.keepAlarmWhenNormal[serverNumber] = true;
                    localEditor.putBoolean(Str1 + serverNumber, true);
                    break;
                }
                DEFihomeService.keepAlarmWhenNormal[serverNumber] = false;
                localEditor.putBoolean(Str1 + serverNumber, false);
                break;
            // The normally-open contact flag is stored under the key prefix N.O.Contact_, for
            // example N.O.Contact_3.
            case R.id.NOContactSwitch:
                Str1 = "N.O.Contact_";
                if (isChecked) {
                    DEFihomeService.normallyOpenContact[serverNumber]=true;
                    localEditor.putBoolean(Str1+serverNumber,true);
                    break;
                }
                DEFihomeService.normallyOpenContact[serverNumber]=false;
                localEditor.putBoolean(Str1+serverNumber,false);
        }

        // apply commits asynchronously. The static array is already updated above, so code reading
        // it sees the new value at once.
        localEditor.apply();
    }

    /**
     * Editor 1 writes the per-site preferences named by DEFihomeService.prefsName; editor 2 writes
     * the PHE_Config preferences. Each case uses only the editor it needs, and unknown ids return
     * without writing.
     */
    public void onClick(View view) {
        SharedPreferences.Editor localEditor1 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
        SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
        switch (view.getId()) {
            default:
                return;
            // helperOpened is set before the browser activity starts, so the onStop that follows
            // does not set exitRequested and the status thread survives the visit.
            case R.id.Helper:
                helperOpened = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-help.example/cht/product_produce.php?s=1"));
                startActivity(intent);
                break;

            // Both latch counts must parse as ints between 0 and 99 inclusive, or neither is
            // saved. For example, "5" and "120" fail the range test and show SettingErrorNotSave.
            // Text that is not a number makes parseInt throw, and the catch shows the same toast.
            case R.id.SaveLatchSetting: {
                Toast toast;

                try{

                    if(Integer.parseInt(abnormalLatchEdit.getText().toString())<100 && Integer.parseInt(normalLatchEdit.getText().toString())<100 &&
                            Integer.parseInt(abnormalLatchEdit.getText().toString())>=0 && Integer.parseInt(normalLatchEdit.getText().toString())>=0){
                        // Latch counts are stored per unit, for example
                        // AbnormalLatchCount_forClient_2 for unit 2. onCreate reads them back with
                        // default 0.
                        localEditor1.putInt("AbnormalLatchCount_forClient_"+serverNumber,Integer.parseInt(abnormalLatchEdit.getText().toString()));
                        localEditor1.putInt("NormalLatchCount_forClient_"+serverNumber,Integer.parseInt(normalLatchEdit.getText().toString()));
                        localEditor1.apply();
                        toast=Toast.makeText(SensorUniScreen.this,getResources().getString(R.string.HaveSaved),Toast.LENGTH_SHORT);
                    }
                    else{
                        toast=Toast.makeText(SensorUniScreen.this,getResources().getString(R.string.SettingErrorNotSave),Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
                catch (Exception e){
                    Toast toast2=Toast.makeText(SensorUniScreen.this,getResources().getString(R.string.SettingErrorNotSave),Toast.LENGTH_SHORT);
                    toast2.show();
                }

                break;
            }

            // Toggles alarm-when-OFF. Turning it on sets bit 0 and keeps the other bits, so a mask
            // of 6 becomes 7. Turning it off masks with 0xffffffff ^ 1, which is every bit except
            // bit 0, so 7 becomes 6. Each branch updates the service's entry for this unit, the
            // stored mask and the radio drawable.
            case R.id.SensorUni_AlarmWhenOFF:
                if (!whenOffEnabled) {
                    whenOffEnabled = true;
                    whenOffMask |= 1;
                    DEFihomeService.alarmWhenOffMask.set(serverNumber, 1);
                    localEditor1.putInt("AllDeviceAlarmWhenOffMask_" + serverNumber, whenOffMask);
                    localEditor1.apply();
                    whenOffButton.setBackgroundResource(R.drawable.btn_radio_s);
                    // Returns early so the clearing branch below runs only when the option was
                    // already enabled.
                    return;
                }
                whenOffEnabled = false;
                whenOffMask &= (0xffffffff ^ 1);
                DEFihomeService.alarmWhenOffMask.set(serverNumber, 0);
                localEditor1.putInt("AllDeviceAlarmWhenOffMask_" + serverNumber, whenOffMask);
                localEditor1.apply();
                whenOffButton.setBackgroundResource(R.drawable.btn_radio_n);
                break;
            // Same toggle for alarm-when-ON, using whenOnMask, alarmWhenOnMask and the key
            // AllDeviceAlarmWhenOnMask_ plus serverNumber.
            case R.id.SensorUni_AlarmWhenON:
                if (!whenOnEnabled) {
                    whenOnEnabled = true;
                    whenOnMask |= 1;
                    DEFihomeService.alarmWhenOnMask.set(serverNumber, 1);
                    localEditor1.putInt("AllDeviceAlarmWhenOnMask_" + serverNumber, whenOnMask);
                    localEditor1.apply();
                    whenOnButton.setBackgroundResource(R.drawable.btn_radio_s);
                    return;
                }
                whenOnEnabled = false;
                whenOnMask &= (0xffffffff ^ 1);
                DEFihomeService.alarmWhenOnMask.set(serverNumber, 0);
                localEditor1.putInt("AllDeviceAlarmWhenOnMask_" + serverNumber, whenOnMask);
                localEditor1.apply();
                whenOnButton.setBackgroundResource(R.drawable.btn_radio_n);
                break;
            // Opens the related-response screen for I/O number 0. leaving is set first so the
            // status thread ends without posting the exit message. The service is asked to stop,
            // and this handler, running on the UI thread, then checks every 100 ms until sending
            // and receiving are both idle. Only then are stopService, the new activity and finish
            // called.
            case R.id.SensorUni_RelatedResponseSetting:
                // HaveManualStarted_PHE is cleared before every service stop in this file.
                localEditor2.putBoolean("HaveManualStarted_PHE", false);
                localEditor2.apply();
                leaving = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if ((!DEFihomeService.sendBusy) && (!DEFihomeService.receiveBusy)) {
                        stopService(new Intent(this, DEFihomeService.class));
                        intent = new Intent(this, SensorRelatedResponse.class);
                        intent.putExtra("DeviceNumber", serverNumber);
                        intent.putExtra("DeviceIONumber", 0);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException) {
                    }
                }
            // Same sequence for the temperature section, passing I/O number 4. The message keys
            // with suffix _4 in onLongClick belong to this number.
            case R.id.Temp_RelatedResponseSetting:
                localEditor2.putBoolean("HaveManualStarted_PHE", false);
                localEditor2.apply();
                leaving = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if ((!DEFihomeService.sendBusy) && (!DEFihomeService.receiveBusy)) {
                        stopService(new Intent(this, DEFihomeService.class));
                        intent = new Intent(this, SensorRelatedResponse.class);
                        intent.putExtra("DeviceNumber", serverNumber);
                        intent.putExtra("DeviceIONumber", 4);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException) {
                    }
                }
        }
    }

    /**
     * The locale is applied to the application context again after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(this.getApplicationContext());
    }

    /**
     * Sets up the screen for the unit given by the intent extra "Server NO." and loads its stored
     * settings. It also acquires the wake and Wi-Fi locks, makes sure the service runs and starts
     * the status thread.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a preferences name nothing here can be loaded, so the main screen is opened and
        // the activity finishes before the layout is set. No field below is initialized on that
        // path.
        if (DEFihomeService.prefsName == null) {
            startActivity(new Intent(this, MainScreen.class));
            finish();
            return;
        }
        setContentView(R.layout.sensor_uni_screen);
        getWindow().addFlags(128); // Screen on

        // Acquire a partial wake lock to stay on while in this activity
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:SensorUniScreen");
        // Non-reference-counted, so the single release in onDestroy frees the lock even if acquire
        // was somehow called more than once.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // get Wifi manager
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        // On API 26 and above, startForegroundService is used for a service started from here. The
        // same check-and-start block is repeated in onStart, onRestart and after each dialog that
        // stopped the service.
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Oreo or better
                this.startForegroundService(intent);
            } else {
                // Lower then Oreo
                this.startService(intent);
            }
        }

        // The view is inflated once with no parent. Each dialog attaches it through setView, and
        // each closing button detaches it again.
        editDialogView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
        dialogOpen = false;
        SharedPreferences localSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        // The default is twelve zero digits. Each of the four substrings must parse as an int, or
        // parseInt throws a NumberFormatException here during creation.
        authorityKey = localSharedPreferences.getString("AuthorityKey", "000000000000");
        int i = Integer.parseInt(authorityKey.substring(0, 3));
        i = Integer.parseInt(authorityKey.substring(3, 6));
        i = Integer.parseInt(authorityKey.substring(6, 9));
        i = Integer.parseInt(authorityKey.substring(9));
        masterIp[0] = localSharedPreferences.getInt("MasterIP_0", 0);
        masterIp[1] = localSharedPreferences.getInt("MasterIP_1", 0);
        masterIp[2] = localSharedPreferences.getInt("MasterIP_2", 0);
        masterIp[3] = localSharedPreferences.getInt("MasterIP_3", 0);
        String DEFiNetworkIP = "";
        DEFiNetworkIP = Integer.toString(masterIp[0]) + "." + Integer.toString(masterIp[1]) + "." + Integer.toString(masterIp[2]) + "." + Integer.toString(masterIp[3]);
        localSharedPreferences.getString("NetSSID", "NONE");
        String remoteIP = localSharedPreferences.getString("RemoteIP", "000.000.000.000");
        String s = localSharedPreferences.getString("RemotePort", "51001");
        // Views are looked up and listeners registered. Every view that gets a long-click listener
        // needs a case in onLongClick; one without a case falls to its default.
        statusImage = (ImageView) findViewById(R.id.SensorStatus);
        sensorNameEdit = (EditText) findViewById(R.id.SensorUniNameEditText);
        sensorNameEdit.setOnLongClickListener(this);
        connectProgress = (ProgressBar) findViewById(R.id.ConnectProgressBar);
        tempDataText = (TextView) findViewById(R.id.SensorUniADDataText);
        tempDataText.setOnLongClickListener(this);
        whenOnButton = (Button) findViewById(R.id.SensorUni_AlarmWhenON);
        whenOnButton.setOnClickListener(this);
        abnormalMessageText = (TextView) findViewById(R.id.EditMessageWhenAbnormal);
        abnormalMessageText.setOnLongClickListener(this);
        whenOffButton = (Button) findViewById(R.id.SensorUni_AlarmWhenOFF);
        whenOffButton.setOnClickListener(this);
        normalMessageText = (TextView) findViewById(R.id.EditMessageWhenNormal);
        normalMessageText.setOnLongClickListener(this);
        // A long click on this button hits the default branch of onLongClick, which clears
        // dialogOpen and consumes the event.
        whenOffButton.setOnLongClickListener(this);
        responseButton = (Button) findViewById(R.id.SensorUni_RelatedResponseSetting);
        responseButton.setOnClickListener(this);
        responseButton.setOnLongClickListener(this);
        tempResponseButton = (Button) findViewById(R.id.Temp_RelatedResponseSetting);
        tempResponseButton.setOnClickListener(this);
        tempResponseButton.setOnLongClickListener(this);
        upperLimitEdit = (EditText) findViewById(R.id.TempUpperLimit);
        upperLimitEdit.setOnLongClickListener(this);
        lowerLimitEdit = (EditText) findViewById(R.id.TempLowerLimit);
        lowerLimitEdit.setOnLongClickListener(this);
        helperButton = (ImageButton) findViewById(R.id.Helper);
        helperButton.setOnClickListener(this);

        // The temperature and latch sections are kept in fields so they can be hidden further down
        // according to stored flags.
        temperatureLayout = (RelativeLayout) this.findViewById(R.id.TemperatureLayout);
        latchLayout = (RelativeLayout) this.findViewById(R.id.LatchSettingLayout);
        abnormalLatchEdit = (EditText) this.findViewById(R.id.AbnormalLatchCycle);
        normalLatchEdit = (EditText) this.findViewById(R.id.NormalLatchCycle);
        saveLatchButton = (Button) this.findViewById(R.id.SaveLatchSetting);
        saveLatchButton.setOnClickListener(this);
        switchToNoText = (TextView) this.findViewById(R.id.SwitchToNO_text);
        noContactCheck = (CheckBox) this.findViewById(R.id.NOContactSwitch);
        noContactCheck.setOnCheckedChangeListener(this);


        Intent intent = getIntent();
        // layoutNumber defaults to 100 and serverNumber to 0 when the extras are absent.
        // serverNumber must be a valid index into the DEFihomeService arrays read below.
        layoutNumber = intent.getIntExtra("LayoutNumber", 100);
        serverNumber = intent.getIntExtra("Server NO.", 0);
        // serverType can be null. The name falls back to it, and so do the dialog messages that
        // read ServerName_ plus serverNumber.
        serverType = localSharedPreferences.getString("ServerType_" + serverNumber, null);
        serverName = localSharedPreferences.getString("ServerName_" + serverNumber, serverType);
        String str1 = localSharedPreferences.getString("ServerIP_" + serverNumber, null);

        abnormalKeepCheck=(CheckBox) this.findViewById(R.id.KeepAlarmWhenAbnormal);
        normalKeepCheck=(CheckBox) this.findViewById(R.id.KeepAlarmWhenNormal);
        // The checkboxes are set before their listener is attached, so loading the stored state
        // does not trigger onCheckedChanged and write it back.
        abnormalKeepCheck.setChecked(DEFihomeService.keepAlarmWhenAbnormal[serverNumber]);
        normalKeepCheck.setChecked(DEFihomeService.keepAlarmWhenNormal[serverNumber]);
        abnormalKeepCheck.setOnCheckedChangeListener(this);
        normalKeepCheck.setOnCheckedChangeListener(this);

        // A missing extra gives null, which is normalized to "" so the equals test in the exit
        // path always has a string.
        try {
            stationName = intent.getStringExtra("StationName");
        } catch (Exception localException) {
            stationName = "";
        }
        if(stationName==null){
            stationName="";
        }
        sensorNameEdit.setText(serverName);
        // Each mask is loaded with default 0. Bit 0 chooses the radio drawable and the enabled
        // flag, so a stored mask of 5 shows as enabled and a mask of 4 as disabled.
        whenOnMask = localSharedPreferences.getInt("AllDeviceAlarmWhenOnMask_" + serverNumber, 0);
        whenOffMask = localSharedPreferences.getInt("AllDeviceAlarmWhenOffMask_" + serverNumber, 0);
        if ((whenOnMask & 1) == 0) {
            whenOnButton.setBackgroundResource(R.drawable.btn_radio_n);
            whenOnEnabled = false;
        } else {
            whenOnButton.setBackgroundResource(R.drawable.btn_radio_s);
            whenOnEnabled = true;
        }
        if ((whenOffMask & 1) == 0) {
            whenOffButton.setBackgroundResource(R.drawable.btn_radio_n);
            whenOffEnabled = false;
        } else {
            whenOffButton.setBackgroundResource(R.drawable.btn_radio_s);
            whenOffEnabled = true;
        }
        // The limits use defaults 120 and -40 here, but the long-click dialogs read the same keys
        // with defaults 100 and 0 when prefilling.
        upperLimit = localSharedPreferences.getInt("AllDeviceTempAlarm_" + serverNumber + "_0", 120);
        upperLimitEdit.setText(Integer.toString(upperLimit));
        lowerLimit = localSharedPreferences.getInt("AllDeviceTempAlarm_" + serverNumber + "_1", -40);
        lowerLimitEdit.setText(Integer.toString(lowerLimit));
        // Cleared so the status thread started below does not stop at once.
        exitRequested = false;

        // When the master type is CentralUni, the temperature section is hidden.
        if (localSharedPreferences.getString("MasterType", "Unknown").equals("CentralUni")) {
            temperatureLayout.setVisibility(View.GONE);
        }

        // The locale is applied to this activity only when ShowLandscape is false.
        if (!localSharedPreferences.getBoolean("ShowLandscape", false)) {
            LocaleHelper.apply(this);
        }

        // The status thread starts before the latch and contact views are set up; its messages
        // only update the progress bar, status image and temperature text.
        startStatusThread();

        if (!DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).getBoolean("UsePrivateCloud_PHE", false)) {
            latchLayout.setVisibility(View.GONE);
        }

        // The latch fields show the stored counts, or 0 when nothing has been saved.
        abnormalLatchEdit.setText(Integer.toString(localSharedPreferences.getInt("AbnormalLatchCount_forClient_"+serverNumber,0)));
        normalLatchEdit.setText(Integer.toString(localSharedPreferences.getInt("NormalLatchCount_forClient_"+serverNumber,0)));

        // When the service hides the normally-open option, both its label and its checkbox go.
        // Otherwise the checkbox shows the stored state. Its listener is already attached, so a
        // stored true fires onCheckedChanged, which writes the same true back.
        if(DEFihomeService.noContactOptionHidden){
            switchToNoText.setVisibility(View.GONE);
            noContactCheck.setVisibility(View.GONE);
        }
        else{
            noContactCheck.setChecked(DEFihomeService.normallyOpenContact[serverNumber]);
        }
    }

    /**
     * Releases both locks and sets them to null, so a later call skips them. It also clears the
     * service's active-screen and standby flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release the wake lock provided by the WakeLock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // Release the wake lock provided by the WifiLock.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        DEFihomeService.controlScreenActive = false;
        DEFihomeService.returnToStandBy = false;
        dialogOpen = false;
    }

    /**
     * Opens the edit dialogs. dialogOpen is set first so the status thread stops counting down its
     * wait. Most cases stop the service before their dialog, by the same handshake as onClick, and
     * start it again when the dialog closes. Every case returns true, consuming the long click.
     */
    public boolean onLongClick(View view) {
        dialogOpen = true;
        String str1;
        switch (view.getId()) {
            case R.id.EditMessageWhenAbnormal:
                // Edits the message for the abnormal state. The pairing of keys is abnormal with
                // AllDeviceSensorAlarmWhenOnMessage_n_0 and normal with
                // AllDeviceSensorAlarmWhenOffMessage_n_0. For the temperature limits it is
                // over-limit with ...WhenOnMessage_n_4 and under-limit with ...WhenOffMessage_n_4.
                SharedPreferences localSharedPreferences1 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                SharedPreferences.Editor localEditor1 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                localEditor1.putBoolean("HaveManualStarted_PHE", false);
                localEditor1.apply();

                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                // Blocks the UI thread in 100 ms steps until the service reports both send and
                // receive idle. Only then is the service stopped and the dialog built.
                while (true) {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) {
                        stopService(new Intent(this, DEFihomeService.class));

                        EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                        localEditText1.setText(localSharedPreferences1.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNumber + "_0", ""));
                        // Not cancelable, so the dialog can only be closed by its buttons, which
                        // are the only places that detach the shared view and clear dialogOpen.
                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon)
                                .setTitle(R.string.EditSensorAlarmMessage)
                                .setMessage(getResources().getString(R.string.Customize) + " " + localSharedPreferences1.getString("ServerName_" + serverNumber, serverType) + " " + getResources().getString(R.string.MessageForAbnormal))
                                .setView(editDialogView)
                                .setPositiveButton(R.string.SaveNameCheck,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                // Stores exactly what was typed. An empty field
                                                // stores "", which is also the default shown next
                                                // time.
                                                localEditor2.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNumber + "_0", localEditText1.getText().toString());
                                                localEditor2.apply();
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                // Starts the service again, since it was stopped
                                                // before this dialog opened. Cancel does the same
                                                // below.
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.Cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        }).show();
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException1) {
                    }
                }
            // Same flow as the abnormal case, but for the normal-state message key
            // AllDeviceSensorAlarmWhenOffMessage_ plus serverNumber plus _0.
            case R.id.EditMessageWhenNormal:
                SharedPreferences localSharedPreferences2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                localEditor2.putBoolean("HaveManualStarted_PHE", false);
                localEditor2.apply();
                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) {
                        stopService(new Intent(this, DEFihomeService.class));
                        EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                        localEditText1.setText(localSharedPreferences2.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNumber + "_0", ""));
                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon)
                                .setTitle(R.string.EditSensorAlarmMessage)
                                .setMessage(this.getResources().getString(R.string.Customize) + " " + localSharedPreferences2.getString("ServerName_" + this.serverNumber, this.serverType) + " " + this.getResources().getString(R.string.MessageForNormal))
                                .setView(editDialogView)
                                .setPositiveButton(R.string.SaveNameCheck,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                localEditor2.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNumber + "_0", localEditText1.getText().toString());
                                                localEditor2.apply();
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                        dialogOpen = false;
                                        if (!isServiceRunning(DEFihomeService.class)) {
                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Oreo or better
                                                startForegroundService(intent);
                                            } else {
                                                // Lower then Oreo
                                                startService(intent);
                                            }
                                        }
                                    }
                                }).show();
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException1) {
                    }
                }
            // The offset dialog is always prefilled with "0", not with a stored value. This case
            // does not stop the service; the offset goes to it through a queue instead.
            case R.id.SensorUniADDataText:
                String str2 = Integer.toString(0);

                EditText offsetEdit1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                offsetEdit1.setText(str2);

                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SetTemperatureOffSetValue)
                        .setView(editDialogView)
                        .setPositiveButton(R.string.SaveNameCheck,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        offsetChanged = true;
                                        // The command string is the unit number, "##" and the
                                        // typed text. For example, unit 2 with input -3 queues
                                        // "2##-3". The text is not parsed here, and commandPending
                                        // signals the service that the queue has work.
                                        String str1 = Integer.toString(serverNumber) + "##" + offsetEdit1.getText().toString();
                                        DEFihomeService.tempOffsetQueue.add(str1);
                                        DEFihomeService.commandPending = true;
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);

                                        dialogOpen = false;
                                    }
                                })
                        .setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                        dialogOpen = false;
                                    }
                                }).show();
                return true;
            // Renames the unit after the same stop handshake. Here the loop tests the busy case
            // first, but it behaves the same as the other cases. The field is prefilled from
            // ServerName_ plus serverNumber, defaulting to "SensorUni".
            case R.id.SensorUniNameEditText:
                SharedPreferences localSharedPreferences6 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                SharedPreferences.Editor localEditor6 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                localEditor6.putBoolean("HaveManualStarted_PHE", false);
                localEditor6.apply();
                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if ((DEFihomeService.sendBusy || DEFihomeService.receiveBusy)) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception localException1) {
                        }
                    } else {
                        stopService(new Intent(this, DEFihomeService.class));
                        EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                        localEditText1.setText(localSharedPreferences6.getString("ServerName_" + serverNumber, "SensorUni"));
                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon)
                                .setTitle(R.string.EditDeviceName)
                                .setView(editDialogView)
                                .setPositiveButton(R.string.SaveNameCheck,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                // The name is saved under two keys. For example,
                                                // unit 2 writes "ServerIOName2_1", which has no
                                                // underscore before the number, and "ServerName_2".
                                                // The visible name field is then updated.
                                                localEditor2.putString("ServerIOName" + serverNumber + "_1", localEditText1.getText().toString());
                                                localEditor2.putString("ServerName_" + serverNumber, localEditText1.getText().toString());
                                                localEditor2.apply();
                                                sensorNameEdit.setText(localEditText1.getText());
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                        dialogOpen = false;
                                        if (!isServiceRunning(DEFihomeService.class)) {
                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Oreo or better
                                                startForegroundService(intent);
                                            } else {
                                                // Lower then Oreo
                                                startService(intent);
                                            }
                                        }
                                    }
                                }).show();
                        return true;
                    }
                }
            // Opens a two-step dialog for the remote-control messages of the sensor. It does not
            // stop the service. The first dialog can be cancelled, and its cancel listener clears
            // dialogOpen. Choosing a button there instead closes it without a cancel, and the
            // second dialog's buttons clear dialogOpen.
            case R.id.SensorUni_RelatedResponseSetting:
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialogOpen = false;
                            }
                        })
                        .setIcon(R.drawable.appicon)
                        .setTitle(getResources().getString(R.string.AdvanceRelatedControl))
                        .setPositiveButton(getResources().getString(R.string.WhenAbnormal),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences localSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                                        // The editor is created before the second dialog opens and
                                        // is only applied when that dialog is confirmed, so Cancel
                                        // leaves the stored text unchanged.
                                        SharedPreferences.Editor editor_2 = localSharedPreferences.edit();
                                        EditText nameEdit = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                        nameEdit.setText(localSharedPreferences.getString("WhenAbnormalRemoteControlMessage_" + serverNumber, ""));
                                        final String str_1 = localSharedPreferences.getString("WhenAbnormalRemoteControlMessage_" + serverNumber, "");
                                        new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                .setCancelable(false)
                                                .setIcon(R.drawable.appicon)
                                                .setTitle(R.string.WhenAbnormal)
                                                .setView(editDialogView)
                                                .setPositiveButton(R.string.check,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {
                                                                String[] arrayOfString=nameEdit.getText().toString().split("\\r?\\n");
                                                                // The whole text, line breaks included, is stored
                                                                // under WhenAbnormalRemoteControlMessage_ plus
                                                                // serverNumber.
                                                                editor_2.putString("WhenAbnormalRemoteControlMessage_" + serverNumber,nameEdit.getText().toString());

                                                                editor_2.apply();
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                            }
                                                        })
                                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                        dialogOpen = false;
                                                    }
                                                })
                                                .show();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.WhenNormal),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences localSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                                        SharedPreferences.Editor editor_2 = localSharedPreferences.edit();
                                        EditText nameEdit = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                        nameEdit.setText(localSharedPreferences.getString("WhenNormalRemoteControlMessage_" + serverNumber, ""));
                                        new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                .setCancelable(false)
                                                .setIcon(R.drawable.appicon)
                                                .setTitle(R.string.WhenNormal)
                                                .setView(editDialogView)
                                                .setPositiveButton(R.string.check,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {
                                                                // The normal-state remote-control text is stored
                                                                // under WhenNormalRemoteControlMessage_ plus
                                                                // serverNumber.
                                                                editor_2.putString("WhenNormalRemoteControlMessage_" + serverNumber, (nameEdit.getText().toString()));
                                                                editor_2.apply();
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                            }
                                                        })
                                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                        dialogOpen = false;
                                                    }
                                                })
                                                .show();
                                    }
                                })
                        .show();
                return true;
            // Same two-step dialog for the temperature limits, storing the texts under
            // WhenOverLimitRemoteControlMessage_ and WhenLowerLimitRemoteControlMessage_ plus
            // serverNumber.
            case R.id.Temp_RelatedResponseSetting:
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialogOpen = false;
                            }
                        })
                        .setIcon(R.drawable.appicon)
                        .setTitle(getResources().getString(R.string.AdvanceRelatedControl))
                        .setPositiveButton(getResources().getString(R.string.WhenOverLimit),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences localSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                                        SharedPreferences.Editor editor_2 = localSharedPreferences.edit();
                                        EditText nameEdit = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                        nameEdit.setText(localSharedPreferences.getString("WhenOverLimitRemoteControlMessage_" + serverNumber, ""));
                                        new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                .setCancelable(false)
                                                .setIcon(R.drawable.appicon)
                                                .setTitle(R.string.WhenOverLimit)
                                                .setView(editDialogView)
                                                .setPositiveButton(R.string.check,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {
                                                                editor_2.putString("WhenOverLimitRemoteControlMessage_" + serverNumber, (nameEdit.getText().toString()));
                                                                editor_2.apply();
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                            }
                                                        })
                                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                        dialogOpen = false;
                                                    }
                                                })
                                                .show();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.WhenLowerLimit),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences localSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                                        SharedPreferences.Editor editor_2 = localSharedPreferences.edit();
                                        EditText nameEdit = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                        nameEdit.setText(localSharedPreferences.getString("WhenLowerLimitRemoteControlMessage_" + serverNumber, ""));
                                        new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                .setCancelable(false)
                                                .setIcon(R.drawable.appicon)
                                                .setTitle(R.string.WhenLowerLimit)
                                                .setView(editDialogView)
                                                .setPositiveButton(R.string.check,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {
                                                                editor_2.putString("WhenLowerLimitRemoteControlMessage_" + serverNumber, (nameEdit.getText().toString()));
                                                                editor_2.apply();
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                            }
                                                        })
                                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                        dialogOpen = false;
                                                    }
                                                })
                                                .show();
                                    }
                                })
                        .show();
                return true;

            // Edits the lower temperature limit after the stop handshake. This dialog has three
            // buttons. The positive one saves the number. The negative one, labelled as the
            // alarm-message action, opens a second dialog for the under-limit message. The neutral
            // one cancels.
            case R.id.TempLowerLimit:
                SharedPreferences localSharedPreferences8 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                SharedPreferences.Editor localEditor8 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                localEditor8.putBoolean("HaveManualStarted_PHE", false);
                localEditor8.apply();
                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) {
                        stopService(new Intent(this, DEFihomeService.class));

                        // Prefilled from AllDeviceTempAlarm_ plus serverNumber plus _1, with
                        // default 0 if nothing has been saved.
                        str1 = Integer.toString(localSharedPreferences8.getInt("AllDeviceTempAlarm_" + serverNumber + "_1", 0));
                        EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                        localEditText1.setText(str1);

                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon)
                                .setTitle(R.string.EditTemperatureLowerLimit)
                                .setView(editDialogView)
                                .setPositiveButton(R.string.SaveNameCheck,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                try {
                                                    // Input that is not an int makes parseInt throw. The
                                                    // catch shows InvalidTemperatureInput centered and
                                                    // stores nothing, and the dialog still closes and
                                                    // the service is started again. For example, "-10"
                                                    // is stored and shown, while "abc" only shows the
                                                    // toast.
                                                    localEditor2.putInt("AllDeviceTempAlarm_" + serverNumber + "_1", Integer.parseInt(localEditText1.getText().toString()));
                                                    localEditor2.apply();
                                                    lowerLimitEdit.setText(localEditText1.getText());
                                                } catch (Exception localException1) {
                                                    Toast toast = Toast.makeText(SensorUniScreen.this, getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.EditSensorAlarmMessage,
                                        new DialogInterface.OnClickListener() {
                                            // The shared view is detached from the first dialog
                                            // before the second reuses it. dialogOpen stays true
                                            // and the service stays stopped until the second
                                            // dialog's buttons run.
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                SharedPreferences localSharedPreferences1 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

                                                EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                                localEditText1.setText(localSharedPreferences1.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNumber + "_4", ""));
                                                new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                        .setCancelable(false)
                                                        .setIcon(R.drawable.appicon)
                                                        .setTitle(R.string.EditSensorAlarmMessage)
                                                        .setMessage(getResources().getString(R.string.Customize) + " " + localSharedPreferences1.getString("ServerName_" + serverNumber, serverType) + " " + getResources().getString(R.string.MessageForTemperatureUnderLimit))
                                                        .setView(editDialogView)
                                                        .setPositiveButton(R.string.SaveNameCheck,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int i) {
                                                                        SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                                        // The under-limit message is stored with suffix _4,
                                                                        // the I/O number used for the temperature section in
                                                                        // onClick.
                                                                        localEditor2.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNumber + "_4", localEditText1.getText().toString());
                                                                        localEditor2.apply();
                                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                        dialogOpen = false;
                                                                        if (!isServiceRunning(DEFihomeService.class)) {
                                                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                                // Oreo or better
                                                                                startForegroundService(intent);
                                                                            } else {
                                                                                // Lower then Oreo
                                                                                startService(intent);
                                                                            }
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                        // Oreo or better
                                                                        startForegroundService(intent);
                                                                    } else {
                                                                        // Lower then Oreo
                                                                        startService(intent);
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                        dialogOpen = false;
                                        if (!isServiceRunning(DEFihomeService.class)) {
                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Oreo or better
                                                startForegroundService(intent);
                                            } else {
                                                // Lower then Oreo
                                                startService(intent);
                                            }
                                        }
                                    }
                                }).show();
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException1) {
                    }
                }
            // Mirrors the lower-limit case for the upper limit. It uses key suffix _0, default 100
            // for the prefill, and the over-limit message key AllDeviceSensorAlarmWhenOnMessage_
            // plus serverNumber plus _4.
            case R.id.TempUpperLimit:
                SharedPreferences localSharedPreferences7 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                SharedPreferences.Editor localEditor7 = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                localEditor7.putBoolean("HaveManualStarted_PHE", false);
                localEditor7.apply();
                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                while (true) {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) {
                        stopService(new Intent(this, DEFihomeService.class));
                        str1 = Integer.toString(localSharedPreferences7.getInt("AllDeviceTempAlarm_" + serverNumber + "_0", 100));
                        EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                        localEditText1.setText(str1);
                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon)
                                .setTitle(R.string.EditTemperatureUpperLimit)
                                .setView(editDialogView)
                                .setPositiveButton(R.string.SaveNameCheck,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                try {
                                                    // The same parse rule applies. A valid int is stored
                                                    // and copied to upperLimitEdit, and invalid text
                                                    // only shows the toast.
                                                    localEditor2.putInt("AllDeviceTempAlarm_" + serverNumber + "_0", Integer.parseInt(localEditText1.getText().toString()));
                                                    localEditor2.apply();
                                                    upperLimitEdit.setText(localEditText1.getText());
                                                } catch (Exception localException1) {
                                                    Toast toast = Toast.makeText(SensorUniScreen.this, getResources().getString(R.string.InvalidTemperatureInput), Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                dialogOpen = false;
                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // Oreo or better
                                                        startForegroundService(intent);
                                                    } else {
                                                        // Lower then Oreo
                                                        startService(intent);
                                                    }
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.EditSensorAlarmMessage,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                SharedPreferences localSharedPreferences1 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                                                EditText localEditText1 = (EditText) editDialogView.findViewById(R.id.NameEditText);
                                                localEditText1.setText(localSharedPreferences1.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNumber + "_4", ""));
                                                new AlertDialog.Builder(new ContextThemeWrapper(SensorUniScreen.this, R.style.Theme_AppCompat_Dialog))
                                                        .setCancelable(false)
                                                        .setIcon(R.drawable.appicon)
                                                        .setTitle(R.string.EditSensorAlarmMessage)
                                                        .setMessage(getResources().getString(R.string.Customize) + " " + localSharedPreferences1.getString("ServerName_" + serverNumber, serverType) + " " + getResources().getString(R.string.MessageForTemperatureOverLimit))
                                                        .setView(editDialogView)
                                                        .setPositiveButton(R.string.SaveNameCheck,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int i) {
                                                                        SharedPreferences.Editor localEditor2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                                                        localEditor2.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNumber + "_4", localEditText1.getText().toString());
                                                                        localEditor2.apply();
                                                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                        dialogOpen = false;
                                                                        if (!isServiceRunning(DEFihomeService.class)) {
                                                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                                // Oreo or better
                                                                                startForegroundService(intent);
                                                                            } else {
                                                                                // Lower then Oreo
                                                                                startService(intent);
                                                                            }
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                                                dialogOpen = false;
                                                                if (!isServiceRunning(DEFihomeService.class)) {
                                                                    Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                        // Oreo or better
                                                                        startForegroundService(intent);
                                                                    } else {
                                                                        // Lower then Oreo
                                                                        startService(intent);
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ViewGroup) editDialogView.getParent()).removeView(editDialogView);
                                        dialogOpen = false;
                                        if (!isServiceRunning(DEFihomeService.class)) {
                                            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Oreo or better
                                                startForegroundService(intent);
                                            } else {
                                                // Lower then Oreo
                                                startService(intent);
                                            }
                                        }
                                    }
                                }).show();
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception localException1) {
                    }
                }
            // Other views with a long-click listener end here. dialogOpen, set at entry, is
            // cleared again, and true still consumes the long click so no click follows.
            default:
                dialogOpen = false;
                return true;
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs when the activity comes back after being stopped, for example after the help page. The
     * service is started again if needed, helperOpened is cleared so a later stop counts as an
     * exit again, and the active-screen flag is set.
     */
    protected void onRestart() {
        super.onRestart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Oreo or better
                this.startForegroundService(intent);
            } else {
                // Lower then Oreo
                this.startService(intent);
            }
        }
        helperOpened = false;
        DEFihomeService.controlScreenActive = true;
        dialogOpen = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Makes sure the service runs and marks the control screen active each time the activity
     * becomes visible. dialogOpen is reset because no dialog is shown at this point.
     */
    protected void onStart() {
        super.onStart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(SensorUniScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Oreo or better
                this.startForegroundService(intent);
            } else {
                // Lower then Oreo
                this.startService(intent);
            }
        }
        DEFihomeService.controlScreenActive = true;
        dialogOpen = false;
    }

    /**
     * Clears the service's screen flags. Unless the help page caused the stop, it requests an
     * exit, so the status thread ends and its message 10 navigates away and finishes this
     * activity.
     */
    protected void onStop() {
        super.onStop();
        DEFihomeService.controlScreenActive = false;
        DEFihomeService.returnToStandBy = false;
        dialogOpen = false;
        if (!helperOpened) {
            exitRequested = true;
        }
    }

    /**
     * Created on the thread that constructs the activity, so handleMessage runs on the UI thread.
     * Codes: 1 shows progress, 2 hides it, 3 sets the status image from a string, 7 sets the
     * temperature text, 10 performs the exit navigation and 11 restarts the status thread.
     * Messages without an obj give null in str1.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int i = msg.what;
            String str1 = (String) msg.obj;
            switch (i) {
                default:
                    return;
                case 11:
                    // Message 11 sleeps on the UI thread in 500 ms steps until dialogOpen is
                    // false, then starts a fresh status thread.
                    while (dialogOpen) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception localException1) {
                        }
                    }
                    startStatusThread();
                    return;
                // Chooses the next screen. A non-empty station name opens Station_16p with the
                // unit and station. Otherwise layoutNumber 100 opens either the standby component
                // given by package and class name, when returnToStandBy is set, or MainScreen; any
                // other number opens LayoutScreen with it. The activity then finishes in every
                // case.
                case 10:
                    if (!stationName.equals("")) {
                        Intent intent = new Intent(SensorUniScreen.this, Station_16p.class);
                        intent.putExtra("Server NO.", serverNumber);
                        intent.putExtra("StationName", stationName);
                        startActivity(intent);
                        // leaving is set after the station screen starts, so no later pass of a
                        // status thread can request another navigation.
                        leaving = true;
                    } else if (layoutNumber == 100) {

                        if(DEFihomeService.returnToStandBy){
                            Intent launchIntent = new Intent();
                            launchIntent.setClassName("com.welmeza.DEFi_Desktop.android",
                                    "com.welmeza.DEFi_Desktop.android.StandByScreen");
                            startActivity(launchIntent);

                        }
                        else {
                            Intent intent = new Intent(SensorUniScreen.this, MainScreen.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(SensorUniScreen.this, LayoutScreen.class);
                        intent.putExtra("LayoutNumber", layoutNumber);
                        startActivity(intent);
                    }
                    SensorUniScreen.this.finish();
                    return;
                case 7:
                    tempDataText.setText(str1 + "\u2103");
                    return;
                case 3:
                    // The animation is reloaded on every status message before the text is tested.
                    blinkDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.sensor_unusual_blink);
                    // "ON" shows the blinking animation and starts it if it is not running. "OFF"
                    // stops it and shows the off icon. Any other text, such as "Unwork", stops it
                    // and shows the unwork icon.
                    if (str1 == "ON") {
                        statusImage.setImageDrawable(blinkDrawable);
                        if (!blinkDrawable.isRunning()) {
                            blinkDrawable.start();
                        }
                    } else if (str1 == "OFF") {
                        if (blinkDrawable.isRunning()) {
                            blinkDrawable.stop();
                        }
                        statusImage.setImageResource(R.drawable.ic_sensoruni_off);
                    } else {
                        if (blinkDrawable.isRunning()) {
                            blinkDrawable.stop();
                        }
                        statusImage.setImageResource(R.drawable.ic_sensoruni_unwork);
                    }
                    return;
                case 2:
                    // INVISIBLE hides the progress bar but keeps its space in the layout, so the
                    // views around it do not move between messages 1 and 2.
                    connectProgress.setVisibility(View.INVISIBLE);
                    return;
                case 1:
                    connectProgress.setVisibility(View.VISIBLE);
                    return;
            }
        }
    };
}

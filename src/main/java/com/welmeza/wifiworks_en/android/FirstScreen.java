/*
 * Runs the main device screen. It fills up to 24 fixed device rows from lists held in static
 * fields of DEFihomeService, and turns taps, long presses, switch changes and wide horizontal
 * flings into preference writes, history entries, and launches of other screens or apps. A
 * background thread started in onCreate polls static request flags and the visibility state, then
 * posts numbered messages to uiHandler, which makes the matching view changes on the main thread
 * and clears each flag it serves. Lifecycle callbacks keep isVisible, userInteracting and the
 * service flags in step with what is on screen, restart the two services when they are missing,
 * and reapply settings from the preferences file named by DEFihomeService.prefsName. Most user
 * actions also append a timestamped line to a log file on external storage.
 */
package com.welmeza.wifiworks_en.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance acts as the click, long-click, checked-change, touch and gesture listener for all
 * of its own views, and each callback picks its action by the view id. Of the gesture callbacks,
 * only onFling does anything.
 */
public class FirstScreen extends Activity implements  View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, View.OnTouchListener, GestureDetector.OnGestureListener{
    private TextView titleText;
    private RelativeLayout releaseButton, toastSwitcher, sceneModeButton, speechModeButton, scanModeButton;
    private TextView toastSwitcherText;
    private CheckBox autoResponseSwitch;
    private ImageButton cameraViewButton,linkOpenButton;
    private CheckBox gpsSwitch;
    private RelativeLayout personalSettingButton;

	private HorizontalScrollView footFunctionScroll;
	private HorizontalScrollView quickFunctionScroll;
	/**
	 * Set by every touch, click and long click and by each list refresh. While it is true, the
	 * monitor thread skips its next refresh, sleeps 2 seconds and then clears it. Lifecycle
	 * callbacks reset it to false.
	 */
	private boolean userInteracting = false;
    /**
     * Choices for the camera-view dialog, built in onCreate. Entries 0 and 1 are the multi-view
     * and two-view layouts, and entry k from 2 up is camera k−2.
     */
    String[] cameraViewNames;
    /**
     * Index into cameraViewNames. It is reread from the CameraViewSelectedPosition preference
     * before each use, and while the long-press dialog is open it holds the tapped choice.
     */
    int cameraViewPosition = 0;
	LinearLayout deviceLayout = null;
	/**
	 * Toast mode numbering shared with the ToastMode and PreviousSetToastMode preferences: 0 sets
	 * toastEnabled and ttsToastEnabled, 1 sets only toastEnabled, 2 sets neither.
	 */
	private int toastModeIndex = 0;
	/**
	 * Rows currently shown, rebuilt by message 0. Each map holds DeviceName, DeviceTemperature and
	 * DeviceStatus, where the status is an Integer drawable id. Item k goes into layout slot k, so
	 * no more than 24 items fit.
	 */
	private ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Becomes true after the first refresh has hidden the unused slots. Later refreshes only fill
	 * rows and never change which slots are hidden.
	 */
	private boolean emptyRowsHidden = false;

    RelativeLayout linkOpen1Row,linkOpen2Row,linkOpen3Row,linkOpen4Row;
    TextView linkOpen1Text,linkOpen2Text,linkOpen3Text,linkOpen4Text;
    ImageButton voiceCallButton;
    ImageView linkOpenIcon1,linkOpenIcon2,linkOpenIcon3,linkOpenIcon4;
    private GestureDetector gestureDetector;
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * These four arrays run in parallel. Index k holds the row, status icon, name and temperature
     * views of slot k+1, and each array has 24 entries. Rows are looked up by list position, so a
     * new slot needs its ids at the same index in all four arrays.
     */
    int[] deviceLayoutIds = {R.id.Device_1, R.id.Device_2, R.id.Device_3, R.id.Device_4,
            R.id.Device_5, R.id.Device_6, R.id.Device_7, R.id.Device_8, R.id.Device_9,
            R.id.Device_10, R.id.Device_11, R.id.Device_12, R.id.Device_13, R.id.Device_14,
            R.id.Device_15, R.id.Device_16, R.id.Device_17,
            R.id.Device_18, R.id.Device_19, R.id.Device_20, R.id.Device_21, R.id.Device_22,
            R.id.Device_23, R.id.Device_24
    };
    int[] deviceStatusIds = {R.id.DeviceStatus_1, R.id.DeviceStatus_2, R.id.DeviceStatus_3, R
            .id.DeviceStatus_4, R.id.DeviceStatus_5, R.id.DeviceStatus_6, R.id.DeviceStatus_7,
            R.id.DeviceStatus_8, R.id.DeviceStatus_9, R.id.DeviceStatus_10,
            R.id.DeviceStatus_11, R.id.DeviceStatus_12, R.id.DeviceStatus_13, R.id.DeviceStatus_14,
            R.id.DeviceStatus_15, R.id.DeviceStatus_16, R.id.DeviceStatus_17,
            R.id.DeviceStatus_18, R.id.DeviceStatus_19, R.id.DeviceStatus_20, R.id.DeviceStatus_21,
            R.id.DeviceStatus_22, R.id.DeviceStatus_23, R.id.DeviceStatus_24
    };
    int[] deviceNameIds = {R.id.DeviceName_1, R.id.DeviceName_2, R.id.DeviceName_3, R.id
            .DeviceName_4, R.id.DeviceName_5, R.id.DeviceName_6, R.id.DeviceName_7, R.id
            .DeviceName_8, R.id.DeviceName_9, R.id.DeviceName_10, R.id.DeviceName_11, R.id
            .DeviceName_12, R.id.DeviceName_13, R.id.DeviceName_14, R.id.DeviceName_15, R.id
            .DeviceName_16, R.id.DeviceName_17, R.id.DeviceName_18, R.id.DeviceName_19, R.id
            .DeviceName_20, R.id.DeviceName_21, R.id.DeviceName_22, R.id.DeviceName_23, R.id
            .DeviceName_24
    };
    int[] deviceTempIds = {R.id.DeviceTemp_1, R.id.DeviceTemp_2, R.id.DeviceTemp_3, R.id
            .DeviceTemp_4, R.id.DeviceTemp_5, R.id.DeviceTemp_6, R.id.DeviceTemp_7, R.id
            .DeviceTemp_8, R.id.DeviceTemp_9, R.id.DeviceTemp_10, R.id.DeviceTemp_11, R.id
            .DeviceTemp_12, R.id.DeviceTemp_13, R.id.DeviceTemp_14, R.id.DeviceTemp_15, R.id
            .DeviceTemp_16, R.id.DeviceTemp_17, R.id.DeviceTemp_18, R.id.DeviceTemp_19, R.id
            .DeviceTemp_20, R.id.DeviceTemp_21,R.id.DeviceTemp_22, R.id.DeviceTemp_23,
            R.id.DeviceTemp_24
    };
    /**
     * Scratch view references reused by refreshDeviceList for the row it is filling. They carry
     * nothing from one call to the next.
     */
    RelativeLayout deviceRow = null;
    ImageView deviceStatusIcon = null;
    TextView deviceNameView = null;
    TextView deviceTempView = null;

    /**
     * Scratch values for the time stamp of the history entry being built. They are overwritten by
     * every handler that logs.
     */
    private Date eventTime;
    private CharSequence eventTimeText;
    /**
     * Points to the newest instance and is set in onCreate. A monitor thread started by an older
     * instance ends once this no longer refers to its own screen.
     */
    static Activity activity;
    /**
     * True from onCreate, onStart, onRestart or onResume until onPause, onStop, onBackPressed or
     * onDestroy. The monitor posts messages only while this flag and DEFihomeService.serviceReady
     * are both true.
     */
    static boolean isVisible;
    /**
     * Ends the monitor loop. It is set in onDestroy and by both log-out choices, and cleared again
     * in onCreate.
     */
    static boolean stopRequested;
    /**
     * While a request flag stays set, the monitor posts its message number on every cycle, and the
     * handler case clears the flag: speechRequest 6, gpsOn/Off 1/2, autoResponseOn/Off 3/4,
     * toastOn/Off 7/8, ttsOn/Off 9 with "ON"/"OFF". The flags are static, so the running monitor
     * sees them wherever they are set.
     */
    static boolean speechRequest;
    /**
     * Ends the monitor's one-second wait at once, so a refresh is posted sooner. onRestart sets
     * it, and message 0 clears it.
     */
    static boolean refreshRequested;
    /**
     * Asks for message 5, which clears speechActive and restores the speech button background.
     * Message 0 does the same when it finds this flag set.
     */
    static boolean speechUiReset;
    static boolean gpsOnRequest;
    static boolean gpsOffRequest;
    static boolean autoResponseOnRequest;
    static boolean autoResponseOffRequest;
    static boolean toastOnRequest;
    static boolean toastOffRequest;
    static boolean ttsOnRequest;
    static boolean ttsOffRequest;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so handleMessage runs on the main looper and may touch views. msg.what picks the action, and
     * msg.obj carries text only for message 9.
     */
    Handler uiHandler = new Handler(){
        @SuppressLint("NewApi") @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Null for every message except 9, and only case 9 reads it.
            String speechMessage = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    // Rebuilds the visible list from the service lists. Clearing first means a
                    // failure part way leaves only the rows copied so far, and the catch below
                    // only logs.
                    deviceItems.clear();
                    // This makes the monitor's next cycle wait 1 second, sleep 2 seconds and clear
                    // the flag, and only the cycle after that posts again. So without other events
                    // a refresh comes about every 4 seconds.
                    userInteracting = true;
                    refreshRequested = false;
                    try{
                        // Entry 0 of deviceTypes decides the layout. For a CentralUni master, each
                        // station becomes one row built here. Otherwise the service's status list
                        // is shown unchanged.
                        if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")){
							ArrayList<HashMap<String, Object>> arrayUnip = new ArrayList<HashMap<String, Object>>();
							HashMap<String, Object> unip = null;
							ArrayList<String> stationNames = new ArrayList<String>();
							SharedPreferences namesSharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
							// Types are read from stationTypes and deviceTypes at indexes 1 to
							// deviceCount, while deviceAddresses is read at i−1. The address list
							// therefore runs one place behind the type lists.
							for (int i = 1; i <= DEFihomeService.deviceCount; i++) {
								// Because && binds tighter than ||, station types 2, 3 and 4 match
								// whatever the device type is, and type 5 matches only when the
								// device is a SensorUni.
								if (DEFihomeService.stationTypes.get(i)==2||DEFihomeService.stationTypes.get(i)==3||DEFihomeService.stationTypes.get(i)==4||DEFihomeService.stationTypes.get(i)==5&&DEFihomeService.deviceTypes.get(i).equals("SensorUni")){
									// stationNames collects the addresses already shown, so a
									// station listed under several indexes produces a single row.
									if( stationNames.contains(DEFihomeService.deviceAddresses.get(i-1))) continue;//Condition check twin.
									stationNames.add(DEFihomeService.deviceAddresses.get(i-1));
									unip = new HashMap<String, Object>();
									// Uses the saved NameByIP_<address> name, or else the Address
									// string followed by the address, for example the Address text
									// plus "12" for address 12.
									unip.put("DeviceName", namesSharedPreferences.getString("NameByIP_"+DEFihomeService.deviceAddresses.get(i-1),
                                            FirstScreen.this.getResources().getString(R.string.Address)+DEFihomeService.deviceAddresses.get(i-1)));
									// Station rows show a blank temperature.
									unip.put("DeviceTemperature", " ");
									// The row shows online when this station has missed at most 6
									// replies and entry 0 of the status list does not carry the "
									// ----" temperature text. In every other case it shows the
									// unknown status and the offline icon.
									if (DEFihomeService.missedReplyCounts[i]<=6 && !DEFihomeService.deviceStatusList.get(0).get("DeviceTemperature").equals("  ----")){unip.put("DeviceStatus", R.drawable.ic_relay_online);
										unip.put("DeviceIcon", R.drawable.ic_relay_online);}
									else {unip.put("DeviceStatus", R.drawable.status_unknown);unip.put("DeviceIcon", R.drawable.ic_relay_offline);}
									arrayUnip.add(unip);
								}else if (DEFihomeService.stationTypes.get(i)==5 && !DEFihomeService.deviceTypes.get(i).equals("SensorUni")){
									if( stationNames.contains(""+(Integer.parseInt(DEFihomeService.deviceAddresses.get(i-1))-100))) continue;  //Condition check twin.
									stationNames.add(""+(Integer.parseInt(DEFihomeService.deviceAddresses.get(i-1))-100));
									unip = new HashMap<String, Object>();
									unip.put("DeviceName", namesSharedPreferences.getString("NameByIP_"+DEFihomeService.deviceAddresses.get(i-1),
                                            FirstScreen.this.getResources().getString(R.string.Address)+(Integer.parseInt(DEFihomeService.deviceAddresses.get(i-1))-100)));
									unip.put("DeviceTemperature", " ");
									if (DEFihomeService.missedReplyCounts[i]<=6 && !DEFihomeService.deviceStatusList.get(0).get("DeviceTemperature").equals("  ----")){unip.put("DeviceStatus", R.drawable.ic_relay_online);
									unip.put("DeviceIcon", R.drawable.ic_relay_online);}
									else {unip.put("DeviceStatus", R.drawable.status_unknown);unip.put("DeviceIcon", R.drawable.ic_relay_offline);}
									arrayUnip.add(unip);
								}else{
                                    // Any other station type reuses the service's own status map
                                    // at index i, so it appears as the service formatted it.
                                    unip =DEFihomeService.deviceStatusList.get(i);
									arrayUnip.add(unip);
								}
							}
							deviceItems.addAll(arrayUnip);
						}else{
							// Without a CentralUni master, row k shows status entry k, and onClick
							// relies on that same position when it opens a device.
							deviceItems.addAll(DEFihomeService.deviceStatusList);
						}
                        // Runs inside the same try, so an error while filling rows also ends with
                        // only a log line.
                        refreshDeviceList();
                    }catch (Exception e){
                        Log.e("MaiList", " ");
                    }
                    try{
                        // With positioning on, if either the GPS or the network provider is
                        // disabled, the last known location is dropped. Any exception here, for
                        // instance from a missing locationManager, is swallowed.
                        if (DEFihomeService.positioningActive && (!DEFihomeService.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||!DEFihomeService
                                .locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
                            DEFihomeService.lastLocation = null;
                        }
                    }catch (Exception e){
                    }
                    refreshRequested = false;
                    // Handles a pending speech reset here too, so it does not wait for message 5.
                    if (speechUiReset){
                        DEFihomeService.speechActive = false;
                        speechUiReset = false;
                        speechModeButton.setBackgroundResource(R.drawable.function_selector);
                    }
                    // The voice call button follows voiceCallHidden on every refresh.
                    voiceCallButton.setVisibility(  DEFihomeService.voiceCallHidden   ?   View.GONE  :  View
							.VISIBLE  );
                    break;
                case 1:
                    // setChecked fires onCheckedChanged, which runs the permission check, writes
                    // the history entry and saves PositioningActivate.
                    if (!gpsSwitch.isChecked())gpsSwitch.setChecked(true);
                    gpsOnRequest = false;
                    break;
                case 2:
                    if (gpsSwitch.isChecked())gpsSwitch.setChecked(false);
                    gpsOffRequest = false;
                    break;
                case 3:
                    // Logs that speech control turned auto response on, then checks the switch.
                    // When the switch was unchecked, onCheckedChanged adds its own Activate entry
                    // and saves AutoResponseExecute, so one request gives two history entries.
                    eventTime = new Date();
                    // The pattern letter k counts hours from 1 to 24, so midnight is written as
                    // 24.
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.SpeechControlMode) + " " +
                            FirstScreen.this.getResources().getString(R.string.Activate) +" " + FirstScreen.this.getResources().getString(R.string.AutoResponse));
                    // New entries go to the front, so historyList stays newest first and get(0)
                    // below is the entry just added. historySavePending asks History to save the
                    // list.
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                    History.historySavePending = true;
                    if (!autoResponseSwitch.isChecked())autoResponseSwitch.setChecked(true);
                    autoResponseOnRequest = false;
                    break;
                case 4:
                    // Mirror of case 3 for switching auto response off. The listener adds a
                    // Deactivate entry when the switch was checked.
                    eventTime = new Date();
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.SpeechControlMode) + " " +
                            FirstScreen.this.getResources().getString(R.string.Deactivate) +" " + FirstScreen.this.getResources().getString(R.string.AutoResponse));
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                    History.historySavePending = true;
                    if (autoResponseSwitch.isChecked())autoResponseSwitch.setChecked(false);
                    autoResponseOffRequest = false;
                    break;
                case 5:
                    // Resets speech mode after a request from outside, with the same steps as the
                    // speech button's off branch, except that no shutdown broadcast is sent.
                    DEFihomeService.speechActive = false;
                    speechUiReset = false;
                    speechModeButton.setBackgroundResource(R.drawable.function_selector);
                    break;
                case 6:
                    // Only acknowledges the speech button's request. The button background is not
                    // changed here.
                    speechRequest = false;
                    break;
                case 7:
                    // Turns both toast kinds on and shows the ToastSwitchOn label. No ToastMode is
                    // saved, so the next onStart shows the stored mode's label again.
                    toastOnRequest = false;
                    toastSwitcherText.setText(R.string.ToastSwitchOn);
                    toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                    DEFihomeService.toastEnabled = true;
                    DEFihomeService.ttsToastEnabled = true;
                    break;
                case 8:
                    // Logs the change, switches both toast kinds off and cancels any of the five
                    // service toasts that exist. Like case 7, it saves no ToastMode.
                    eventTime = new Date();
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.SpeechControlMode) + " " +
                            FirstScreen.this.getResources().getString(R.string.ToastSwitchOff));
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                    History.historySavePending = true;
                    toastOffRequest = false;
                    toastSwitcherText.setText(R.string.ToastSwitchOff);
                    toastSwitcher.setBackgroundColor(getResources().getColor(R.color.ButtonSelectedGreen));
                    DEFihomeService.toastEnabled = false;
                    DEFihomeService.ttsToastEnabled = false;
                    if (DEFihomeService.toast1!=null)DEFihomeService.toast1.cancel();
                    if (DEFihomeService.toast2!=null)DEFihomeService.toast2.cancel();
                    if (DEFihomeService.toast3!=null)DEFihomeService.toast3.cancel();
                    if (DEFihomeService.toast4!=null)DEFihomeService.toast4.cancel();
                    if (DEFihomeService.toast5!=null)DEFihomeService.toast5.cancel();
                    break;
                case 9:
                    // Changes only the label and background for the TTS or the normal toast mode.
                    // toastEnabled and ttsToastEnabled are left as they are.
                    String[] toastSwitchArray = getResources().getStringArray(R.array.ToastSwitchArray);
                    if(speechMessage.equals("ON")){
                        toastSwitcherText.setText(R.string.TTSToast);
                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                        ttsOnRequest = false;
                    }
                    if(speechMessage.equals("OFF")){
                        toastSwitcherText.setText(R.string.NormalToast);
                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                        ttsOffRequest = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends one line to Log.txt in a folder named after prefsName inside DEFihome_Log on
     * external storage. Each call runs on its own thread, so the caller does not wait on the file,
     * and two calls close together may land in either order.
     */
    private void appendLog(final String text){
        new Thread(new Runnable() {
            public void run() {
                String pathRoot = Environment.getExternalStorageDirectory().getPath()+"/DEFihome_Log";
                File dirFile = new File(pathRoot);
                // mkdir creates a single level, so the root folder has to exist before the
                // per-field folder is made. A failed mkdir shows up later as the FileWriter
                // exception.
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                String path = pathRoot +"/"+ DEFihomeService.prefsName;
                dirFile = new File(path);
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }

                try {
                    File file = new File(path + "/Log.txt");
                    // The true argument opens the file in append mode. Callers supply the trailing
                    // \r\n, so each event stays on its own line.
                    FileWriter fw = new FileWriter(path + "/Log.txt",true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(text);
                    bw.close();
                } catch (Exception e) {
                    // Any I/O failure, including missing storage permission, is logged and the
                    // line is lost.
                    Log.e("writeData", e.toString());
                }
            }
        }).start();
    }

    /**
     * Opens the MainScreen activity of the app named by a short key, using an explicit component.
     * A known key whose package is missing shows AppNotInstalled, and an unknown key returns
     * silently. The nine keys must stay in step with setAppIcon and isKnownAppKey.
     */
    private void launchAppByKey(String appKey, PackageManager packageManager) {
        Intent intent;
        String packageName;

        if (appKey.equals("DM")) {
            packageName = "com.welmeza.dm.android";
            // Each branch returns right after starting the activity, so control reaches the toast
            // at the end only when the package is missing.
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.dm.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("EM")) {
            packageName = "com.welmeza.dm_emcharge.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.dm_emcharge.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("CT")) {
            packageName = "com.welmeza.ct_demo.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.ct_demo.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("PH")) {
            packageName = "com.welmeza.wifiworks_PH.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks_PH.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("PH1")) {
            packageName = "com.welmeza.wifiworks_PH1.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks_PH1.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("PH2")) {
            packageName = "com.welmeza.wifiworks_PH2.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks_PH2.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("PH3")) {
            packageName = "com.welmeza.wifiworks_PH3.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks_PH3.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("en")) {
            packageName = "com.welmeza.wifiworks_en.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks_en.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else if (appKey.equals("DEFihome")) {
            packageName = "com.welmeza.wifiworks.android";
            if (isPackageInstalled(packageName)) {
                intent = new Intent();
                ComponentName componentName = new ComponentName(packageName, "com.welmeza.wifiworks.android.MainScreen");
                intent.setComponent(componentName);
                startActivity(intent);
                return;
            }
        } else {
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT).show();
    }


    /**
     * Uses the same key table as launchAppByKey but sets the key's icon drawable. When the app is
     * missing, the view keeps its current image and a toast is shown, and onStart can trigger that
     * once for each link row.
     */
    private void setAppIcon(String packageName, ImageView icon) {
        int iconResource;

        if (packageName.equals("DM")) {
            if (isPackageInstalled("com.welmeza.dm.android")) {
                iconResource = R.drawable.dm;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("EM")) {
            if (isPackageInstalled("com.welmeza.dm_emcharge.android")) {
                iconResource = R.drawable.em;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("CT")) {
            if (isPackageInstalled("com.welmeza.ct_demo.android")) {
                iconResource = R.drawable.ct;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("PH")) {
            if (isPackageInstalled("com.welmeza.wifiworks_PH.android")) {
                iconResource = R.drawable.ph;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("PH1")) {
            if (isPackageInstalled("com.welmeza.wifiworks_PH1.android")) {
                iconResource = R.drawable.ph1;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("PH2")) {
            if (isPackageInstalled("com.welmeza.wifiworks_PH2.android")) {
                iconResource = R.drawable.ph2;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("PH3")) {
            if (isPackageInstalled("com.welmeza.wifiworks_PH3.android")) {
                iconResource = R.drawable.ph3;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("en")) {
            if (isPackageInstalled("com.welmeza.wifiworks_en.android")) {
                iconResource = R.drawable.en;
                icon.setImageResource(iconResource);
                return;
            }
        } else if (packageName.equals("DEFihome")) {
            if (isPackageInstalled("com.welmeza.wifiworks.android")) {
                iconResource = R.drawable.appicon;
                icon.setImageResource(iconResource);
                return;
            }
        } else {
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT).show();
    }
    /**
     * Walks the running services and compares class names. Integer.MAX_VALUE asks for the whole
     * list. The lifecycle callbacks use it so that a service is started only when it is not found.
     */
    private boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE))
		{
			if ( serviceClass.getName().equals( service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Copies deviceItems into the layout slots in order, and on the first call also hides the
	 * unused slots. Callers must keep deviceItems.size() at 24 or below, the length of the id
	 * arrays.
	 */
	private void refreshDeviceList()
    {
	for (int i = 0; i < deviceItems.size(); i++)
	    {
		deviceRow = (RelativeLayout) findViewById(deviceLayoutIds[i]);
		// Each filled row gets this activity as its click listener, and onClick matches it by id.
		deviceRow.setOnClickListener(this);
		deviceStatusIcon = (ImageView) findViewById(deviceStatusIds[i]);
		deviceNameView = (TextView) findViewById(deviceNameIds[i]);
		deviceTempView = (TextView) findViewById(deviceTempIds[i]);

		// DeviceStatus holds an Integer drawable id, and Integer.hashCode returns the value
		// itself, so the id passes through unchanged.
		deviceStatusIcon.setImageResource(deviceItems.get(i).get("DeviceStatus").hashCode());
		deviceNameView.setText(deviceItems.get(i).get("DeviceName").toString());
		deviceTempView.setText(deviceItems.get(i).get("DeviceTemperature").toString());
	    }
	// Empty slots at positions 1 or 2 within a group of three, and within reach of the last item,
	// become INVISIBLE so they keep their space; all other empty slots become GONE. With 4 items,
	// slots 4 and 5 turn invisible and 6 to 23 are gone. With 6 items, every empty slot is gone.
	if (!emptyRowsHidden)
	    {
		for (int i = deviceItems.size(); i < deviceLayoutIds.length; i++)
		    {
			if (i % 3 == 1 && i - deviceItems.size() < 1 ||
                    i % 3 == 2 && i - deviceItems.size() < 2)
			    {
				deviceRow = (RelativeLayout) findViewById(deviceLayoutIds[i]);
				deviceRow.setVisibility(View.INVISIBLE);
			    }
			else
			    {
				deviceRow = (RelativeLayout) findViewById(deviceLayoutIds[i]);
				deviceRow.setVisibility(View.GONE);
			    }
		    }
		// Set after the first pass, so a list that later grows or shrinks does not change which
		// slots are hidden.
		emptyRowsHidden = true;
	    }
    }


	/**
	 * getPackageInfo throws NameNotFoundException for a package that is absent. The stack trace is
	 * printed and the method returns false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}
    // Helper method to check if the appKey is valid
    private boolean isKnownAppKey(String appKey)
    {
        // Exact, case-sensitive match against the nine keys handled by launchAppByKey and
        // setAppIcon. A new key has to be added in all three places.
        return appKey.equals("DM") ||
                appKey.equals("EM") ||
                appKey.equals("CT") ||
                appKey.equals("PH") ||
		appKey.equals("PH1") ||
                appKey.equals("PH2") ||
                appKey.equals("PH3") ||
                appKey.equals("en") ||
                appKey.equals("DEFihome");
    }
	// Polls the request flags and posts the matching UI updates to uiHandler.
	public void startStatusMonitor()
	{
		// Loops until stopRequested is set, which happens in onDestroy and on log out, or until a
		// newer instance of this screen has been created. While the screen is hidden or the
		// service is not ready, it only sleeps in 2 second steps.
		new Thread(new Runnable() {
			public void run() {
				while (!stopRequested && activity == FirstScreen.this) {
					if (isVisible && DEFihomeService.serviceReady) {
						int i = 0;
						// Waits in 500 ms steps for at most two steps, about 1 second. The wait
						// ends early when refreshRequested or stopRequested is set, unless
						// userInteracting is true, in which case it always runs the full two
						// steps.
						while ((!stopRequested && !refreshRequested) || userInteracting) {
							try {
								Thread.sleep(500);
							} catch (Exception ex) {
							}
							i++;
							if (i >= 2) break;
						}
						// A user action pushes the refresh back: the thread sleeps 2 seconds and
						// clears the flag instead of posting message 0.
						if (!userInteracting) {
							uiHandler.sendMessage(uiHandler.obtainMessage(0));
						} else {
							try {
								Thread.sleep(2000);
							} catch (Exception ex) {
							}
							userInteracting = false;
						}
						// Every set flag posts its message on each cycle until the handler clears
						// it, so a slow main thread may receive the same message more than once.
						// Each case only sets state, so repeats change nothing.
						if (gpsOnRequest)
							uiHandler.sendMessage(uiHandler.obtainMessage(1));
						if (gpsOffRequest)
							uiHandler.sendMessage(uiHandler.obtainMessage(2));
						if (autoResponseOnRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(3));
						}
						if (autoResponseOffRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(4));
						}
						if (speechUiReset) {
							uiHandler.sendMessage(uiHandler.obtainMessage(5));
						}
						if (speechRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(6));
						}
						if (toastOnRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(7));
						}
						if (toastOffRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(8));
						}
						if (ttsOnRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(9, "ON"));
						}
						if (ttsOffRequest) {
							uiHandler.sendMessage(uiHandler.obtainMessage(9, "OFF"));
						}
					} else {
						// A hidden screen or a service that is not ready costs only a 2-second
						// sleep per loop.
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the task to the background instead of finishing, so this instance and its monitor stay
	 * alive. With isVisible false the monitor only idles.
	 */
	@Override
	public void onBackPressed()
	{
		userInteracting = false;
		isVisible = false;
		moveTaskToBack(true);
	}

	/**
	 * Handles the auto-response and GPS switches. It runs for user taps and also for every
	 * setChecked call from the handler and the lifecycle callbacks that changes the state.
	 * Settings go to the preferences file named by prefsName inside DEFihomeService.appContext.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		switch (buttonView.getId())
		{
            case R.id.AutoResponseSwitch:
                // Auto response needs external-storage write permission, which the log file uses.
                // Without it, the permissions are requested with code 2, the setting is saved as
                // off and the switch is unchecked.
                if (ContextCompat.checkSelfPermission( this , Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest
                            .permission.READ_EXTERNAL_STORAGE},2);
                    DEFihomeService.autoResponseEnabled= false;
                    editor.putBoolean("AutoResponseExecute", false);editor.apply();
                    // Unchecking a switch that was checked runs this method again with isChecked
                    // false. That call meets the same missing permission and leaves the switch as
                    // it is.
                    autoResponseSwitch.setChecked(false);
                    break;
                }
                if (isChecked)
                {
                    eventTime = new Date();
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.Activate) + " " +
                            FirstScreen.this.getResources().getString(R.string.AutoResponse));
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                    History.historySavePending = true;
                    DEFihomeService.autoResponseEnabled = true;
                    editor.putBoolean("AutoResponseExecute", true);
                }
                else
                {
                    eventTime = new Date();
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.Deactivate) + " " +
                            FirstScreen.this.getResources().getString(R.string.AutoResponse));
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time") + "," + DEFihomeService.historyList.get(0).get("event") + "\r\n");
                    History.historySavePending = true;
                    DEFihomeService.autoResponseEnabled = false;
                    editor.putBoolean("AutoResponseExecute", false);
                }
                // A single apply saves whichever AutoResponseExecute value was chosen above.
                editor.apply();
                break;
            case R.id.GPSSwitch:
                // Positioning needs fine location permission, requested with code 1. While it is
                // missing, the switch is forced off and PositioningActivate is saved as false.
                if (ContextCompat.checkSelfPermission( this , Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                    gpsSwitch.setChecked(false);
                    DEFihomeService.positioningActive = false;
                    editor.putBoolean("PositioningActivate", false);
                }else{
                    // Tells the service the positioning setting has changed.
                    DEFihomeService.positioningSettingChanged = true;
                    if(isChecked){
                        DEFihomeService.positioningActive = true;
                        eventTime = new Date();
                        eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                        DEFihomeService.historyEntry = new HashMap<String, String>();
                        DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                        DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.ActivatePositioning));
                        DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                        appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                        History.historySavePending = true;
                        editor.putBoolean("PositioningActivate", true);editor.apply();
                        // Both the GPS and the network provider must be enabled. If either one is
                        // off, the system location settings are opened with a hint toast. An
                        // exception here, for instance from a missing locationManager, shows
                        // LocationResourceReturnNull instead.
                        try{if (DEFihomeService.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&DEFihomeService.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){}
                        else{
                            Toast.makeText(this, getResources().getString(R.string.OpenPositioningSetting), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                        }catch (Exception e){
                            Toast.makeText(this, getResources().getString(R.string.LocationResourceReturnNull), Toast.LENGTH_LONG).show();
                        }
                    }else {
                        DEFihomeService.positioningActive = false;
                        eventTime = new Date();
                        eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                        DEFihomeService.historyEntry = new HashMap<String, String>();
                        DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                        DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.DeactivatePositioning));
                        DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                        appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
                        History.historySavePending = true;
                        editor.putBoolean("PositioningActivate", false);}
                }
                editor.apply();
                break;
				default:
					break;
		}
	}



	/**
	 * Handles every click: the fixed buttons in the switch, then a device row in the loop after
	 * it. userInteracting is set first, so the monitor delays its next refresh.
	 */
	@Override
    public void onClick(View view)
    {
        userInteracting = true;
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        Intent intent;
        switch (view.getId())
        {
		    case R.id.ReleaseButton:
                // setCancelable(false) means the dialog closes only through one of its three
                // buttons. Cancel does nothing.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(FirstScreen.this ,
                        R.style.Theme_AppCompat_Dialog))
                        .setMessage(getResources().getString(R.string.ChooseLogOutMethod))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(getResources().getString(R.string.ConfirmLogOut))
                        .setPositiveButton(getResources().getString(R.string.SwitchNet),new DialogInterface
                                .OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent;
                                // Both log-out choices first stop the service's connection and
                                // this screen's monitor, write a history entry, and release the
                                // wake and Wi-Fi locks when they are held.
                                DEFihomeService.connectionEnabled = false;
                                DEFihomeService.stopRequested = true;
                                stopRequested = true;
                                eventTime = new Date();
                                eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                                DEFihomeService.historyEntry = new HashMap<String, String>();
                                DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                                DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.SwitchNet));
                                DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                                appendLog(DEFihomeService.historyList.get(0).get("time") + "," + DEFihomeService.historyList.get(0)
						.get("event") + "\r\n");
                                History.historySavePending = true;

                                if (DEFihomeService.wakeLock != null) {
                                    DEFihomeService.wakeLock.release();
                                    DEFihomeService.wakeLock = null;
                                }
                                if (DEFihomeService.wifiLock != null) {
                                    DEFihomeService.wifiLock.release();
                                    DEFihomeService.wifiLock = null;
                                }
                                // The shutdown broadcast is sent only when this field currently
                                // owns the speech recognizer.
                                if (DEFihomeService.speechOwnerField.equals(DEFihomeService.prefsName)) {
                                    intent = new Intent("SpeechRecognizer");
                                    intent.putExtra("SpeechSysUsedByName", "SpeechShutDown");
                                    sendBroadcast(intent);
                                }
                                // Clears HaveManualStarted_PHE in the shared PHE_Config
                                // preferences. onStart and onRestart set it to true again.
                                Editor sheditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
                                sheditor.putBoolean("HaveManualStarted_PHE", false);sheditor.apply();
                                try{
                                    // Finishes the MainScreen activity when one is running. A null
                                    // reference throws, and the empty catch ignores it.
                                    if (!MainScreen.mainActivity.isFinishing()) {
                                        MainScreen.mainActivity.finish();
                                    }
                                }catch(Exception e) {
                                    ;
                                }
                                // The wait runs on its own thread, and the rest on the main
                                // thread after it, so the screen does not freeze while the
                                // service threads end.
                                new Thread(new Runnable() {
                                    public void run() {
                                        int j = 0;
                                        // Keeps repeating the stop flags while the service is
                                        // still receiving or sending. Each turn sleeps 1 second,
                                        // and j passing 5 ends the loop, so the wait lasts at most
                                        // 6 seconds.
                                        while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy){
                                            DEFihomeService.connectionEnabled = false;
                                            DEFihomeService.stopRequested = true;
                                            DEFihomeService.connectionEnabled = false;
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ex) {
                                            }
                                            j++;
                                            if (j>5)break;
                                        }
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Back on the main thread, this stops the service,
                                                // opens the field selection screen and finishes this
                                                // one, sliding in from the left.
                                                Intent intent = new Intent( FirstScreen.this, DEFihomeService.class );
                                                stopService( intent );
                                                intent = new Intent(FirstScreen.this,FieldSelectScreen.class);
                                                startActivity(intent);
                                                finish();
                                                overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }).setNeutralButton(getResources().getString(R.string.LogOut),new DialogInterface
                                .OnClickListener(){

                            @SuppressLint("NewApi")

                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent;
                                DEFihomeService.connectionEnabled = false;
                                DEFihomeService.stopRequested = true;
                                stopRequested = true;
                                eventTime = new Date();
                                eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                                DEFihomeService.historyEntry = new HashMap<String, String>();
                                DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                                DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.SystemFinished));
                                DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                                appendLog(DEFihomeService.historyList.get(0).get("time") + "," + DEFihomeService.historyList.get(0).get("event") + "\r\n");
                                History.historySavePending = true;

                                if (DEFihomeService.wakeLock != null) {
                                    DEFihomeService.wakeLock.release();
                                    DEFihomeService.wakeLock = null;
                                }
                                if (DEFihomeService.wifiLock != null) {
                                    DEFihomeService.wifiLock.release();
                                    DEFihomeService.wifiLock = null;
                                }
                                if (DEFihomeService.speechOwnerField.equals(DEFihomeService.prefsName)) {
                                    intent = new Intent("SpeechRecognizer");
                                    intent.putExtra("SpeechSysUsedByName", "SpeechShutDown");
                                    sendBroadcast(intent);
                                }
                                Editor sheditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
                                sheditor.putBoolean("HaveManualStarted_PHE", false);sheditor.apply();
                                try{
                                    if (!MainScreen.mainActivity.isFinishing()) {
                                        MainScreen.mainActivity.finish();
                                    }
                                }catch(Exception e) {
                                    ;
                                }
                                // As in "Switch net", the waits run on their own thread.
                                new Thread(new Runnable() {
                                    // Waits 1 second before checking the busy flags, then runs the
                                    // same loop of at most 6 seconds as Switch net.
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception ex) {
                                        }
                                        int j = 0;
                                        while (DEFihomeService.receiveBusy || DEFihomeService.sendBusy){
                                            DEFihomeService.connectionEnabled = false;
                                            DEFihomeService.stopRequested = true;
                                            DEFihomeService.connectionEnabled = false;
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ex) {
                                            }
                                            j++;
                                            if (j>5)break;
                                        }
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Intent intent = new Intent( FirstScreen.this, DEFihomeService.class );
                                                stopService( intent );
                                                // Schedules a broadcast carrying RegularCheck to
                                                // AlarmManagerReciever 10 seconds from now.
                                                // FLAG_UPDATE_CURRENT with request code 1 reuses an
                                                // earlier pending intent of the same kind and
                                                // updates its extras. The alarm is held by the
                                                // system, so it still fires after this process is
                                                // killed below.
                                                intent = new Intent( FirstScreen.this, AlarmManagerReciever.class );
                                                intent.putExtra( "msg", "RegularCheck" );
                                                PendingIntent sender = PendingIntent.getBroadcast( FirstScreen.this, 1
										, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTimeInMillis( System.currentTimeMillis() );
                                                calendar.add( Calendar.SECOND, 10 );
                                                AlarmManager alarm = ( AlarmManager ) getSystemService( Context
										.ALARM_SERVICE );
                                                // From KitKat on, set may be delivered late, so
                                                // setExact is used there. Older versions only have
                                                // set.
                                                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                                                    alarm.setExact(AlarmManager.RTC_WAKEUP, calendar
											.getTimeInMillis(), sender);}else {
                                                    alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                                            sender);
                                                }
                                                // Finishes the screen and ends the process. Nothing
                                                // after killProcess runs.
                                                ActivityManager am = (ActivityManager) FirstScreen.this
										.getSystemService(Context.ACTIVITY_SERVICE);
                                                am.killBackgroundProcesses(FirstScreen.this.getPackageName());
                                                FirstScreen.this.finish();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }).setNegativeButton(getResources().getString(R.string.Cancel),new
                        DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface arg0, int arg1){}});
                alertDialog.show();
                break;
            case R.id.ToastSwitcher:
                // The toggle switches toasts off, or turns them back on in the mode saved as
                // PreviousSetToastMode by the long-press dialog. A stored previous mode of 2
                // matches neither branch, so the click then leaves toasts off.
                sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                Editor editor = sharedPreferences.edit();
                if(!DEFihomeService.toastEnabled) {
                    if(sharedPreferences.getInt("PreviousSetToastMode", 0) == 0){
                        toastSwitcherText.setText(getResources().getStringArray(R.array.ToastSwitchArray)[0]);
                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                        DEFihomeService.toastEnabled = true;
                        DEFihomeService.ttsToastEnabled = true;
                        editor.putInt("ToastMode", 0);
                    }else if(sharedPreferences.getInt("PreviousSetToastMode", 0) == 1){
                        toastSwitcherText.setText(R.string.NormalToast);
                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                        DEFihomeService.toastEnabled = true;
                        DEFihomeService.ttsToastEnabled = false;
                        editor.putInt("ToastMode", 1);
                    }
                }
                else {
                    eventTime = new Date();
                    eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
                    DEFihomeService.historyEntry = new HashMap<String, String>();
                    DEFihomeService.historyEntry.put("time", eventTimeText.toString());
                    DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.ToastSwitchOff));
                    DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
                    appendLog(DEFihomeService.historyList.get(0).get("time") + "," + DEFihomeService.historyList.get(0).get("event") + "\r\n");
                    History.historySavePending = true;
                    toastSwitcherText.setText(R.string.ToastSwitchOff);
                    toastSwitcher.setBackgroundColor(getResources().getColor(R.color.ButtonSelectedGreen));
                    DEFihomeService.toastEnabled = false;
                    DEFihomeService.ttsToastEnabled = false;
                    if (DEFihomeService.toast1 != null) DEFihomeService.toast1.cancel();
                    if (DEFihomeService.toast2 != null) DEFihomeService.toast2.cancel();
                    if (DEFihomeService.toast3 != null) DEFihomeService.toast3.cancel();
                    if (DEFihomeService.toast4 != null) DEFihomeService.toast4.cancel();
                    if (DEFihomeService.toast5 != null) DEFihomeService.toast5.cancel();
                    editor.putInt("ToastMode", 2);
                }
                editor.apply();
                break;
            case R.id.LinkOpen:
                PackageManager packageManager = getPackageManager();
                // A stored shortcut value is either a known app key (launched by component) or a
                // package name (launched by its launcher intent). getLaunchIntentForPackage
                // returns null for a package with no launcher activity, which opens nothing.
                if (isKnownAppKey(sharedPreferences.getString("OpenApp", "com.android.chrome"))) {
                    launchAppByKey(sharedPreferences.getString("OpenApp", "com.android.chrome"), packageManager);
                } else if (isPackageInstalled(sharedPreferences.getString("OpenApp", "com.android.chrome"))) {
                    Intent openAppIntent = packageManager.getLaunchIntentForPackage(sharedPreferences.getString("OpenApp",
                            "com.android.chrome"));
                    if (openAppIntent != null) startActivity(openAppIntent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT)
					.show();
                }
                break;
            // The four shortcut rows follow the same rule as LinkOpen, each with its own
            // OpenAppPackageName_<n> preference.
            case R.id.LinkOpen_1:
                packageManager = getPackageManager();
                if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_1", "com.android.chrome"))) {
                    launchAppByKey(sharedPreferences.getString("OpenAppPackageName_1", "com.android.chrome"), packageManager);
                } else if (isPackageInstalled(sharedPreferences.getString("OpenAppPackageName_1", "com.android.chrome"))) {
                    Intent openAppIntent = packageManager.getLaunchIntentForPackage(sharedPreferences.getString("OpenAppPackageName_1",
                            "com.android.chrome"));
                    if (openAppIntent != null) startActivity(openAppIntent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT)
					.show();
                }
                break;
            case R.id.LinkOpen_2:
                packageManager = getPackageManager();
                if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_2", "com.android.chrome"))) {
                    launchAppByKey(sharedPreferences.getString("OpenAppPackageName_2", "com.android.chrome"), packageManager);
                } else if (isPackageInstalled(sharedPreferences.getString("OpenAppPackageName_2", "com.android.chrome"))) {
                    Intent openAppIntent = packageManager.getLaunchIntentForPackage(sharedPreferences.getString("OpenAppPackageName_2",
                            "com.android.chrome"));
                    if (openAppIntent != null) startActivity(openAppIntent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT)
					.show();
                }
                break;
            case R.id.LinkOpen_3:
                packageManager = getPackageManager();
                if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_3", "com.android.chrome"))) {
                    launchAppByKey(sharedPreferences.getString("OpenAppPackageName_3", "com.android.chrome"), packageManager);
                } else if (isPackageInstalled(sharedPreferences.getString("OpenAppPackageName_3", "com.android.chrome"))) {
                    Intent openAppIntent = packageManager.getLaunchIntentForPackage(sharedPreferences.getString("OpenAppPackageName_3",
                            "com.android.chrome"));
                    if (openAppIntent != null) startActivity(openAppIntent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT)
					.show();
                }
                break;
            case R.id.LinkOpen_4:
                packageManager = getPackageManager();
                if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_4", "com.android.chrome"))) {
                    launchAppByKey(sharedPreferences.getString("OpenAppPackageName_4", "com.android.chrome"), packageManager);
                } else if (isPackageInstalled(sharedPreferences.getString("OpenAppPackageName_4", "com.android.chrome"))) {
                    Intent openAppIntent = packageManager.getLaunchIntentForPackage(sharedPreferences.getString("OpenAppPackageName_4",
                            "com.android.chrome"));
                    if (openAppIntent != null) startActivity(openAppIntent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.AppNotInstalled), Toast.LENGTH_SHORT)
					.show();
                }
                break;
            case R.id.VoiceCallButton:
                // An empty InitialAction opens the voice call screen with no action to start.
                intent = new Intent(this, VoiceCall.class);
                intent.putExtra("InitialAction","");
                startActivity(intent);break;
            case R.id.CameraView:
                // Position 0 opens the multi-view with four camera numbers, defaulting to 0 to 3.
                // Position 1 opens the two-view with 0 and 1. Any higher position opens a single
                // view of the camera stored as CameraView_one by the long-press dialog.
                cameraViewPosition = sharedPreferences.getInt("CameraViewSelectedPosition", 0);
                if (cameraViewPosition == 0)
                {
                    intent = new Intent(this, CameraViewScreen.class);
                    intent.putExtra("CameraViewNo_1", sharedPreferences.getInt("CameraViewNo_1", 0));
                    intent.putExtra("CameraViewNo_2", sharedPreferences.getInt("CameraViewNo_2", 1));
                    intent.putExtra("CameraViewNo_3", sharedPreferences.getInt("CameraViewNo_3", 2));
                    intent.putExtra("CameraViewNo_4", sharedPreferences.getInt("CameraViewNo_4", 3));
                    startActivity(intent);
                }
                else if ( cameraViewPosition == 1 ) {
                    intent = new Intent(this, CameraView_two.class);
                    intent.putExtra("CameraViewNo_1", sharedPreferences.getInt("CameraView_two_No_1", 0));
                    intent.putExtra("CameraViewNo_2", sharedPreferences.getInt("CameraView_two_No_2", 1));
                    startActivity(intent);
                }
                else {
                    intent = new Intent( this, CameraView_one.class );
                    intent.putExtra( "CameraViewNo_1", sharedPreferences.getInt( "CameraView_one", 0 ) );
                    startActivity( intent );
                }
            break;
            case R.id.PersonalSetting:
                intent = new Intent(this, PersonalSetting.class);
                startActivity(intent);
                break;
            case R.id.SceneMode:
                intent = new Intent(this, SceneScreen.class);
                startActivity(intent);
                break;
            case R.id.SpeechMode:
                // Speech needs RECORD_AUDIO, requested with code 3. Once it is granted, each tap
                // toggles speech.
                if (ContextCompat.checkSelfPermission( this , Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.RECORD_AUDIO},3);
                }else{
                    if (!DEFihomeService.speechActive) {
                        // The SpeechRecognizer broadcast names this field as the user of speech.
                        // speechRequest lets the monitor post message 6, which only clears it
                        // again.
                        intent = new Intent("SpeechRecognizer");
                        intent.putExtra("SpeechSysUsedByName", DEFihomeService.prefsName);
                        sendBroadcast(intent);
                        DEFihomeService.speechActive = true;
                        speechRequest = true;
                    } else {
                        // Switching off broadcasts the shutdown name and restores the button
                        // background at once.
                        intent = new Intent("SpeechRecognizer");
                        intent.putExtra("SpeechSysUsedByName", "SpeechShutDown");
                        sendBroadcast(intent);
                        DEFihomeService.speechActive = false;
                        speechModeButton.setBackgroundResource(R.drawable.function_selector);
                    }
                }
                break;
            case R.id.ScanMode:
                // Choosing an item writes DEFihomeService.scanModePosition straight away. OK saves
                // it and applies it, and Cancel reloads the saved position. setCancelable(false)
                // ensures one of the two runs.
                final String[] scanModeArray = getResources().getStringArray(R.array.ScanModeArray);
                AlertDialog.Builder alertDialog0 = new AlertDialog.Builder(new ContextThemeWrapper(FirstScreen.this ,
                        R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectScanModeTitle)
                        .setSingleChoiceItems(scanModeArray, DEFihomeService.scanModePosition, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1)
                            {
                                DEFihomeService.scanModePosition = arg1;
                            }
                        }).setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                Editor editor = sharedPreferences.edit();
                                editor.putInt("ScanModeSelectedPosition", DEFihomeService.scanModePosition);
                                editor.apply();
                                // Every mode sets three retries. Modes 0 and 1 use the default
                                // interval, and only mode 1 turns mode1ScanEnabled on. Modes 2 and
                                // 3 use their own intervals. A position outside 0 to 3 changes
                                // nothing here.
                                switch (DEFihomeService.scanModePosition) {
                                    case 0:
                                        DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    case 1:
                                        DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = true;
                                        break;
                                    case 2:
                                        DEFihomeService.scanInterval = DEFihomeService.mode2ScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    case 3:
                                        DEFihomeService.scanInterval = DEFihomeService.mode3ScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    default:
                                        break;
                                }
                                // For a CentralUni master the retry count is three in every case,
                                // including positions the switch does not cover.
                                if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")){
                                    DEFihomeService.scanRetryCount = 3;
                                }
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1)
                            {
                                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                // Restores the last saved position and reapplies its settings,
                                // undoing choices made while the dialog was open.
                                DEFihomeService.scanModePosition = sharedPreferences.getInt("ScanModeSelectedPosition", 0);
                                switch (DEFihomeService.scanModePosition) {
                                    case 0:
                                        DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    case 1:
                                        DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = true;
                                        break;
                                    case 2:
                                        DEFihomeService.scanInterval = DEFihomeService.mode2ScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    case 3:
                                        DEFihomeService.scanInterval = DEFihomeService.mode3ScanInterval;DEFihomeService.scanRetryCount = 3;
                                        DEFihomeService.mode1ScanEnabled = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")){
                                    DEFihomeService.scanRetryCount = 3;
                                }
                            }
                        });
                alertDialog0.show();
                break;
            }
		// Runs after the switch for every click. Only a device row id matches an entry in
		// deviceLayoutIds, so a row at list position i opens that device's screen, and other views
		// fall through the loop without effect.
		for (int i = 0; i < deviceItems.size(); i++)
	    {
		if (deviceLayoutIds[i] != view.getId()) continue;
		if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")){
		    // Tries addresses 1 to 124. A row whose name matches the saved or default name of an
		    // address, with station type 2 to 5, opens Station_16p. indexOf returns −1 for an
		    // address that is absent, so the lookup then reads stationTypes entry 0.
		    for (int j = 1;j < 125;j++){
			if (deviceItems.get(i).get("DeviceName").equals(sharedPreferences.getString("NameByIP_"+j, this.getResources().getString(R.string.Address)+j))
			 && (DEFihomeService.stationTypes.get(DEFihomeService.deviceAddresses.indexOf(Integer.toString(j))+1)==2
			|| DEFihomeService.stationTypes.get(DEFihomeService.deviceAddresses.indexOf(Integer.toString(j))+1)==5
                    || DEFihomeService.stationTypes.get(DEFihomeService.deviceAddresses.indexOf(Integer.toString(j))+1)==4
			|| DEFihomeService.stationTypes.get(DEFihomeService.deviceAddresses.indexOf(Integer.toString(j))+1)==3)){
			    intent = new Intent(this, Station_16p.class);
			    // Server NO. is the position of the address plus one, which matches the one-based
			    // numbering of stationTypes.
			    intent.putExtra("Server NO.", DEFihomeService.deviceAddresses.indexOf(Integer.toString(j))+1);
			    intent.putExtra("StationName",sharedPreferences.getString("NameByIP_"+j, this.getResources().getString(R.string.Address)+j));
			    startActivity(intent);
			    return;
			}
		    }
			// Any other CentralUni row is matched by name against deviceNames. i is reused as the
			// service index of the first match whose station type is not 2 to 5. The outer loop
			// ends after this pass, so changing i does not skip rows.
			for (int j = 1; j <= DEFihomeService.deviceCount; j++){
				if (deviceItems.get(i).get("DeviceName").equals(DEFihomeService.deviceNames.get(j))){
					if (DEFihomeService.stationTypes.get(j)==2 || DEFihomeService.stationTypes.get(j)==3 || DEFihomeService.stationTypes.get(j)==4 || DEFihomeService.stationTypes.get(j)==5)continue;
					i = j;break;
				}
			}
		}
		// The history entry is written before the type check, so a device type without a screen
		// still gets an entry but opens nothing.
		eventTime = new Date();
		eventTimeText = DateFormat.format("yyyy/MMdd/kk:mm:ss", eventTime.getTime());
		DEFihomeService.historyEntry = new HashMap<String, String>();
		DEFihomeService.historyEntry.put("time", eventTimeText.toString());
		DEFihomeService.historyEntry.put("event", FirstScreen.this.getResources().getString(R.string.Enter) + " " + DEFihomeService.deviceNames.get(i) +" " + FirstScreen.this
				.getResources().getString(R.string.DetailPage));
		DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
		appendLog(DEFihomeService.historyList.get(0).get("time")+","+DEFihomeService.historyList.get(0).get("event")+"\r\n");
		History.historySavePending = true;
		// The type strings differ, so at most one of these blocks starts a screen. Each block
		// passes Server NO. i and whether the connection is in Remote Mode.
		if (DEFihomeService.deviceTypes.get(i).equals("ControlCube") || DEFihomeService.deviceTypes.get(i).equals("RelayCube") || DEFihomeService.deviceTypes.get(i).equals("Wallembedded-4P") || DEFihomeService.deviceTypes.get(i).equals("Wallembedded-4W"))
		{
		    intent = new Intent(this, ControllerScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("SensorCube"))
		{
		    intent = new Intent(this, SensorScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("ComboCube") || DEFihomeService.deviceTypes.get(i).equals("Wallembedded-2P") || DEFihomeService.deviceTypes.get(i).equals("Wallembedded-2W"))
		{
		    intent = new Intent(this, ComboScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("ControlUni") || DEFihomeService.deviceTypes.get(i).equals("RelayUni") || DEFihomeService.deviceTypes.get(i).equals("PowerUni"))
		{
		    intent = new Intent(this, ControlUniScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("PowerUni Dimmer"))
		{
		    intent = new Intent(this, PowerUniDimmer.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("SensorUni"))
		{
		    intent = new Intent(this, SensorUniScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("PowerUni Gate"))
		{
		    intent = new Intent(this, PowerUniGateScreen.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("PowerUni Gate_F"))
		{
		    intent = new Intent(this, PowerUniGateFloodProof.class);
		    if (DEFihomeService.connectionMode.equals("Remote Mode"))
		    {
				intent.putExtra("RemoteMode", true);
		    }
		    else
		    {
				intent.putExtra("RemoteMode", false);
		    }
		    intent.putExtra("Server NO.", i);
		    startActivity(intent);
		}
		if (DEFihomeService.deviceTypes.get(i).equals("UniversalControl"))
		{
			intent = new Intent(this, com.welmeza.wifiworks_en.android.UniversalControl.class);
			if (DEFihomeService.connectionMode.equals("Remote Mode"))
			{
				intent.putExtra("RemoteMode", true);
			}
			else
			{
				intent.putExtra("RemoteMode", false);
			}
			intent.putExtra("Server NO.", i);
			startActivity(intent);
		}
				// Only one row can match the clicked view, so the loop stops after handling it.
				break;
	    }
    }

    /**
     * Sets up the shared context and field name, starts the service, wires every view to this
     * activity, applies saved settings and starts the monitor. The Superviser service is started
     * last.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.first_screen );
        // Everything below reads preferences through this package context. If it cannot be
        // created, this app's own context is used instead.
        try
        {
            // Package context of the main app; its shared preferences are used below.
            DEFihomeService.appContext = createPackageContext( "com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
        }
        catch ( Exception e )
        {
            // The fallback keeps the screen working with this app's own preferences and shows a
            // ConnectionCheck toast.
            Log.e( "TAG", "find package error!" );
            Toast.makeText(FirstScreen.this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
            DEFihomeService.appContext = getApplicationContext();
        }
        // Set before the monitor starts, so the monitor of an older instance stops at its next
        // check.
        activity = this;
        // The active field name is stored under PHE in PHE_Config, and NoDefaultField is used when
        // it is absent. It names both the preferences file read below and the folder of the log.
        DEFihomeService.prefsName = DEFihomeService.appContext.getSharedPreferences( "PHE_Config", MODE_PRIVATE
        ).getString(
                "PHE", "NoDefaultField" );
        // The location manager is kept once it exists, so a later instance reuses it.
        if (DEFihomeService.locationManager == null) DEFihomeService.locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
              // On API 26 and later, a background start has to be a foreground-service start.
              if ( !isServiceRunning( DEFihomeService.class ) )
        {
            Intent i = new Intent( this, DEFihomeService.class );
            if ( Build.VERSION.SDK_INT >= 26 )
            {
                startForegroundService( i );
            }
            else
            {
                startService( i );
            }
        }

        releaseButton = (RelativeLayout) findViewById(R.id.ReleaseButton);
        releaseButton.setOnClickListener(this);
        toastSwitcher = (RelativeLayout) findViewById(R.id.ToastSwitcher);
        toastSwitcher.setOnClickListener(this);
        toastSwitcher.setOnLongClickListener(this);
        titleText = (TextView) findViewById( R.id.MainScreenTitle );
        sceneModeButton = (RelativeLayout) findViewById(R.id.SceneMode);
        sceneModeButton.setOnClickListener(this);
        speechModeButton = (RelativeLayout) findViewById(R.id.SpeechMode);
        speechModeButton.setOnClickListener(this);
        scanModeButton = (RelativeLayout) findViewById(R.id.ScanMode);
        scanModeButton.setOnClickListener(this);

        titleText.setText( DEFihomeService.prefsName );
        toastSwitcherText = (TextView) findViewById( R.id.ToastSwitcherText );
        autoResponseSwitch = (CheckBox)findViewById(R.id.AutoResponseSwitch);
        // Listeners are attached before the saved states are applied below. Applying them can
        // therefore run onCheckedChanged, which then logs and writes the same values back.
        autoResponseSwitch.setOnCheckedChangeListener(this);
        cameraViewButton = (ImageButton)findViewById(R.id.CameraView);
        cameraViewButton.setOnClickListener(this);
        cameraViewButton.setOnLongClickListener(this);
        linkOpenButton = (ImageButton)findViewById(R.id.LinkOpen);
		linkOpenButton.setOnClickListener(this);
		linkOpenButton.setOnLongClickListener(this);
        gpsSwitch = (CheckBox)findViewById(R.id.GPSSwitch);
        gpsSwitch.setOnCheckedChangeListener(this);
        personalSettingButton = (RelativeLayout) findViewById( R.id.PersonalSetting );
        personalSettingButton.setOnClickListener(this);
		footFunctionScroll = (HorizontalScrollView)findViewById(R.id.FootFunctionScroll);
		footFunctionScroll.setOnTouchListener(this);
        quickFunctionScroll = (HorizontalScrollView)findViewById(R.id.QuickFunctionScroll);
        quickFunctionScroll.setOnTouchListener(this);
		deviceLayout = (LinearLayout)findViewById(R.id.DeviceLayout);
		deviceLayout.setOnTouchListener(this);
        linkOpen1Row=(RelativeLayout)findViewById(R.id.LinkOpen_1);
        linkOpen1Text=(TextView) findViewById(R.id.LinkOpenText_1);
        linkOpen2Row=(RelativeLayout)findViewById(R.id.LinkOpen_2);
        linkOpen2Text=(TextView) findViewById(R.id.LinkOpenText_2);
	linkOpen3Row=(RelativeLayout)findViewById(R.id.LinkOpen_3);
        linkOpen3Text=(TextView) findViewById(R.id.LinkOpenText_3);
        linkOpen4Row=(RelativeLayout)findViewById(R.id.LinkOpen_4);
        linkOpen4Text=(TextView) findViewById(R.id.LinkOpenText_4);
        voiceCallButton = (ImageButton)findViewById(R.id.VoiceCallButton);
        voiceCallButton.setOnClickListener(this);
        linkOpenIcon1=(ImageView) findViewById(R.id.imageView);
        linkOpenIcon2=(ImageView)findViewById(R.id.imageView_2);
        linkOpenIcon3=(ImageView)findViewById(R.id.imageView_3);
        linkOpenIcon4=(ImageView)findViewById(R.id.imageView_4);
            if (DEFihomeService.appContext.getSharedPreferences( "PHE_Config", MODE_PRIVATE ).
                getBoolean
                        ( "UsePrivateCloud_PHE", false ) )
        {
            // setOnClickListener marks a view clickable, so this call must come after it for the
            // scan mode button to ignore taps when the private cloud is in use.
            scanModeButton.setClickable( false );
        }
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences( DEFihomeService.prefsName,
                    MODE_PRIVATE );
        // ToastMode 0 turns both toast kinds on, 1 turns on only normal toasts, and any other
        // value, stored as 2, turns both off.
        if(sharedPreferences.getInt("ToastMode", 0) == 0) {
            DEFihomeService.toastEnabled = true;
            DEFihomeService.ttsToastEnabled = true;
            toastSwitcherText.setText(R.string.TTSToast);
            toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
        }
        else if(sharedPreferences.getInt("ToastMode", 0) == 1) {
            DEFihomeService.toastEnabled = true;
            DEFihomeService.ttsToastEnabled = false;
            toastSwitcherText.setText(R.string.NormalToast);
            toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
        }
        else {
            DEFihomeService.toastEnabled = false;
            DEFihomeService.ttsToastEnabled = false;
            toastSwitcherText.setText(R.string.ToastSwitchOff);
            toastSwitcher.setBackgroundColor(getResources().getColor(R.color.ButtonSelectedGreen));
        }
			// Auto response defaults to on and positioning to off when nothing has been saved.
			DEFihomeService.autoResponseEnabled = sharedPreferences.getBoolean("AutoResponseExecute", true);
			if (DEFihomeService.autoResponseEnabled) autoResponseSwitch.setChecked(true);
			else autoResponseSwitch.setChecked(false);
			DEFihomeService.positioningActive = sharedPreferences.getBoolean("PositioningActivate", false);
			if (DEFihomeService.positioningActive) gpsSwitch.setChecked(true);
			else gpsSwitch.setChecked(false);
			// The array has two fixed entries plus one per saved camera. With NumberOfCameras 3 it
			// has 5 entries, and entries 2 to 4 take CameraName_0 to CameraName_2.
			cameraViewNames = new String[sharedPreferences.getInt("NumberOfCameras", 0) + 2];
			cameraViewNames[0] = getResources().getString(R.string.MutiCameraView);
			cameraViewNames[1] = getResources().getString(R.string.twoCameraView);
			for (int i = 2; i <= sharedPreferences.getInt("NumberOfCameras", 0)+1; i++)
			{
				cameraViewNames[i] = sharedPreferences.getString("CameraName_"+(i-2),
                        getResources().getString(R.string.DefaultCameraName));
			}
			cameraViewPosition = sharedPreferences.getInt("CameraViewSelectedPosition", 0);
			// Clearing stopRequested here lets the new monitor run, even after an earlier
			// onDestroy set it.
			isVisible = true;
			stopRequested = false;
		    // The locale helper is applied only when ShowLandscape is false.
		    if (!sharedPreferences.getBoolean("ShowLandscape", false)) {
		        LocaleHelper.apply(this);
            }
		    // A saved empty name hides a shortcut row but keeps its space, and gives it no click
		    // listener. The icons are set in onStart, which always follows.
		    if(sharedPreferences.getString("OpenAppName_1","PH").length() == 0){
                linkOpen1Row.setVisibility(View.INVISIBLE);
            }else{
                linkOpen1Row.setVisibility(View.VISIBLE);
                linkOpen1Row.setOnClickListener(this);
                linkOpen1Text.setText(sharedPreferences.getString("OpenAppName_1", "PH"));
            }
            if(sharedPreferences.getString("OpenAppName_2","PH1").length() == 0){
                linkOpen2Row.setVisibility(View.INVISIBLE);
            }else{
                linkOpen2Row.setVisibility(View.VISIBLE);
                linkOpen2Row.setOnClickListener(this);
                linkOpen2Text.setText(sharedPreferences.getString("OpenAppName_2", "PH1"));
            }
        if(sharedPreferences.getString("OpenAppName_3","PH2").length() == 0){
            linkOpen3Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen3Row.setVisibility(View.VISIBLE);
            linkOpen3Row.setOnClickListener(this);
            linkOpen3Text.setText(sharedPreferences.getString("OpenAppName_3", "PH2"));
        }
        if(sharedPreferences.getString("OpenAppName_4","PH3").length() == 0){
            linkOpen4Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen4Row.setVisibility(View.VISIBLE);
            linkOpen4Row.setOnClickListener(this);
            linkOpen4Text.setText(sharedPreferences.getString("OpenAppName_4", "PH3"));
        }
			// Started only here. onDestroy stops it by setting stopRequested, and a new instance
			// starts a new thread after clearing the flag above; the old thread ends then too.
			startStatusMonitor();
			// Screen size in pixels sets the one-third distance that onFling requires.
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight= dm.heightPixels;
			gestureDetector = new GestureDetector(this, this);
            if ( !isServiceRunning( Superviser.class ) )
            {
                Intent i = new Intent( this, Superviser.class );
                if ( Build.VERSION.SDK_INT >= 26 )
                {
                    startForegroundService( i );
                }
                else
                {
                    startService( i );
                }
            }
	}

	/**
	 * Sets the flags that end this instance's monitor and empties the row list.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	    isVisible = false;
	    stopRequested = true;
		userInteracting = false;
	    deviceItems.clear();
	}

    /**
     * Returns false. Of the gesture callbacks, only onFling acts.
     */
    @Override
    public boolean onDown( MotionEvent e )
    {
        return false;
    }

    /**
     * A horizontal fling longer than a third of the screen width opens LayoutScreen with
     * LayoutNumber 0 and finishes this screen. The direction only chooses the animation. Vertical
     * flings do nothing, and the method always returns true.
     */
    @Override
    public boolean onFling( MotionEvent me1, MotionEvent me2, float velocityX, float velocityY )
    {
        float flingDisX = me2.getX() - me1.getX();
        float flingDisY = me2.getY() - me1.getY();
        // Integer division comes first. A width of 1080 gives 360, so a fling with dx −420 and dy
        // 90 counts as horizontal and leftward, and opens the new screen from the right.
        float disX = screenWidth/3;
        float disY = screenHeight/3;
        if(Math.abs(flingDisX)>=Math.abs(flingDisY)) {
            if ((flingDisX > disX)||(flingDisX<-disX)) {
                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                if (flingDisX > 0) {
                    Intent intent1 = new Intent(FirstScreen.this, LayoutScreen.class);
                    intent1.putExtra("LayoutNumber", 0);
                    startActivity(intent1);
                    FirstScreen.this.finish();
                    FirstScreen.this.overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
                } else if (flingDisX < 0) {
                    Intent intent1 = new Intent(FirstScreen.this, LayoutScreen.class);
                    intent1.putExtra("LayoutNumber", 0);
                    startActivity(intent1);
                    FirstScreen.this.finish();
                    FirstScreen.this.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
                }
            }
        }else{
            if (flingDisY>disY||flingDisY<-disY){
                if(flingDisY>0){}
                else if(flingDisY==0){}
                else{}
            }
        }
        return true;
    }

    /**
     * Opens a selection dialog for the camera button or the toast switch. Every long click returns
     * true, which uses up the press so no click follows, even for views with no dialog here such
     * as LinkOpen.
     */
    @Override
    public boolean onLongClick( View view )
    {
        userInteracting = true;
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener cancelListener;
        switch (view.getId())
        {
            case R.id.CameraView:
                // The dialog starts on the saved camera view. A tap only moves cameraViewPosition
                // until OK or Cancel.
                cameraViewPosition = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE)
                        .getInt("CameraViewSelectedPosition", 0);
                builder = new AlertDialog.Builder(new ContextThemeWrapper(FirstScreen.this ,
                        R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraViewNames, cameraViewPosition, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                cameraViewPosition = which;
                            }
                        }).setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                Editor editor = sharedPreferences.edit();
                                editor.putInt("CameraViewSelectedPosition", cameraViewPosition);
                                // Positions from 2 up are single cameras, stored as CameraView_one
                                // = position − 2. Position 3, for example, stores camera 1.
                                if (cameraViewPosition > 1) {
                                    editor.putInt("CameraView_one", cameraViewPosition - 2);
                                }
                                editor.apply();
                                Intent intent;
                                if (cameraViewPosition == 0)
                                {
                                    intent = new Intent(FirstScreen.this, CameraViewScreen.class);
                                    intent.putExtra("CameraViewNo_1", sharedPreferences.getInt("CameraViewNo_1", 0));
                                    intent.putExtra("CameraViewNo_2", sharedPreferences.getInt("CameraViewNo_2", 1));
                                    intent.putExtra("CameraViewNo_3", sharedPreferences.getInt("CameraViewNo_3", 2));
                                    intent.putExtra("CameraViewNo_4", sharedPreferences.getInt("CameraViewNo_4", 3));
                                }
                                else if (cameraViewPosition == 1)
                                {
                                    intent = new Intent(FirstScreen.this, CameraView_two.class);
                                    intent.putExtra("CameraViewNo_1", sharedPreferences.getInt("CameraView_two_No_1", 0));
                                    intent.putExtra("CameraViewNo_2", sharedPreferences.getInt("CameraView_two_No_2", 1));
                                }
                                else
                                {
                                    intent = new Intent(FirstScreen.this, CameraView_one.class);
                                    intent.putExtra("CameraViewNo_1", sharedPreferences.getInt("CameraView_one", 0));
                                }
                                // OK saves the choice and opens the chosen view at once, with the
                                // same targets and defaults as a plain click.
                                startActivity(intent);
                            }
                        });
                // Cancel also saves the highlighted choice but opens nothing.
                cancelListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                        editor.putInt("CameraViewSelectedPosition", cameraViewPosition);
                        if (cameraViewPosition > 1) {
                            editor.putInt("CameraView_one", cameraViewPosition - 2);
                        }
                        editor.apply();
                    }
                };
                break;
            case R.id.ToastSwitcher:
                // The dialog starts on the mode matching the current flags: off is 2, TTS toast is
                // 0, and normal toast is 1.
                if (!DEFihomeService.toastEnabled) {
                    toastModeIndex = 2;
                } else if (DEFihomeService.ttsToastEnabled) {
                    toastModeIndex = 0;
                } else {
                    toastModeIndex = 1;
                }
                final String[] toastModeArray = getResources().getStringArray(R.array.ToastSwitchArray);
                builder = new AlertDialog.Builder(new ContextThemeWrapper(FirstScreen.this ,
                        R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.ToastSwitchSelect)
                        .setSingleChoiceItems(toastModeArray, toastModeIndex, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                toastModeIndex = which;
                            }
                        }).setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                        {
                            // The editor is created along with the listener when the dialog is
                            // built, and it is used when OK is pressed.
                            SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                            Editor editor = sharedPreferences.edit();

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Applies the chosen mode to the flags and the label. An index
                                // outside 0 to 2 returns without saving.
                                switch (toastModeIndex) {
                                    case 0:
                                        DEFihomeService.toastEnabled = true;
                                        DEFihomeService.ttsToastEnabled = true;
                                        toastSwitcherText.setText(toastModeArray[0]);
                                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                                        break;
                                    case 1:
                                        DEFihomeService.toastEnabled = true;
                                        DEFihomeService.ttsToastEnabled = false;
                                        toastSwitcherText.setText(R.string.NormalToast);
                                        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);
                                        break;
                                    case 2:
                                        DEFihomeService.toastEnabled = false;
                                        DEFihomeService.ttsToastEnabled = false;
                                        toastSwitcherText.setText(toastModeArray[2]);
                                        toastSwitcher.setBackgroundColor(getResources().getColor(R.color.ButtonSelectedGreen));
                                        break;
                                    default:
                                        return;
                                }
                                // Saves the mode both as ToastMode and as PreviousSetToastMode,
                                // which the short-tap toggle restores after switching off.
                                editor.putInt("ToastMode", toastModeIndex);
                                editor.putInt("PreviousSetToastMode", toastModeIndex);
                                editor.apply();
                            }
                        });
                cancelListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                };
                break;
            default:
                return true;
        }
        // Both dialogs get the same negative button, with the cancel listener chosen above.
        builder.setNegativeButton(R.string.Cancel, cancelListener).show();
        return true;
    }

    @Override
    public void onLongPress( MotionEvent e )
    {

    }

    /**
     * Marks the screen hidden, so the monitor only idles until it shows again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        isVisible = false;
        userInteracting = false;
    }

    /**
     * Runs when a stopped screen comes back, before onStart. It restarts the service if it is
     * missing, marks a manual start, asks for an early refresh, and reapplies scan mode and both
     * switches from preferences.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        userInteracting = false;
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent i = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        }
        Editor sheditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
        sheditor.putBoolean("HaveManualStarted_PHE", true);sheditor.apply();
        DEFihomeService.appInBackground = false;
		isVisible = true;
		refreshRequested = true;
        DEFihomeService.appInBackground = false;
		SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
	    final String[] scanModeArray = getResources().getStringArray(R.array.ScanModeArray);
        // Scan mode is reapplied only when the private cloud is not in use, with the same mapping
        // as the scan mode dialog.
        if (!DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).getBoolean
                ("UsePrivateCloud_PHE", false)) {
            DEFihomeService.scanModePosition = sharedPreferences.getInt("ScanModeSelectedPosition", 0);
            switch (DEFihomeService.scanModePosition) {
                case 0:
                    DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;
                    DEFihomeService.scanRetryCount = 3;
                    DEFihomeService.mode1ScanEnabled = false;
                    break;
                case 1:
                    DEFihomeService.scanInterval = DEFihomeService.defaultScanInterval;
                    DEFihomeService.scanRetryCount = 3;
                    DEFihomeService.mode1ScanEnabled = true;
                    break;
                case 2:
                    DEFihomeService.scanInterval = DEFihomeService.mode2ScanInterval;
                    DEFihomeService.scanRetryCount = 3;
                    DEFihomeService.mode1ScanEnabled = false;
                    break;
                case 3:
                    DEFihomeService.scanInterval = DEFihomeService.mode3ScanInterval;
                    DEFihomeService.scanRetryCount = 3;
                    DEFihomeService.mode1ScanEnabled = false;
                    break;
                default:
                    break;
            }
        }
        // Here the master type comes from the MasterType preference rather than deviceTypes entry
        // 0.
        if (sharedPreferences.getString("MasterType", "Unknown").equals("CentralUni")) {
            DEFihomeService.scanRetryCount = 3;
        }

        // If a saved value differs from the switch, setChecked runs onCheckedChanged, which logs
        // and saves again.
        DEFihomeService.autoResponseEnabled = sharedPreferences.getBoolean("AutoResponseExecute", true);
        if (DEFihomeService.autoResponseEnabled) autoResponseSwitch.setChecked(true);
        else autoResponseSwitch.setChecked(false);
        DEFihomeService.positioningActive = sharedPreferences.getBoolean("PositioningActivate", false);
        if (DEFihomeService.positioningActive) gpsSwitch.setChecked(true);
        else gpsSwitch.setChecked(false);

    }

    /**
     * Runs every time the screen comes to the front. It marks the screen visible and restarts
     * Superviser if it is missing.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isVisible = true;
        userInteracting = false;
        if(!isServiceRunning(Superviser.class))
        {
            Intent i = new Intent(this, Superviser.class);
            if(Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(i);
            }
            else
            {
                startService(i);
            }
        }
    }

    /**
     * Scrolling, show press, single tap and long press are not used and return or do nothing.
     */
    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        return false;
    }

    @Override
    public void onShowPress( MotionEvent e )
    {

    }

    @Override
    public boolean onSingleTapUp( MotionEvent e )
    {
        return false;
    }

	/**
	 * Runs after onCreate and onRestart. It restarts the service if needed, marks a manual start,
	 * and reapplies the toast label, both switches, the shortcut rows and their icons from
	 * preferences.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onStart()
	{
		userInteracting = false;
	    super.onStart();
        if(!isServiceRunning(DEFihomeService.class))
        {
            Intent i = new Intent(this, DEFihomeService.class);
            if(Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(i);
            }
            else
            {
                startService(i);
            }
        }
	    Editor mSettingsEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
        mSettingsEditor.putBoolean("HaveManualStarted_PHE", true);
        mSettingsEditor.apply();
        DEFihomeService.appInBackground = false;
	    isVisible = true;
        DEFihomeService.appInBackground = false;
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        final String[] scanModeArray = getResources().getStringArray(R.array.ScanModeArray);
        final String[] toastModeArray = this.getResources().getStringArray(R.array.ToastSwitchArray);
        if (!DEFihomeService.appContext.getSharedPreferences( "PHE_Config", MODE_PRIVATE).getBoolean
                ( "UsePrivateCloud_PHE", false)) {
            DEFihomeService.scanModePosition = sharedPreferences.getInt("ScanModeSelectedPosition", 0);
            // Only mode1ScanEnabled is set here. The interval and retry count stay as onRestart or
            // the scan dialog left them.
            switch (DEFihomeService.scanModePosition) {
                case 0:
                    DEFihomeService.mode1ScanEnabled = false;
                    break;
                case 1:
                    DEFihomeService.mode1ScanEnabled=true;
                    break;
                case 2:
                case 3:
                    DEFihomeService.mode1ScanEnabled = false;
                    break;
                default: break;
            }
        }
        // Updates only the label and background. The toast flags keep the values set in onCreate
        // or by the toast handlers.
        if (sharedPreferences.getInt("ToastMode", 0) == 2) {
            toastSwitcherText.setText(R.string.ToastSwitchOff);
            toastSwitcher.setBackgroundColor(getResources().getColor(R.color.ButtonSelectedGreen));
        } else{
            if (sharedPreferences.getInt("ToastMode", 0) == 0)
            toastSwitcherText.setText(toastModeArray[0]);
            else
                toastSwitcherText.setText(R.string.NormalToast);
        toastSwitcher.setBackgroundResource(R.drawable.button_bg_gradient);}
        DEFihomeService.autoResponseEnabled = sharedPreferences.getBoolean("AutoResponseExecute", true);
        if(DEFihomeService.autoResponseEnabled) autoResponseSwitch.setChecked(true);
        else  autoResponseSwitch.setChecked(false);
        DEFihomeService.positioningActive = sharedPreferences.getBoolean("PositioningActivate", false);
        if(DEFihomeService.positioningActive) gpsSwitch.setChecked(true);
        else gpsSwitch.setChecked(false);
        // A row is shown when its name is non-empty, and the icon is set only for shown rows. A
        // known key gets that app's icon, and a key whose app is missing also shows a toast.
        // Anything else gets the generic open icon.
        if(sharedPreferences.getString("OpenAppName_1","PH").length() == 0){
            linkOpen1Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen1Row.setVisibility(View.VISIBLE);
            linkOpen1Row.setOnClickListener(this);
            linkOpen1Text.setText(sharedPreferences.getString("OpenAppName_1", "PH"));
            // Known app keys get their own icon, anything else the generic one
            if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_1", "com.android.chrome"))) {
                setAppIcon(sharedPreferences.getString("OpenAppPackageName_1", "com.android.chrome"), linkOpenIcon1);
            } else {
                linkOpenIcon1.setImageResource(R.drawable.ic_open);
            }

        }
        if(sharedPreferences.getString("OpenAppName_2","PH1").length() == 0){
            linkOpen2Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen2Row.setVisibility(View.VISIBLE);
            linkOpen2Row.setOnClickListener(this);
            linkOpen2Text.setText(sharedPreferences.getString("OpenAppName_2", "PH1"));
            if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_2", "com.android.chrome"))) {
                setAppIcon(sharedPreferences.getString("OpenAppPackageName_2", "com.android.chrome"), linkOpenIcon2);
            } else {
                linkOpenIcon2.setImageResource(R.drawable.ic_open);
            }
        }
        if(sharedPreferences.getString("OpenAppName_3","PH2").length() == 0){
            linkOpen3Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen3Row.setVisibility(View.VISIBLE);
            linkOpen3Row.setOnClickListener(this);
            linkOpen3Text.setText(sharedPreferences.getString("OpenAppName_3", "PH2"));
            if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_3", "com.android.chrome"))) {
                setAppIcon(sharedPreferences.getString("OpenAppPackageName_3", "com.android.chrome"), linkOpenIcon3);
            } else {
                linkOpenIcon3.setImageResource(R.drawable.ic_open);
            }
        }
        if(sharedPreferences.getString("OpenAppName_4","PH3").length() == 0){
            linkOpen4Row.setVisibility(View.INVISIBLE);
        }else{
            linkOpen4Row.setVisibility(View.VISIBLE);
            linkOpen4Row.setOnClickListener(this);
            linkOpen4Text.setText(sharedPreferences.getString("OpenAppName_4", "PH3"));
            if (isKnownAppKey(sharedPreferences.getString("OpenAppPackageName_4", "com.android.chrome"))) {
                setAppIcon(sharedPreferences.getString("OpenAppPackageName_4", "com.android.chrome"), linkOpenIcon4);
            } else {
                linkOpenIcon4.setImageResource(R.drawable.ic_open);
            }
        }
        // Superviser is checked here as well as in onCreate and onResume, and it is started only
        // when it is not found.
        if (!isServiceRunning(Superviser.class))
        {
            Intent i = new Intent(this, Superviser.class);
            if (Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(i);
            }
            else
            {
                startService(i);
            }
        }
	}

	/**
	 * Marks the screen hidden, so the monitor only idles until it shows again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		isVisible = false;
		userInteracting = false;
	}

	/**
	 * Registered on both scroll views and the device layout. It delays the next list refresh and
	 * returns false, so scrolling and child clicks go on as usual.
	 */
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        userInteracting = true;
        return false;
    }

    /**
     * Touches that no view consumed go to the gesture detector, and a fling on them reaches
     * onFling.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        return gestureDetector.onTouchEvent( event );
    }
}

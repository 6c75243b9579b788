/*
 * Shows one floor-plan layout, numbered 0 to 9, as a full-screen background image with a button
 * for each saved device point, coloured from the service's shared status data. Points are stored
 * in the service's preferences as a '#'-separated string of 'name,x,y' entries under a per-layout
 * key. onCreate parses them into layoutPoints and keeps pointViewIds in step with it. A background
 * thread from startPolling posts message 0 to updateHandler about every three seconds, and the
 * handler builds missing buttons and recolours the rest. Taps open device screens, horizontal
 * flings switch layouts, and an edit mode lets touches add points and long presses delete them.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own listener for button clicks and long clicks, touches on the layout, and gestures
 * fed from onTouchEvent; each layout number is shown by a new instance started from onFling.
 */
public class LayoutScreen extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    /**
     * Static, so it is shared with the next LayoutScreen started by a fling; the polling thread
     * posts refreshes only while it is true.
     */
    static boolean screenActive;
    /**
     * Choices for the add-point dialog, indexed by selectedIndex; filled once in onCreate from the
     * service's device name list.
     */
    String[] deviceNames;
    private GestureDetector gestureDetector;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set by onBackPressed and onDestroy; ends the polling thread's outer loop.
     */
    boolean finished = false;
    /**
     * Set by any touch on the layout and cleared by the lifecycle callbacks; it changes the
     * polling wait only once finished is true.
     */
    private boolean interacting = false;
    ImageView layoutImage = null;
    RelativeLayout screenLayout = null;
    TextView resolutionText = null;
    /**
     * Toggled by long-pressing the resolution label; while true the polling thread stops posting
     * refreshes and touches on the layout open the add-point dialog.
     */
    boolean editMode = false;
    /**
     * Last choice in the add-point picker, kept so the next dialog opens on the same device.
     */
    int selectedIndex = 0;
    String layoutPointData = "";
    /**
     * Each entry is 'deviceName,x,y' in screen pixels, in saved order, indexed in step with
     * pointViewIds.
     */
    ArrayList<String> layoutPoints = new ArrayList<String>();
    /**
     * Same length as layoutPoints; 0 means no button has been built for that point yet, otherwise
     * it holds the generated view id of its button.
     */
    ArrayList<Integer> pointViewIds = new ArrayList<Integer>();
    /**
     * Kept within 0 to 9 by onFling; it selects both the preferences key for the points and the
     * background image file.
     */
    Integer layoutNumber = 0;
    /**
     * True only when a fling replaces this screen with another layout, so the teardown callbacks
     * do not clear the shared screenActive flag.
     */
    boolean navigating = false;

    /**
     * Appends one line to a text log on external storage from a new thread, so the main-thread
     * caller does not wait for file I/O. The two mkdir calls create the parent folder first, then
     * a subfolder named after the current preferences name. A failed write is only logged.
     */
    private void writeLog(final String Data) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Log");
                if (!dir.exists())
                    dir.mkdir();
                dir = new File(Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Log/" + DEFihomeService.prefsName);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                try {
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Log/" + DEFihomeService.prefsName + "/Log.txt");
                    // The second argument opens the file in append mode, so each call adds to the
                    // end.
                    FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Log/" + DEFihomeService.prefsName + "/Log.txt", true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(Data);
                    bw.close();
                } catch (Exception e) {
                    Log.e("writeData", e.toString());
                }
            }
        });
        t.start();
    }

    /**
     * Scans the running services reported by ActivityManager and returns true when one has the
     * given class's fully qualified name; used so DEFihomeService is started only when it is not
     * found running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loops until finished is set. While the screen is active and the service reports ready, it
     * posts message 0 to updateHandler, which runs on the main thread because it was created
     * there, and then waits. Otherwise it checks again every two seconds. In edit mode no refresh
     * is posted, though the wait still runs.
     */
    public void startPolling() {
        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                while (!finished) {
                    if (screenActive && DEFihomeService.serviceReady) {
                        if (!editMode) {
                            updateHandler.sendMessage(updateHandler.obtainMessage(0));
                        }
                        // Wait up to six half-second steps before the next refresh
                        int i = 0;
                        // Ends before any sleep when finished is set and neither interacting nor
                        // editMode holds; otherwise it breaks after the sixth sleep, giving about
                        // 3 seconds between refreshes.
                        while (!(finished && !interacting && !editMode)) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e20) {
                            }
                            i++;
                            if (i >= 6) {
                                break;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e21) {
                        }
                    }
                }
            }
        });
        updateThread.start();
    }

    /**
     * Stops the polling thread and clears the shared active flag before returning to MainScreen;
     * navigating stays false, so later lifecycle callbacks also leave screenActive false.
     */
    @Override
    public void onBackPressed() {
        interacting = false;
        screenActive = false;
        finished = true;
        startActivity(new Intent(this, MainScreen.class));
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int id = arg0.getId();
    }

    /**
     * Finds the tapped point by its button's view id, then finds the device's position in the
     * service's name list, which indexes the parallel deviceTypes, stationTypes and
     * deviceAddresses lists. A CentralUni setup sends some station types straight to Station_16p.
     * Every other tap records a history entry and then opens the screen for the device's type.
     */
    @Override
    public void onClick(View v) {

        Intent intent;
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        String PNumber = "";
        int id = v.getId();
        int index = pointViewIds.indexOf(id);
        // Only the name part of the 'name,x,y' entry is looked up.
        int devicePosition = DEFihomeService.deviceNames.indexOf(layoutPoints.get(index).split(",")[0]);

        // Index 0 of deviceTypes holds the central unit in this setup, and deviceAddresses is read
        // at devicePosition - 1, one below the device list index.
        if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")) {
            if (DEFihomeService.stationTypes.get(devicePosition) == 2 || DEFihomeService.stationTypes.get(devicePosition) == 3 || DEFihomeService.stationTypes.get(devicePosition) == 4
                    || (DEFihomeService.stationTypes.get(devicePosition) == 5 && DEFihomeService.deviceTypes.get(devicePosition).equals("SensorUni"))) {
                intent = new Intent(this, Station_16p.class);
                intent.putExtra("LayoutNumber", layoutNumber);
                intent.putExtra("Server NO.", devicePosition);
                // The station name is stored under 'NameByIP_' plus the address; if it is absent,
                // the default is the Address string followed by devicePosition - 1.
                intent.putExtra("StationName", sharedPreferences.getString("NameByIP_" + (String) DEFihomeService.deviceAddresses.get(devicePosition - 1), getResources().getString(R.string.Address) + (devicePosition - 1)));
                startActivity(intent);
                // Returning here skips both the history entry and the type dispatch below.
                return;
            } else if (DEFihomeService.stationTypes.get(devicePosition) == 5 && !DEFihomeService.deviceTypes.get(devicePosition).equals("SensorUni")) {
                // For type 5 stations the name key uses the address minus 100; for example, an
                // address string '105' gives PNumber '5' and the key 'NameByIP_5'.
                PNumber = "" + (Integer.parseInt((String) DEFihomeService.deviceAddresses.get(devicePosition - 1)) - 100);
                intent = new Intent(this, Station_16p.class);
                intent.putExtra("LayoutNumber", layoutNumber);
                intent.putExtra("Server NO.", devicePosition);
                intent.putExtra("StationName", sharedPreferences.getString("NameByIP_" + PNumber, getResources().getString(R.string.Address) + (devicePosition - 1)));
                startActivity(intent);
                return;
            }
        }

        // Record the visit in the event history
        CharSequence timestamp = DateFormat.format("yyyy/MMdd/kk:mm:ss",
                (new Date()).getTime());
        // A fresh map is built for each visit and inserted at the head of the shared history list,
        // so the newest entry sits at index 0, which the log line below reads back.
        DEFihomeService.historyEntry = new HashMap<>();
        DEFihomeService.historyEntry.put("time", timestamp.toString());
        DEFihomeService.historyEntry.put(
                "event",
                getResources().getString(R.string.Enter)
                        + " "
                        + DEFihomeService.deviceNames.get(devicePosition)
                        + " "
                        + getResources().getString(R.string.DetailPage));
        DEFihomeService.historyList.add(0, DEFihomeService.historyEntry);
        writeLog(DEFihomeService.historyList.get(0).get("time") + ","
                + DEFihomeService.historyList.get(0).get("event") + "\r\n");
        History.historySavePending = true;

        // Each branch opens the detail screen for one group of device types and passes the same
        // three extras. RemoteMode is true only when the connection mode is exactly 'Remote Mode'.
        // The others are the current layout number and the device's list position as 'Server NO.'.
        // A type that matches no branch opens nothing, though the history entry is already
        // recorded.
        if (DEFihomeService.deviceTypes.get(devicePosition).equals("ControlCube") || DEFihomeService.deviceTypes.get(devicePosition).equals("RelayCube") || DEFihomeService.deviceTypes.get(devicePosition).equals("Wallembedded-4P") || DEFihomeService.deviceTypes.get(devicePosition).equals("Wallembedded-4W")) {
            intent = new Intent(this, ControllerScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("SensorCube")) {
            intent = new Intent(this, SensorScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("ComboCube") || DEFihomeService.deviceTypes.get(devicePosition).equals("Wallembedded-2P") || DEFihomeService.deviceTypes.get(devicePosition).equals("Wallembedded-2W")) {
            intent = new Intent(this, ComboScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("ControlUni") || DEFihomeService.deviceTypes.get(devicePosition).equals("RelayUni") || DEFihomeService.deviceTypes.get(devicePosition).equals("PowerUni")) {
            intent = new Intent(this, ControlUniScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("PowerUni Dimmer")) {
            intent = new Intent(this, PowerUniDimmer.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("SensorUni")) {
            intent = new Intent(this, SensorUniScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("PowerUni Gate")) {
            intent = new Intent(this, PowerUniGateScreen.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("PowerUni Gate_F")) {
            intent = new Intent(this, PowerUniGateFloodProof.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        } else if (DEFihomeService.deviceTypes.get(devicePosition).equals("UniversalControl")) {
            intent = new Intent(this, UniversalControl.class);
            boolean isRemote;
            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                isRemote = true;
            } else {
                isRemote = false;
            }
            intent.putExtra("RemoteMode", isRemote);
            intent.putExtra("LayoutNumber", layoutNumber);
            intent.putExtra("Server NO.", devicePosition);
            startActivity(intent);
        }
    }

    /**
     * Sets the shared preferences context, makes sure the service runs, and loads this layout's
     * points and the picker names. It then wires the views and gesture detector and starts
     * polling. The background image is loaded later in onStart, once screenWidth and screenHeight
     * are known from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_screen);
        // Keeps the display on while a layout is shown.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Settings come from another package's preferences. If that package is missing,
            // this app's own context is used.
            DEFihomeService.appContext = this.createPackageContext(
                    "com.welmeza.wifiworks.android",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e10) {
            Log.e("TAG", "find package error!");
            Toast.makeText(this,
                    getResources().getString(R.string.ConnectionCheck),
                    Toast.LENGTH_LONG).show();
            DEFihomeService.appContext = getApplicationContext();
        }
        // The preferences name comes from the 'PHE' entry of 'PHE_Config'. It selects the
        // preferences file for layout points and the folders for the log and the background
        // images.
        DEFihomeService.prefsName = DEFihomeService.appContext.getSharedPreferences(
                "PHE_Config", MODE_PRIVATE).getString("PHE", "NoDefaultField");

        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(LayoutScreen.this, DEFihomeService.class);
            // From API 26 the service is started as a foreground service; earlier levels use
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        // Defaults to layout 0 when the intent carries no number.
        layoutNumber = this.getIntent().getIntExtra("LayoutNumber", 0);
        layoutPointData = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).getString("LayoutPointData_" + layoutNumber, "");
        // Splitting drops trailing empty strings, so 'Lamp,300,500#Fan,120,900#' yields two
        // points. An empty string still yields one empty entry, which the handler skips because it
        // has no comma. Every point starts with id 0, so the first refresh builds all buttons.
        for (int i = 0; i < layoutPointData.split("#").length; i++) {
            layoutPoints.add(layoutPointData.split("#")[i]);
            pointViewIds.add(0);
        }
        // With a central unit at index 0, the picker offers deviceCount names starting at index 1;
        // otherwise it offers deviceCount + 1 names starting at index 0.
        if (DEFihomeService.deviceTypes.get(0).equals("CentralUni")) {
            deviceNames = new String[DEFihomeService.deviceCount];
            for (int i = 0; i < DEFihomeService.deviceCount; i++) {
                deviceNames[i] = DEFihomeService.deviceNames.get(i + 1);
            }
        } else {
            deviceNames = new String[DEFihomeService.deviceCount + 1];
            for (int i = 0; i <= DEFihomeService.deviceCount; i++) {
                deviceNames[i] = DEFihomeService.deviceNames.get(i);
            }
        }
        screenLayout = (RelativeLayout) findViewById(R.id.Screen_Layout);
        // onTouch returns false, which leaves the event unconsumed for the activity's onTouchEvent
        // and its gesture detector.
        screenLayout.setOnTouchListener(LayoutScreen.this);
        layoutImage = (ImageView) findViewById(R.id.LayoutImage);
        resolutionText = (TextView) findViewById(R.id.Resolution);
        // A long press on the resolution label toggles edit mode in onLongClick.
        resolutionText.setOnLongClickListener(LayoutScreen.this);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        // Full display size in pixels; used for the fling thresholds and as the target size of the
        // background image.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        gestureDetector = new GestureDetector(LayoutScreen.this, LayoutScreen.this);
        resolutionText.setText(Integer.toString(screenWidth) + "x"
                + Integer.toString(screenHeight));
        // Set before the polling thread starts, so its first pass can post a refresh once the
        // service is ready.
        screenActive = true;
        startPolling();

    }

    /**
     * Runs on the main thread. For message 0 it walks every point. A point whose device is known,
     * has no button yet and contains a comma gets a new 200x80 button. A point that already has a
     * button gets its colours refreshed from the service's status list. Any exception ends the
     * whole pass quietly, and the next poll tries again.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String DeviceObject = ((String) msg.obj);
            if (msg.what == 0) {
                try {
                    for (int i1 = 0; i1 < layoutPoints.size(); i1++) {
                        if (DEFihomeService.deviceNames.contains(layoutPoints.get(i1).split(",")[0])
                                && pointViewIds.get(i1) == 0 && layoutPoints.get(i1).contains(",")) {
                            Button myButton = new Button(LayoutScreen.this);
                            // Offsets of half the 200x80 size centre the button on the saved
                            // point; for example, a point at 300,500 puts the button's top-left
                            // corner at 200,460.
                            myButton.setX(Integer.parseInt(layoutPoints.get(i1).split(",")[1]) - 100);
                            myButton.setY(Integer.parseInt(layoutPoints.get(i1).split(",")[2]) - 40);
                            // SensorUni devices use a different set of button backgrounds from the
                            // other types.
                            if (DEFihomeService.deviceTypes.get(DEFihomeService.deviceNames.indexOf(layoutPoints.get(i1).split(",")[0])).equals("SensorUni")) {
                                myButton.setBackgroundResource(R.drawable.btnc_d);
                            } else {
                                myButton.setBackgroundResource(R.drawable.btn_d);
                            }
                            myButton.setText(layoutPoints.get(i1).split(",")[0]);
                            myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                            myButton.setTextColor(getResources().getColor(R.color.red));
                            myButton.setGravity(Gravity.CENTER);
                            myButton.setPadding(0, 0, 0, 0);
                            myButton.setOnClickListener(LayoutScreen.this);
                            myButton.setOnLongClickListener(LayoutScreen.this);
                            // The generated id is stored in pointViewIds so later passes, clicks
                            // and deletes can find this button; a non-zero id also marks the point
                            // as built.
                            myButton.setId(View.generateViewId());
                            screenLayout.addView(myButton, 200, 80);
                            pointViewIds.set(i1, myButton.getId());
                            myButton.getId();
                            myButton.getX();
                            myButton.getY();
                        } else if (pointViewIds.get(i1) != 0) {
                            Button myButton = (Button) findViewById(pointViewIds.get(i1));
                            // Matches the status entry by DeviceName. The stored value is compared
                            // to drawable resource ids through hashCode, which for an Integer
                            // equals the int itself.
                            for (int i = 0; i < DEFihomeService.deviceStatusList.size(); i++) {
                                if (DEFihomeService.deviceStatusList.get(i).get("DeviceName").toString().equals(layoutPoints.get(i1).split(",")[0])) {
                                    if (DEFihomeService.deviceTypes.get(DEFihomeService.deviceNames.indexOf(layoutPoints.get(i1).split(",")[0])).equals("SensorUni")) {
                                        // Sensors map offline to the red look, usual to the off
                                        // background and unusual to the on background.
                                        if (DEFihomeService.deviceStatusList.get(i).get("DeviceIcon").hashCode() == R.drawable.ic_sensor_offline) {
                                            myButton.setBackgroundResource(R.drawable.btnc_d);
                                            myButton.setTextColor(getResources().getColor(R.color.red));
                                        } else if (DEFihomeService.deviceStatusList.get(i).get("DeviceStatus").hashCode() == R.drawable.ic_sensor_usual) {
                                            myButton.setBackgroundResource(R.drawable.btnc_off);
                                            myButton.setTextColor(getResources().getColor(R.color.black));
                                        } else if (DEFihomeService.deviceStatusList.get(i).get("DeviceStatus").hashCode() == R.drawable.ic_sensor_unusual) {
                                            myButton.setBackgroundResource(R.drawable.btnc_on);
                                            myButton.setTextColor(getResources().getColor(R.color.black));
                                        }
                                    } else {
                                        // For other devices, unknown status shows red text, on and
                                        // off have their own backgrounds, and any other status
                                        // falls back to the off look.
                                        if (DEFihomeService.deviceStatusList.get(i).get("DeviceStatus").hashCode() == R.drawable.status_unknown) {
                                            myButton.setBackgroundResource(R.drawable.btn_d);
                                            myButton.setTextColor(getResources().getColor(R.color.red));
                                        } else if (DEFihomeService.deviceStatusList.get(i).get("DeviceStatus").hashCode() == R.drawable.ic_toggleshow_off) {
                                            myButton.setBackgroundResource(R.drawable.btn_off);
                                            myButton.setTextColor(getResources().getColor(R.color.black));
                                        } else if (DEFihomeService.deviceStatusList.get(i).get("DeviceStatus").hashCode() == R.drawable.ic_toggleshow_on) {
                                            myButton.setBackgroundResource(R.drawable.btn_on);
                                            myButton.setTextColor(getResources().getColor(R.color.black));
                                        } else {
                                            myButton.setBackgroundResource(R.drawable.btn_off);
                                            myButton.setTextColor(getResources().getColor(R.color.black));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.d("NULL", "");
                } catch (Exception e30) {
                    Log.e("NULL", "");
                }
            }
        }
    };

    /**
     * Leaves screenActive set when a fling is replacing this screen, because the flag is static
     * and the new instance may already have set it; finished stops this instance's polling thread
     * in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!navigating) {
            screenActive = false;
        }
        finished = true;
        interacting = false;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    /**
     * Acts only on swipes longer than a third of the screen in the dominant direction. A rightward
     * swipe opens the next layout number and a leftward one the previous; going past 9 or below 0
     * returns to MainScreen instead. Vertical swipes pass the threshold test but change nothing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        float x = e2.getX() - e1.getX();
        float y = e2.getY() - e1.getY();
        // Integer division happens before the float conversion; for example, a 1080-pixel width
        // gives a 360-pixel threshold, and 1000 gives 333.
        float XThreshold = screenWidth / 3;
        float YThreshold = screenHeight / 3;
        if (Math.abs(x) >= Math.abs(y)) {
            if (x > XThreshold || x < -XThreshold) {
                SharedPreferences sdr = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                if (x > 0) {
                    if (layoutNumber + 1 <= 9) {
                        // Set before finish so the teardown callbacks leave screenActive alone for
                        // the new screen.
                        navigating = true;
                        finish();
                        Intent intent = new Intent(LayoutScreen.this, LayoutScreen.class);
                        intent.putExtra("LayoutNumber", layoutNumber + 1);
                        startActivity(intent);
                    } else {
                        navigating = false;
                        startActivity(new Intent(LayoutScreen.this,
                                MainScreen.class));
                        finish();
                    }
                    overridePendingTransition(R.anim.appear_from_left,
                            R.anim.disappear_to_right);
                } else if (x < 0) {
                    if (layoutNumber - 1 >= 0) {
                        navigating = true;
                        finish();
                        Intent intent = new Intent(LayoutScreen.this, LayoutScreen.class);
                        intent.putExtra("LayoutNumber", layoutNumber - 1);
                        startActivity(intent);
                    } else {
                        navigating = false;
                        startActivity(new Intent(LayoutScreen.this,
                                MainScreen.class));
                        finish();
                    }
                    overridePendingTransition(R.anim.appear_from_right,
                            R.anim.disappear_to_left);
                }
            }
        } else if (y > YThreshold || y < -YThreshold) {
            if (y > 0) {

            } else if (y < 0) {

            }
        }
        return true;
    }

    /**
     * Handles two kinds of view. The resolution label toggles edit mode and swaps its text between
     * the edit-mode notice and the screen size. A point button in edit mode asks to delete that
     * point. Returning true consumes the long press, so no click follows and no device screen
     * opens.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.Resolution) {
            if (!editMode) {
                resolutionText.setText(getResources().getString(
                        R.string.EditMode));
                resolutionText.setTextColor(getResources().getColor(R.color.red));
                editMode = true;
            } else {
                resolutionText.setText(Integer.toString(screenWidth) + "x"
                        + Integer.toString(screenHeight));
                resolutionText.setTextColor(getResources().getColor(
                        R.color.black));
                editMode = false;
            }
        }
        // Point buttons are recognised by their stored view id; outside edit mode a long press on
        // them does nothing.
        if (pointViewIds.contains(v.getId()) && editMode) {
            final String DeviceName = layoutPoints.get(pointViewIds.indexOf(v.getId())).split(",")[0];
            AlertDialog assertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LayoutScreen.this, R.style.Theme_AppCompat_Dialog))
                    .setMessage(DeviceName + " " + getResources().getString(R.string.DeleteLayoutPointText))
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon)
                    .setTitle(getResources().getString(R.string.DeleteLayoutPoint))
                    .setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
                        SharedPreferences sdr = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        SharedPreferences.Editor editor = sdr.edit();

                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The index is looked up before the ids are cleared below, so it still
                            // lines up with layoutPoints.
                            layoutPoints.remove(pointViewIds.indexOf(v.getId()));
                            v.setVisibility(View.GONE);
                            // All point buttons are removed and every id is reset to 0, so the
                            // refresh posted at the end rebuilds the remaining buttons from
                            // scratch.
                            for (int i1 = 0; i1 < pointViewIds.size(); i1++) {
                                if (pointViewIds.get(i1) != 0) {
                                    screenLayout.removeView(findViewById(pointViewIds.get(i1)));
                                }
                            }
                            pointViewIds.clear();
                            layoutPointData = "";
                            for (int i1 = 0; i1 < layoutPoints.size(); i1++) {
                                // Rewrites the whole string with a '#' after each entry, the same
                                // form onCreate splits; deleting the only point saves an empty
                                // string.
                                layoutPointData = layoutPointData + layoutPoints.get(i1) + "#";
                                pointViewIds.add(0);
                            }
                            editor.putString("LayoutPointData_" + layoutNumber, layoutPointData);
                            editor.apply();
                            updateHandler.sendMessage(updateHandler.obtainMessage(0));
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    /**
     * Clears the shared flag unless navigating, which makes the polling thread fall back to its
     * two-second idle checks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!navigating) {
            screenActive = false;
        }
        interacting = false;
    }

    /**
     * Repeats the service check and the manual-start flag of onStart and reloads the background
     * image. Here a missing image only finishes this screen, while onStart also opens MainScreen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        interacting = false;
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(LayoutScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        SharedPreferences.Editor edt = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
        edt.putBoolean("HaveManualStarted_PHE", true);
        edt.apply();

        screenActive = true;
        SharedPreferences sdr = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        File filepath = Environment.getExternalStorageDirectory();
        // The image file is named after the preferences name and layout number; for example,
        // prefsName 'home' and layout 2 give 'home_2.jpg' in the image folder.
        File file = new File(
                filepath.getPath() + "/DEFihome/" + DEFihomeService.prefsName
                        + "_" + layoutNumber + ".jpg");
        if (!file.exists()) {
            finish();
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            // Stretched to the exact screen size without keeping the aspect ratio.
            bm = Bitmap.createScaledBitmap(bm, screenWidth, screenHeight,
                    true);
            layoutImage.setImageBitmap(bm);
        }
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * Runs after onCreate and on every return to the screen. It clears interacting, makes sure the
     * service is running, marks the screen active and loads this layout's background image.
     * Without the image file the layout cannot be shown, so it returns to MainScreen.
     */
    @Override
    protected void onStart() {
        interacting = false;
        super.onStart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(LayoutScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // Writes to 'PHE_Config', the same file that supplies prefsName, not to the per-name
        // preferences.
        SharedPreferences.Editor edt = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();
        edt.putBoolean("HaveManualStarted_PHE", true);
        edt.apply();
        screenActive = true;
        SharedPreferences sdr = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        File filepath = Environment.getExternalStorageDirectory();
        File file = new File(
                filepath.getPath() + "/DEFihome/" + DEFihomeService.prefsName
                        + "_" + layoutNumber + ".jpg");
        if (!file.exists()) {
            startActivity(new Intent(LayoutScreen.this, MainScreen.class));
            finish();
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            bm = Bitmap.createScaledBitmap(bm, screenWidth, screenHeight,
                    true);
            layoutImage.setImageBitmap(bm);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same rule as onPause, applied again when the screen is no longer visible.
        if (!navigating) {
            screenActive = false;
        }
        interacting = false;
    }

    /**
     * Any touch marks interacting. In edit mode a press vibrates for 300 ms and opens a device
     * picker. Confirming adds a point at the press position, saves the full point string and posts
     * a refresh that builds its button. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        interacting = true;
        if (editMode) {
            Vibrator myVibrator;
            myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                myVibrator.vibrate(300);
                // Captured as final so the dialog callback, which runs later, uses the original
                // press position.
                final int touchX = (int) event.getX();
                final int touchY = (int) event.getY();
                AlertDialog assertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LayoutScreen.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.AddLayoutPoint)
                        .setSingleChoiceItems(deviceNames, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            SharedPreferences sdr = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                            SharedPreferences.Editor editor = sdr.edit();

                            public void onClick(DialogInterface dialog, int i) {
                                // One 0 for the new point keeps pointViewIds the same length as
                                // layoutPoints. The handler then builds only the new button; the
                                // old ones keep their ids.
                                // The point stores raw touch coordinates in screen pixels. They
                                // line up with the background only because the image is scaled to
                                // the full screen size.
                                layoutPoints.add(deviceNames[selectedIndex] + "," + Integer.toString(touchX)
                                        + "," + Integer.toString(touchY));
                                pointViewIds.add(0);
                                layoutPointData = "";
                                // Rebuilds the saved string from every point, so the preferences
                                // always hold the full list; for example, two points give
                                // 'A,10,20#B,30,40#'.
                                for (int i1 = 0; i1 < layoutPoints.size(); i1++) {
                                    layoutPointData = layoutPointData + layoutPoints.get(i1) + "#";
                                }
                                editor.putString("LayoutPointData_" + layoutNumber, layoutPointData);
                                editor.apply();
                                updateHandler.sendMessage(updateHandler.obtainMessage(0));
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
        return false;
    }

    /**
     * Feeds activity-level touches to the gesture detector, which calls onFling and the other
     * gesture callbacks above.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureDetector.onTouchEvent(me);
    }
}

/*
 * Edits, for one device output, which other device input turns it ON and which turns it OFF, plus
 * a switch for each that enables the link. The device and output come in as the intent extras
 * "DeviceNumber" and "DeviceIONumber". onCreate loads every device's name and input names from the
 * shared preference file and decodes the two stored settings into the spinners and result labels.
 * Picking a device in a device spinner refills the matching input spinner through onItemSelected.
 * The two check buttons validate the choice and save it as a short coded string, and the execute
 * buttons flip the matching boolean. Pressing Back, or leaving while not finishing, first makes
 * sure DEFihomeService runs and then opens the screen for this device's type.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * The activity is its own listener for the check, execute, helper and advanced buttons, for the
 * two device spinners, and for touches on the root layout and the input and status spinners.
 */
public class ControlListenedResponse extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {
    private RelativeLayout wholeScreenLayout;
    private TextView controlNameView, onResultView, offResultView;
    private Spinner onServerSpinner, offServerSpinner, onIoSpinner, onStatusSpinner, offIoSpinner, offStatusSpinner;
    private Button onCheckButton, offCheckButton;
    private ImageButton onExecuteButton, offExecuteButton;
    /**
     * The on/off state fields match the image shown on each execute button and are flipped in
     * onClick. The saved fields hold the stored booleans read in onCreate and are used only to set
     * the first state.
     */
    private Boolean onExecuteState, offExecuteState, onExecuteSaved, offExecuteSaved;

    /**
     * deviceNumber and deviceIoNumber name the output being configured and are part of every
     * per-output preference key. The on and off indices hold the last spinner positions read when
     * a check button was pressed.
     */
    private int serverCount, deviceNumber, deviceIoNumber, onServerIndex = 0, onIoIndex = 0, onStatusIndex = 0, offServerIndex = 0, offIoIndex = 0, offStatusIndex = 0;
    /**
     * Holds serverCount + 1 entries, because devices are numbered from 0 to serverCount inclusive;
     * the spinner position is used directly as the device number in preference keys.
     */
    private String[] serverNames;
    /**
     * Four input names per device, read from keys ServerIOName<device>_1 to _4, with a stored name
     * or the UnNamed string for each.
     */
    private String[][] serverIoNames;
    /**
     * One name per device, filled only for single-input device types; onItemSelected uses it so
     * that those devices list just one input.
     */
    private String[][] serverIoNamesSingle;
    /**
     * The saved index strings come from slicing the stored setting in onCreate. They keep their
     * "0" defaults when no setting exists, and onItemSelected parses the input ones to restore the
     * input spinner.
     */
    private String onSettingValue, offSettingValue, savedOnServerIndex = "0", savedOnIoIndex = "0", savedOnStatusIndex = "0", savedOffServerIndex = "0", savedOffIoIndex = "0", savedOffStatusIndex = "0";
    private ImageButton helperButton;
    /**
     * Set when the helper button opens a web page, so the next onStop does not redirect to the
     * device screen. It is cleared again in onStart and onRestart.
     */
    private boolean suppressServiceStop = false;

    /**
     * Goes through the running-service list and returns true on the first entry whose component
     * class name equals the given class's name, and false if none matches.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back does not just close the screen. It opens the device's own screen with the device number
     * and finishes this activity, so onStop then sees isFinishing() and skips its own redirect.
     */
    @Override
    public void onBackPressed() {

        // The service is started only if it is not already in the running list. From Android 8.0
        // on it is started as a foreground service, which the platform requires when an app starts
        // a service that way.
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent serviceINT = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceINT);
            } else {
                startService(serviceINT);
            }
        }
        SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        Intent screenINT = null;
        // Each branch maps a group of stored ServerType values to a screen class by exact string
        // match. The same chain appears in onStop and the two must be kept the same, or Back and
        // leaving the app will open different screens.
        if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ComboCube") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W")) {
            screenINT = new Intent(this, ComboScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni")) {
            screenINT = new Intent(this, ControlUniScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ControlCube") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("RelayCube")) {
            screenINT = new Intent(this, ControllerScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("SensorUni")) {
            screenINT = new Intent(this, SensorUniScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("SensorCube")) {
            screenINT = new Intent(this, SensorScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate")) {
            screenINT = new Intent(this, PowerUniGateScreen.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F")) {
            screenINT = new Intent(this, PowerUniGateFloodProof.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer")) {
            screenINT = new Intent(this, PowerUniDimmer.class);
        } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("UniversalControl")) {
            screenINT = new Intent(this, UniversalControl.class);
        }
        // The device number goes back under the key "Server NO.", which differs from the
        // "DeviceNumber" key this screen reads on entry.
        screenINT.putExtra("Server NO.", deviceNumber);
        startActivity(screenINT);
        finish();
    }

    /**
     * Builds the screen from preferences and the intent, then decodes each stored ON/OFF setting
     * into spinner selections and a result label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference read below needs the file name in DEFihomeService.prefsName. A null
        // name sends the user to field selection instead.
        if (DEFihomeService.prefsName == null) {
            Intent intent = new Intent(this, FieldSelectScreen.class);
            startActivity(intent);
            finish();
        } else {

            // The rest of this screen reads the preference file named by DEFihomeService.prefsName, so it
            // runs only once that name is set; otherwise the user is sent to FieldSelectScreen and
            // this activity finishes.
            setContentView(R.layout.control_listened_response);
            // Keeps the display on while this screen is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
            // The stored count is the highest device number, not the number of devices. With
            // NumberOfServers = 2, devices 0, 1 and 2 are read and each array gets 3 rows.
            serverCount = masterPrefs.getInt("NumberOfServers", 0);
            serverNames = new String[serverCount + 1];
            serverIoNames = new String[serverCount + 1][4];
            serverIoNamesSingle = new String[serverCount + 1][1];
            for (int i = 0; i <= serverCount; i++) {
                // The device's stored name is used if there is one; otherwise its type string is
                // shown.
                serverNames[i] = masterPrefs.getString("ServerName_" + i, masterPrefs.getString("ServerType_" + i, null));
                // For these single-input types the one input name is taken from key _1. All types
                // still get four entries in serverIoNames below, so both arrays have an entry for
                // every device.
                if (masterPrefs.getString("ServerType_" + i, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + i, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + i, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + i, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + i, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + i, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + i, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + i, null).equals("PowerUni Dimmer")) {
                    serverIoNamesSingle[i][0] = masterPrefs.getString("ServerIOName" + i + "_1", getResources().getString(R.string.UnNamed));
                }
                for (int i2 = 0; i2 < 4; i2++)
                    serverIoNames[i][i2] = masterPrefs.getString("ServerIOName" + i + "_" + (i2 + 1), getResources().getString(R.string.UnNamed));
            }

            // With no extras, the defaults are device 0 and output index 2.
            Intent intent = getIntent();
            deviceNumber = intent.getIntExtra("DeviceNumber", 0);
            deviceIoNumber = intent.getIntExtra("DeviceIONumber", 2);

            wholeScreenLayout = findViewById(R.id.WholeScreen);
            // onTouch always returns false, so touches on the root and the spinners still go
            // through their normal handling.
            wholeScreenLayout.setOnTouchListener(this);

            controlNameView = findViewById(R.id.ControlNameTextView);

            // Only the two device spinners get a selection listener. The input and status spinners
            // are read only when a check button is pressed.
            onServerSpinner = findViewById(R.id.StationListenedToON_spinner);
            onServerSpinner.setOnItemSelectedListener(this);
            onIoSpinner = findViewById(R.id.IOListenedToON_spinner);
            onIoSpinner.setOnTouchListener(this);
            onStatusSpinner = findViewById(R.id.IOListenedStatusToON_spinner);
            onStatusSpinner.setOnTouchListener(this);
            onCheckButton = findViewById(R.id.ListenedToON_SettingCheck);
            onCheckButton.setOnClickListener(this);
            onExecuteButton = findViewById(R.id.ListenedToON_SettingExecuteButton);
            onExecuteButton.setOnClickListener(this);
            onResultView = findViewById(R.id.ListenedToON_SettingResult);


            offServerSpinner = findViewById(R.id.StationListenedToOFF_spinner);
            offServerSpinner.setOnItemSelectedListener(this);
            offIoSpinner = findViewById(R.id.IOListenedToOFF_spinner);
            offIoSpinner.setOnTouchListener(this);
            offStatusSpinner = findViewById(R.id.IOListenedStatusToOFF_spinner);
            offStatusSpinner.setOnTouchListener(this);
            offCheckButton = findViewById(R.id.ListenedToOFF_SettingCheck);
            offCheckButton.setOnClickListener(this);
            offExecuteButton = findViewById(R.id.ListenedToOFF_SettingExecuteButton);
            offExecuteButton.setOnClickListener(this);
            offResultView = findViewById(R.id.ListenedToOFF_SettingResult);

            helperButton = findViewById(R.id.Helper);
            helperButton.setOnClickListener(this);

            // For the two gate types the OFF section title changes to the GateLock string.
            toOffTitle = findViewById(R.id.ToOFF_Title);
            if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
                toOffTitle.setText(R.string.GateLock);


            advancedButton = findViewById(R.id.AdvancedControlRelatedResponse);
            advancedButton.setOnClickListener(this);


            // Single-input devices are titled by device name alone. Others show device name, a
            // dash, and the name of the output at deviceIoNumber.
            if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
                controlNameView.setText(serverNames[deviceNumber]);
            else
                controlNameView.setText(serverNames[deviceNumber] + "-" + serverIoNames[deviceNumber][deviceIoNumber]);


            // Both device spinners list the same names array, but each gets its own adapter so
            // their selections are separate.
            ArrayAdapter<String> serverNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
            serverNameArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            onServerSpinner.setAdapter(serverNameArrayAdapter);
            // The input spinners start with device 0's four names. This list is replaced as soon
            // as a device spinner reports its selection to onItemSelected.
            ArrayAdapter<String> serverIoNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNames[0]);
            serverIoNameArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            onIoSpinner.setAdapter(serverIoNameArrayAdapter);

            ArrayAdapter<String> serverNameArrayAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverNames);
            serverNameArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            offServerSpinner.setAdapter(serverNameArrayAdapter1);
            ArrayAdapter<String> serverIoNameArrayAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNames[0]);
            serverIoNameArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            offIoSpinner.setAdapter(serverIoNameArrayAdapter1);

            // A setting is either the text "NULL" or a code made of a status digit, an input digit
            // and then the device number. The two execute booleans use matching keys and default
            // to false.
            onSettingValue = masterPrefs.getString("AllDeviceListenedIO_ToON_" + deviceNumber + "_" + deviceIoNumber, "NULL");
            offSettingValue = masterPrefs.getString("AllDeviceListenedIO_ToOFF_" + deviceNumber + "_" + deviceIoNumber, "NULL");
            onExecuteSaved = masterPrefs.getBoolean("AllDeviceListenedToOnExecute_" + deviceNumber + "_" + deviceIoNumber, false);
            offExecuteSaved = masterPrefs.getBoolean("AllDeviceListenedToOffExecute_" + deviceNumber + "_" + deviceIoNumber, false);

            // The button image and state come from the stored boolean first. A "NULL" setting
            // below then forces the display off without changing the stored boolean.
            if (onExecuteSaved) {
                onExecuteButton.setImageResource(R.drawable.btn_conect_on);
                onExecuteState = true;
            } else {
                onExecuteButton.setImageResource(R.drawable.btn_conect_off);
                onExecuteState = false;
            }

            // With no setting, the label shows the NoRelatedSetting text and all three spinners go
            // to their first entry.
            if (onSettingValue.equals("NULL")) {
                onExecuteButton.setImageResource(R.drawable.btn_conect_off);
                onExecuteState = false;

                onResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                onServerSpinner.setSelection(0);
                onIoSpinner.setSelection(0);
                onStatusSpinner.setSelection(0);
            } else {

                // Decoding "1213" gives status "1", input "2" and device "13". The device part is
                // everything after the second character, so device numbers of two or more digits
                // still decode, while the input must be a single digit.
                savedOnStatusIndex = onSettingValue.substring(0, 1);
                savedOnIoIndex = onSettingValue.substring(1, 2);
                savedOnServerIndex = onSettingValue.substring(2);
                // The input spinner is not set here. Changing the device selection makes
                // onItemSelected run later, and it reads savedOnIoIndex, which is why that field
                // is set first.
                onServerSpinner.setSelection(Integer.parseInt(savedOnServerIndex));
                onStatusSpinner.setSelection(Integer.parseInt(savedOnStatusIndex));
                // Status 0 adds the Normal text and any other status adds Abnormal. The input name
                // is left out for single-input device types, for example "Hall.Normal" versus
                // "Cube-Lamp.Abnormal".
                if (savedOnStatusIndex.equals("0"))

                    onResultView.setText(masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("ControlUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("RelayUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("SensorUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Dimmer") ? serverNames[Integer.parseInt(savedOnServerIndex)] + "." + getResources().getString(R.string.Normal) : serverNames[Integer.parseInt(savedOnServerIndex)] + "-" + serverIoNames[Integer.parseInt(savedOnServerIndex)][Integer.parseInt(savedOnIoIndex)] + "." + getResources().getString(R.string.Normal));
                else
                    onResultView.setText(masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("ControlUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("RelayUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("SensorUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOnServerIndex), null).equals("PowerUni Dimmer") ? serverNames[Integer.parseInt(savedOnServerIndex)] + "." + getResources().getString(R.string.Abnormal) : serverNames[Integer.parseInt(savedOnServerIndex)] + "-" + serverIoNames[Integer.parseInt(savedOnServerIndex)][Integer.parseInt(savedOnIoIndex)] + "." + getResources().getString(R.string.Abnormal));
            }

            // Same restore steps as the ON side, using the OFF keys and widgets.
            if (offExecuteSaved) {
                offExecuteButton.setImageResource(R.drawable.btn_conect_on);
                offExecuteState = true;
            } else {
                offExecuteButton.setImageResource(R.drawable.btn_conect_off);
                offExecuteState = false;
            }

            if (offSettingValue.equals("NULL")) {
                offExecuteButton.setImageResource(R.drawable.btn_conect_off);
                offExecuteState = false;

                offResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                offServerSpinner.setSelection(0);
                offIoSpinner.setSelection(0);
                offStatusSpinner.setSelection(0);
            } else {

                // Same layout as the ON code: first character status, second input, the rest is
                // the device number.
                savedOffStatusIndex = offSettingValue.substring(0, 1);
                savedOffIoIndex = offSettingValue.substring(1, 2);
                savedOffServerIndex = offSettingValue.substring(2);
                // The OFF input spinner is likewise restored later by onItemSelected, from
                // savedOffIoIndex.
                offServerSpinner.setSelection(Integer.parseInt(savedOffServerIndex));
                offStatusSpinner.setSelection(Integer.parseInt(savedOffStatusIndex));
                if (savedOffStatusIndex.equals("0"))

                    offResultView.setText(masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("ControlUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("RelayUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("SensorUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Dimmer") ? serverNames[Integer.parseInt(savedOffServerIndex)] + "." + getResources().getString(R.string.Normal) : serverNames[Integer.parseInt(savedOffServerIndex)] + "-" + serverIoNames[Integer.parseInt(savedOffServerIndex)][Integer.parseInt(savedOffIoIndex)] + "." + getResources().getString(R.string.Normal));
                else
                    offResultView.setText(masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("ControlUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("RelayUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("SensorUni") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + Integer.parseInt(savedOffServerIndex), null).equals("PowerUni Dimmer") ? serverNames[Integer.parseInt(savedOffServerIndex)] + "." + getResources().getString(R.string.Abnormal) : serverNames[Integer.parseInt(savedOffServerIndex)] + "-" + serverIoNames[Integer.parseInt(savedOffServerIndex)][Integer.parseInt(savedOffIoIndex)] + "." + getResources().getString(R.string.Abnormal));
            }
            // One edit view is inflated here and reused by both advanced dialogs. Each dialog
            // button detaches it so the next dialog can attach it again.
            editNameLayout = LayoutInflater.from(this).inflate(R.layout.edit_name, null);


            // The locale helper runs on the activity unless the ShowLandscape preference is true.
            if (!masterPrefs.getBoolean("ShowLandscape", false)) LocaleHelper.apply(this);

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * The advanced button, set up in onCreate, which opens the When On / When Off choice.
     */
    Button advancedButton = null;

    /**
     * Each click opens the preference file again. Every branch that writes calls apply(), so
     * changes are saved without blocking the UI thread.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor masterPrefsEditor = masterPrefs.edit();
        Toast toast;
        switch (v.getId()) {

            case R.id.AdvancedControlRelatedResponse:

                // The first dialog's positive button edits the "When On" text and its negative
                // button edits the "When Off" text. Both texts are stored per device only, without
                // the output number.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(true).setIcon(R.drawable.appicon).setTitle(getResources().getString(R.string.EditRelateControl)).setPositiveButton(getResources().getString(R.string.WhenOn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        SharedPreferences.Editor masterPrefsEditor = masterPrefs.edit();
                        final EditText nameEdit = editNameLayout.findViewById(R.id.NameEditText);
                        nameEdit.setText(masterPrefs.getString("NextDeviceResponseWhenOn_" + deviceNumber, ""));
                        String name = masterPrefs.getString("NextDeviceResponseWhenOn_" + deviceNumber, "");
                        // This dialog cannot be cancelled, so it only closes through one of its
                        // two buttons, and both detach the shared edit view. A view that still had
                        // a parent could not be handed to the next dialog's setView.
                        new AlertDialog.Builder(new ContextThemeWrapper(ControlListenedResponse.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.WhenOn).setView(editNameLayout).setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Whatever the user typed is saved as is, and an empty text is
                                // saved as an empty string.
                                masterPrefsEditor.putString("NextDeviceResponseWhenOn_" + deviceNumber, nameEdit.getText().toString());
                                masterPrefsEditor.apply();
                                ((ViewGroup) editNameLayout.getParent()).removeView(editNameLayout);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ViewGroup) editNameLayout.getParent()).removeView(editNameLayout);
                            }
                        }).show();
                    }
                }).setNegativeButton(getResources().getString(R.string.WhenOff), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        SharedPreferences.Editor masterPrefsEditor = masterPrefs.edit();
                        final EditText nameEdit = editNameLayout.findViewById(R.id.NameEditText);
                        nameEdit.setText(masterPrefs.getString("NextDeviceResponseWhenOff_" + deviceNumber, ""));
                        // Same flow as the When On dialog, using the "NextDeviceResponseWhenOff_"
                        // key.
                        new AlertDialog.Builder(new ContextThemeWrapper(ControlListenedResponse.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.WhenOff).setView(editNameLayout).setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                masterPrefsEditor.putString("NextDeviceResponseWhenOff_" + deviceNumber, nameEdit.getText().toString());
                                masterPrefsEditor.apply();
                                ((ViewGroup) editNameLayout.getParent()).removeView(editNameLayout);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ViewGroup) editNameLayout.getParent()).removeView(editNameLayout);
                            }
                        }).show();
                    }
                }).show();
                break;

            // Opens a help page in a browser. The flag stops the onStop that follows from opening
            // the device screen and finishing this activity.
            case R.id.Helper:

                Uri uri1 = Uri.parse("http://www.vendor.example/cht/reservation.php?s=6");//位址前面要加上http://或https://，「小寫」
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri1);
                suppressServiceStop = true;
                startActivity(intent1);
                break;

            // Reads the chosen device and input, rejects inputs that are switch outputs, and then
            // stores or clears the ON setting.
            case R.id.ListenedToON_SettingCheck:
                onServerIndex = onServerSpinner.getSelectedItemPosition();
                onIoIndex = onIoSpinner.getSelectedItemPosition();
                boolean choosedWithSwitch = false;

                // For these single-input types (SensorUni is not among them), input 0 is rejected.
                // A rejected choice shows a toast and is handled after the status is read.
                if (((masterPrefs.getString("ServerType_" + onServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Dimmer")) && (onIoIndex == 0))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // For the two-output types, inputs 0 and 1 are rejected.
                if (((masterPrefs.getString("ServerType_" + onServerIndex, null).equals("ComboCube") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("Wallembedded-2P") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("Wallembedded-2W")) && ((onIoIndex == 0) || (onIoIndex == 1)))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // For the four-output types every index from 0 to 3 is rejected, so no input of
                // these devices can be chosen.
                if (((masterPrefs.getString("ServerType_" + onServerIndex, null).equals("ControlCube") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("RelayCube") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("Wallembedded-4P") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("Wallembedded-4W")) && ((onIoIndex == 0) || (onIoIndex == 1) || (onIoIndex == 2) || (onIoIndex == 3)))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Status position 0 is coded as "0", Normal, and any other position as "1",
                // Abnormal. For example, device 3, input 2 and status 0 store "023".
                onStatusIndex = onStatusSpinner.getSelectedItemPosition();
                if (onStatusIndex == 0) {

                    if (!choosedWithSwitch) {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToON_" + deviceNumber + "_" + deviceIoNumber, "0" + Integer.toString(onIoIndex) + Integer.toString(onServerIndex));
                        masterPrefsEditor.apply();
                        onResultView.setText(masterPrefs.getString("ServerType_" + onServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Dimmer") ? serverNames[onServerIndex] + "." + getResources().getString(R.string.Normal) : serverNames[onServerIndex] + "-" + serverIoNames[onServerIndex][onIoIndex] + "." + getResources().getString(R.string.Normal));
                    } else {
                        // A rejected choice replaces any earlier setting with "NULL" instead of
                        // keeping it.
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToON_" + deviceNumber + "_" + deviceIoNumber, "NULL");
                        masterPrefsEditor.apply();
                        onResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                    }
                } else {

                    if (!choosedWithSwitch) {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToON_" + deviceNumber + "_" + deviceIoNumber, "1" + Integer.toString(onIoIndex) + Integer.toString(onServerIndex));
                        masterPrefsEditor.apply();
                        onResultView.setText(masterPrefs.getString("ServerType_" + onServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + onServerIndex, null).equals("PowerUni Dimmer") ? serverNames[onServerIndex] + "." + getResources().getString(R.string.Abnormal) : serverNames[onServerIndex] + "-" + serverIoNames[onServerIndex][onIoIndex] + "." + getResources().getString(R.string.Abnormal));
                    } else {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToON_" + deviceNumber + "_" + deviceIoNumber, "NULL");
                        masterPrefsEditor.apply();
                        onResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                    }
                }
                // A rejected choice also turns the execute switch off and stores false, which
                // matches what onCreate shows for a "NULL" setting.
                if (choosedWithSwitch) {
                    onExecuteButton.setImageResource(R.drawable.btn_conect_off);
                    onExecuteState = false;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOnExecute_" + deviceNumber + "_" + deviceIoNumber, false);
                    masterPrefsEditor.apply();
                }

                break;
            // Flips the ON execute state, its image and its stored boolean together. The setting
            // string is not checked here, so the switch can be turned on while the setting is
            // "NULL".
            case R.id.ListenedToON_SettingExecuteButton:
                if (onExecuteState) {
                    onExecuteButton.setImageResource(R.drawable.btn_conect_off);
                    onExecuteState = false;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOnExecute_" + deviceNumber + "_" + deviceIoNumber, false);
                    masterPrefsEditor.apply();
                } else {
                    onExecuteButton.setImageResource(R.drawable.btn_conect_on);
                    onExecuteState = true;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOnExecute_" + deviceNumber + "_" + deviceIoNumber, true);
                    masterPrefsEditor.apply();
                }
                break;
            // Same as the ON check, but with the OFF spinners, keys and result label. The local
            // flag declared in the ON case is reused here after being reset to false.
            case R.id.ListenedToOFF_SettingCheck:
                offServerIndex = offServerSpinner.getSelectedItemPosition();
                offIoIndex = offIoSpinner.getSelectedItemPosition();
                choosedWithSwitch = false;

                if (((masterPrefs.getString("ServerType_" + offServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Dimmer")) && (offIoIndex == 0))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (((masterPrefs.getString("ServerType_" + offServerIndex, null).equals("ComboCube") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("Wallembedded-2P") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("Wallembedded-2W")) && ((offIoIndex == 0) || (offIoIndex == 1)))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (((masterPrefs.getString("ServerType_" + offServerIndex, null).equals("ControlCube") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("RelayCube") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("Wallembedded-4P") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("Wallembedded-4W")) && ((offIoIndex == 0) || (offIoIndex == 1) || (offIoIndex == 2) || (offIoIndex == 3)))) {
                    choosedWithSwitch = true;

                    toast = Toast.makeText(ControlListenedResponse.this, getResources().getString(R.string.ChooseRelatedWithSwitchInvalid), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // As on the ON side, status 0 is stored with prefix "0" and any other status with
                // "1", followed by the input digit and the device number.
                offStatusIndex = offStatusSpinner.getSelectedItemPosition();
                if (offStatusIndex == 0) {

                    if (!choosedWithSwitch) {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToOFF_" + deviceNumber + "_" + deviceIoNumber, "0" + Integer.toString(offIoIndex) + Integer.toString(offServerIndex));
                        masterPrefsEditor.apply();
                        offResultView.setText(masterPrefs.getString("ServerType_" + offServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Dimmer") ? serverNames[offServerIndex] + "." + getResources().getString(R.string.Normal) : serverNames[offServerIndex] + "-" + serverIoNames[offServerIndex][offIoIndex] + "." + getResources().getString(R.string.Normal));
                    } else {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToOFF_" + deviceNumber + "_" + deviceIoNumber, "NULL");
                        masterPrefsEditor.apply();
                        offResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                    }
                } else {

                    if (!choosedWithSwitch) {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToOFF_" + deviceNumber + "_" + deviceIoNumber, "1" + Integer.toString(offIoIndex) + Integer.toString(offServerIndex));
                        masterPrefsEditor.apply();
                        offResultView.setText(masterPrefs.getString("ServerType_" + offServerIndex, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + offServerIndex, null).equals("PowerUni Dimmer") ? serverNames[offServerIndex] + "." + getResources().getString(R.string.Abnormal) : serverNames[offServerIndex] + "-" + serverIoNames[offServerIndex][offIoIndex] + "." + getResources().getString(R.string.Abnormal));
                    } else {
                        masterPrefsEditor.putString("AllDeviceListenedIO_ToOFF_" + deviceNumber + "_" + deviceIoNumber, "NULL");
                        masterPrefsEditor.apply();
                        offResultView.setText(getResources().getString(R.string.NoRelatedSetting));
                    }
                }
                // A rejected OFF choice also turns the OFF execute switch off and stores false.
                if (choosedWithSwitch) {
                    offExecuteButton.setImageResource(R.drawable.btn_conect_off);
                    offExecuteState = false;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOffExecute_" + deviceNumber + "_" + deviceIoNumber, false);
                    masterPrefsEditor.apply();
                }

                break;
            // Flips the OFF execute state, its image and its stored boolean together, as for ON.
            case R.id.ListenedToOFF_SettingExecuteButton:
                if (offExecuteState) {
                    offExecuteButton.setImageResource(R.drawable.btn_conect_off);
                    offExecuteState = false;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOffExecute_" + deviceNumber + "_" + deviceIoNumber, false);
                    masterPrefsEditor.apply();
                } else {
                    offExecuteButton.setImageResource(R.drawable.btn_conect_on);
                    offExecuteState = true;

                    masterPrefsEditor.putBoolean("AllDeviceListenedToOffExecute_" + deviceNumber + "_" + deviceIoNumber, true);
                    masterPrefsEditor.apply();
                }
                break;
        }
    }

    /**
     * The view inflated from edit_name in onCreate. Only one dialog uses it at a time.
     */
    private View editNameLayout = null;

    /**
     * The OFF section title, relabelled in onCreate for gate devices.
     */
    TextView toOffTitle = null;

    /**
     * Returning false leaves every touch to the view's own handling; registering this listener has
     * no effect on behaviour.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Runs when a device spinner's selection is set, including the first selection after layout
     * and the setSelection calls in onCreate. It rebuilds the matching input spinner for that
     * device's type and then picks its entry.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Spinner on_open = null;
        int selection = 0;
        SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        if (adapterView == onServerSpinner) {

            ArrayAdapter<String> serverIoNameArrayAdapter;
            // Single-input types get a one-entry list from serverIoNamesSingle, and all other
            // types get four names.
            if (masterPrefs.getString("ServerType_" + position, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + position, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + position, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + position, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Dimmer")) {
                serverIoNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNamesSingle[position]);
            } else {
                serverIoNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNames[position]);
            }
            serverIoNameArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            onIoSpinner.setAdapter(serverIoNameArrayAdapter);

            // A single-input list always selects entry 0. Otherwise the input index decoded from
            // the stored setting is selected, even if a different device is now chosen. With
            // savedOnIoIndex "2", picking any four-input device preselects its third input.
            if (masterPrefs.getString("ServerType_" + position, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + position, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + position, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + position, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Dimmer")) {
                on_open = onIoSpinner;
                selection = 0;
            } else {
                on_open = onIoSpinner;
                selection = Integer.parseInt(savedOnIoIndex);
            }
        } else if (adapterView == offServerSpinner) {

            ArrayAdapter<String> serverIoNameArrayAdapter;
            // Same rebuild for the OFF input spinner, keyed on the position picked in the OFF
            // device spinner.
            if (masterPrefs.getString("ServerType_" + position, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + position, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + position, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + position, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Dimmer")) {
                serverIoNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNamesSingle[position]);
            } else {
                serverIoNameArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serverIoNames[position]);
            }
            serverIoNameArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            offIoSpinner.setAdapter(serverIoNameArrayAdapter);

            // Restores the OFF input selection from savedOffIoIndex, or 0 for single-input types.
            if (masterPrefs.getString("ServerType_" + position, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + position, null).equals("UniversalControl") || masterPrefs.getString("ServerType_" + position, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni") || masterPrefs.getString("ServerType_" + position, null).equals("SensorUni") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Gate_F") || masterPrefs.getString("ServerType_" + position, null).equals("PowerUni Dimmer")) {
                on_open = offIoSpinner;
                selection = 0;
            } else {
                on_open = offIoSpinner;
                selection = Integer.parseInt(savedOffIoIndex);
            }
        } else {
            // Selection events from any other adapter view are ignored.
            return;
        }
        // Setting the selection after setAdapter makes the chosen index apply to the new list, not
        // the old one.
        on_open.setSelection(selection);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Clears the flag on return from the browser, so a later exit redirects again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        suppressServiceStop = false;
    }

    /**
     * Also clears the flag, covering every route by which the activity becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        suppressServiceStop = false;
    }

    /**
     * Leaving the screen keeps DEFihomeService running. Unless suppressServiceStop is set or the
     * screen is already finishing (Back has opened the device screen), it also goes back to the
     * device's own screen and finishes this one, so this activity is not left in the back stack.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The service check and start here match onBackPressed, so DEFihomeService is kept running
        // however the screen is left.
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent serviceINT = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceINT);
            } else {
                startService(serviceINT);
            }
        }
        // isFinishing() is true after Back has already opened the device screen and called finish,
        // which stops a second device screen from being opened.
        if (!suppressServiceStop && !isFinishing()) {

            SharedPreferences masterPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
            Intent screenINT = null;
            // This chain must match the one in onBackPressed, so that Back and leaving the app
            // both open the same screen for each type.
            if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ComboCube") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W")) {
                screenINT = new Intent(this, ComboScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("RelayUni") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni")) {
                screenINT = new Intent(this, ControlUniScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("ControlCube") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") || masterPrefs.getString("ServerType_" + deviceNumber, null).equals("RelayCube")) {
                screenINT = new Intent(this, ControllerScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("SensorUni")) {
                screenINT = new Intent(this, SensorUniScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("SensorCube")) {
                screenINT = new Intent(this, SensorScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate")) {
                screenINT = new Intent(this, PowerUniGateScreen.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F")) {
                screenINT = new Intent(this, PowerUniGateFloodProof.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer")) {
                screenINT = new Intent(this, PowerUniDimmer.class);
            } else if (masterPrefs.getString("ServerType_" + deviceNumber, null).equals("UniversalControl")) {
                screenINT = new Intent(this, UniversalControl.class);
            }

            // The device number is passed under "Server NO.", the same key onBackPressed uses.
            screenINT.putExtra("Server NO.", deviceNumber);
            startActivity(screenINT);
            finish();
        }
    }

    /**
     * On a configuration change the locale is applied to the application context, not the activity
     * as in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(getApplicationContext());
    }

}

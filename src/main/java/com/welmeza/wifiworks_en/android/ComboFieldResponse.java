/*
 * Shows and edits the near-field and away-field settings of two outputs for one server, picked by
 * the "Server NO." intent extra. onCreate reads the stored power and execute values from shared
 * preferences, using keys built from the server number and a slot suffix of _0 or _1. It draws
 * each button from those values and copies them into boolean fields. onClick flips the matching
 * field, redraws that button and writes the new value back at once. The title button and Back both
 * stop DEFihomeService and return to ComboScreen with the same server number.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * The activity is its own click listener, so all nine buttons wired in onCreate are handled by the
 * one onClick, which tells them apart by view id.
 */
public class ComboFieldResponse extends Activity implements View.OnClickListener {

    private TextView comboNameText;
    private TextView toggleButton1Label;
    private TextView toggleButton2Label;

    private ImageButton combo1NearFieldButton;
    private ImageButton combo1NearFieldExecuteButton;
    private ImageButton combo1AwayFieldButton;
    private ImageButton combo1AwayFieldExecuteButton;
    private ImageButton combo2NearFieldButton;
    private ImageButton combo2NearFieldExecuteButton;
    private ImageButton combo2AwayFieldButton;
    private ImageButton combo2AwayFieldExecuteButton;

    private Button selectDeviceTitleButton;


    /**
     * These flags mirror what each button currently shows, and onClick reads them to decide which
     * way to toggle, so they must be set in step with every image change.
     */
    private boolean combo1NearFieldOn;
    private boolean combo1NearFieldExecuteOn;
    private boolean combo1AwayFieldOn;
    private boolean combo1AwayFieldExecuteOn;
    private boolean combo2NearFieldOn;
    private boolean combo2NearFieldExecuteOn;
    private boolean combo2AwayFieldOn;
    private boolean combo2AwayFieldExecuteOn;

    /**
     * Each power setting is a pair of int keys. If the On key is 1 the button shows on. Otherwise,
     * if the Off key is 1, it shows off. Anything else, such as the default -1 for a key never
     * saved, shows the unwork image. onClick always writes the pair as 1/0 or 0/1, so after the
     * first tap a slot never shows unwork again.
     */
    private int nearFieldOnSetting1;
    private int awayFieldOnSetting1;
    private int nearFieldOffSetting1;
    private int awayFieldOffSetting1;

    private int nearFieldOnSetting2;
    private int awayFieldOnSetting2;
    private int nearFieldOffSetting2;
    private int awayFieldOffSetting2;

    private String serverName = null;
    private int serverNo;
    private String switchName1;
    private String switchName2;

    /**
     * Raw execute flags as read from preferences; only onCreate uses them, to set the execute
     * buttons and the On fields below.
     */
    private boolean nearFieldExecuteState1;
    private boolean awayFieldExecuteState1;

    private boolean nearFieldExecuteState2;
    private boolean awayFieldExecuteState2;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.combo_field_response);
        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocaleHelper.apply(this);
        comboNameText = (TextView) findViewById(R.id.ComboNameText);
        toggleButton1Label = (TextView) findViewById(R.id.ComboToggleButton1Lable);
        toggleButton2Label = (TextView) findViewById(R.id.ComboToggleButton2Lable);

        combo1NearFieldButton = (ImageButton) findViewById(R.id.Combo1_NearFieldButton);
        combo1NearFieldButton.setOnClickListener(this);
        combo1AwayFieldButton = (ImageButton) findViewById(R.id.Combo1_AwayFieldButton);
        combo1AwayFieldButton.setOnClickListener(this);
        combo1NearFieldExecuteButton = (ImageButton) findViewById(R.id.Combo1_NearFieldExecuteButton);
        combo1NearFieldExecuteButton.setOnClickListener(this);
        combo1AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Combo1_AwayFieldExecuteButton);
        combo1AwayFieldExecuteButton.setOnClickListener(this);

        combo2NearFieldButton = (ImageButton) findViewById(R.id.Combo2_NearFieldButton);
        combo2NearFieldButton.setOnClickListener(this);
        combo2AwayFieldButton = (ImageButton) findViewById(R.id.Combo2_AwayFieldButton);
        combo2AwayFieldButton.setOnClickListener(this);
        combo2NearFieldExecuteButton = (ImageButton) findViewById(R.id.Combo2_NearFieldExecuteButton);
        combo2NearFieldExecuteButton.setOnClickListener(this);
        combo2AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Combo2_AwayFieldExecuteButton);
        combo2AwayFieldExecuteButton.setOnClickListener(this);

        selectDeviceTitleButton = (Button) findViewById(R.id.SelectDeviceTitle);
        selectDeviceTitleButton.setOnClickListener(this);

        // Preferences come from the static DEFihomeService.appContext, so that context must
        // already be set before this screen is created; the same store is used again in onClick.
        SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);

        Intent intent = getIntent();
        // A missing extra gives 0, so the screen then reads and writes the keys of server 0.
        serverNo = intent.getIntExtra("Server NO.", 0);
        // The name falls back to the type key and then to null. For server 3, if "ServerName_3" is
        // absent it uses "ServerType_3", and if that is absent too the title text is set to null.
        serverName = preferences.getString("ServerName_" + serverNo, preferences.getString("ServerType_" + serverNo, null));
        // The label keys have no underscore before the number and count outputs from 1, for
        // example "ServerIOName3_1" for server 3. The setting keys below count slots from 0
        // instead.
        switchName1 = preferences.getString("ServerIOName" + serverNo + "_1", getResources().getString(R.string.DefaultSwitchName_1));
        switchName2 = preferences.getString("ServerIOName" + serverNo + "_2", getResources().getString(R.string.DefaultSwitchName_2));

        // Slot 1 settings use the suffix _0 and slot 2 settings use _1. For server 2 this key is
        // "AllDeviceNearFieldOn_2_0". The default of -1 marks a value that has never been saved.
        nearFieldOnSetting1 = preferences.getInt("AllDeviceNearFieldOn_" + serverNo + "_0", -1);
        nearFieldOffSetting1 = preferences.getInt("AllDeviceNearFieldOff_" + serverNo + "_0", -1);
        awayFieldOnSetting1 = preferences.getInt("AllDeviceAwayFieldOn_" + serverNo + "_0", -1);
        awayFieldOffSetting1 = preferences.getInt("AllDeviceAwayFieldOff_" + serverNo + "_0", -1);
        nearFieldExecuteState1 = preferences.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", false);
        awayFieldExecuteState1 = preferences.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", false);

        nearFieldOnSetting2 = preferences.getInt("AllDeviceNearFieldOn_" + serverNo + "_1", -1);
        nearFieldOffSetting2 = preferences.getInt("AllDeviceNearFieldOff_" + serverNo + "_1", -1);
        awayFieldOnSetting2 = preferences.getInt("AllDeviceAwayFieldOn_" + serverNo + "_1", -1);
        awayFieldOffSetting2 = preferences.getInt("AllDeviceAwayFieldOff_" + serverNo + "_1", -1);
        nearFieldExecuteState2 = preferences.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", false);
        awayFieldExecuteState2 = preferences.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", false);

        // The On key is checked before the Off key, so if both were stored as 1 the button would
        // show on.
        if (nearFieldOnSetting1 == 1) {
            combo1NearFieldButton.setImageResource(R.drawable.btn_power_on);
            combo1NearFieldOn = true;
        } else if (nearFieldOffSetting1 == 1) {
            combo1NearFieldButton.setImageResource(R.drawable.btn_power_off);
            combo1NearFieldOn = false;
        } else {
            // The execute image set here is replaced right away by the next block, which always
            // redraws the execute button from its own stored flag.
            combo1NearFieldButton.setImageResource(R.drawable.btn_power_unwork);
            combo1NearFieldOn = false;
            combo1NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo1NearFieldExecuteOn = false;
        }

        // The execute toggle is drawn from its own boolean key whatever the power state above, so
        // it can show on while power shows unwork.
        if (nearFieldExecuteState1 == true) {
            combo1NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
            combo1NearFieldExecuteOn = true;
        } else {
            combo1NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo1NearFieldExecuteOn = false;
        }

        if (awayFieldOnSetting1 == 1) {
            combo1AwayFieldButton.setImageResource(R.drawable.btn_power_on);
            combo1AwayFieldOn = true;
        } else if (awayFieldOffSetting1 == 1) {
            combo1AwayFieldButton.setImageResource(R.drawable.btn_power_off);
            combo1AwayFieldOn = false;
        } else {
            combo1AwayFieldButton.setImageResource(R.drawable.btn_power_unwork);
            combo1AwayFieldOn = false;
            combo1AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo1AwayFieldExecuteOn = false;
        }

        if (awayFieldExecuteState1 == true) {
            combo1AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
            combo1AwayFieldExecuteOn = true;
        } else {
            combo1AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo1AwayFieldExecuteOn = false;
        }

        // Second slot, with the same three-way power rule and independent execute flag, reading
        // the _1 keys.
        if (nearFieldOnSetting2 == 1) {
            combo2NearFieldButton.setImageResource(R.drawable.btn_power_on);
            combo2NearFieldOn = true;
        } else if (nearFieldOffSetting2 == 1) {
            combo2NearFieldButton.setImageResource(R.drawable.btn_power_off);
            combo2NearFieldOn = false;
        } else {
            combo2NearFieldButton.setImageResource(R.drawable.btn_power_unwork);
            combo2NearFieldOn = false;
            combo2NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo2NearFieldExecuteOn = false;
        }

        if (nearFieldExecuteState2 == true) {
            combo2NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
            combo2NearFieldExecuteOn = true;
        } else {
            combo2NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo2NearFieldExecuteOn = false;
        }

        if (awayFieldOnSetting2 == 1) {
            combo2AwayFieldButton.setImageResource(R.drawable.btn_power_on);
            combo2AwayFieldOn = true;
        } else if (awayFieldOffSetting2 == 1) {
            combo2AwayFieldButton.setImageResource(R.drawable.btn_power_off);
            combo2AwayFieldOn = false;
        } else {
            combo2AwayFieldButton.setImageResource(R.drawable.btn_power_unwork);
            combo2AwayFieldOn = false;
            combo2AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo2AwayFieldExecuteOn = false;
        }


        if (awayFieldExecuteState2 == true) {
            combo2AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
            combo2AwayFieldExecuteOn = true;
        } else {
            combo2AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
            combo2AwayFieldExecuteOn = false;
        }

        // The title and labels are filled in last, from the values read above.
        comboNameText.setText(serverName);
        toggleButton1Label.setText(switchName1);
        toggleButton2Label.setText(switchName2);
    }

    @Override
    protected void onDestroy() {
        // Only delegates; all settings are already written when each click happens, so nothing is
        // saved here.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Stops DEFihomeService before leaving, then reopens ComboScreen for the same server
        // number. The same steps are repeated in the SelectDeviceTitle case of onClick, so any
        // change should be made in both places.
        stopService(new Intent(this, DEFihomeService.class));
        Intent intent = new Intent(this, ComboScreen.class);
        intent.putExtra("Server NO.", serverNo);
        // setFlags replaces any flags already on the intent, and the following addFlags calls add
        // to that value. With CLEAR_TOP and SINGLE_TOP, an existing ComboScreen in the task has
        // the activities above it removed and receives this intent instead of a new instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Finishing removes this screen, so it is not left behind in the back stack.
        finish();
    }

    @Override
    public void onClick(View view) {
        // The editor is opened on every click, but it is only applied inside the eight toggle
        // cases. apply updates the in-memory values at once and writes them to disk in the
        // background, so the next onCreate sees the new values.
        SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // An id not listed here falls through without writing anything.
        switch (view.getId()) {
            case R.id.Combo1_NearFieldButton:
                // A slot showing unwork has this flag false, so its first tap switches it to on
                // and writes On=1, Off=0.
                if (combo1NearFieldOn == true) {
                    combo1NearFieldOn = false;
                    combo1NearFieldButton.setImageResource(R.drawable.btn_power_off);
                    // Both keys of the pair are always written together, so that onCreate's check
                    // finds exactly one of them set to 1.
                    editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_0", 1);
                    editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_0", 0);
                } else {
                    combo1NearFieldOn = true;
                    combo1NearFieldButton.setImageResource(R.drawable.btn_power_on);
                    editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_0", 0);
                    editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_0", 1);
                }
                editor.apply();
                break;
            case R.id.Combo1_NearFieldExecuteButton:
                // Execute toggles write only their boolean key and leave the power pair unchanged.
                if (combo1NearFieldExecuteOn == true) {
                    combo1NearFieldExecuteOn = false;
                    combo1NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
                    editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", false);
                } else {
                    combo1NearFieldExecuteOn = true;
                    combo1NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
                    editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", true);
                }
                editor.apply();
                break;
            // Away field of slot 1 uses the same pairing as the near field, with the AwayField
            // keys and suffix _0.
            case R.id.Combo1_AwayFieldButton:
                if (combo1AwayFieldOn == true) {
                    combo1AwayFieldOn = false;
                    combo1AwayFieldButton.setImageResource(R.drawable.btn_power_off);
                    editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_0", 1);
                    editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_0", 0);
                } else {
                    combo1AwayFieldOn = true;
                    combo1AwayFieldButton.setImageResource(R.drawable.btn_power_on);
                    editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_0", 0);
                    editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_0", 1);
                }
                editor.apply();
                break;
            case R.id.Combo1_AwayFieldExecuteButton:
                if (combo1AwayFieldExecuteOn == true) {
                    combo1AwayFieldExecuteOn = false;
                    combo1AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
                    editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", false);
                } else {
                    combo1AwayFieldExecuteOn = true;
                    combo1AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
                    editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", true);
                }
                editor.apply();
                break;
            // From here on the cases for slot 2 repeat the slot 1 logic with the _1 suffix. Keep
            // the key strings in step with the reads in onCreate, or saved values will not be
            // found on the next open.
            case R.id.Combo2_NearFieldButton:
                if (combo2NearFieldOn == true) {
                    combo2NearFieldOn = false;
                    combo2NearFieldButton.setImageResource(R.drawable.btn_power_off);
                    editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_1", 1);
                    editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_1", 0);
                } else {
                    combo2NearFieldOn = true;
                    combo2NearFieldButton.setImageResource(R.drawable.btn_power_on);
                    editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_1", 0);
                    editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_1", 1);
                }
                editor.apply();
                break;
            case R.id.Combo2_NearFieldExecuteButton:
                if (combo2NearFieldExecuteOn == true) {
                    combo2NearFieldExecuteOn = false;
                    combo2NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
                    editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", false);
                } else {
                    combo2NearFieldExecuteOn = true;
                    combo2NearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
                    editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", true);
                }
                editor.apply();
                break;
            case R.id.Combo2_AwayFieldButton:
                if (combo2AwayFieldOn == true) {
                    combo2AwayFieldOn = false;
                    combo2AwayFieldButton.setImageResource(R.drawable.btn_power_off);
                    editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_1", 1);
                    editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_1", 0);
                } else {
                    combo2AwayFieldOn = true;
                    combo2AwayFieldButton.setImageResource(R.drawable.btn_power_on);
                    editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_1", 0);
                    editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_1", 1);
                }
                editor.apply();
                break;
            case R.id.Combo2_AwayFieldExecuteButton:
                if (combo2AwayFieldExecuteOn == true) {
                    combo2AwayFieldExecuteOn = false;
                    combo2AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
                    editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", false);
                } else {
                    combo2AwayFieldExecuteOn = true;
                    combo2AwayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
                    editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", true);
                }
                editor.apply();
                break;
            // Same exit as onBackPressed: the service is stopped, ComboScreen is brought back for
            // this server, and this activity finishes.
            case R.id.SelectDeviceTitle:
                stopService(new Intent(this, DEFihomeService.class));
                Intent intent = new Intent(this, ComboScreen.class);
                intent.putExtra("Server NO.", serverNo);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;
        }
    }
}

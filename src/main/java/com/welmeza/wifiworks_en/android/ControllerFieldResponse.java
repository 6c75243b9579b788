/*
 * Shows and edits the near-field and away-field settings of four switch channels for one server,
 * and saves each change to the shared preferences file named by DEFihomeService. onCreate reads
 * the server number from the launching intent. It then loads the switch labels and six stored
 * values per channel, keyed by that number and a channel index of 0 to 3, and paints each power
 * and execute button from them. After that, the boolean fields mirror what the buttons show, and
 * onClick flips one flag, swaps its image and writes the new state back at once. Leaving through
 * the title button or Back stops DEFihomeService and returns to ControllerScreen with the same
 * server number.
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
 * A single listener, the activity itself, serves all seventeen clickable views, and onClick tells
 * them apart by view id.
 */
public class ControllerFieldResponse extends Activity implements View.OnClickListener {
	
	private TextView controllerNameText;
    private TextView toggleButton1Label;
    private TextView toggleButton2Label;
    private TextView toggleButton3Label;
    private TextView toggleButton4Label;
    /**
     * For each channel N (1 to 4), the power buttons show on, off or unknown, and the execute
     * buttons show a two-state toggle. Channel N maps to preference index N-1.
     */
    private ImageButton control1NearFieldButton;
	private ImageButton control1NearFieldExecuteButton;
    private ImageButton control1AwayFieldButton;
    private ImageButton control1AwayFieldExecuteButton;
	private ImageButton control2NearFieldButton;
	private ImageButton control2NearFieldExecuteButton;
    private ImageButton control2AwayFieldButton;
    private ImageButton control2AwayFieldExecuteButton;
	private ImageButton control3NearFieldButton;
	private ImageButton control3NearFieldExecuteButton;
    private ImageButton control3AwayFieldButton;
    private ImageButton control3AwayFieldExecuteButton;
	private ImageButton control4NearFieldButton;
	private ImageButton control4NearFieldExecuteButton;
    private ImageButton control4AwayFieldButton;
    private ImageButton control4AwayFieldExecuteButton;
    private Button selectDeviceTitleButton;
    
    /**
     * Shown in the header. It is read from ServerName_, else from ServerType_, and is null if
     * neither key is stored.
     */
    private String serverName;
    /**
     * Selects which server's keys are read and written. Every preference key below embeds it, and
     * it is handed back to ControllerScreen on exit.
     */
    private int serverNo;
    private String switchName1, switchName2, switchName3, switchName4;
	/**
	 * Raw stored flags per channel: 1 marks that state as set and 0 as cleared. The initial -1,
	 * which is also the read default, means never stored. Only onCreate reads these.
	 */
	private int nearFieldOnValue1 = -1, nearFieldOffValue1 = -1,
			awayFieldOnValue1 = -1, awayFieldOffValue1 = -1;
	private int nearFieldOnValue2 = -1, nearFieldOffValue2 = -1,
			awayFieldOnValue2 = -1, awayFieldOffValue2 = -1;
	private int nearFieldOnValue3 = -1, nearFieldOffValue3 = -1,
			awayFieldOnValue3 = -1, awayFieldOffValue3 = -1;
	private int nearFieldOnValue4 = -1, nearFieldOffValue4 = -1,
			awayFieldOnValue4 = -1, awayFieldOffValue4 = -1;
	/**
	 * The nearFieldOn and awayFieldOn flags track whether a power button currently shows on, and
	 * the ExecuteOn flags track the toggles. onClick uses these flags, not preferences, to decide
	 * which way to flip. The ExecuteSaved flags only carry the loaded value into onCreate's
	 * painting step.
	 */
	private boolean nearFieldOn1 = false, nearFieldExecuteOn1 = false,
            awayFieldOn1 = false, awayFieldExecuteOn1 = false,
            nearFieldExecuteSaved1 = false, awayFieldExecuteSaved1 = false;
	private boolean nearFieldOn2 = false, nearFieldExecuteOn2 = false,
            awayFieldOn2 = false, awayFieldExecuteOn2 = false,
            nearFieldExecuteSaved2 = false, awayFieldExecuteSaved2 = false;
	private boolean nearFieldOn3 = false, nearFieldExecuteOn3 = false,
            awayFieldOn3 = false, awayFieldExecuteOn3 = false,
            nearFieldExecuteSaved3 = false, awayFieldExecuteSaved3 = false;
	private boolean nearFieldOn4 = false, nearFieldExecuteOn4 = false,
            awayFieldOn4 = false, awayFieldExecuteOn4 = false,
            nearFieldExecuteSaved4 = false, awayFieldExecuteSaved4 = false;
    
    /**
     * Order matters here: the layout must be set before findViewById, and the views must be found
     * before the painting blocks below touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.controller_field_response);
        // Keeps the display from sleeping while this window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	// Runs after setContentView, so the layout is already inflated when the locale is applied.
    	LocaleHelper.apply(this);
        
        controllerNameText = (TextView) findViewById(R.id.ControllerNameText);
        toggleButton1Label = (TextView) findViewById(R.id.ControllerToggleButton1Lable);
        toggleButton2Label = (TextView) findViewById(R.id.ControllerToggleButton2Lable);
        toggleButton3Label = (TextView) findViewById(R.id.ControllerToggleButton3Lable);
        toggleButton4Label = (TextView) findViewById(R.id.ControllerToggleButton4Lable);
        control1NearFieldButton = (ImageButton) findViewById(R.id.Control1_NearFieldButton);
        control1NearFieldButton.setOnClickListener(this);
        control1AwayFieldButton = (ImageButton) findViewById(R.id.Control1_AwayFieldButton);
        control1AwayFieldButton.setOnClickListener(this);
        control1NearFieldExecuteButton = (ImageButton) findViewById(R.id.Control1_NearFieldExecuteButton);
        control1NearFieldExecuteButton.setOnClickListener(this);
        control1AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Control1_AwayFieldExecuteButton);
        control1AwayFieldExecuteButton.setOnClickListener(this);
        control2NearFieldButton = (ImageButton) findViewById(R.id.Control2_NearFieldButton);
        control2NearFieldButton.setOnClickListener(this);
        control2AwayFieldButton = (ImageButton) findViewById(R.id.Control2_AwayFieldButton);
        control2AwayFieldButton.setOnClickListener(this);
        control2NearFieldExecuteButton = (ImageButton) findViewById(R.id.Control2_NearFieldExecuteButton);
        control2NearFieldExecuteButton.setOnClickListener(this);
        control2AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Control2_AwayFieldExecuteButton);
        control2AwayFieldExecuteButton.setOnClickListener(this);
        control3NearFieldButton = (ImageButton) findViewById(R.id.Control3_NearFieldButton);
        control3NearFieldButton.setOnClickListener(this);
        control3AwayFieldButton = (ImageButton) findViewById(R.id.Control3_AwayFieldButton);
        control3AwayFieldButton.setOnClickListener(this);
        control3NearFieldExecuteButton = (ImageButton) findViewById(R.id.Control3_NearFieldExecuteButton);
        control3NearFieldExecuteButton.setOnClickListener(this);
        control3AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Control3_AwayFieldExecuteButton);
        control3AwayFieldExecuteButton.setOnClickListener(this);
        control4NearFieldButton = (ImageButton) findViewById(R.id.Control4_NearFieldButton);
        control4NearFieldButton.setOnClickListener(this);
        control4AwayFieldButton = (ImageButton) findViewById(R.id.Control4_AwayFieldButton);
        control4AwayFieldButton.setOnClickListener(this);
        control4NearFieldExecuteButton = (ImageButton) findViewById(R.id.Control4_NearFieldExecuteButton);
        control4NearFieldExecuteButton.setOnClickListener(this);
        control4AwayFieldExecuteButton = (ImageButton) findViewById(R.id.Control4_AwayFieldExecuteButton);
        control4AwayFieldExecuteButton.setOnClickListener(this);
        // The title button is the in-screen way back to ControllerScreen; see its case in onClick.
        selectDeviceTitleButton = (Button) findViewById(R.id.SelectDeviceTitle);
        selectDeviceTitleButton.setOnClickListener(this);
        
        // Reads the same preferences file that onClick writes, through DEFihomeService's static
        // context, so both sides use one store.
        SharedPreferences  prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        
        Intent intent = getIntent();
        // A missing extra falls back to server 0.
        serverNo = intent.getIntExtra("Server NO.", 0);
        // The nested getString runs first, so ServerType_ is read on every call, even when
        // ServerName_ exists.
        serverName= prefs.getString("ServerName_" + serverNo, prefs.getString("ServerType_" + serverNo, null)); 
        // A label falls back to the bundled default string when none is stored. This key uses the
        // 1-based channel number with no underscore before the server number; for example, server
        // 2, channel 1 gives ServerIOName2_1.
        switchName1 = prefs.getString("ServerIOName" + serverNo + "_1", getResources().getString(R.string.DefaultSwitchName_1));
        switchName2 = prefs.getString("ServerIOName" + serverNo + "_2", getResources().getString(R.string.DefaultSwitchName_2));
        switchName3 = prefs.getString("ServerIOName" + serverNo + "_3", getResources().getString(R.string.DefaultSwitchName_3));
        switchName4 = prefs.getString("ServerIOName" + serverNo + "_4", getResources().getString(R.string.DefaultSwitchName_4));
		// Channel 1 uses index 0 in these keys; for example, server 2 reads
		// AllDeviceNearFieldOn_2_0. An unstored int reads as -1.
		nearFieldOnValue1 = prefs
				.getInt("AllDeviceNearFieldOn_" + serverNo + "_0", -1);
		nearFieldOffValue1 = prefs.getInt("AllDeviceNearFieldOff_" + serverNo+ "_0", -1);
		awayFieldOnValue1 = prefs
				.getInt("AllDeviceAwayFieldOn_" + serverNo + "_0", -1);
		awayFieldOffValue1 = prefs.getInt("AllDeviceAwayFieldOff_" + serverNo+ "_0", -1);
		// Execute flags are stored as booleans, unlike the int power pairs, and default to false
		// when absent.
		nearFieldExecuteSaved1 = prefs.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", false);
		awayFieldExecuteSaved1 = prefs.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", false);

		// Channel 2 uses index 1 with the same key pattern.
		nearFieldOnValue2 = prefs
				.getInt("AllDeviceNearFieldOn_" + serverNo + "_1", -1);
		nearFieldOffValue2 = prefs.getInt("AllDeviceNearFieldOff_" + serverNo+ "_1", -1);
		awayFieldOnValue2 = prefs
				.getInt("AllDeviceAwayFieldOn_" + serverNo + "_1", -1);
		awayFieldOffValue2 = prefs.getInt("AllDeviceAwayFieldOff_" + serverNo+ "_1", -1);
		nearFieldExecuteSaved2 = prefs.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", false);
		awayFieldExecuteSaved2 = prefs.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", false);

		// Channel 3 uses index 2.
		nearFieldOnValue3 = prefs
				.getInt("AllDeviceNearFieldOn_" + serverNo + "_2", -1);
		nearFieldOffValue3 = prefs.getInt("AllDeviceNearFieldOff_" + serverNo+ "_2", -1);
		awayFieldOnValue3 = prefs
				.getInt("AllDeviceAwayFieldOn_" + serverNo + "_2", -1);
		awayFieldOffValue3 = prefs.getInt("AllDeviceAwayFieldOff_" + serverNo+ "_2", -1);
		nearFieldExecuteSaved3 = prefs.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_2", false);
		awayFieldExecuteSaved3 = prefs.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_2", false);
		
		// Channel 4 uses index 3.
		nearFieldOnValue4 = prefs
				.getInt("AllDeviceNearFieldOn_" + serverNo + "_3", -1);
		nearFieldOffValue4 = prefs.getInt("AllDeviceNearFieldOff_" + serverNo+ "_3", -1);
		awayFieldOnValue4 = prefs
				.getInt("AllDeviceAwayFieldOn_" + serverNo + "_3", -1);
		awayFieldOffValue4 = prefs.getInt("AllDeviceAwayFieldOff_" + serverNo+ "_3", -1);
		nearFieldExecuteSaved4 = prefs.getBoolean("AllDeviceNearFieldExecute_" + serverNo + "_3", false);
		awayFieldExecuteSaved4 = prefs.getBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_3", false);

		// The On value is checked first, so it wins if both values are 1. The button falls to the
		// unknown image when neither value is 1, which covers a never-stored channel (-1, -1) and
		// a 0/0 pair. Example: On=0 and Off=1 give the off image with nearFieldOn1 false.
		if (nearFieldOnValue1 == 1) {
			control1NearFieldButton.setImageResource(R.drawable.btn_power_on);
			nearFieldOn1 = true;
		} else if (nearFieldOffValue1 == 1) {
			control1NearFieldButton.setImageResource(R.drawable.btn_power_off);
			nearFieldOn1 = false;
		} else {
			control1NearFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			nearFieldOn1 = false;
			// This reset does not last, because the next block sets the execute image and flag
			// from the saved value in every case.
			control1NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn1 = false;
		}
		// The execute toggle is painted independently of the power state, so it can show on beside
		// an unknown power button.
		if (nearFieldExecuteSaved1) {
			control1NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			nearFieldExecuteOn1 = true;
		} else {
			control1NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn1 = false;
		}
		
		// The away-field pair of channel 1 follows the same rules as the near-field pair above.
		if (awayFieldOnValue1 == 1) {
			control1AwayFieldButton.setImageResource(R.drawable.btn_power_on);
			awayFieldOn1 = true;
		} else if (awayFieldOffValue1 == 1) {
			control1AwayFieldButton.setImageResource(R.drawable.btn_power_off);
			awayFieldOn1 = false;
		} else {
			control1AwayFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			awayFieldOn1 = false;
			control1AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn1 = false;
		}
		if (awayFieldExecuteSaved1) {
			control1AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			awayFieldExecuteOn1 = true;
		} else {
			control1AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn1 = false;
		}
		
		// Channel 2 repeats the channel 1 painting with its own fields and buttons.
		if (nearFieldOnValue2 == 1) {
			control2NearFieldButton.setImageResource(R.drawable.btn_power_on);
			nearFieldOn2 = true;
		} else if (nearFieldOffValue2 == 1) {
			control2NearFieldButton.setImageResource(R.drawable.btn_power_off);
			nearFieldOn2 = false;
		} else {
			control2NearFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			nearFieldOn2 = false;
			control2NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn2 = false;
		}
		if (nearFieldExecuteSaved2) {
			control2NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			nearFieldExecuteOn2 = true;
		} else {
			control2NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn2 = false;
		}
		
		if (awayFieldOnValue2 == 1) {
			control2AwayFieldButton.setImageResource(R.drawable.btn_power_on);
			awayFieldOn2 = true;
		} else if (awayFieldOffValue2 == 1) {
			control2AwayFieldButton.setImageResource(R.drawable.btn_power_off);
			awayFieldOn2 = false;
		} else {
			control2AwayFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			awayFieldOn2 = false;
			control2AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn2 = false;
		}
		if (awayFieldExecuteSaved2) {
			control2AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			awayFieldExecuteOn2 = true;
		} else {
			control2AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn2 = false;
		}
		
		// Channel 3 repeats the same painting.
		if (nearFieldOnValue3 == 1) {
			control3NearFieldButton.setImageResource(R.drawable.btn_power_on);
			nearFieldOn3 = true;
		} else if (nearFieldOffValue3 == 1) {
			control3NearFieldButton.setImageResource(R.drawable.btn_power_off);
			nearFieldOn3 = false;
		} else {
			control3NearFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			nearFieldOn3 = false;
			control3NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn3 = false;
		}
		if (nearFieldExecuteSaved3) {
			control3NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			nearFieldExecuteOn3 = true;
		} else {
			control3NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn3 = false;
		}
		
		if (awayFieldOnValue3 == 1) {
			control3AwayFieldButton.setImageResource(R.drawable.btn_power_on);
			awayFieldOn3 = true;
		} else if (awayFieldOffValue3 == 1) {
			control3AwayFieldButton.setImageResource(R.drawable.btn_power_off);
			awayFieldOn3 = false;
		} else {
			control3AwayFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			awayFieldOn3 = false;
			control3AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn3 = false;
		}
		if (awayFieldExecuteSaved3) {
			control3AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			awayFieldExecuteOn3 = true;
		} else {
			control3AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn3 = false;
		}
		
		// Channel 4 repeats the same painting.
		if (nearFieldOnValue4 == 1) {
			control4NearFieldButton.setImageResource(R.drawable.btn_power_on);
			nearFieldOn4 = true;
		} else if (nearFieldOffValue4 == 1) {
			control4NearFieldButton.setImageResource(R.drawable.btn_power_off);
			nearFieldOn4 = false;
		} else {
			control4NearFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			nearFieldOn4 = false;
			control4NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn4 = false;
		}
		if (nearFieldExecuteSaved4) {
			control4NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			nearFieldExecuteOn4 = true;
		} else {
			control4NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			nearFieldExecuteOn4 = false;
		}
		
		if (awayFieldOnValue4 == 1) {
			control4AwayFieldButton.setImageResource(R.drawable.btn_power_on);
			awayFieldOn4 = true;
		} else if (awayFieldOffValue4 == 1) {
			control4AwayFieldButton.setImageResource(R.drawable.btn_power_off);
			awayFieldOn4 = false;
		} else {
			control4AwayFieldButton
					.setImageResource(R.drawable.btn_power_unwork);
			awayFieldOn4 = false;
			control4AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn4 = false;
		}
		if (awayFieldExecuteSaved4) {
			control4AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			awayFieldExecuteOn4 = true;
		} else {
			control4AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			awayFieldExecuteOn4 = false;
		}

        // Labels are set once the views are found. A null serverName leaves the header text empty.
        controllerNameText.setText(serverName);
        toggleButton1Label.setText(switchName1);
        toggleButton2Label.setText(switchName2);
        toggleButton3Label.setText(switchName3);
        toggleButton4Label.setText(switchName4);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
		// Uses the application context, unlike onCreate, which passes this activity.
		LocaleHelper.apply(getApplicationContext());

    }

	/**
	 * Each power case writes both its On and Off keys as a complementary 1/0 pair, so onCreate
	 * finds exactly one of them set to 1. Each execute case writes one boolean. Changes are queued
	 * with apply, which returns before the disk write completes.
	 */
	@Override
	public void onClick(View v) {
        Intent intent;
        // A fresh editor is made on every click, and only the matching case writes through it.
        SharedPreferences  prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
		
		// View ids from R serve as case labels, and any id without a case, such as an unlisted
		// view, reaches default and does nothing.
		switch (v.getId()) {

        case R.id.Control1_NearFieldButton:
        	// Example: from the unknown image (flag false), a click writes Off=0 and On=1 and
        	// shows the on image. A second click writes Off=1 and On=0 and shows off.
        	if (nearFieldOn1) {
        		nearFieldOn1 = false;
    			control1NearFieldButton
    					.setImageResource(R.drawable.btn_power_off);
    			// Key index 0 is channel 1, and serverNo picks the server; for example, server 2
    			// writes AllDeviceNearFieldOff_2_0.
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_0", 1);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_0", 0);
    			editor.apply();
    		} else {
    			nearFieldOn1 = true;
    			control1NearFieldButton
    					.setImageResource(R.drawable.btn_power_on);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_0", 0);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_0", 1);
    			editor.apply();
    		}
            break;
		// The away-field power of channel 1 uses the AllDeviceAwayField keys but otherwise matches
		// the near-field case.
		case R.id.Control1_AwayFieldButton:
			if (awayFieldOn1) {
				awayFieldOn1 = false;
				control1AwayFieldButton
						.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_0", 1);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_0", 0);
				editor.apply();
			} else {
				awayFieldOn1 = true;
				control1AwayFieldButton
						.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_0", 0);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_0", 1);
				editor.apply();
			}
			break;
    // Execute toggles flip only their own flag and key; they neither check nor change the power
    // state of the same field.
    case R.id.Control1_NearFieldExecuteButton:
        if (nearFieldExecuteOn1) {
        	nearFieldExecuteOn1 = false;
        	control1NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			// Stored as a boolean key, which onCreate reads back into nearFieldExecuteSaved1.
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", false);
			editor.apply();
		} else {
			nearFieldExecuteOn1 = true;
			control1NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_0", true);
			editor.apply();
		}
        break;
    // The away-field execute toggle of channel 1 has the same shape, with the
    // AllDeviceAwayFieldExecute key.
    case R.id.Control1_AwayFieldExecuteButton:
        if (awayFieldExecuteOn1) {
        	awayFieldExecuteOn1 = false;
			control1AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", false);
			editor.apply();
		} else {
			awayFieldExecuteOn1 = true;
			control1AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_0", true);
			editor.apply();
		}
        break;
        // Channel 2 cases mirror channel 1 with key index 1.
        case R.id.Control2_NearFieldButton:
        	if (nearFieldOn2) {
        		nearFieldOn2 = false;
    			control2NearFieldButton
    					.setImageResource(R.drawable.btn_power_off);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_1", 1);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_1", 0);
    			editor.apply();
    		} else {
    			nearFieldOn2 = true;
    			control2NearFieldButton
    					.setImageResource(R.drawable.btn_power_on);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_1", 0);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_1", 1);
    			editor.apply();
    		}
            break;
		case R.id.Control2_AwayFieldButton:
			if (awayFieldOn2) {
				awayFieldOn2 = false;
				control2AwayFieldButton
						.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_1", 1);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_1", 0);
				editor.apply();
			} else {
				awayFieldOn2 = true;
				control2AwayFieldButton
						.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_1", 0);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_1", 1);
				editor.apply();
			}
			break;
    case R.id.Control2_NearFieldExecuteButton:
        if (nearFieldExecuteOn2) {
        	nearFieldExecuteOn2 = false;
        	control2NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", false);
			editor.apply();
		} else {
			nearFieldExecuteOn2 = true;
			control2NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_1", true);
			editor.apply();
		}
        break;
    case R.id.Control2_AwayFieldExecuteButton:
        if (awayFieldExecuteOn2) {
        	awayFieldExecuteOn2 = false;
			control2AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", false);
			editor.apply();
		} else {
			awayFieldExecuteOn2 = true;
			control2AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_1", true);
			editor.apply();
		}
        break;
        // Channel 3 cases use key index 2.
        case R.id.Control3_NearFieldButton:
        	if (nearFieldOn3) {
        		nearFieldOn3 = false;
    			control3NearFieldButton
    					.setImageResource(R.drawable.btn_power_off);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_2", 1);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_2", 0);
    			editor.apply();
    		} else {
    			nearFieldOn3 = true;
    			control3NearFieldButton
    					.setImageResource(R.drawable.btn_power_on);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_2", 0);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_2", 1);
    			editor.apply();
    		}
            break;
		case R.id.Control3_AwayFieldButton:
			if (awayFieldOn3) {
				awayFieldOn3 = false;
				control3AwayFieldButton
						.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_2", 1);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_2", 0);
				editor.apply();
			} else {
				awayFieldOn3 = true;
				control3AwayFieldButton
						.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_2", 0);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_2", 1);
				editor.apply();
			}
			break;
    case R.id.Control3_NearFieldExecuteButton:
        if (nearFieldExecuteOn3) {
        	nearFieldExecuteOn3 = false;
        	control3NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_2", false);
			editor.apply();
		} else {
			nearFieldExecuteOn3 = true;
			control3NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_2", true);
			editor.apply();
		}
        break;
    case R.id.Control3_AwayFieldExecuteButton:
        if (awayFieldExecuteOn3) {
        	awayFieldExecuteOn3 = false;
			control3AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_2", false);
			editor.apply();
		} else {
			awayFieldExecuteOn3 = true;
			control3AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_2", true);
			editor.apply();
		}
        break;
        // Channel 4 cases use key index 3.
        case R.id.Control4_NearFieldButton:
        	if (nearFieldOn4) {
        		nearFieldOn4 = false;
    			control4NearFieldButton
    					.setImageResource(R.drawable.btn_power_off);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_3", 1);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_3", 0);
    			editor.apply();
    		} else {
    			nearFieldOn4 = true;
    			control4NearFieldButton
    					.setImageResource(R.drawable.btn_power_on);
    			editor.putInt("AllDeviceNearFieldOff_" + serverNo + "_3", 0);
    			editor.putInt("AllDeviceNearFieldOn_" + serverNo + "_3", 1);
    			editor.apply();
    		}
            break;
		case R.id.Control4_AwayFieldButton:
			if (awayFieldOn4) {
				awayFieldOn4 = false;
				control4AwayFieldButton
						.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_3", 1);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_3", 0);
				editor.apply();
			} else {
				awayFieldOn4 = true;
				control4AwayFieldButton
						.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceAwayFieldOff_" + serverNo + "_3", 0);
				editor.putInt("AllDeviceAwayFieldOn_" + serverNo + "_3", 1);
				editor.apply();
			}
			break;
    case R.id.Control4_NearFieldExecuteButton:
        if (nearFieldExecuteOn4) {
        	nearFieldExecuteOn4 = false;
        	control4NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_3", false);
			editor.apply();
		} else {
			nearFieldExecuteOn4 = true;
			control4NearFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceNearFieldExecute_" + serverNo + "_3", true);
			editor.apply();
		}
        break;
    case R.id.Control4_AwayFieldExecuteButton:
        if (awayFieldExecuteOn4) {
        	awayFieldExecuteOn4 = false;
			control4AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_off);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_3", false);
			editor.apply();
		} else {
			awayFieldExecuteOn4 = true;
			control4AwayFieldExecuteButton
					.setImageResource(R.drawable.btn_toogle_on);
			editor.putBoolean("AllDeviceAwayFieldExecute_" + serverNo + "_3", true);
			editor.apply();
		}
        break;
        // Takes the same exit path as onBackPressed: it stops the service, returns to
        // ControllerScreen for this server and closes this activity.
        case R.id.SelectDeviceTitle:
            // The service is stopped before navigating away. stopService on a service that is not
            // running has no effect.
            stopService(new Intent(this, DEFihomeService.class));
            intent = new Intent(ControllerFieldResponse.this, ControllerScreen.class);
            intent.putExtra("Server NO.", serverNo);
		    // setFlags replaces any earlier flags, so it must come before the addFlags calls.
		    // CLEAR_TOP with SINGLE_TOP makes an existing ControllerScreen in this task receive
		    // the intent rather than be recreated, and activities above it are removed.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // finish closes this screen, so Back from ControllerScreen does not return to it.
            finish();
		// The title case has no break, so execution falls through into default, which only breaks.
		default:
			break;

		}
	}
    
	/**
	 * Adds nothing beyond the base class; nothing is released or saved here.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Replaces the default Back handling entirely, since super is not called; the same
     * stop-service-and-return steps as the title button run instead.
     */
    @Override
    public void onBackPressed() {
   		// Stopping the service comes first, as in the title button case.
   		stopService(new Intent(this, DEFihomeService.class));
    	Intent intent = new Intent(ControllerFieldResponse.this, ControllerScreen.class);  
    	intent.putExtra("Server NO.", serverNo);
    	// The flags match the title button path, so both exits reach ControllerScreen the same
    	// way.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(intent);
    	// finish follows startActivity, so this activity leaves the back stack.
    	finish();
    }  
}

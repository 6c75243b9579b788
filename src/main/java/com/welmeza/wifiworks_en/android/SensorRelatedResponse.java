/*
 * Lets the user set, for one input of one device, what another station's output should do when
 * that input turns on and when it turns off, which camera is linked to each case, and whether a
 * picture is taken. onCreate reads the station list and saved settings from the shared preferences
 * named by DEFihomeService, fills the spinners and result labels, and inflates a reusable
 * text-edit view. The click, checkbox and item-selected callbacks then write each change straight
 * back to those preferences. A saved response is a short digit string (method, IO position,
 * station index) or "NULL", and its parsed parts also restore the IO and method spinners whenever
 * a station is selected. Leaving by Back or by stopping starts the background service if it is not
 * running and reopens the device's own screen, chosen from its stored type.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * The activity is its own listener for clicks, station selections, touches and checkbox changes,
 * so each callback tells the source apart by comparing the view itself or its id.
 */
public class SensorRelatedResponse extends Activity implements View.OnClickListener
,OnItemSelectedListener, OnTouchListener, OnCheckedChangeListener{

	/************************************/    /************************************/
	/* Statements for screen components */    /* Statements for screen components */
	/************************************/    /************************************/
	
	private RelativeLayout wholeScreenLayout;

	/**
	 * Opens the help page; pressing it sets helperOpened so that onStop does not redirect to the
	 * device screen while the browser is in front.
	 */
	private ImageButton helperButton;

	/**
	 * Heading for the input being configured: a station name, a station and IO name, or a station
	 * name followed by the temperature label.
	 */
	private TextView sensorNameView;
	/**
	 * In temperature mode (deviceIoNumber 4) these titles are rewritten to show the upper and
	 * lower limits; otherwise they keep the text from the layout.
	 */
	private TextView whenOnTitleView;
	private TextView whenOffTitleView;
	/**
	 * The on-case row: station, IO and method spinners, a check button that validates and saves
	 * the choice, an execute toggle and a label that shows the saved result.
	 */
	private Spinner whenOnStationSpinner,whenOnIoSpinner,whenOnMethodSpinner;
	private Button whenOnCheckButton; private ImageButton whenOnExecuteButton; private TextView whenOnResultText;
	/**
	 * The off-case row, built and handled exactly like the on-case row but stored under the
	 * WhenOFF and WhenOffExecute keys.
	 */
	private Spinner whenOffStationSpinner,whenOffIoSpinner,whenOffMethodSpinner;
	private Button whenOffCheckButton; private ImageButton whenOffExecuteButton; private TextView whenOffResultText;
	
	/**************************************/    /**************************************/
	/* Statements for screen components   */    /* Statements for screen components   */
	/**************************************/    /**************************************/
		
	/***********************************/    /***********************************/
	/* Statements for other components */    /* Statements for other components */
	/***********************************/    /***********************************/  	
	
	String[] cameraNames;
	
	// common ones
	private String[] serverNames;
	/**
	 * ioNames holds four IO labels per station, indexed [station][io]. ioNameDefaults holds one
	 * label per station, but it is filled only for the six station types listed in onCreate's
	 * loop, and onItemSelected reads it only for those same types.
	 */
	private String[][] ioNames, ioNameDefaults;
	/**
	 * Read from NumberOfServers; every per-station array gets serverCount + 1 rows, so valid
	 * station indexes run from 0 to serverCount inclusive.
	 */
	private int serverCount;
	/**
	 * Both come from intent extras and are the suffix of most preference keys, for example
	 * AllDeviceRelatedIO_WhenON_3_1 for device 3, IO 1.
	 */
	private int deviceNumber;
	/**
	 * Values 0 to 3 select an IO of the device; 4 switches the screen to temperature mode, with
	 * other titles and the UpperLimit/LowerLimit picture keys.
	 */
	private int deviceIoNumber;

	/**
	 * Spinner positions captured when a check button is pressed; the station index is also the n
	 * in the ServerType_n and ServerName_n keys.
	 */
	private int whenOnServerIndex = 0; private int whenOnIoIndex = 0; private int whenOnMethodIndex = 0;
	private int whenOffServerIndex = 0; private int whenOffIoIndex = 0; private int whenOffMethodIndex = 0;

	private int upperTempLimit,lowerTempLimit;
	
	/**
	 * The raw saved strings for both cases, either "NULL" or a code like "125" (method 1, IO 2,
	 * station 5).
	 */
	private String whenOnSavedSetting, whenOffSavedSetting; 
	/**
	 * Parsed parts of the saved strings. They start as "0" so that onItemSelected can parse them
	 * even when nothing has been saved.
	 */
	private String whenOnServerSaved="0", whenOnIoSaved="0", whenOnMethodSaved="0";
	private String whenOffServerSaved="0", whenOffIoSaved="0", whenOffMethodSaved="0";
	
	/**
	 * Boxed Booleans that are assigned in onCreate before any click can read them; the State pair
	 * tracks the toggle on screen and the Saved pair holds what was read at start.
	 */
	private Boolean whenOnExecuteState, whenOnExecuteSaved,
					whenOffExecuteState, whenOffExecuteSaved;
	
	/**
	 * True while the help page is open; onStart and onRestart reset it so the next stop redirects
	 * again.
	 */
	private boolean helperOpened=false;
	
	Button abnormalCameraButton=null, normalCameraButton=null;
	TextView abnormalCameraText=null, normalCameraText=null;
	/**
	 * Stored camera indexes: -1 means none, and any other value n refers to the camera named by
	 * the CameraName_n key.
	 */
	int abnormalCameraIndex=-1, normalCameraIndex=-1;
	/**
	 * Shared by each camera dialog and its callbacks: it holds the list position while the dialog
	 * is built, then the stored-form index (list position minus 1) that OK saves.
	 */
	int selectedCameraIndex=0;
	
	Button advancedButton = null;
	/**
	 * One inflated view reused by every text dialog of the advanced button; it must be detached
	 * from one dialog before the next can attach it.
	 */
	private View editNameView=null;

	/**
	 * The two take-picture checkboxes; their state is saved per device, not per IO, except that
	 * temperature mode uses separate keys.
	 */
	CheckBox takePictureAbnormalCheck=null, takePictureNormalCheck=null;
	
	/**
	 * Scans the services reported by ActivityManager and returns true on the first one whose class
	 * name equals serviceClass's name, false if none matches.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
			manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	public void onBackPressed() {
		// Makes sure the background service runs before this screen goes away; from API level 26 a
		// service started this way must be started with startForegroundService.
		if(!isServiceRunning(DEFihomeService.class)){
			Intent intent=new Intent(SensorRelatedResponse.this,DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(intent);
			else startService(intent);
		}
		// Preferences are always read through DEFihomeService.appContext and prefsName, the same
		// store the rest of this screen writes.
		SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		Intent intent = null;
		
		// Chooses the device's own screen by matching its stored ServerType_ string exactly
		// against each group of type names in turn; the first matching branch wins.
		if(pref.getString("ServerType_"+deviceNumber,null).equals("ComboCube")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-2P")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-2W"))		    		 		
       	    intent=new Intent(SensorRelatedResponse.this,ComboScreen.class);       	    
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("ControlUni")||pref.getString("ServerType_"+deviceNumber,null).equals("RelayUni")||pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni"))
        	intent=new Intent(SensorRelatedResponse.this,ControlUniScreen.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("ControlCube")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-4P")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-4W")||pref.getString("ServerType_"+deviceNumber,null).equals("RelayCube"))
        	intent=new Intent(SensorRelatedResponse.this,ControllerScreen.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("SensorUni"))
        	intent=new Intent(SensorRelatedResponse.this,SensorUniScreen.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("SensorCube"))
        	intent=new Intent(SensorRelatedResponse.this,SensorScreen.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Gate"))
        	intent=new Intent(SensorRelatedResponse.this,PowerUniGateScreen.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Gate_F"))
        	intent=new Intent(SensorRelatedResponse.this,PowerUniGateFloodProof.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Dimmer"))
        	intent=new Intent(SensorRelatedResponse.this,PowerUniDimmer.class);
        else if(pref.getString("ServerType_"+deviceNumber,null).equals("UniversalControl"))
        	intent=new Intent(SensorRelatedResponse.this,UniversalControl.class);
        
        // The device screen receives the device number under the extra "Server NO.".
        intent.putExtra("Server NO.", deviceNumber);
		startActivity(intent);
		// Finishing here also makes isFinishing() true, which is what keeps onStop from starting
		// the same screen a second time.
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox saves its new state at once; the key depends on temperature mode, for
		// example AbnormalTakePicture_3 for device 3 normally but UpperLimitTakePicture_3 when
		// deviceIoNumber is 4.
		SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		Editor e=pref.edit();
		// Events from any other button return early at default, so nothing is applied for them.
		switch (buttonView.getId()) {
		case R.id.TakePictureWhenAbnormalSwitch:
			if(isChecked){
				// Temperature mode maps the abnormal checkbox to the upper-limit picture key.
				if(deviceIoNumber==4)
					e.putBoolean("UpperLimitTakePicture_"+deviceNumber, true);
				else
					e.putBoolean("AbnormalTakePicture_"+deviceNumber, true);
			}
			else{
					// Unchecking writes false rather than removing the key, so a later read gets
					// false either way.
					if(deviceIoNumber==4)
						e.putBoolean("UpperLimitTakePicture_"+deviceNumber, false);
					else
						e.putBoolean("AbnormalTakePicture_"+deviceNumber, false);
					
			}
			break;
		// The normal checkbox maps to the lower-limit key in temperature mode and to
		// NormalTakePicture_ otherwise.
		case R.id.TakePictureWhenNormalSwitch:	
			if(isChecked){
				if(deviceIoNumber==4)
					e.putBoolean("LowerLimitTakePicture_"+deviceNumber, true);
				else
					e.putBoolean("NormalTakePicture_"+deviceNumber, true);
			}
			else{
				if(deviceIoNumber==4)
					e.putBoolean("LowerLimitTakePicture_"+deviceNumber, false);
				else
					e.putBoolean("NormalTakePicture_"+deviceNumber, false);
			}
			break;
		default:
			return;
		}
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		e.apply();
	}
	
	@Override
	public void onClick(View v) {
		// Each branch either saves directly through e or builds a dialog; a built dialog is shown
		// once, after the switch.
		SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
		Editor e=pref.edit();
		// Set by any of the three validation checks when the chosen station and IO cannot be used;
		// the save step then stores "NULL" instead of a code.
		boolean test = false;
		AlertDialog.Builder dialog = null;
		
		switch(v.getId()){
		// The advanced button offers two choices: the positive button edits the free text for the
		// abnormal case (NextDeviceResponseWhenOn_), the negative button the one for the normal
		// case (NextDeviceResponseWhenOff_).
		case R.id.AdvancedSensorRelatedResponse:
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
			.setCancelable(true)
			.setIcon(R.drawable.appicon)
			.setTitle(getResources().getString(R.string.EditRelateControl))
			.setPositiveButton(getResources().getString(R.string.WhenAbnormal), new OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each inner dialog reads fresh preferences, and its final editor is used
					// later by the OK handler.
					SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
					final Editor e=pref.edit();
				
					// The shared editNameView is prefilled with the saved text for this case, or
					// an empty string when none is saved.
					final EditText nameEdit = (EditText) editNameView.findViewById(R.id.NameEditText);
					nameEdit.setText(pref.getString("NextDeviceResponseWhenOn_"+deviceNumber, ""));
					String showName=pref.getString("NextDeviceResponseWhenOn_"+deviceNumber, "");
					
					// Not cancelable, so the dialog only closes through one of its two buttons,
					// and both of them detach editNameView for the next dialog.
					new AlertDialog.Builder(new ContextThemeWrapper(SensorRelatedResponse.this,R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.WhenAbnormal)
					.setView(editNameView)
					.setPositiveButton(R.string.check, new OnClickListener(){

						// OK saves the typed text as is (an empty field stores an empty string),
						// then removes editNameView from the dialog's layout, since a view can
						// only have one parent.
						@Override
						public void onClick(DialogInterface dialog, int which) {
								e.putString("NextDeviceResponseWhenOn_"+deviceNumber, nameEdit.getText().toString());
								e.apply();
							
							((ViewGroup)editNameView.getParent()).removeView(editNameView);	
						}
					})
					.setNegativeButton(R.string.Cancel, new OnClickListener(){
						// Cancel keeps the saved text and only detaches editNameView.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ViewGroup)editNameView.getParent()).removeView(editNameView);
						}
					})
					.show();
					
				}
			
			})
			.setNegativeButton(getResources().getString(R.string.WhenNormal), new OnClickListener(){

				// Same flow as the abnormal case, on the WhenOff text key.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
					final Editor e=pref.edit();
				
					final EditText nameEdit = (EditText) editNameView.findViewById(R.id.NameEditText);
					// Prefill from the normal-case key; without it the field would still show text
					// from the last dialog.
					nameEdit.setText(pref.getString("NextDeviceResponseWhenOff_"+deviceNumber, ""));
					
					new AlertDialog.Builder(new ContextThemeWrapper(SensorRelatedResponse.this,R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.WhenNormal)
					.setView(editNameView)
					.setPositiveButton(R.string.check, new OnClickListener(){

						// Saves the normal-case text, then detaches the shared view.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							e.putString("NextDeviceResponseWhenOff_"+deviceNumber, nameEdit.getText().toString());
							e.apply();
							((ViewGroup)editNameView.getParent()).removeView(editNameView);
						}
	
					})
					.setNegativeButton(R.string.Cancel, new OnClickListener(){
	
						// Cancel only detaches editNameView so it can be reused.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ViewGroup)editNameView.getParent()).removeView(editNameView);	
						}
					})
					.show();
				}

			});			
			
			break;
		// The flag must be set before the browser covers this screen, otherwise onStop would open
		// the device screen and finish this one.
		case R.id.Helper:
			helperOpened=true;
			Uri uri = Uri.parse("http://www.device-maker.example/cht/reservation.php?s=7");
	        // Opens the help page with ACTION_VIEW, so whichever app handles the link is started.
	        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		// Validates the off-case choice from the current spinner positions and then saves it; the
		// IO and method spinners are read only here, not when they change.
		case R.id.RelatedWhenOFF_SettingCheck:
			whenOffServerIndex=whenOffStationSpinner.getSelectedItemPosition();
			whenOffIoIndex=whenOffIoSpinner.getSelectedItemPosition();
			// All three checks below run one after another, and any of them can set test.
			test = false;
			// A station of the type tested here cannot be a target at IO position 0; a toast
			// centered on the screen explains the rejection.
			if (pref.getString("ServerType_" + whenOffServerIndex, null).equals("SensorUni")&& (whenOffIoIndex == 0)){
				Toast AreaInformation = Toast.makeText(this,
						getResources().getString(R.string.ChooseRelatedWithSensorInvalid),
						Toast.LENGTH_SHORT);
				int xOffset = 0, yOffset = 0;
				AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset,
						yOffset);
				AreaInformation.show();
				test = true;
			}
			// For the three types tested here, IO positions 2 and 3 are rejected; positions 0 and
			// 1 pass.
			if (pref.getString("ServerType_" + whenOffServerIndex, null).equals("ComboCube")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("Wallembedded-2P")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("Wallembedded-2W")){
				if(whenOffIoIndex == 2||whenOffIoIndex == 3){
					Toast AreaInformation = Toast.makeText(this, 
			        		getResources().getString(R.string.ChooseRelatedWithSensorInvalid),
			        		Toast.LENGTH_SHORT);
			        int xOffset=0, yOffset=0;
			        AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset, yOffset);
			        AreaInformation.show();
					test=true;
		        }
			}
			// For this type positions 0 to 3 are all rejected, which covers every entry of its
			// four-name IO list.
			if (pref.getString("ServerType_" + whenOffServerIndex, null).equals(
					"SensorCube")) {
				if (whenOffIoIndex == 0 || whenOffIoIndex == 1
						|| whenOffIoIndex == 2 || whenOffIoIndex == 3) {
					Toast AreaInformation = Toast.makeText(this,
							getResources().getString(R.string.ChooseRelatedWithSensorInvalid),
							Toast.LENGTH_SHORT);
					int xOffset = 0, yOffset = 0;
					AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset,
							yOffset);
					AreaInformation.show();
					test = true;
				}
			}
			// Method position 0 is saved with a leading "0", every other position with a leading
			// "1".
			whenOffMethodIndex=whenOffMethodSpinner.getSelectedItemPosition();
			if(whenOffMethodIndex==0){
				if(!test){
					// The saved code is method digit, IO digit, then the station index: method 0,
					// IO 1, station 12 gives "0112". Only the station may have more than one
					// digit, because onCreate parses it from position 2 to the end.
					e.putString("AllDeviceRelatedIO_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, "0"+Integer.toString(whenOffIoIndex)+Integer.toString(whenOffServerIndex));
					e.apply();
					// Result label: the four types tested here show only the station name with the
					// off text, the two in the next test show the lock text, and the rest add "-"
					// and the IO name.
					if(pref.getString("ServerType_" + whenOffServerIndex, null).equals("ControlUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("RelayUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("SensorUni")){
						whenOffResultText.setText(serverNames[whenOffServerIndex]+"."+getResources().getString(R.string.RelatedOff));
					}else if (pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni Gate") || pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni Gate_F")) {
						whenOffResultText.setText(serverNames[whenOffServerIndex]+"."+getResources().getString(R.string.RelatedLock));
					}else{
						whenOffResultText.setText(serverNames[whenOffServerIndex]+"-"+ioNames[whenOffServerIndex][whenOffIoIndex]+"."+getResources().getString(R.string.RelatedOff));
					}					
				}
				else{
					// A rejected choice clears any earlier saved response and also turns the
					// execute toggle off and saves that, so the input is left with no response.
					e.putString("AllDeviceRelatedIO_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, "NULL");
					e.apply();
					whenOffResultText.setText(getResources().getString(R.string.NoRelatedSetting));
					whenOffExecuteState=false;
					whenOffExecuteButton.setImageResource(R.drawable.btn_conect_off);
					e.putBoolean("AllDeviceRelatedWhenOffExecute_"+deviceNumber+"_"+deviceIoNumber, whenOffExecuteState);
					e.apply();
				}
			}
			else{
				// The second method is saved with a leading "1"; its label uses the on text for
				// six types, with no separate lock or IO-name form for them.
				if(!test){
					// For example method 1, IO 0, station 4 gives "104".
					e.putString("AllDeviceRelatedIO_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, "1"+Integer.toString(whenOffIoIndex)+Integer.toString(whenOffServerIndex));
					e.apply();
					if(pref.getString("ServerType_" + whenOffServerIndex, null).equals("ControlUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("RelayUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("SensorUni")
							||pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni Gate")||pref.getString("ServerType_" + whenOffServerIndex, null).equals("PowerUni Gate_F")){
						whenOffResultText.setText(serverNames[whenOffServerIndex]+"."+getResources().getString(R.string.RelatedOn));
					}else{
						whenOffResultText.setText(serverNames[whenOffServerIndex]+"-"+ioNames[whenOffServerIndex][whenOffIoIndex]+"."+getResources().getString(R.string.RelatedOn));
					}					
				}
				else{
					// As in method 0, a rejected choice stores "NULL" and switches the execute
					// toggle off.
					e.putString("AllDeviceRelatedIO_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, "NULL");
					e.apply();
					whenOffResultText.setText(getResources().getString(R.string.NoRelatedSetting));
					whenOffExecuteState=false;
					whenOffExecuteButton.setImageResource(R.drawable.btn_conect_off);
					e.putBoolean("AllDeviceRelatedWhenOffExecute_"+deviceNumber+"_"+deviceIoNumber, whenOffExecuteState);
					e.apply();
				}
			}
			break;
		// Flips the off-case execute flag, shows the matching image and saves the new value; it
		// does not check whether a response is saved.
		case R.id.RelatedWhenOFF_SettingExecuteButton:
			if(whenOffExecuteState){
				whenOffExecuteButton.setImageResource(R.drawable.btn_conect_off);
				whenOffExecuteState=false;		
				e.putBoolean("AllDeviceRelatedWhenOffExecute_"+deviceNumber+"_"+deviceIoNumber, whenOffExecuteState);
				e.apply();
			}
			else{
				whenOffExecuteButton.setImageResource(R.drawable.btn_conect_on);
				whenOffExecuteState=true;			
				e.putBoolean("AllDeviceRelatedWhenOffExecute_"+deviceNumber+"_"+deviceIoNumber, whenOffExecuteState);
				e.apply();
			}
			break;
		// Same validation and encoding as the off-case check, but for the on case, stored under
		// the WhenON and WhenOnExecute keys.
		case R.id.RelatedWhenON_SettingCheck:
			whenOnServerIndex=whenOnStationSpinner.getSelectedItemPosition();
			whenOnIoIndex=whenOnIoSpinner.getSelectedItemPosition();
			test = false;
			// Same rule as the off case: IO position 0 is rejected for this type.
			if (pref.getString("ServerType_" + whenOnServerIndex, null)
					.equals("SensorUni")
					&& (whenOnIoIndex == 0)) {
				Toast AreaInformation = Toast.makeText(this,
						getResources().getString(
								R.string.ChooseRelatedWithSensorInvalid),
						Toast.LENGTH_SHORT);
				int xOffset = 0, yOffset = 0;
				AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset,
						yOffset);
				AreaInformation.show();
				test = true;
			}
			// Positions 2 and 3 are rejected for these three types.
			if (pref.getString("ServerType_" + whenOnServerIndex, null).equals("ComboCube")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("Wallembedded-2P")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("Wallembedded-2W")){
				if(whenOnIoIndex == 2||whenOnIoIndex == 3){
					Toast AreaInformation = Toast.makeText(this, 
			        		getResources().getString(R.string.ChooseRelatedWithSensorInvalid),
			        		Toast.LENGTH_SHORT);
			        int xOffset=0, yOffset=0;
			        AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset, yOffset);
			        AreaInformation.show();
					test=true;
		        }
			}
			// Any of the four IO positions is rejected for this type.
			if (pref.getString("ServerType_" + whenOnServerIndex, null).equals(
					"SensorCube")) {
				if (whenOnIoIndex == 0 || whenOnIoIndex == 1
						|| whenOnIoIndex == 2 || whenOnIoIndex == 3) {
					Toast AreaInformation = Toast.makeText(this,
							getResources().getString(R.string.ChooseRelatedWithSensorInvalid),
							Toast.LENGTH_SHORT);
					int xOffset = 0, yOffset = 0;
					AreaInformation.setGravity(Gravity.CENTER|Gravity.CENTER, xOffset,
							yOffset);
					AreaInformation.show();
					test = true;
				}
			}
			// The method position picks the leading digit of the code, "0" for the first entry and
			// "1" for any other.
			whenOnMethodIndex=whenOnMethodSpinner.getSelectedItemPosition();
			if(whenOnMethodIndex==0){
				if(!test){
					// Example: method 0, IO 3, station 2 is saved as "032".
					e.putString("AllDeviceRelatedIO_WhenON_"+deviceNumber+"_"+deviceIoNumber, "0"+Integer.toString(whenOnIoIndex)+Integer.toString(whenOnServerIndex));
					e.apply();
					if(pref.getString("ServerType_" + whenOnServerIndex, null).equals("ControlUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("RelayUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("SensorUni"))
						whenOnResultText.setText(serverNames[whenOnServerIndex]+"."+getResources().getString(R.string.RelatedOff));
					else if (pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni Gate") || pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[whenOnServerIndex]+"."+getResources().getString(R.string.RelatedLock));
					else
						whenOnResultText.setText(serverNames[whenOnServerIndex]+"-"+ioNames[whenOnServerIndex][whenOnIoIndex]+"."+getResources().getString(R.string.RelatedOff));
				}
				else{
					// Clearing the response also switches the on-case execute toggle off and saves
					// that state.
					e.putString("AllDeviceRelatedIO_WhenON_"+deviceNumber+"_"+deviceIoNumber, "NULL");
				
					e.apply();
					whenOnResultText.setText(getResources().getString(R.string.NoRelatedSetting));
					whenOnExecuteState=false;
					whenOnExecuteButton.setImageResource(R.drawable.btn_conect_off);
					e.putBoolean("AllDeviceRelatedWhenOnExecute_"+deviceNumber+"_"+deviceIoNumber, whenOnExecuteState);
					e.apply();		
				}				
			}
			else{
				if(!test){
					// Example: method 1, IO 1, station 7 is saved as "117".
					e.putString("AllDeviceRelatedIO_WhenON_"+deviceNumber+"_"+deviceIoNumber, "1"+Integer.toString(whenOnIoIndex)+Integer.toString(whenOnServerIndex));
					e.apply();
					// The six types tested here show only the station name with the on text;
					// others add the IO name.
					if(pref.getString("ServerType_" + whenOnServerIndex, null).equals("ControlUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("RelayUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni")||pref.getString("ServerType_" + whenOnServerIndex, null).equals("SensorUni")||
							pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni Gate") || pref.getString("ServerType_" + whenOnServerIndex, null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[whenOnServerIndex]+"."+getResources().getString(R.string.RelatedOn));
					else
						whenOnResultText.setText(serverNames[whenOnServerIndex]+"-"+ioNames[whenOnServerIndex][whenOnIoIndex]+"."+getResources().getString(R.string.RelatedOn));
				}
				else{
					// Rejected choice: the code is replaced by "NULL" and execution is switched
					// off.
					e.putString("AllDeviceRelatedIO_WhenON_"+deviceNumber+"_"+deviceIoNumber, "NULL");
				
					e.apply();
					whenOnResultText.setText(getResources().getString(R.string.NoRelatedSetting));
					whenOnExecuteState=false;
					whenOnExecuteButton.setImageResource(R.drawable.btn_conect_off);
					e.putBoolean("AllDeviceRelatedWhenOnExecute_"+deviceNumber+"_"+deviceIoNumber, whenOnExecuteState);
					e.apply();		
				}				
			}
			break;
		// Toggles the on-case execute flag, updates its image and saves it under
		// AllDeviceRelatedWhenOnExecute_<device>_<io>.
		case R.id.RelatedWhenON_SettingExecuteButton:
			if(whenOnExecuteState){
				whenOnExecuteButton.setImageResource(R.drawable.btn_conect_off);
				whenOnExecuteState=false;		
				e.putBoolean("AllDeviceRelatedWhenOnExecute_"+deviceNumber+"_"+deviceIoNumber, whenOnExecuteState);
				e.apply();
			}
			else{
				whenOnExecuteButton.setImageResource(R.drawable.btn_conect_on);
				whenOnExecuteState=true;				
				e.putBoolean("AllDeviceRelatedWhenOnExecute_"+deviceNumber+"_"+deviceIoNumber, whenOnExecuteState);
				e.apply();
			}
			break;
		// The camera list has "None" at position 0 and stored camera n at position n + 1, so
		// stored -1 opens with None checked and stored 2 opens with position 3 checked.
		case R.id.RelatedCameraWhenAbnormal:
			if(abnormalCameraIndex==-1)
				selectedCameraIndex=0;
			else selectedCameraIndex=abnormalCameraIndex+1;
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
			.setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.SelectCameraViewTitle)
			.setSingleChoiceItems(cameraNames,selectedCameraIndex, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Maps the tapped list position back to a stored index: position 0 (None)
					// gives -1, position 3 gives 2.
					selectedCameraIndex=which-1;
				}
			})
			.setPositiveButton(R.string.check,new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
					Editor e=pref.edit();				
					// The abnormal case also writes the choice to CameraOnDevice_<device>; the
					// normal case writes only its own per-IO key.
					e.putInt("AllDeviceRelatedCamera_WhenON_"+deviceNumber+"_"+deviceIoNumber, selectedCameraIndex);
					e.putInt("CameraOnDevice_"+deviceNumber, selectedCameraIndex);
					e.apply();
					// The label reads the name back through the key just written, which apply()
					// has already updated in memory; a camera with no saved name shows the default
					// camera name.
					abnormalCameraIndex=selectedCameraIndex;
					if(selectedCameraIndex==-1)
						abnormalCameraText.setText(getResources().getString(R.string.None));
					else abnormalCameraText.setText(pref.getString("CameraName_"+pref.getInt("AllDeviceRelatedCamera_WhenON_"+deviceNumber+"_"+deviceIoNumber, -1),getResources().getString(R.string.DefaultCameraName)));
				}										
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {		
				// Cancel changes neither the preferences nor the label; the next opening
				// recomputes selectedCameraIndex anyway.
				@Override
				public void onClick(DialogInterface dialog, int which) {							
				}										
			});
			// the list position only marks the initial choice; keep the stored camera until another is picked
			selectedCameraIndex=abnormalCameraIndex;
			break;
		// Same dialog as the abnormal case, but it saves to AllDeviceRelatedCamera_WhenOFF_ only.
		case R.id.RelatedCameraWhenNormal:
			if(normalCameraIndex==-1)
				selectedCameraIndex=0;
			else selectedCameraIndex=normalCameraIndex+1;
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog))
			.setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.SelectCameraViewTitle)
			.setSingleChoiceItems(cameraNames,selectedCameraIndex, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position minus 1, so None maps to -1, the value both onCreate and this
					// dialog treat as no camera.
					selectedCameraIndex=which-1;
				}
			})
			.setPositiveButton(R.string.check,new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
					Editor e=pref.edit();				
					// Only the per-IO key is written here; CameraOnDevice_ is left unchanged.
					e.putInt("AllDeviceRelatedCamera_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, selectedCameraIndex);
					e.apply();
					normalCameraIndex=selectedCameraIndex;
					// -1 shows the None text; any other index looks up CameraName_<index> with the
					// default camera name as fallback.
					if(selectedCameraIndex==-1)
						normalCameraText.setText(getResources().getString(R.string.None));
					else normalCameraText.setText(pref.getString("CameraName_"+pref.getInt("AllDeviceRelatedCamera_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, -1),getResources().getString(R.string.DefaultCameraName)));
				}										
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {		
				// Cancel keeps the stored camera and label as they were.
				@Override
				public void onClick(DialogInterface dialog, int which) {							
				}										
			});
			// the list position only marks the initial choice; keep the stored camera until another is picked
			selectedCameraIndex=normalCameraIndex;
			break;
		default:
			break;
		}
		// Only the advanced and camera branches build a dialog; every other branch leaves it null,
		// so nothing is shown for them.
		if(dialog!=null)
			dialog.show();
	}

	/**
	 * Reapplies LocaleHelper to the application context whenever a configuration change is
	 * delivered to this activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);		
		LocaleHelper.apply(getApplicationContext());
	}
	
	/**
	 * Setup order matters: the station arrays are filled before the spinners get adapters, and the
	 * saved codes are parsed before the station spinners report a selection to onItemSelected.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a preferences name nothing can be read, so the user is sent to MainScreen and
		// this screen finishes; editNameView is still inflated before returning.
		if(DEFihomeService.prefsName==null){
			startActivity(new Intent(this,MainScreen.class));
			finish();
			editNameView=LayoutInflater.from(SensorRelatedResponse.this).inflate(R.layout.edit_name, null);
			return;
		}
		
		setContentView(R.layout.sensor_related_response);
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);		
		//import information, part 1
		serverCount = pref.getInt("NumberOfServers", 0);
		// Rows 0 to serverCount are filled by the loop below, so a station count of 2 gives three
		// rows.
		serverNames = new String[serverCount+1];
		ioNames = new String[serverCount+1][4];
		ioNameDefaults = new String[serverCount+1][1];
		for(int i = 0; i <= serverCount; i++){
			// A station without a saved name is shown by its stored type string.
			serverNames[i]=pref.getString("ServerName_"+i, pref.getString("ServerType_"+i, null));
			// For the six types tested here the one-entry row holds the name of IO 1, or the type
			// when that name is missing; for other types the row stays null.
			if(pref.getString("ServerType_" + i, null).equals("ControlUni") || pref.getString("ServerType_" + i, null).equals("RelayUni") || pref.getString("ServerType_" + i, null).equals("PowerUni") || pref.getString("ServerType_" + i, null).equals("SensorUni")
					||pref.getString("ServerType_" + i, null).equals("PowerUni Gate") || pref.getString("ServerType_" + i, null).equals("PowerUni Gate_F")) {
				ioNameDefaults [i][0] = pref.getString("ServerIOName" + i + "_" + 1, pref.getString("ServerType_" + i, null));
			}
				// IO names are stored under keys numbered 1 to 4 but kept at array positions 0 to
				// 3; a missing name shows the unnamed text.
				for (int j = 0; j < 4; j++)
					ioNames [i][j] = pref.getString("ServerIOName" + i + "_" + (j + 1),getResources().getString(R.string.UnNamed));
		}	
		//recieve information
		Intent x = getIntent();
		// Without extras the screen configures device 0, IO 2.
		deviceNumber = x.getIntExtra("DeviceNumber", 0);
		deviceIoNumber = x.getIntExtra("DeviceIONumber", 2);
				
		wholeScreenLayout= (RelativeLayout)findViewById(R.id.WholeScreen);
		// The listener returns false in onTouch, so touches still reach the layout's normal
		// handling.
		wholeScreenLayout.setOnTouchListener(this);
		
		sensorNameView=(TextView)findViewById(R.id.SensorNameTextView);
		whenOnTitleView=(TextView)findViewById(R.id.WhenON_Title);
		whenOffTitleView=(TextView)findViewById(R.id.WhenOFF_Title);
		whenOnStationSpinner=(Spinner)findViewById(R.id.StationRelatedWhenON_spinner);
		// Only the station spinners report selections; the IO and method spinners get touch
		// listeners that consume nothing, so their values are read only by the check buttons.
		whenOnStationSpinner.setOnItemSelectedListener(this);
		whenOnIoSpinner=(Spinner)findViewById(R.id.IORelatedWhenON_spinner);
		whenOnIoSpinner.setOnTouchListener(this);
		whenOnMethodSpinner=(Spinner)findViewById(R.id.IORelatedMethodWhenON_spinner);
		whenOnMethodSpinner.setOnTouchListener(this);
		// Each check button validates and saves the response of its own row.
		whenOnCheckButton = (Button) findViewById(R.id.RelatedWhenON_SettingCheck);
		whenOnCheckButton.setOnClickListener(this);
		whenOnExecuteButton = (ImageButton) findViewById(R.id.RelatedWhenON_SettingExecuteButton);
		whenOnExecuteButton.setOnClickListener(this);
		whenOnResultText=(TextView)findViewById(R.id.RelatedWhenON_SettingResult);
		whenOffStationSpinner=(Spinner)findViewById(R.id.StationRelatedWhenOFF_spinner);
		whenOffStationSpinner.setOnItemSelectedListener(this);
		whenOffIoSpinner=(Spinner)findViewById(R.id.IORelatedWhenOFF_spinner);
		whenOffIoSpinner.setOnTouchListener(this);
		whenOffMethodSpinner=(Spinner)findViewById(R.id.IORelatedMethodWhenOFF_spinner);
		whenOffMethodSpinner.setOnTouchListener(this);
		whenOffCheckButton = (Button) findViewById(R.id.RelatedWhenOFF_SettingCheck);
		whenOffCheckButton.setOnClickListener(this);
		whenOffExecuteButton = (ImageButton) findViewById(R.id.RelatedWhenOFF_SettingExecuteButton);
		whenOffExecuteButton.setOnClickListener(this);
		whenOffResultText=(TextView)findViewById(R.id.RelatedWhenOFF_SettingResult);
		
		helperButton=(ImageButton)findViewById(R.id.Helper);
		helperButton.setOnClickListener(this);
		
		// Each camera button opens the single-choice camera dialog for its case; the text views
		// show the chosen camera's name.
		abnormalCameraButton=(Button)findViewById(R.id.RelatedCameraWhenAbnormal);
		abnormalCameraButton.setOnClickListener(this);
		normalCameraButton=(Button)findViewById(R.id.RelatedCameraWhenNormal);
		normalCameraButton.setOnClickListener(this);
		abnormalCameraText=(TextView)findViewById(R.id.CameraNameWhenAbnormal);
		normalCameraText=(TextView)findViewById(R.id.CameraNameWhenNormal);
		
		advancedButton = (Button) findViewById(R.id.AdvancedSensorRelatedResponse);
		advancedButton.setOnClickListener(this);
		
		takePictureAbnormalCheck = (CheckBox)findViewById(R.id.TakePictureWhenAbnormalSwitch);
		// The listener is attached before setChecked, so restoring a true value fires
		// onCheckedChanged, which writes the same value back.
		takePictureAbnormalCheck.setOnCheckedChangeListener(this);
		// Temperature mode restores from the limit keys, otherwise from the abnormal/normal keys,
		// matching the keys onCheckedChanged writes.
		if(deviceIoNumber==4)
			takePictureAbnormalCheck.setChecked(pref.getBoolean("UpperLimitTakePicture_"+deviceNumber, false));
		else
			takePictureAbnormalCheck.setChecked(pref.getBoolean("AbnormalTakePicture_"+deviceNumber, false));
		takePictureNormalCheck = (CheckBox)findViewById(R.id.TakePictureWhenNormalSwitch);
		takePictureNormalCheck.setOnCheckedChangeListener(this);
		if(deviceIoNumber==4)
			takePictureNormalCheck.setChecked(pref.getBoolean("LowerLimitTakePicture_"+deviceNumber, false));
		else 
			takePictureNormalCheck.setChecked(pref.getBoolean("NormalTakePicture_"+deviceNumber, false));
						
		// For IO 0 to 3 the heading is the station name alone for the four types tested here, and
		// station name, "-" and IO name for the rest.
		if(deviceIoNumber<=3){
			if(pref.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || pref.getString("ServerType_" + deviceNumber, null).equals("RelayUni") || pref.getString("ServerType_" + deviceNumber, null).equals("PowerUni")||pref.getString("ServerType_" + deviceNumber, null).equals("SensorUni"))
				sensorNameView.setText(serverNames[deviceNumber]);
			else
				sensorNameView.setText(serverNames[deviceNumber] + "-" + ioNames[deviceNumber][deviceIoNumber]);
		}
		else if(deviceIoNumber==4){
			// Temperature mode reads the limits from AllDeviceTempAlarm_<device>_0 and _1, falling
			// back to 120 and -40, shows them in the two row titles and hides the advanced button.
			upperTempLimit=pref.getInt("AllDeviceTempAlarm_"+deviceNumber+"_0", 120);
			lowerTempLimit=pref.getInt("AllDeviceTempAlarm_"+deviceNumber+"_1", -40);
			sensorNameView.setText(serverNames[deviceNumber] + " " + getResources().getString(R.string.Temperature));
			whenOnTitleView.setText(getResources().getString(R.string.Over)+upperTempLimit+"℃ "+getResources().getString(R.string.When));
			whenOffTitleView.setText(getResources().getString(R.string.Under)+lowerTempLimit+"℃ "+getResources().getString(R.string.When));
			advancedButton.setVisibility(View.GONE);
		}
		
		// Each station spinner lists every station in index order, so a spinner position equals
		// the station index used in ServerType_ keys and in saved codes.
		ArrayAdapter<String> serverAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,serverNames);
		serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whenOnStationSpinner.setAdapter(serverAdapter);
		
		// The IO spinners start with station 0's names; onItemSelected replaces their adapters
		// once a station selection is reported.
		ArrayAdapter<String> ioAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNames[0]);
		ioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whenOnIoSpinner.setAdapter(ioAdapter);
		
		// The off row gets its own adapter objects instead of sharing the on row's.
		serverAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,serverNames);
		serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whenOffStationSpinner.setAdapter(serverAdapter);
		
		ioAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNames[0]);
		ioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whenOffIoSpinner.setAdapter(ioAdapter);

		// Missing settings read as "NULL" and false, and missing cameras as -1, the same values
		// the screen writes when nothing is set.
		whenOnSavedSetting=pref.getString("AllDeviceRelatedIO_WhenON_"+deviceNumber+"_"+deviceIoNumber, "NULL");
		whenOffSavedSetting=pref.getString("AllDeviceRelatedIO_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, "NULL");
		whenOnExecuteSaved=pref.getBoolean("AllDeviceRelatedWhenOnExecute_"+deviceNumber+"_"+deviceIoNumber, false);
		whenOffExecuteSaved=pref.getBoolean("AllDeviceRelatedWhenOffExecute_"+deviceNumber+"_"+deviceIoNumber, false);
		abnormalCameraIndex=pref.getInt("AllDeviceRelatedCamera_WhenON_"+deviceNumber+"_"+deviceIoNumber, -1);
		normalCameraIndex=pref.getInt("AllDeviceRelatedCamera_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, -1);
		// The saved execute state is shown first, then forced off below when no response is saved
		// for this case.
		if(whenOnExecuteSaved){
			whenOnExecuteButton.setImageResource(R.drawable.btn_conect_on);
			whenOnExecuteState=true;
		}
		else{
			whenOnExecuteButton.setImageResource(R.drawable.btn_conect_off);
			whenOnExecuteState=false;
		}
		// With no saved response the row shows the no-setting text and all three spinners start at
		// position 0.
		if(whenOnSavedSetting.equals("NULL")){
			whenOnExecuteButton.setImageResource(R.drawable.btn_conect_off);
			whenOnExecuteState=false;
			whenOnResultText.setText(getResources().getString(R.string.NoRelatedSetting));
			whenOnStationSpinner.setSelection(0);
			whenOnIoSpinner.setSelection(0);
			whenOnMethodSpinner.setSelection(0);
		}
		else{
			// A saved "1212" splits into method "1", IO "2" and station "12".
			whenOnMethodSaved=whenOnSavedSetting.substring(0, 1);
			whenOnIoSaved=whenOnSavedSetting.substring(1, 2);
			whenOnServerSaved=whenOnSavedSetting.substring(2);
			// Selecting the saved station lets onItemSelected fill the IO and method spinners,
			// which then restore the IO and method parsed just above.
			whenOnStationSpinner.setSelection(Integer.parseInt(whenOnServerSaved));
			// The label shows the off or lock text for method "0" and the on text otherwise; the
			// branches for IO 0 to 3 and for temperature mode build the same strings.
			if(whenOnMethodSaved.equals("0")){
				if(deviceIoNumber<=3){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("SensorUni"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedOff));
					else if (pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedLock));
					else whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"-"+ioNames[Integer.parseInt(whenOnServerSaved)][Integer.parseInt(whenOnIoSaved)]+"."+getResources().getString(R.string.RelatedOff));
				}
				else if(deviceIoNumber==4){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("SensorUni"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedOff));
					else if (pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedLock));
					else whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"-"+ioNames[Integer.parseInt(whenOnServerSaved)][Integer.parseInt(whenOnIoSaved)]+"."+getResources().getString(R.string.RelatedOff));
				}
			}
			else{
				if(deviceIoNumber<=3){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("SensorUni")||
						pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedOn));
					else whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"-"+ioNames[Integer.parseInt(whenOnServerSaved)][Integer.parseInt(whenOnIoSaved)]+"."+getResources().getString(R.string.RelatedOn));
				}
				else if(deviceIoNumber==4){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("SensorUni")||
						pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOnServerSaved), null).equals("PowerUni Gate_F"))
						whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"."+getResources().getString(R.string.RelatedOn));
					else whenOnResultText.setText(serverNames[Integer.parseInt(whenOnServerSaved)]+"-"+ioNames[Integer.parseInt(whenOnServerSaved)][Integer.parseInt(whenOnIoSaved)]+"."+getResources().getString(R.string.RelatedOn));				
				}				
			}
		}
		// A stored camera index n is shown by the CameraName_n entry, or by the default camera
		// name if that entry is missing.
		if(abnormalCameraIndex==-1)
			abnormalCameraText.setText(getResources().getString(R.string.None));
		else abnormalCameraText.setText(pref.getString("CameraName_"+pref.getInt("AllDeviceRelatedCamera_WhenON_"+deviceNumber+"_"+deviceIoNumber, -1),getResources().getString(R.string.DefaultCameraName)));
		// Off-case execute state, restored and overridden in the same way as the on case.
		if(whenOffExecuteSaved){
			whenOffExecuteButton.setImageResource(R.drawable.btn_conect_on);
			whenOffExecuteState=true;
		}
		else{
			whenOffExecuteButton.setImageResource(R.drawable.btn_conect_off);
			whenOffExecuteState=false;
		}
		// No saved off-case response: the toggle is forced off and the spinners start at 0.
		if(whenOffSavedSetting.equals("NULL")){
			whenOffExecuteButton.setImageResource(R.drawable.btn_conect_off);
			whenOffExecuteState=false;
			whenOffResultText.setText(getResources().getString(R.string.NoRelatedSetting));
			whenOffStationSpinner.setSelection(0);
			whenOffIoSpinner.setSelection(0);
			whenOffMethodSpinner.setSelection(0);
		}
		else{
			// Same split as the on case, for example "013" gives method "0", IO "1", station "3".
			whenOffMethodSaved=whenOffSavedSetting.substring(0, 1);
			whenOffIoSaved=whenOffSavedSetting.substring(1, 2);
			whenOffServerSaved=whenOffSavedSetting.substring(2);
			// Triggers onItemSelected for the off-case station spinner, which restores the IO and
			// method spinners from the values parsed above.
			whenOffStationSpinner.setSelection(Integer.parseInt(whenOffServerSaved));
			// Off-case labels follow the same rules as the on case: off or lock text for method
			// "0", on text for any other method.
			if(whenOffMethodSaved.equals("0")){
				if(deviceIoNumber<=3){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("SensorUni"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedOff));
					else if (pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate_F"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedLock));
					else whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"-"+ioNames[Integer.parseInt(whenOffServerSaved)][Integer.parseInt(whenOffIoSaved)]+"."+getResources().getString(R.string.RelatedOff));
				}
				else if(deviceIoNumber==4){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("SensorUni"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedOff));
					else if (pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate_F"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedLock));
					else whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"-"+ioNames[Integer.parseInt(whenOffServerSaved)][Integer.parseInt(whenOffIoSaved)]+"."+getResources().getString(R.string.RelatedOff));
				}				
			}
			else{
				if(deviceIoNumber<=3){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("SensorUni")||
						pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate_F"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedOn));
					else whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"-"+ioNames[Integer.parseInt(whenOffServerSaved)][Integer.parseInt(whenOffIoSaved)]+"."+getResources().getString(R.string.RelatedOn));
				}
				else if(deviceIoNumber==4){
					if(pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("ControlUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("RelayUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni")||pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("SensorUni")||
						pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate") || pref.getString("ServerType_" + Integer.parseInt(whenOffServerSaved), null).equals("PowerUni Gate_F"))
						whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"."+getResources().getString(R.string.RelatedOn));
					else whenOffResultText.setText(serverNames[Integer.parseInt(whenOffServerSaved)]+"-"+ioNames[Integer.parseInt(whenOffServerSaved)][Integer.parseInt(whenOffIoSaved)]+"."+getResources().getString(R.string.RelatedOn));
				}				
			}
		}
		// The normal-case camera label follows the same -1 and name-lookup rule as the abnormal
		// one.
		if(normalCameraIndex==-1)
			normalCameraText.setText(getResources().getString(R.string.None));
		else normalCameraText.setText(pref.getString("CameraName_"+pref.getInt("AllDeviceRelatedCamera_WhenOFF_"+deviceNumber+"_"+deviceIoNumber, -1),getResources().getString(R.string.DefaultCameraName)));
		
		//import available camera names
		int cameraNamesNumber=pref.getInt("NumberOfCameras", 0);
		// Position 0 is the None entry and position i holds CameraName_(i - 1), which is the
		// offset the camera dialogs undo with which - 1.
		cameraNames=new String[cameraNamesNumber+1];
		cameraNames[0]=getResources().getString(R.string.None);
		for(int i=1;i<=pref.getInt("NumberOfCameras", 0);i++){
			cameraNames[i]=pref.getString("CameraName_"+(i-1),getResources().getString(R.string.DefaultCameraName));
		}
		//setup display format
		if(!pref.getBoolean("ShowLandscape", false))
			LocaleHelper.apply(this);
		
		//for edittext box used by the advanced response dialogs
		editNameView=LayoutInflater.from(SensorRelatedResponse.this).inflate(R.layout.edit_name, null);
	}

	/**
	 * Only the framework's own teardown runs here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called when a station spinner reports a selection, including the first report after the
	 * spinners are laid out. It rebuilds that row's IO list and method list for the chosen station
	 * and restores the saved IO and method positions.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);		
		ArrayAdapter<String> adapter=null;
		
		// pos is the station index, because the station spinners list serverNames in index order.
		if(parent==whenOnStationSpinner){
			// The six types tested here get their one-entry name list, and every other type gets
			// its four IO names.
			if(pref.getString("ServerType_" + pos, null).equals("ControlUni")||pref.getString("ServerType_" + pos, null).equals("RelayUni")||pref.getString("ServerType_" + pos, null).equals("PowerUni")||pref.getString("ServerType_" + pos, null).equals("SensorUni")||
				pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F"))
				adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNameDefaults[pos]);
			else adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNames[pos]);			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			whenOnIoSpinner.setAdapter(adapter);
			// The six types above always select their only entry; other types select the saved IO
			// position, which is "0" when nothing was saved.
			if(pref.getString("ServerType_" + pos, null).equals("ControlUni")||pref.getString("ServerType_" + pos, null).equals("RelayUni")||pref.getString("ServerType_" + pos, null).equals("PowerUni")||pref.getString("ServerType_" + pos, null).equals("SensorUni")||
					pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F")) whenOnIoSpinner.setSelection(0);
			else whenOnIoSpinner.setSelection(Integer.parseInt(whenOnIoSaved));
			
			// response methods offered for the selected station
			if (pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F")) {
				// Each of the two gate types gets the R.array.Gate_IORelatedResponse method list;
				// all other types get R.array.IORelatedResponse.
				ArrayAdapter<String> AdapterOnOff = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.Gate_IORelatedResponse));
				AdapterOnOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				whenOnMethodSpinner.setAdapter(AdapterOnOff);
			} else {
				ArrayAdapter<String> AdapterOnOff = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.IORelatedResponse));
				AdapterOnOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				whenOnMethodSpinner.setAdapter(AdapterOnOff);
			}
			// Restores the saved method position ("0" when nothing was saved) after the new method
			// list is set.
			whenOnMethodSpinner.setSelection(Integer.parseInt(whenOnMethodSaved));
			
		}else if(parent==whenOffStationSpinner)	{
			// The off row follows the same rules, using ioNameDefaults or ioNames for the chosen
			// station.
			if(pref.getString("ServerType_" + pos, null).equals("ControlUni")||pref.getString("ServerType_" + pos, null).equals("RelayUni")||pref.getString("ServerType_" + pos, null).equals("PowerUni")||pref.getString("ServerType_" + pos, null).equals("SensorUni")||
					pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F"))
				adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNameDefaults[pos]);
			else adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ioNames[pos]);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			whenOffIoSpinner.setAdapter(adapter);
			// Same rule: position 0 for the six types tested here, otherwise the saved off-case IO
			// position.
			if(pref.getString("ServerType_" + pos, null).equals("ControlUni")||pref.getString("ServerType_" + pos, null).equals("RelayUni")||pref.getString("ServerType_" + pos, null).equals("PowerUni")||pref.getString("ServerType_" + pos, null).equals("SensorUni")||
					pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F")) whenOffIoSpinner.setSelection(0);
			else whenOffIoSpinner.setSelection(Integer.parseInt(whenOffIoSaved));
				
			// response methods offered for the selected station
			if (pref.getString("ServerType_" + pos, null).equals("PowerUni Gate") || pref.getString("ServerType_" + pos, null).equals("PowerUni Gate_F")) {
				// Gate types get the gate method list for the off case as well.
				ArrayAdapter<String> AdapterOnOff = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.Gate_IORelatedResponse));
				AdapterOnOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				whenOffMethodSpinner.setAdapter(AdapterOnOff);
			} else {
				ArrayAdapter<String> AdapterOnOff = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.IORelatedResponse));
				AdapterOnOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				whenOffMethodSpinner.setAdapter(AdapterOnOff);
			}
			// The saved off-case method position is restored after the method list is replaced.
			whenOffMethodSpinner.setSelection(Integer.parseInt(whenOffMethodSaved));

		}	
	}

	/**
	 * No action: the spinners keep their last adapters and selections.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Coming back from the help page clears the flag so that a later stop returns to the device
	 * screen again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		helperOpened=false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset here as well, so every fresh start begins with the flag cleared.
		helperOpened=false;
	}

	/**
	 * Every stop first makes sure the background service is running, and then may reopen the
	 * device screen as described below.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(!isServiceRunning(DEFihomeService.class)){
			Intent intent=new Intent(SensorRelatedResponse.this,DEFihomeService.class);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    		startForegroundService(intent);
	    	else startService(intent);
		}
		// Unless the help page was opened or Back has already opened the device's own screen,
		// leaving this screen in any way returns to that screen and finishes this one.
		if(!helperOpened && !isFinishing()){
			// Preferences are read fresh here to look up the device's stored type.
			SharedPreferences pref=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
			Intent intent = null; 
			
			// The screen to return to is chosen by the device's stored type, and the device is
			// passed as "Server NO.".
			if(pref.getString("ServerType_"+deviceNumber,null).equals("ComboCube")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-2P")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-2W"))		    		 		
	       	    intent=new Intent(SensorRelatedResponse.this,ComboScreen.class);       	    
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("ControlUni")||pref.getString("ServerType_"+deviceNumber,null).equals("RelayUni")||pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni"))
	        	intent=new Intent(SensorRelatedResponse.this,ControlUniScreen.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("ControlCube")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-4P")||pref.getString("ServerType_"+deviceNumber,null).equals("Wallembedded-4W")||pref.getString("ServerType_"+deviceNumber,null).equals("RelayCube"))
	        	intent=new Intent(SensorRelatedResponse.this,ControllerScreen.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("SensorUni"))
	        	intent=new Intent(SensorRelatedResponse.this,SensorUniScreen.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("SensorCube"))
	        	intent=new Intent(SensorRelatedResponse.this,SensorScreen.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Gate"))
	        	intent=new Intent(SensorRelatedResponse.this,PowerUniGateScreen.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Gate_F"))
	        	intent=new Intent(SensorRelatedResponse.this,PowerUniGateFloodProof.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("PowerUni Dimmer"))
	        	intent=new Intent(SensorRelatedResponse.this,PowerUniDimmer.class);
	        else if(pref.getString("ServerType_"+deviceNumber,null).equals("UniversalControl"))
	        	intent=new Intent(SensorRelatedResponse.this,UniversalControl.class);
	        
			// Same extra and same finish as onBackPressed, so the device screen opens for this
			// device and this screen does not stay in the back stack.
			intent.putExtra("Server NO.", deviceNumber);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Registered on the layout and the IO and method spinners; returning false consumes nothing,
	 * so each view keeps its normal touch behavior.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
}

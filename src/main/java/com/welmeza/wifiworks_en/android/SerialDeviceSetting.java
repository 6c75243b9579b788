/*
 * Edits the stored settings of one serial device, chosen by the "SerialDevice NO." intent extra,
 * whose values live in the shared preferences under keys ending in that number. onCreate reads the
 * name, address, port, type and protocol into the views and removes the offsets that saving adds.
 * The Save button checks the fields and writes them back with those offsets. The type and protocol
 * dialogs, the name dialog and the pulse check box also write their own key at once, so parts of
 * the record can change before Save is pressed. typeIndex and protocolIndex drive the dialogs, the
 * visibility of the pulse check box and the Save checks.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as the click, long-click and check listener for its own views, and each handler picks its
 * case by view id.
 */
public class SerialDeviceSetting extends Activity implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    
    TextView   nameView;
    EditText   nameEdit;
    String[]         deviceTypes;
    String[]         deviceProtocols;
    /**
     * Suffix for every preference key this screen reads or writes, taken from the launching intent
     * and 0 when the extra is absent.
     */
    int              deviceIndex = 0;
    ArrayList<String>  typeList;
  	ArrayList<String>  protocolList;
    EditText      addressEdit = null;
    EditText      portEdit = null;
  	TextView      typeView = null;
  	TextView      protocolView = null;
    Button        testButton = null;
    Button        saveButton = null;
    /**
     * Inflated once and reused by every rename dialog, so each dialog button detaches it from its
     * old parent before another dialog can set it.
     */
    View          nameDialogView = null;
    /**
     * 0xFE (254) marks "not chosen". Save rejects any index of 10 or more, so a device with no
     * stored type or protocol cannot be saved until one is picked.
     */
    int           typeIndex=0xFE, protocolIndex=0xFE;
    TextView      pulseLabelView = null;
    CheckBox      pulseCheckBox = null;
    
    @Override
    public void onBackPressed() {
    	// Back always opens CentralUniSetting and closes this screen, instead of just popping the
    	// back stack.
    	Intent intents = new Intent(SerialDeviceSetting.this, CentralUniSetting.class);
          startActivity(intents);
          finish();
      }
      
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	LocaleHelper.apply(this.getApplicationContext());
    }
    	
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serial_device_setting);
        // Keeps the display on while this window is shown.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);         
        nameDialogView = LayoutInflater.from(this).inflate(R.layout.edit_name,null); 
        
        SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
    	 
        Intent intent = getIntent();
        // All later reads and writes use this number, so it must be set before any preference
        // access below.
        deviceIndex = intent.getIntExtra("SerialDevice NO.", 0);
        
        int 		totalServers = sharedPrefs.getInt("NumberOfServers", 0);
        
      	nameView = (TextView) findViewById(R.id.SerialDeviceName);
      	nameView.setOnLongClickListener(this);
      	addressEdit = (EditText) findViewById(R.id.DeviceAddress);
      	portEdit = (EditText) findViewById(R.id.DevicePort);
      	typeView = (TextView) findViewById(R.id.DeviceType);
      	typeView.setOnClickListener(this);
      	protocolView = (TextView) findViewById(R.id.DeviceProtocol);
      	protocolView.setOnClickListener(this);
      	testButton = (Button)findViewById(R.id.DeviceTestButton);
      	testButton.setOnClickListener(this);
      	saveButton = (Button)findViewById(R.id.SaveDeviceData); 
      	saveButton.setOnClickListener(this); 
        pulseLabelView = (TextView) findViewById(R.id.PulseContactSwitch_text);
        pulseCheckBox = (CheckBox) findViewById(R.id.PulseContactSwitch);
      	
      	
		deviceTypes = getResources().getStringArray(R.array.DeviceTypeArray);
    	deviceProtocols = getResources().getStringArray(R.array.DeviceProtocolArray);
		typeList = new ArrayList<String>(Arrays.asList(deviceTypes));
		protocolList = new ArrayList<String>(Arrays.asList(deviceProtocols));
		
				
  	 	 // get current server status and configuration
		
		nameView.setText(sharedPrefs.getString("ServerName_"+deviceIndex, getResources().getString(R.string.SerialDeviceDefaultName)));

		// A stored address other than the "000" default is treated as configured. For protocol 5
		// with any type but "SensorUni" the stored value carries a +100 offset, removed here for
		// display: stored "112" shows as 12.
		if(!sharedPrefs.getString("ServerIP_"+deviceIndex, "000").equals("000")){
			if( sharedPrefs.getInt("ServerProtocol_"+deviceIndex, 0) == 5 && !sharedPrefs.getString("ServerType_"+deviceIndex, "").equals("SensorUni") )
				addressEdit.setText(""+(Integer.parseInt(sharedPrefs.getString("ServerIP_"+deviceIndex, "000"))-100));			
			else
				addressEdit.setText(sharedPrefs.getString("ServerIP_"+deviceIndex, "000"));			
		}
	    
		// The 0xFE default hides the port when none is stored. Values above 35 are also not shown
		// here, which covers a port stored with the +20 pulse offset; the pulse branch below shows
		// that one instead.
		if(sharedPrefs.getInt("ServerPort_"+deviceIndex, 0xFE)<=35) 		
			portEdit.setText(Integer.toString(sharedPrefs.getInt("ServerPort_"+deviceIndex, 0xFE)));			

			
		if(!sharedPrefs.getString("ServerType_"+deviceIndex, "Unknown").equals("Unknown")) {
			typeView.setText(sharedPrefs.getString("ServerType_"+deviceIndex, "Unknown"));
			// indexOf gives -1 when the stored name is no longer in the resource array.
			typeIndex = typeList.indexOf(sharedPrefs.getString("ServerType_"+deviceIndex, "Unknown"));
			if (typeIndex < 0) typeIndex = 0xFE;   // a name the type list lacks still needs a choice
		}
		
		// Protocol 0 counts as unset, and a number outside the array is not shown, so
		// protocolIndex stays 0xFE in both cases.
		if( sharedPrefs.getInt("ServerProtocol_"+deviceIndex, 0) < deviceProtocols.length &&
			sharedPrefs.getInt("ServerProtocol_"+deviceIndex, 0) != 0) {
			protocolView.setText(deviceProtocols[sharedPrefs.getInt("ServerProtocol_"+deviceIndex, 0)]);		
			// Gives back the stored number itself unless an earlier entry in the array has the
			// same text.
			protocolIndex = protocolList.indexOf(deviceProtocols[sharedPrefs.getInt("ServerProtocol_"+deviceIndex, 0)]);
		}
		
		// The pulse option exists only for type index 1 with a protocol index above 3. The same
		// test appears in both dialogs and in Save.
		if (typeIndex==1 && protocolIndex>3) {
        	pulseLabelView.setVisibility(View.VISIBLE);
        	pulseCheckBox.setVisibility(View.VISIBLE);
        	
            // Removes the pulse offset for display: stored port 25 with the flag set shows as 5.
            // Stored 45 was skipped by the earlier check because it is above 35, and it shows here
            // as 25.
            if(sharedPrefs.getBoolean("SwitchToPulse_"+ deviceIndex, false))
            	portEdit.setText(Integer.toString(sharedPrefs.getInt("ServerPort_"+deviceIndex, 0xFE)-20));			
        
        } else {
        	pulseLabelView.setVisibility(View.GONE);
        	pulseCheckBox.setVisibility(View.GONE);        
        }


		// LocaleHelper.apply runs on the activity only when the landscape preference is off or
		// missing.
		if(!sharedPrefs.getBoolean("ShowLandscape", false)){
			LocaleHelper.apply(this);
		}
		
    }
        
    
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        // get current server status and configuration
        pulseCheckBox.setChecked(sharedPrefs.getBoolean("SwitchToPulse_"+deviceIndex, false));
        pulseCheckBox.setOnCheckedChangeListener(this);

    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();   
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
      	// Asks the VM for a collection each time the screen is destroyed.
      	System.gc();
    }
    
    public void onClick(View v) {
       	SharedPreferences.Editor editor;
		
    	switch (v.getId()) {
		case R.id.SaveDeviceData:					
    	    editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();			
    	    // Every check below can clear this flag without returning early, so each failing field
    	    // shows its own toast before anything is written.
    	    boolean trun = true;
    	    try {
    	    		// An empty or non-numeric address throws and lands in the catch. "12" passes
    	    		// and "100" fails.
    	    		if(Integer.parseInt(addressEdit.getText().toString()) < 100)				    					
    	    			trun = true;
    	    		else {
    	    			Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDeviceAddress), Toast.LENGTH_SHORT).show();
    	    			trun = false;
    	    		}
    	    	
    	    } catch(Exception exc) {
        		Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDeviceAddress), Toast.LENGTH_SHORT).show();
        		trun = false;           			  
    	    }
    	    
   	    try {
    	    		// Only 0 to 35 are accepted here. The pulse offset is added later, so a stored
    	    		// port can go up to 55.
    	    		if(Integer.parseInt(portEdit.getText().toString()) >= 36) {   // valid device port range: 0x00~0x23
    	    			Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDevicePort), Toast.LENGTH_SHORT).show();
    	    			trun = false;
    	    		}
    	    	
    	    } catch(Exception exc) {
        		Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDevicePort), Toast.LENGTH_SHORT).show();
        		trun = false;           			  
    	    }
    	   
    	    
    	    // Catches the 0xFE "not chosen" value of typeIndex; protocolIndex is checked the same
    	    // way just below.
    	    if(typeIndex >= 10) {
    	    	Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDeviceType), Toast.LENGTH_SHORT).show();
    	    	trun = false;
    	    }
    	    
    	    if(protocolIndex >= 10) {
    	    	Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDeviceProtocol), Toast.LENGTH_SHORT).show();
    	    	trun = false;
    	    }
    	   
    	    if (trun) {
	    	    editor.putString("ServerName_"+deviceIndex, nameView.getText().toString());		    	    
			    
			    // Address 12 with protocol index 5 is stored as "112". onCreate subtracts the 100
			    // again when it displays the value.
			    if (protocolIndex == 5 && typeIndex!=5) {
			    		editor.putString("ServerIP_"+deviceIndex, ""+(Integer.parseInt(addressEdit.getText().toString())+100));
			    } else {
			    		editor.putString("ServerIP_"+deviceIndex, addressEdit.getText().toString());
			    }
			    
			    // Port 5 with the pulse box checked is stored as 25. This is the same rule
			    // onCheckedChanged applies, and onCreate reverses it.
			    if (pulseCheckBox.isChecked() && typeIndex==1 && protocolIndex>3)   // pulse contact switch offset
			    		editor.putInt("ServerPort_"+deviceIndex, Integer.parseInt(portEdit.getText().toString())+20);
			    else
			    		editor.putInt("ServerPort_"+deviceIndex, Integer.parseInt(portEdit.getText().toString()));
			    
			    // The type is stored as its display text, not its index. onCreate looks it up
			    // again with indexOf.
			    editor.putString("ServerType_"+deviceIndex, deviceTypes[typeIndex]);
	    	    // The protocol is stored as its index. onCreate uses that number directly as an
	    	    // index into the protocol array.
	    	    editor.putInt("ServerProtocol_"+deviceIndex, protocolIndex);
	    		editor.apply();
	    	
	    		    	
	   	    		Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();		    		    	    
	        }
	       	    
    	    
			break;			
		
		case R.id.DeviceType: // choose serial device type 
			// Saved so that Cancel can undo the index changes made by tapping list items.
			final int shownType = typeIndex;
			// No item is pre-selected (-1), and the dialog cannot be dismissed outside its buttons
			// because cancelable is false.
			AlertDialog.Builder chooseSerialDeviceType = new AlertDialog.Builder(new ContextThemeWrapper(SerialDeviceSetting.this,R.style.Theme_AppCompat_Dialog))
									.setCancelable(false)
									.setIcon(R.drawable.appicon)									
									.setTitle(R.string.ChooseDeviceType)
									.setSingleChoiceItems(deviceTypes, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// typeIndex changes on every tap in the list, before
											// the positive button is pressed. The label and the
											// stored type change only on the positive button, and
											// Cancel puts the shown index back.
											typeIndex = which;	
											
							            	// Visibility follows each tap, so the check box can
							            	// appear or disappear before the choice is confirmed.
							            	if (typeIndex==1 && protocolIndex>3) {
							            	
							                	pulseLabelView.setVisibility(View.VISIBLE);
							                	pulseCheckBox.setVisibility(View.VISIBLE);
							                
							                } else {
							                	pulseLabelView.setVisibility(View.GONE);
							                	pulseCheckBox.setVisibility(View.GONE);        
							                }

										}
									})
									.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {									
										// These fields are set up when the builder is built, so
										// each dialog gets a fresh editor.
										SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										public void onClick(DialogInterface dialog, int which) {
											// When nothing was tapped, typeIndex still holds its
											// earlier value. A previous valid choice is simply
											// written again, and 0xFE writes nothing.
											if (typeIndex >= typeList.size()) return;   // nothing chosen
											typeView.setText(typeList.get(typeIndex));
											// This writes the type right away, without waiting for
											// Save and without the address or port checks.
											editor.putString("ServerType_"+deviceIndex, deviceTypes[typeIndex]);
											editor.apply();										
										}
									})
									.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											typeIndex = shownType;
									}
					});									
         
	        chooseSerialDeviceType.show();
			break;
			
			
		case R.id.DeviceProtocol: // choose serial device protocol 
			// Saved so that Cancel can undo the index changes made by tapping list items.
			final int shownProtocol = protocolIndex;
			AlertDialog.Builder chooseDeviceProtocol = new AlertDialog.Builder(new ContextThemeWrapper(SerialDeviceSetting.this,R.style.Theme_AppCompat_Dialog))
									.setCancelable(false)
									.setIcon(R.drawable.appicon)									
									.setTitle(R.string.ChooseDeviceProtocol)
									.setSingleChoiceItems(deviceProtocols, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// protocolIndex likewise changes on each tap. Only the
											// positive button updates the label and storage, and
											// Cancel puts the shown index back.
											protocolIndex = which;
											
							            	if (typeIndex==1 && protocolIndex>3) {
							            	
							                	pulseLabelView.setVisibility(View.VISIBLE);
							                	pulseCheckBox.setVisibility(View.VISIBLE);
							                
							                } else {
							                	pulseLabelView.setVisibility(View.GONE);
							                	pulseCheckBox.setVisibility(View.GONE);        
							                }

										}
									})
									.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {	
										SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										public void onClick(DialogInterface dialog, int which) {
											if (protocolIndex >= protocolList.size()) return;   // nothing chosen
											protocolView.setText(protocolList.get(protocolIndex));
											// Writes the protocol index right away, independent of
											// Save.
											editor.putInt("ServerProtocol_"+deviceIndex, protocolIndex);
											editor.apply();
										}
									})
									.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											protocolIndex = shownProtocol;
									}
					});									
         
	        chooseDeviceProtocol.show();
			break;
		}
    }

    
    /**
     * Always returns true, which consumes the long press on any view it receives.
     */
    public boolean onLongClick(View v) {    	
        // read previously stored data
      	SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
      	
        switch (v.getId()) {
    	case R.id.SerialDeviceName: // to modify serial device name
    		
	    	    nameEdit = (EditText)nameDialogView.findViewById(R.id.NameEditText);  				    		
	    		// The edit box starts with the stored name, or the default name when none is
	    		// stored.
	    		nameEdit.setText(sharedPrefs.getString("ServerName_"+deviceIndex, getResources().getString(R.string.SerialDeviceDefaultName)));	//set the default text value in text field	
		
		    	   new AlertDialog.Builder(new ContextThemeWrapper(SerialDeviceSetting.this,R.style.Theme_AppCompat_Dialog)).setCancelable(false)
		    	   					.setIcon(R.drawable.appicon)
									.setTitle(R.string.ChangeSerialDeviceName)    									
				    				.setView(nameDialogView)
				    				.setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener() {		
				    					public void onClick(DialogInterface dialog, int which) {
				    		          	  	SharedPreferences sharedPrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
											final SharedPreferences.Editor editor = sharedPrefs.edit();

											// The new name is written and applied before the label
											// is read back, so the label shows the stored text.
											editor.putString("ServerName_"+deviceIndex, nameEdit.getText().toString()).apply();
									        					        
									        // Reads the name back from the preferences instead of
									        // copying it from the edit box.
									        nameView.setText(sharedPrefs.getString("ServerName_"+deviceIndex, getResources().getString(R.string.SerialDeviceDefaultName)));
								        
										((ViewGroup)nameDialogView.getParent()).removeView(nameDialogView);

				    					}
				    				})
				    				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				    					public void onClick(DialogInterface dialog, int which) {
				    						((ViewGroup)nameDialogView.getParent()).removeView(nameDialogView);				    									
				    					}
								    }).show(); 				
    	
    	      break;
    	}
		// Returned for every view id, not only the name view.
		return true;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    	// One editor serves both branches, and apply runs after the try block, so the flag is
    	// stored even when the port cannot be parsed.
    	final SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
        
    	switch(buttonView.getId()) {
            case R.id.PulseContactSwitch:
            	try {
            	if(isChecked)  {
			          // putBoolean comes before parseInt, so an unparsable port still saves the
			          // flag change but leaves the stored port as it was.
			          editor.putBoolean("SwitchToPulse_"+ deviceIndex, true);
			          // The pulse toggle persists the port at once, with or without the +20. A port
			          // field without an integer keeps the stored port and shows the port toast.
			          editor.putInt("ServerPort_"+deviceIndex, Integer.parseInt(portEdit.getText().toString())+20);
		        } else {
		        	      editor.putBoolean("SwitchToPulse_"+ deviceIndex, false);
		        	      // Unchecking stores the port as typed, without the offset. The field
		        	      // shows the port without the offset either way.
		        	      editor.putInt("ServerPort_"+deviceIndex, Integer.parseInt(portEdit.getText().toString()));
			    }
            	} catch(NumberFormatException exc) {
            		Toast.makeText(SerialDeviceSetting.this, getResources().getString(R.string.InvalidDevicePort), Toast.LENGTH_SHORT).show();
            	}
	    		editor.apply();
		
            	break;
        }
   }

    
}

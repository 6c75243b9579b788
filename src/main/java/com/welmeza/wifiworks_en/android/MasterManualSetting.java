/*
 * Lets the user enter the master device's dotted address and choose its type from the
 * MasterTypeArray resource, then saves both to the shared preferences named by
 * DEFihomeService.prefsName. The type dialog stores the tapped index in selectedTypeIndex and
 * saves the type name on OK, while the save button checks the address and type, then writes the
 * four address parts as separate ints. onCreate fills both fields from preferences, so reopening
 * the screen shows the last saved values.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class MasterManualSetting extends Activity implements View.OnClickListener {

	EditText deviceAddressInput = null;
	TextView deviceTypeText = null;
	Button saveButton = null;
	/**
	 * 0xfe is 254, which is at least 10, so saving is refused until a type is picked in the dialog
	 * or restored in onCreate.
	 */
	int selectedTypeIndex = 0xfe;
	String[] deviceTypes;
	ArrayList<String> deviceTypeList;

	@Override
	public void onBackPressed() {

		// Back always opens Configration explicitly and closes this screen, rather than returning
		// to whatever screen came before.
		startActivity(new Intent(this, Configration.class));
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.DeviceType:

				AlertDialog deviceTypeDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.ChooseDeviceType)
					.setSingleChoiceItems(deviceTypes, -1, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        	selectedTypeIndex = which;
                        }

                    })
					.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {

                        // The editor is created with the listener, when the dialog is built, and a
                        // later OK press reuses it.
                        final SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        final SharedPreferences.Editor preferenceEditor = settings.edit();

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // nothing chosen yet
                            if (selectedTypeIndex < 0 || selectedTypeIndex >= deviceTypes.length) {
                                return;
                            }

                            deviceTypeText.setText(deviceTypes[selectedTypeIndex]);
                            preferenceEditor.putString("MasterType", deviceTypes[selectedTypeIndex]);
                            preferenceEditor.apply();

                        }
								
                    })
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {


                        }

                    }).create();
			
				deviceTypeDialog.show();

				break;

			case R.id.SaveDeviceData:

				if (!(deviceAddressInput.getText().toString().split("\\.").length == 4) ||
					deviceTypeText.getText().toString().equals("") ||
					selectedTypeIndex >= 10) {
					Toast.makeText(MasterManualSetting.this, getResources().getString(R.string.InvalidDeviceAddress),
							Toast.LENGTH_SHORT).show();
					return;
				}

				SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
				SharedPreferences.Editor preferenceEditor = settings.edit();

				try {

					// A part that is not a number throws NumberFormatException. The catch then
					// shows the error, and apply is never reached, so none of these puts is saved.
					preferenceEditor.putInt("MasterIP_0", Integer.parseInt(deviceAddressInput.getText().toString().split("\\.")[0]));
					preferenceEditor.putInt("MasterIP_1", Integer.parseInt(deviceAddressInput.getText().toString().split("\\.")[1]));
					preferenceEditor.putInt("MasterIP_2", Integer.parseInt(deviceAddressInput.getText().toString().split("\\.")[2]));
					preferenceEditor.putInt("MasterIP_3", Integer.parseInt(deviceAddressInput.getText().toString().split("\\.")[3]));
					preferenceEditor.putString("MasterType", deviceTypeText.getText().toString());
					// The same type name is also stored as ServerType_0.
					preferenceEditor.putString("ServerType_0", deviceTypeText.getText().toString());
					preferenceEditor.apply();

					Toast.makeText(MasterManualSetting.this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();

				}
				catch (Exception saveMasterError) {
					Toast.makeText(MasterManualSetting.this, getResources().getString(R.string.InvalidDeviceAddress),
							Toast.LENGTH_SHORT).show();
				}

				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_manual_setting);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

		deviceAddressInput = (EditText)findViewById(R.id.DeviceAddress);
		deviceTypeText = (TextView)findViewById(R.id.DeviceType);
		deviceTypeText.setOnClickListener(MasterManualSetting.this);
		saveButton = (Button)findViewById(R.id.SaveDeviceData);
		saveButton.setOnClickListener(MasterManualSetting.this);

		deviceTypes = this.getResources().getStringArray(R.array.MasterTypeArray);
		deviceTypeList = new ArrayList<>(Arrays.asList(deviceTypes));

		if (	settings.getInt("MasterIP_0", 0) != 0 &&
				settings.getInt("MasterIP_1", 0) != 0 &&
				settings.getInt("MasterIP_3", 0) != 0) {

			deviceAddressInput.setText(		settings.getInt("MasterIP_0", 0) + "." +
											settings.getInt("MasterIP_1", 0) + "." +
											settings.getInt("MasterIP_2", 0) + "." +
											settings.getInt("MasterIP_3", 0));

		}

		if (!settings.getString("MasterType", "Unknown").equals("Unknown")) {

			deviceTypeText.setText(settings.getString("MasterType", "Unknown"));
			// indexOf gives -1 when the saved name is not in the current array. The save check
			// then still passes, since -1 is below 10.
			selectedTypeIndex = deviceTypeList.indexOf(settings.getString("MasterType", "Unknown"));
		}

	}

}

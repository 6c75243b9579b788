/*
 * Turns message-based remote control on or off and edits its command text, which is saved in
 * shared preferences. onCreate first picks the preferences context and reads the preferences file
 * name into the static DEFihomeService.prefsName, which every later read and write here depends
 * on. Turning the checkbox on also checks whether this package holds notification-listener access
 * and, if not, opens the system settings screen for it. The save button stores the text only when
 * every line has a long enough key before its first colon.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MessageRemoteControlSetting extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private CheckBox activateCheckBox = null;
	private RelativeLayout settingLayout= null;
	private EditText messageText = null;
	private Button saveButton = null;

	/**
	 * Reads the secure setting listing enabled notification listeners as colon-separated flattened
	 * component names, and returns true if any entry belongs to this package. A null or empty
	 * setting, or entries that fail to parse, give false.
	 */
	private boolean isNotificationListenerEnabled() {

		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {

		startActivity(new Intent(this, Configration.class));
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean checked) {

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		SharedPreferences.Editor preferenceEditor = settings.edit();

		switch (arg0.getId()) {

			case R.id.ControlByMessageActivate:

				if (checked) {

					preferenceEditor.putBoolean("ControlByMessageActivated", true);
					preferenceEditor.apply();
					settingLayout.setVisibility(View.VISIBLE);

					if(!isNotificationListenerEnabled()){
						// Opens the system page where the user grants listener access; the result
						// is not checked when the user returns.
						startActivity(new Intent(
								"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
					}

				} 
				else {

					preferenceEditor.putBoolean("ControlByMessageActivated", false);
					preferenceEditor.apply();
					// INVISIBLE hides the settings but keeps their space in the layout.
					settingLayout.setVisibility(View.INVISIBLE);

				}
				break;
		}

	}

	@Override
	public void onClick(View arg0) {

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		SharedPreferences.Editor preferenceEditor = settings.edit();

		switch (arg0.getId()) {

			case R.id.ControlByMessageSave:

				// Splits on \n or \r\n; trailing empty lines are dropped, but a blank line in the
				// middle fails the check below.
				String[] eachValue = messageText.getText().toString().split("\\r?\\n");
				boolean messageError = false;

				Toast toast;

				try {

					for (int i = 0; i < eachValue.length; i ++) {

						// The text before the first colon, or the whole line if it has none, must
						// be at least five characters. E.g. "hello:on" passes with 5, while
						// "hi:on" fails with 2. An empty box gives one empty line and fails.
						if (eachValue[i].split(":")[0].length() < 5) {

							messageError = true;
							break;
						}
					}

					if (!messageError) {

						preferenceEditor.putString("ControlByMessage", messageText.getText().toString());
						preferenceEditor.apply();

						toast = Toast.makeText(
								MessageRemoteControlSetting.this,
								getResources().getString(R.string.HaveSaved),
								Toast.LENGTH_SHORT);


					}
					else {

						toast = Toast.makeText(
								MessageRemoteControlSetting.this,
								getResources().getString(R.string.ControlMessageNeedLonger),
								Toast.LENGTH_LONG);
					}

					toast.show();

				}
				catch (Exception saveConditionsError) {

					toast = Toast.makeText(
							MessageRemoteControlSetting.this,
							getResources().getString(R.string.SettingErrorNotSave),
							Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		try {
            // Shares preferences with the package named here; if that package is missing, this
            // app's own context is used.
            DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
        }
        catch (Exception e) {

            Log.e("TAG", "find package error!");
            Toast.makeText(this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
            DEFihomeService.appContext = getApplicationContext();
        }

        SharedPreferences PHESettings = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0);
        // Every later getSharedPreferences call in this and other screens uses this name; without
        // a stored value it is "NoDefaultField".
        DEFihomeService.prefsName = PHESettings.getString("PHE", "NoDefaultField");


		setContentView(R.layout.message_remote_control_setting);
		activateCheckBox = (CheckBox)findViewById(R.id.ControlByMessageActivate);
		// The listener is set before the stored state is applied, so setChecked(true) below fires
		// onCheckedChanged, which saves the flag again and may open the listener settings.
		// setChecked(false) on a box that is already unchecked fires nothing.
		activateCheckBox.setOnCheckedChangeListener(this);
		settingLayout = (RelativeLayout)findViewById(R.id.SettingLayout);
		settingLayout.setVisibility(View.INVISIBLE);
		messageText = (EditText)findViewById(R.id.MessageSettingText);
		saveButton = (Button)findViewById(R.id.ControlByMessageSave);
		saveButton.setOnClickListener(this);

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

		if (settings.getBoolean("ControlByMessageActivated", false)) {

			activateCheckBox.setChecked(true);
			settingLayout.setVisibility(View.VISIBLE);
		}
		else {

			activateCheckBox.setChecked(false);
			settingLayout.setVisibility(View.INVISIBLE);
		}

		messageText.setText(settings.getString("ControlByMessage", ""));

	}

}

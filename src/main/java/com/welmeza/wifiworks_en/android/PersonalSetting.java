package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

public class PersonalSetting extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private int vibrateSense = 50;
	private int connectionSleepValue=2;

	private SeekBar vibrateSenseBar = null;
	private SeekBar connectionSleepBar = null;

	private CheckBox speechCallbyAccCheck = null;

	private Button customSoundButton = null;

	private CheckBox defaultMainScreenCheck = null;

	private CheckBox showLandscapeCheck = null;

	private CheckBox keepClientMessageCheck = null;

	EditText customName1=null;
	EditText packageName1=null;
	EditText customName2=null;
	EditText packageName2=null;
	EditText customName3=null;
	EditText packageName3=null;
	EditText customName4=null;
	EditText packageName4=null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String pickedString ="null" ;
		Uri uri = null;
		if (resultCode != RESULT_OK) {
			return;
		}
		try{
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			pickedString =uri.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (uri != null && requestCode == 1 ) {
			SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
			SharedPreferences.Editor eprefs2 = MyShared_Pref.edit();
			eprefs2.putString("CustomNotificationSound", pickedString);
			eprefs2.apply();
		}
	}

	@Override
	public void onBackPressed() {
		// save the custom app entries and go back to the main screen
		SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor eprefs = MyShared_Pref.edit();

		try {
			eprefs.putString("OpenAppName_1",customName1.getText().toString());
			eprefs.putString("OpenAppPackageName_1",packageName1.getText().toString());
			eprefs.putString("OpenAppName_2",customName2.getText().toString());
			eprefs.putString("OpenAppPackageName_2",packageName2.getText().toString());
			eprefs.putString("OpenAppName_3",customName3.getText().toString());
			eprefs.putString("OpenAppPackageName_3",packageName3.getText().toString());
			eprefs.putString("OpenAppName_4",customName4.getText().toString());
			eprefs.putString("OpenAppPackageName_4",packageName4.getText().toString());
		}catch (Exception e){

		}

		eprefs.commit();

		Intent intent = new Intent(PersonalSetting.this, MainScreen.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor eprefs = MyShared_Pref.edit();

		String checkBoxID="";
		switch (buttonView.getId()){
			case R.id.VibrateWakeup:
				checkBoxID="SpeechCallbyACC";
				break;
			case R.id.DefaultMainScreen:
				checkBoxID="DefaultMainScreen";
				break;
			case R.id.ShowLandscape:
				checkBoxID="ShowLandscape";
				break;
			case R.id.KeepClientMessage:
				checkBoxID="KeepClientMessage";
				break;
			default:
				return;
		}
		if (isChecked) {
			eprefs.putBoolean(checkBoxID, true);
		} else {
			eprefs.putBoolean(checkBoxID, false);
		}
		eprefs.apply();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.CustomNotificationSound:
				//open the ringtone picker
					SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);

					//settings to intent
				final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);        // 關閉系統預設項
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);            // 修改原本是否靜音選項
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(MyShared_Pref.getString("CustomNotificationSound", "")));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.CustomSound));
				startActivityForResult(intent, 1);
				break;
		}
	}
	TextView sleepValueText=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);

		//vibrate sense
		vibrateSense=MyShared_Pref.getInt("VibrateSense", 50);
		vibrateSenseBar = (SeekBar) findViewById(R.id.VibrateSenseBar);
		vibrateSenseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {

					vibrateSense=progress;
					// map the sense value to the vibration threshold
					DEFihomeService.vibrateThreshold=(int) ((50 - vibrateSense)/100f*5000*1.5f+5000);

					//save data in share data
					SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
					SharedPreferences.Editor eprefs = MyShared_Pref.edit();
					eprefs.putInt("VibrateSense", vibrateSense);
					eprefs.apply();
				}
			}
		});
		vibrateSenseBar.setProgress(vibrateSense);





		connectionSleepValue=MyShared_Pref.getInt("ConnectionSleepValue", DEFihomeService.deviceTypes.get(0).equals("CentralUni") ? 1000 : 100);
		connectionSleepBar = (SeekBar) findViewById(R.id.ConnectionSleepBar);
		sleepValueText = (TextView) findViewById(R.id.SleepValue);
		connectionSleepBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					connectionSleepValue=progress;
					//save data in share data
					DEFihomeService.connectionSleepTime = (connectionSleepValue+200);

					SharedPreferences MyShared_Pref= DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
					SharedPreferences.Editor eprefs = MyShared_Pref.edit();
					eprefs.putInt("ConnectionSleepValue", connectionSleepValue);
					eprefs.apply();
					sleepValueText.setText(Integer.toString(connectionSleepValue));
				}
			}
		});
		connectionSleepBar.setProgress(connectionSleepValue);
		sleepValueText.setText(Integer.toString(connectionSleepValue));


		speechCallbyAccCheck = (CheckBox) findViewById(R.id.VibrateWakeup);
		speechCallbyAccCheck.setOnCheckedChangeListener(this);
		if(MyShared_Pref.getBoolean("SpeechCallbyACC", false)){
			speechCallbyAccCheck.setChecked(true);
		}else{
			speechCallbyAccCheck.setChecked(false);
		}

		defaultMainScreenCheck = (CheckBox) findViewById(R.id.DefaultMainScreen);
		defaultMainScreenCheck.setOnCheckedChangeListener(this);
		if(MyShared_Pref.getBoolean("DefaultMainScreen", true)){
			defaultMainScreenCheck.setChecked(true);
		}else{
			defaultMainScreenCheck.setChecked(false);
		}

		showLandscapeCheck = (CheckBox) findViewById(R.id.ShowLandscape);
		showLandscapeCheck.setOnCheckedChangeListener(this);
		if(MyShared_Pref.getBoolean("ShowLandscape", false)){
			showLandscapeCheck.setChecked(true);
		}else{
			showLandscapeCheck.setChecked(false);
		}

		//keep client message
		keepClientMessageCheck = (CheckBox) findViewById(R.id.KeepClientMessage);
		if(DEFihomeService.clientMessageSupported) {
			keepClientMessageCheck.setOnCheckedChangeListener(this);
			if (MyShared_Pref.getBoolean("KeepClientMessage", false)) {
				keepClientMessageCheck.setChecked(true);
			} else {
				keepClientMessageCheck.setChecked(false);
			}
		}else{
			SharedPreferences.Editor eprefs = MyShared_Pref.edit();
			eprefs.putBoolean("KeepClientMessage", false);
			eprefs.apply();
		}

		customSoundButton = (Button) findViewById(R.id.CustomNotificationSound);
		customSoundButton.setOnClickListener(this);

		if(!MyShared_Pref.getBoolean("ShowLandscape", false))
			LocaleHelper.apply(PersonalSetting.this);

		//custom apps that can be opened by message
		customName1=(EditText) findViewById(R.id.CustomName_1);
		customName2=(EditText) findViewById(R.id.CustomName_2);
		customName3=(EditText) findViewById(R.id.CustomName_3);
		customName4=(EditText) findViewById(R.id.CustomName_4);

		packageName1=(EditText) findViewById(R.id.PackageName_1);
		packageName2=(EditText) findViewById(R.id.PackageName_2);
		packageName3=(EditText) findViewById(R.id.PackageName_3);
		packageName4=(EditText) findViewById(R.id.PackageName_4);

		customName1.setText(MyShared_Pref.getString("OpenAppName_1","PH"));
		packageName1.setText(MyShared_Pref.getString("OpenAppPackageName_1","com.welmeza.wifiworks_PH.android"));
		customName2.setText(MyShared_Pref.getString("OpenAppName_2","PH1"));
		packageName2.setText(MyShared_Pref.getString("OpenAppPackageName_2","com.welmeza.wifiworks_PH1.android"));
		customName3.setText(MyShared_Pref.getString("OpenAppName_3","PH2"));
		packageName3.setText(MyShared_Pref.getString("OpenAppPackageName_3","com.welmeza.wifiworks_PH2.android"));
		customName4.setText(MyShared_Pref.getString("OpenAppName_4","PH3"));
		packageName4.setText(MyShared_Pref.getString("OpenAppPackageName_4","com.welmeza.wifiworks_PH3.android"));
	}
}

/*
 * Shows and edits the near-field and away-field response settings of one configured server, whose
 * index arrives in the "Server NO." intent extra. onCreate reads per-server keys from the
 * service's shared preferences and paints each button from them. The click, long-click and
 * checkbox callbacks then flip in-memory flags, swap images and write the same keys back, so the
 * preferences are the state shared with the rest of the app. Leaving by back, by the device title
 * or by the screen stopping opens the control panel picked by the stored server type and finishes
 * this screen. The back and stop paths make sure the background service runs, while the title path
 * stops it.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * One instance listens for every button and the checkbox, and each callback dispatches on the view
 * id.
 */
public class UniFieldResponse extends Activity implements OnClickListener, OnLongClickListener, OnCheckedChangeListener{

	/**
	 * Suffix of every preference key this screen touches; for example 3 gives "ServerType_3" and
	 * "AllDeviceNearFieldOn_3_0". It defaults to 0 when the extra is absent.
	 */
	private int serverIndex;
	private TextView nameText;
	private ImageButton nearFieldButton;
	private ImageButton nearFieldExecuteButton;
	private ImageButton awayFieldButton;
	private ImageButton awayFieldExecuteButton;
	private Button selectDeviceButton;
	private String serverName;
	/**
	 * For non-gate servers this tracks whether the near "on" key is 1; gate clicks leave it
	 * unchanged.
	 */
	private boolean nearFieldOn;
	/**
	 * Execute flags mirror the stored AllDevice...Execute booleans and flip on each click,
	 * independent of the on/off state.
	 */
	private boolean nearFieldExecute;
	private boolean awayFieldOn;
	private boolean awayFieldExecute;
	/**
	 * Raw stored values, read once in onCreate; -1 means the key was never written, which leads to
	 * the "unwork" image.
	 */
	private int nearOnState;
	private int nearOffState;
	private int awayOnState;
	private int awayOffState;
	private boolean nearExecuteEnabled;
	private boolean awayExecuteEnabled;
	
	/**
	 * Null until onCreate binds it.
	 */
	CheckBox fieldResponseSwitch = null;

	/**
	 * 判斷 Service 是否啟動中<br>
	 * true = 啟動中<br>
	 * false = 非啟動中
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Activity.ACTIVITY_SERVICE);
		// Compares fully qualified class names against every running service reported; an empty
		// list or no match gives false.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// From Android O an app in the background may not start a plain service, so
		// startForegroundService is used there; the service must then promote itself to the
		// foreground.
		if (!isServiceRunning(DEFihomeService.class)) {
			Intent toService = new Intent(UniFieldResponse.this,
					DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(toService);
			} else {
				startService(toService);
			}
		}
		SharedPreferences setting = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, MODE_PRIVATE);
		Intent ControlPanelIntent = null;
		// The server type is matched exactly; any other stored type falls through to
		// ControlUniScreen. For example "PowerUni Dimmer" stored under ServerType_3 opens
		// PowerUniDimmer.
		if (setting.getString("ServerType_" + serverIndex, null).equals(
				"PowerUni Gate")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniGateScreen.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("PowerUni Gate_F")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniGateFloodProof.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("PowerUni Dimmer")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniDimmer.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("UniversalControl")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					UniversalControl.class);
		} else {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					ControlUniScreen.class);
		}
		// Hands the same index back so the control panel shows the server that was open here.
		ControlPanelIntent.putExtra("Server NO.", serverIndex);
		startActivity(ControlPanelIntent);
		// super.onBackPressed is not called; finish alone removes this screen once the control
		// panel has been started.
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences setting = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, MODE_PRIVATE);
		// Final so the dialog callback can still write through it after this method has returned.
		final Editor editor = setting.edit();
		switch (buttonView.getId()) {
		case R.id.FieldResponseSwitch:
			// Checking asks for confirmation first; only the positive button stores true, and
			// Cancel stores nothing. Unchecking stores false at once, without a prompt.
			if (isChecked) {
				// Not cancelable, so the dialog can only be closed with one of its two buttons.
				new AlertDialog.Builder(new ContextThemeWrapper(UniFieldResponse.this,
						R.style.Theme_AppCompat_Dialog))
						.setMessage(
								getResources().getString(
										R.string.CautionFieldResponseWithConnectionMode))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setPositiveButton(
								getResources().getString(R.string.check),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										editor.putBoolean("FieldResponseSwitch_"
												+ serverIndex, true);
										editor.apply();
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
			} else {
				editor.putBoolean("FieldResponseSwitch_" + serverIndex, false);
				editor.apply();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		SharedPreferences setting = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
		Editor editor = setting.edit();
		switch (v.getId()) {
		// Unlike the back and stop paths, the title stops the service in every branch before
		// opening the control panel.
		case R.id.SelectDeviceTitle:
			Intent ControlPanelIntent = null;
			if (setting.getString("ServerType_" + serverIndex, null).equals(
					"PowerUni Gate")) {
				stopService(new Intent(UniFieldResponse.this,
						DEFihomeService.class));
				ControlPanelIntent = new Intent(UniFieldResponse.this,
						PowerUniGateScreen.class);
			} else if (setting.getString("ServerType_" + serverIndex, null)
					.equals("PowerUni Gate_F")) {
				stopService(new Intent(UniFieldResponse.this,
						DEFihomeService.class));
				ControlPanelIntent = new Intent(UniFieldResponse.this,
						PowerUniGateFloodProof.class);
			} else if (setting.getString("ServerType_" + serverIndex, null)
					.equals("PowerUni Dimmer")) {
				stopService(new Intent(UniFieldResponse.this,
						DEFihomeService.class));
				ControlPanelIntent = new Intent(UniFieldResponse.this,
						PowerUniDimmer.class);
			} else if (setting.getString("ServerType_" + serverIndex, null)
					.equals("UniversalControl")) {
				stopService(new Intent(UniFieldResponse.this,
						DEFihomeService.class));
				ControlPanelIntent = new Intent(UniFieldResponse.this,
						UniversalControl.class);
			} else {
				stopService(new Intent(UniFieldResponse.this,
						DEFihomeService.class));
				ControlPanelIntent = new Intent(UniFieldResponse.this,
						ControlUniScreen.class);
			}
			ControlPanelIntent.putExtra("Server NO.", serverIndex);
			startActivity(ControlPanelIntent);
			finish();
			// Returns before the shared apply, because this branch put nothing into the editor.
			return;
		case R.id.UniNearFieldButton:
			// Gate types cycle Gate_NearFieldResponseContent: a value of 1 becomes 2 (up image),
			// and any other value, such as 0, 2 or 4, becomes 1 (lock image). So after a long
			// press has stored 4, a click gives 1.
			if (setting.getString("ServerType_" + serverIndex, null).equals(
					"PowerUni Gate")
					|| setting.getString("ServerType_" + serverIndex, null)
							.equals("PowerUni Gate_F")) {
				if (setting.getInt("Gate_NearFieldResponseContent_"
						+ serverIndex, 0) == 1) {
					nearFieldButton.setImageResource(R.drawable.up_enable);
					editor.putInt("Gate_NearFieldResponseContent_"
							+ serverIndex, 2);
				} else {
					nearFieldButton.setImageResource(R.drawable.btn_lock);
					editor.putInt("Gate_NearFieldResponseContent_"
							+ serverIndex, 1);
				}
				// The gate path sets the near "on" key to 1 but leaves the "off" key and
				// nearFieldOn as they were.
				editor.putInt("AllDeviceNearFieldOn_" + serverIndex + "_0", 1);
			} else if (nearFieldOn) {
				nearFieldOn = false;
				nearFieldButton.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceNearFieldOff_" + serverIndex + "_0", 1);
				editor.putInt("AllDeviceNearFieldOn_" + serverIndex + "_0", 0);
			} else {
				nearFieldOn = true;
				nearFieldButton.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceNearFieldOff_" + serverIndex + "_0", 0);
				editor.putInt("AllDeviceNearFieldOn_" + serverIndex + "_0", 1);
			}
			break;
		case R.id.UniNearFieldExecuteButton:
			if (nearFieldExecute) {
				nearFieldExecute = false;
				nearFieldExecuteButton
						.setImageResource(R.drawable.btn_toogle_off);
				editor.putBoolean("AllDeviceNearFieldExecute_" + serverIndex + "_0", false);
			} else {
				nearFieldExecute = true;
				nearFieldExecuteButton
						.setImageResource(R.drawable.btn_toogle_on);
				editor.putBoolean("AllDeviceNearFieldExecute_" + serverIndex + "_0", true);
			}
			break;
		case R.id.UniAwayFieldButton:
			// Same cycle as the near gate branch, applied to the away keys.
			if (setting.getString("ServerType_" + serverIndex, null).equals(
					"PowerUni Gate")
					|| setting.getString("ServerType_" + serverIndex, null)
							.equals("PowerUni Gate_F")) {
				if (setting.getInt("Gate_AwayFieldResponseContent_"
						+ serverIndex, 0) == 1) {
					awayFieldButton.setImageResource(R.drawable.up_enable);
					editor.putInt("Gate_AwayFieldResponseContent_"
							+ serverIndex, 2);
				} else {
					awayFieldButton.setImageResource(R.drawable.btn_lock);
					editor.putInt("Gate_AwayFieldResponseContent_"
							+ serverIndex, 1);
				}
				editor.putInt("AllDeviceAwayFieldOn_" + serverIndex + "_0", 1);
			} else if (awayFieldOn) {
				awayFieldOn = false;
				awayFieldButton.setImageResource(R.drawable.btn_power_off);
				editor.putInt("AllDeviceAwayFieldOff_" + serverIndex + "_0", 1);
				editor.putInt("AllDeviceAwayFieldOn_" + serverIndex + "_0", 0);
			} else {
				awayFieldOn = true;
				awayFieldButton.setImageResource(R.drawable.btn_power_on);
				editor.putInt("AllDeviceAwayFieldOff_" + serverIndex + "_0", 0);
				editor.putInt("AllDeviceAwayFieldOn_" + serverIndex + "_0", 1);
			}
			break;
		case R.id.UniAwayFieldExecuteButton:
			if (awayFieldExecute) {
				awayFieldExecute = false;
				awayFieldExecuteButton
						.setImageResource(R.drawable.btn_toogle_off);
				editor.putBoolean("AllDeviceAwayFieldExecute_" + serverIndex + "_0", false);
			} else {
				awayFieldExecute = true;
				awayFieldExecuteButton
						.setImageResource(R.drawable.btn_toogle_on);
				editor.putBoolean("AllDeviceAwayFieldExecute_" + serverIndex + "_0", true);
			}
			break;
		default:
			// Unknown ids return before apply, so nothing is written.
			return;
		}
		// A single apply commits all puts of the chosen branch together, asynchronously.
		editor.apply();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the helper's locale to the application context on each configuration change;
		// the activity itself is not touched here.
		LocaleHelper.apply(getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 如果 Service 是關閉的
		// 就回主畫面
		if (DEFihomeService.prefsName == null) {
			startActivity(new Intent(UniFieldResponse.this, MainScreen.class));
			finish();
		} else {
			// Views are bound only on this branch, so every view field stays null when the screen
			// is redirected to MainScreen.
			setContentView(R.layout.uni_field_response);
			// Keeps the display awake while this screen is showing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			nameText = (TextView) findViewById(R.id.UniName);
			nearFieldButton = (ImageButton) findViewById(R.id.UniNearFieldButton);
			nearFieldButton.setOnClickListener(this);
			// The near and away buttons also take long presses, which set the gate "down" content;
			// the execute buttons only take clicks.
			nearFieldButton.setOnLongClickListener(this);
			awayFieldButton = (ImageButton) findViewById(R.id.UniAwayFieldButton);
			awayFieldButton.setOnClickListener(this);
			awayFieldButton.setOnLongClickListener(this);
			nearFieldExecuteButton = (ImageButton) findViewById(R.id.UniNearFieldExecuteButton);
			nearFieldExecuteButton.setOnClickListener(this);
			awayFieldExecuteButton = (ImageButton) findViewById(R.id.UniAwayFieldExecuteButton);
			awayFieldExecuteButton.setOnClickListener(this);
			selectDeviceButton = (Button) findViewById(R.id.SelectDeviceTitle);
			selectDeviceButton.setOnClickListener(this);
			
			fieldResponseSwitch = (CheckBox) findViewById(R.id.FieldResponseSwitch);

			SharedPreferences setting = DEFihomeService.appContext
					.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);

			// 取得CONTROL PANEL Server NO.
			serverIndex = getIntent().getIntExtra("Server NO.", 0);
			// Falls back to the type string when no custom name is stored for this index.
			serverName = setting.getString("ServerName_" + serverIndex,
					setting.getString("ServerType_" + serverIndex, null));
			
			// The stored value is set before the listener is attached, so restoring it does not
			// open the confirmation dialog.
			if (setting.getBoolean("FieldResponseSwitch_" + serverIndex, false)) {
				fieldResponseSwitch.setChecked(true);
			} else {
				fieldResponseSwitch.setChecked(false);
			}
			fieldResponseSwitch.setOnCheckedChangeListener(this);

			nearOnState = setting.getInt("AllDeviceNearFieldOn_" + serverIndex + "_0", -1);
			nearOffState = setting.getInt("AllDeviceNearFieldOff_" + serverIndex + "_0", -1);
			awayOnState = setting.getInt("AllDeviceAwayFieldOn_" + serverIndex + "_0", -1);
			awayOffState = setting.getInt("AllDeviceAwayFieldOff_" + serverIndex + "_0", -1);
			nearExecuteEnabled = setting.getBoolean("AllDeviceNearFieldExecute_" + serverIndex + "_0", false);
			awayExecuteEnabled = setting.getBoolean("AllDeviceAwayFieldExecute_" + serverIndex + "_0", false);
			
			// On==1 takes priority over Off==1. When neither is 1, for example both are -1 and
			// were never stored, the unwork image shows and the flag stays false. For gates,
			// content 1 shows the lock, 2 the up image and 4 the down image; any other content
			// keeps the layout's image.
			if (nearOnState == 1) {
				if (setting.getString("ServerType_" + serverIndex, null).equals(
						"PowerUni Gate")
						|| setting.getString("ServerType_" + serverIndex, null)
								.equals("PowerUni Gate_F")) {
					if (setting.getInt("Gate_NearFieldResponseContent_"
							+ serverIndex, 0) == 1) {
						nearFieldButton.setImageResource(R.drawable.btn_lock);
					} else if (setting.getInt("Gate_NearFieldResponseContent_"
							+ serverIndex, 0) == 2) {
						nearFieldButton.setImageResource(R.drawable.up_enable);
					} else if (setting.getInt("Gate_NearFieldResponseContent_"
							+ serverIndex, 0) == 4) {
						nearFieldButton
								.setImageResource(R.drawable.down_enable);
					}
				} else {
					nearFieldButton.setImageResource(R.drawable.btn_power_on);
				}
				nearFieldOn = true;
			} else if (nearOffState == 1) {
				nearFieldButton.setImageResource(R.drawable.btn_power_off);
				nearFieldOn = false;
			} else {
				nearFieldButton.setImageResource(R.drawable.btn_power_unwork);
				nearFieldOn = false;
				nearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
				nearFieldExecute = false;
			}
			
			// The execute image and flag come from the stored boolean, whatever branch ran above.
			if (nearExecuteEnabled) {
				nearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
				nearFieldExecute = true;
			} else {
				nearFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
				nearFieldExecute = false;
			}
			
			// Same rules as the near field, applied to the away keys.
			if (awayOnState == 1) {
				if (setting.getString("ServerType_" + serverIndex, null).equals(
						"PowerUni Gate")
						|| setting.getString("ServerType_" + serverIndex, null)
								.equals("PowerUni Gate_F")) {
					if (setting.getInt("Gate_AwayFieldResponseContent_"
							+ serverIndex, 0) == 1) {
						awayFieldButton.setImageResource(R.drawable.btn_lock);
					} else if (setting.getInt("Gate_AwayFieldResponseContent_"
							+ serverIndex, 0) == 2) {
						awayFieldButton.setImageResource(R.drawable.up_enable);
					} else if (setting.getInt("Gate_AwayFieldResponseContent_"
							+ serverIndex, 0) == 4) {
						awayFieldButton
								.setImageResource(R.drawable.down_enable);
					}
				} else {
					awayFieldButton.setImageResource(R.drawable.btn_power_on);
				}
				awayFieldOn = true;
			} else if (awayOffState == 1) {
				awayFieldButton.setImageResource(R.drawable.btn_power_off);
				awayFieldOn = false;
			} else {
				awayFieldButton.setImageResource(R.drawable.btn_power_unwork);
				awayFieldOn = false;
				awayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
				awayFieldExecute = false;
			}
			
			if (awayExecuteEnabled) {
				awayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_on);
				awayFieldExecute = true;
			} else {
				awayFieldExecuteButton.setImageResource(R.drawable.btn_toogle_off);
				awayFieldExecute = false;
			}

			nameText.setText(serverName);

			// The helper's locale is applied to this activity only when ShowLandscape is false or
			// missing.
			if (!setting.getBoolean("ShowLandscape", false)) {
				LocaleHelper.apply(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onLongClick(View v) {
		SharedPreferences setting = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, MODE_PRIVATE);
		Editor editor = setting.edit();
		// Only the gate types react: a long press stores content 4 and shows the down image. A
		// later click turns 4 back into 1.
		if (setting.getString("ServerType_" + serverIndex, null).equals(
				"PowerUni Gate")
				|| setting.getString("ServerType_" + serverIndex, null)
						.equals("PowerUni Gate_F")) {
			switch (v.getId()) {
			case R.id.UniNearFieldButton:
				nearFieldButton.setImageResource(R.drawable.down_enable);
				editor.putInt("Gate_NearFieldResponseContent_" + serverIndex,
						4);
				break;
			case R.id.UniAwayFieldButton:
				awayFieldButton.setImageResource(R.drawable.down_enable);
				editor.putInt("Gate_AwayFieldResponseContent_" + serverIndex,
						4);
				break;
			}
			// Reached only for gate types. An id that matches no case puts nothing, so this apply
			// writes nothing.
			editor.apply();
		}
		// Returns true for every type, which consumes the long press so onClick does not also fire
		// for it.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A finishing screen has already started the service or left it stopped on purpose.
		if (isFinishing()) return;
		// Reached when the screen stops without finishing, for example when another app covers it.
		// The service is restarted if needed and this screen is replaced by the control panel, so
		// returning lands there.
		if (!isServiceRunning(DEFihomeService.class)) {
			Intent toService = new Intent(UniFieldResponse.this,
					DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(toService);
			} else {
				startService(toService);
			}
		}
		SharedPreferences setting = DEFihomeService.appContext.getSharedPreferences(
				DEFihomeService.prefsName, MODE_PRIVATE);
		Intent ControlPanelIntent = null;
		if (setting.getString("ServerType_" + serverIndex, null).equals(
				"PowerUni Gate")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniGateScreen.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("PowerUni Gate_F")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniGateFloodProof.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("PowerUni Dimmer")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					PowerUniDimmer.class);
		} else if (setting.getString("ServerType_" + serverIndex, null)
				.equals("UniversalControl")) {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					UniversalControl.class);
		} else {
			ControlPanelIntent = new Intent(UniFieldResponse.this,
					ControlUniScreen.class);
		}
		// Passes the server index so the control panel reopens on the same server.
		ControlPanelIntent.putExtra("Server NO.", serverIndex);
		startActivity(ControlPanelIntent);
		finish();
	}

}

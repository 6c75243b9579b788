package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// SensorUniScreen shows the sensor's contact and temperature from the master, sends a temperature offset,
// and keeps the alarm switches in the field prefs and the service.
@RunWith(RobolectricTestRunner.class)
public class SensorUniScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static int image(SensorUniScreen screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.SensorStatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheContactSetsTheOffsetAndKeepsTheAlarmSwitches() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4A:22:contact=0:temp=21");
		SharedPreferences prefs = Host.field("Home", "ControlCube", "SensorUni:22:Door");
		FirstScreen first = Host.startApp();
		Host.waitFor("the door's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  21\u2103"));
		first.findViewById(R.id.Device_2).performClick();
		SensorUniScreen door = Host.next(SensorUniScreen.class);
		TextView temperature = door.findViewById(R.id.SensorUniADDataText);

		Host.waitFor("the normal contact", 8000, () -> image(door) == R.drawable.ic_sensoruni_off && temperature.getText().toString().equals("21\u2103"));
		Host.master("set 22 contact=1");
		Host.waitFor("the abnormal contact", 8000, () -> image(door) == R.drawable.sensor_unusual_blink);

		temperature.performLongClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText("3");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the offset temperature", 8000, () -> temperature.getText().toString().equals("24\u2103"));
		assertTrue(Host.master("get 22"), Host.master("get 22").contains(" offset=3 "));

		door.findViewById(R.id.KeepAlarmWhenAbnormal).performClick();
		door.findViewById(R.id.KeepAlarmWhenNormal).performClick();
		door.findViewById(R.id.SensorUni_AlarmWhenON).performClick();
		door.findViewById(R.id.SensorUni_AlarmWhenOFF).performClick();
		door.findViewById(R.id.SensorUni_AlarmWhenOFF).performClick();
		assertEquals(R.drawable.btn_radio_s, shadowOf(door.findViewById(R.id.SensorUni_AlarmWhenON).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_radio_n, shadowOf(door.findViewById(R.id.SensorUni_AlarmWhenOFF).getBackground()).getCreatedFromResId());
		assertTrue(prefs.getBoolean("KeepAlarmWhenAbnormal_1", false) && DEFihomeService.keepAlarmWhenAbnormal[1]);
		assertTrue(prefs.getBoolean("KeepAlarmWhenNormal_1", false) && DEFihomeService.keepAlarmWhenNormal[1]);
		assertEquals(1, prefs.getInt("AllDeviceAlarmWhenOnMask_1", 0));
		assertEquals(1, (int) DEFihomeService.alarmWhenOnMask.get(1));
		assertEquals(0, prefs.getInt("AllDeviceAlarmWhenOffMask_1", -1));
		assertEquals(0, (int) DEFihomeService.alarmWhenOffMask.get(1));

		// A normally open contact: the closed contact (1) is now the normal state.
		door.findViewById(R.id.NOContactSwitch).performClick();
		assertTrue(prefs.getBoolean("N.O.Contact_1", false) && DEFihomeService.normallyOpenContact[1]);
		Host.waitFor("the contact read as normally open", 8000, () -> image(door) == R.drawable.ic_sensoruni_off);
		assertTrue(Host.master("get 22").contains(" contact=1 "));
	}
}

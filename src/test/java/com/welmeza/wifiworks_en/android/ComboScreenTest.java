package com.welmeza.wifiworks_en.android;

import static com.welmeza.wifiworks_en.android.ControllerScreenTest.edit;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.open;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.shows;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.station;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// ComboScreen talks to the master itself: two switches, two sensors and the temperature follow the
// station, its dialogs save names, limits and alarm texts, its buttons open the screens for each input
// or output, Back closes the session.
@RunWith(RobolectricTestRunner.class)
public class ComboScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// A sensor shows red while its input is on, black while off.
	static boolean red(View view) {
		return ((ColorDrawable) view.getBackground()).getColor() == Color.RED;
	}

	@Test
	public void switchesSensorsTemperatureDialogsButtonsAndBack() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "43:24:sw=1:sens=2:temp=23");
		SharedPreferences prefs = Host.field("Home", "ControlCube", "ComboCube:24:Combo");
		FirstScreen first = Host.startApp();
		Host.waitFor("the combo's tile", 8000, () -> shows(first, R.id.DeviceTemp_2, "  23\u2103"));
		ComboScreen screen = open(first.findViewById(R.id.Device_2), ComboScreen.class);
		ToggleButton switch1 = screen.findViewById(R.id.ComboToggleButton1), switch2 = screen.findViewById(R.id.ComboToggleButton2);
		View sensor1 = screen.findViewById(R.id.ComboSensor1), sensor2 = screen.findViewById(R.id.ComboSensor2);
		Host.waitFor("the combo's state and temperature", 8000,
				() -> switch1.isChecked() && shows(screen, R.id.ComboADDataText, "23\u2103"));
		assertTrue(!switch2.isChecked() && !red(sensor1) && red(sensor2));
		assertNull("the screen stopped the service", Host.service);

		// A switch goes to the master ('E', the sensor bits echoed are ignored); the master's changes show.
		switch2.performClick();
		Host.waitFor("output 2 on at the master", 8000, () -> station("24").contains(" sw=3 sens=2 "));
		Host.master("set 24 sw=0 sens=1");
		Host.waitFor("the screen to follow the master", 10000,
				() -> !switch1.isChecked() && !switch2.isChecked() && red(sensor1) && !red(sensor2));

		// The offset dialog sends 'T'; the screen shows the mean of all readings since it connected.
		edit(screen.findViewById(R.id.ComboADDataText), "-1", DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the offset at the master", 10000, () -> station("24").contains(" offset=-1 "));
		Host.waitFor("the mean temperature to drop", 10000, () -> shows(screen, R.id.ComboADDataText, "22\u2103"));

		// Rename, a switch label, a sensor name, an alarm on sensor 1 and its text, the upper limit and its alarm text.
		edit(screen.findViewById(R.id.ComboNameEditText), "Porch", DialogInterface.BUTTON_POSITIVE);
		edit(screen.findViewById(R.id.ComboToggleButton2Lable), "Light", DialogInterface.BUTTON_POSITIVE);
		edit(sensor1, "Door", DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.ComboSensor1_AlarmWhenON).performClick();
		edit(screen.findViewById(R.id.ComboSensor1_AlarmWhenON), "Door open", DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.TempUpperLimit).performLongClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		type("Too hot", DialogInterface.BUTTON_POSITIVE);
		edit(screen.findViewById(R.id.TempLowerLimit), "2", DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(screen, R.id.ComboNameEditText, "Porch") && shows(screen, R.id.ComboToggleButton2Lable, "Light")
				&& shows(screen, R.id.ComboSensor1, "Door") && red(screen.findViewById(R.id.ComboSensor1_AlarmWhenON))
				&& shows(screen, R.id.TempUpperLimit, "120") && shows(screen, R.id.TempLowerLimit, "2"));
		assertEquals("Porch", prefs.getString("ServerName_1", null));
		assertEquals("Light", prefs.getString("ServerIOName1_2", null));
		assertEquals("Door", prefs.getString("ServerIOName1_3", null));
		assertEquals(4, prefs.getInt("AllDeviceAlarmWhenOnMask_1", 0));
		assertEquals("Door open", prefs.getString("AllDeviceSensorAlarmWhenOnMessage_1_2", null));
		assertEquals("Too hot", prefs.getString("AllDeviceSensorAlarmWhenOnMessage_1_4", null));
		assertEquals(2, prefs.getInt("AllDeviceTempAlarm_1_1", 0));

		// Back closes the session with 'O' and returns to the main screen.
		screen.onBackPressed();
		Host.waitFor("the close frame at the master", 10000, () -> Host.masterLog.stream().anyMatch(l -> l.contains("'O' close")));
		Host.next(MainScreen.class);
		FirstScreen home = Host.next(FirstScreen.class);

		// Each button opens its screen for its input or output; that screen's Back returns here.
		Host.waitFor("the combo's tile", 8000, () -> shows(home, R.id.DeviceTemp_2, "  22\u2103"));
		ComboScreen again = open(home.findViewById(R.id.Device_2), ComboScreen.class);
		open(again.findViewById(R.id.config_footerview), AboutMe.class).onBackPressed();
		Object[][] buttons = {
				{R.id.ComboControl1_ScheduleSetting, ScheduleSetting.class, 0}, {R.id.ComboControl2_ScheduleSetting, ScheduleSetting.class, 1},
				{R.id.ComboControl1_ListenedResponseSetting, ControlListenedResponse.class, 0},
				{R.id.ComboControl2_ListenedResponseSetting, ControlListenedResponse.class, 1},
				{R.id.ComboSensor1_RelatedResponseSetting, SensorRelatedResponse.class, 2},
				{R.id.ComboSensor2_RelatedResponseSetting, SensorRelatedResponse.class, 3},
				{R.id.Temp_RelatedResponseSetting, SensorRelatedResponse.class, 4},
				{R.id.FieldResponseSettingButton, ComboFieldResponse.class, -1}};
		ControllerScreenTest.pressEach(again, buttons);
	}
}

package com.welmeza.wifiworks_en.android;

import static com.welmeza.wifiworks_en.android.ComboScreenTest.red;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.edit;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.open;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.shows;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.station;
import static com.welmeza.wifiworks_en.android.ControllerScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// SensorScreen talks to the master itself: four sensors and the temperature follow the station, its
// dialogs save names, limits and alarm texts, its buttons open the response screen of each input, Back
// closes the session and starts the service again.
@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	@Test
	public void sensorsTemperatureDialogsButtonsAndBack() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "42:25:sens=5:temp=21");
		SharedPreferences prefs = Host.field("Home", "ControlCube", "SensorCube:25:Sensors");
		FirstScreen first = Host.startApp();
		Host.waitFor("the sensor's tile", 8000, () -> shows(first, R.id.DeviceTemp_2, "  21\u2103"));
		SensorScreen screen = open(first.findViewById(R.id.Device_2), SensorScreen.class);
		View[] sensors = {screen.findViewById(R.id.SensorSensor1Lable), screen.findViewById(R.id.SensorSensor2Lable),
				screen.findViewById(R.id.SensorSensor3Lable), screen.findViewById(R.id.SensorSensor4Lable)};
		Host.waitFor("the sensor's state and temperature", 8000, () -> shows(screen, R.id.SensorADDataText, "21\u2103"));
		assertTrue(red(sensors[0]) && !red(sensors[1]) && red(sensors[2]) && !red(sensors[3]));
		assertNull("the screen stopped the service", Host.service);

		Host.master("set 25 sens=10");
		Host.waitFor("the screen to follow the master", 8000,
				() -> !red(sensors[0]) && red(sensors[1]) && !red(sensors[2]) && red(sensors[3]));

		// The offset dialog sends 'T'; the screen shows the mean of all readings since it connected. No number is refused.
		edit(screen.findViewById(R.id.SensorADDataText), "", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid temperature", ShadowToast.getTextOfLatestToast());
		edit(screen.findViewById(R.id.SensorADDataText), "-1", DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the offset at the master", 8000, () -> station("25").contains(" offset=-1 "));
		Host.waitFor("the mean temperature to drop", 8000, () -> shows(screen, R.id.SensorADDataText, "20\u2103"));

		// Rename, a sensor name, an alarm on sensor 4 and its text, the upper limit, the under-limit alarm text.
		edit(screen.findViewById(R.id.SensorNameEditText), "Hall", DialogInterface.BUTTON_POSITIVE);
		edit(sensors[3], "Window", DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.SensorSensor4_AlarmWhenOFF).performClick();
		edit(screen.findViewById(R.id.SensorSensor4_AlarmWhenOFF), "Window closed", DialogInterface.BUTTON_POSITIVE);
		edit(screen.findViewById(R.id.TempUpperLimit), "28", DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.TempLowerLimit).performLongClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		type("Freezing", DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(screen, R.id.SensorNameEditText, "Hall") && shows(screen, R.id.SensorSensor4Lable, "Window")
				&& red(screen.findViewById(R.id.SensorSensor4_AlarmWhenOFF)) && shows(screen, R.id.TempUpperLimit, "28"));
		assertEquals("Hall", prefs.getString("ServerName_1", null));
		assertEquals("Window", prefs.getString("ServerIOName1_4", null));
		assertEquals(8, prefs.getInt("AllDeviceAlarmWhenOffMask_1", 0));
		assertEquals("Window closed", prefs.getString("AllDeviceSensorAlarmWhenOffMessage_1_3", null));
		assertEquals(28, prefs.getInt("AllDeviceTempAlarm_1_0", 0));
		assertEquals("Freezing", prefs.getString("AllDeviceSensorAlarmWhenOffMessage_1_4", null));

		// Back closes the session with 'O', starts the service again and returns to the main screen.
		screen.onBackPressed();
		Host.waitFor("the close frame at the master", 8000, () -> Host.masterLog.stream().anyMatch(l -> l.contains("'O' close")));
		Host.next(MainScreen.class);
		FirstScreen home = Host.next(FirstScreen.class);
		assertNotNull("the service runs again", Host.service);

		// Each button opens the response screen of its input; that screen's Back returns here.
		Host.waitFor("the sensor's tile", 8000, () -> shows(home, R.id.DeviceTemp_2, "  20\u2103"));
		SensorScreen again = open(home.findViewById(R.id.Device_2), SensorScreen.class);
		open(again.findViewById(R.id.config_footerview), AboutMe.class).onBackPressed();
		int[] buttons = {R.id.SensorSensor1_RelatedResponseSetting, R.id.SensorSensor2_RelatedResponseSetting,
				R.id.SensorSensor3_RelatedResponseSetting, R.id.SensorSensor4_RelatedResponseSetting, R.id.Temp_RelatedResponseSetting};
		for (int input = 0; input < buttons.length; input++) {
			SensorRelatedResponse opened = open(again.findViewById(buttons[input]), SensorRelatedResponse.class);
			assertEquals(1, opened.getIntent().getIntExtra("DeviceNumber", -1));
			assertEquals(input, opened.getIntent().getIntExtra("DeviceIONumber", -1));
			opened.onBackPressed();
			again = Host.next(SensorScreen.class);
			assertEquals(1, again.getIntent().getIntExtra("Server NO.", -1));
		}
	}
}

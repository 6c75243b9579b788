package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// ControllerScreen talks to the master itself: its switches and temperature follow the station, its
// dialogs save names and limits, its buttons open the screens for each output, Back closes the session.
// The helpers below serve ComboScreenTest and SensorScreenTest too.
@RunWith(RobolectricTestRunner.class)
public class ControllerScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The master stand-in's state of one station ("... sw=3 ...").
	static String station(String address) {
		try {
			return Host.master("get " + address) + " ";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A long press on a field, the text typed into the dialog it opens, and one of its buttons.
	static void edit(View field, String text, int button) {
		field.performLongClick();
		Host.pump();
		type(text, button);
	}

	// Text typed into the open dialog, and one of its buttons.
	static void type(String text, int button) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText(text);
		Host.press(button);
	}

	static boolean shows(Activity screen, int id, String text) {
		return ((TextView) screen.findViewById(id)).getText().toString().equals(text);
	}

	// A button that leaves the screen, and the screen it opened (the system's own intents set aside).
	static <T extends Activity> T open(View button, Class<T> screen) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		button.performClick();
		return Host.next(screen);
	}

	// Each {button, screen, output}: the button opens the screen for device 1 and that output ("Server NO." 1 for -1),
	// and the screen's Back returns to the device's screen.
	static void pressEach(Activity again, Object[][] buttons) {
		for (Object[] button : buttons) {
			@SuppressWarnings("unchecked")
			Activity opened = open(again.findViewById((Integer) button[0]), (Class<Activity>) button[1]);
			assertEquals(1, opened.getIntent().getIntExtra(button[2].equals(-1) ? "Server NO." : "DeviceNumber", -1));
			assertEquals(button[2], opened.getIntent().getIntExtra("DeviceIONumber", -1));
			opened.onBackPressed();
			again = Host.next(again.getClass());
			assertEquals(1, again.getIntent().getIntExtra("Server NO.", -1));
		}
	}

	@Test
	public void switchesTemperatureDialogsButtonsAndBack() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "44:23:sw=2:temp=22");
		SharedPreferences prefs = Host.field("Home", "ControlCube", "RelayCube:23:Relay");
		FirstScreen first = Host.startApp();
		Host.waitFor("the relay's tile", 8000, () -> shows(first, R.id.DeviceTemp_2, "  22\u2103"));
		ControllerScreen screen = open(first.findViewById(R.id.Device_2), ControllerScreen.class);
		ToggleButton[] switches = {screen.findViewById(R.id.ControllerToggleButton1), screen.findViewById(R.id.ControllerToggleButton2),
				screen.findViewById(R.id.ControllerToggleButton3), screen.findViewById(R.id.ControllerToggleButton4)};
		Host.waitFor("the relay's state and temperature", 8000,
				() -> switches[1].isChecked() && shows(screen, R.id.ControllerADDataText, "22\u2103"));
		assertFalse(switches[0].isChecked() || switches[2].isChecked() || switches[3].isChecked());
		assertNull("the screen stopped the service", Host.service);

		// A switch goes to the master ('E'); a change at the master shows on the screen ('R').
		switches[0].performClick();
		Host.waitFor("output 1 on at the master", 8000, () -> station("23").contains(" sw=3 "));
		Host.master("set 23 sw=8");
		Host.waitFor("the screen to follow the master", 10000,
				() -> switches[3].isChecked() && !switches[0].isChecked() && !switches[1].isChecked());

		// The offset dialog sends 'T'; the screen shows the mean of all readings since it connected.
		edit(screen.findViewById(R.id.ControllerADDataText), "-2", DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the offset at the master", 10000, () -> station("23").contains(" offset=-2 "));
		Host.waitFor("the mean temperature to drop", 10000, () -> shows(screen, R.id.ControllerADDataText, "21\u2103"));

		// Rename, a switch label, the upper limit, and the under-limit alarm text.
		edit(screen.findViewById(R.id.ControllerNameEditText), "Heater", DialogInterface.BUTTON_POSITIVE);
		edit(screen.findViewById(R.id.ControllerToggleButton3Lable), "Fan", DialogInterface.BUTTON_POSITIVE);
		edit(screen.findViewById(R.id.TempUpperLimit), "30", DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.TempLowerLimit).performLongClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		type("Too cold", DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(screen, R.id.ControllerNameEditText, "Heater") && shows(screen, R.id.ControllerToggleButton3Lable, "Fan")
				&& shows(screen, R.id.TempUpperLimit, "30") && shows(screen, R.id.TempLowerLimit, "-40"));
		assertEquals("Heater", prefs.getString("ServerName_1", null));
		assertEquals("Fan", prefs.getString("ServerIOName1_3", null));
		assertEquals(30, prefs.getInt("AllDeviceTempAlarm_1_0", 0));
		assertEquals("Too cold", prefs.getString("AllDeviceSensorAlarmWhenOffMessage_1_4", null));

		// Back closes the session with 'O' and returns to the main screen.
		screen.onBackPressed();
		Host.waitFor("the close frame at the master", 10000, () -> Host.masterLog.stream().anyMatch(l -> l.contains("'O' close")));
		Host.next(MainScreen.class);
		FirstScreen home = Host.next(FirstScreen.class);

		// The footer opens AboutMe, Back closes it.
		Host.waitFor("the relay's tile", 8000, () -> shows(home, R.id.DeviceTemp_2, "  20\u2103"));
		ControllerScreen again = open(home.findViewById(R.id.Device_2), ControllerScreen.class);
		AboutMe about = open(again.findViewById(R.id.config_footerview), AboutMe.class);
		assertTrue(shows(about, R.id.AppName, "DEFihome") && shows(about, R.id.AppVersion, "Version 1.0"));
		about.onBackPressed();
		assertTrue(about.isFinishing());

		// Each button opens its screen for its output; that screen's Back returns here.
		Object[][] buttons = {
				{R.id.Control1_ScheduleSetting, ScheduleSetting.class, 0}, {R.id.Control2_ScheduleSetting, ScheduleSetting.class, 1},
				{R.id.Control3_ScheduleSetting, ScheduleSetting.class, 2}, {R.id.Control4_ScheduleSetting, ScheduleSetting.class, 3},
				{R.id.Control1_ListenedResponseSetting, ControlListenedResponse.class, 0},
				{R.id.Control2_ListenedResponseSetting, ControlListenedResponse.class, 1},
				{R.id.Control3_ListenedResponseSetting, ControlListenedResponse.class, 2},
				{R.id.Control4_ListenedResponseSetting, ControlListenedResponse.class, 3},
				{R.id.Temp_RelatedResponseSetting, SensorRelatedResponse.class, 4},
				{R.id.FieldResponseSettingButton, ControllerFieldResponse.class, -1}};
		pressEach(again, buttons);
	}
}

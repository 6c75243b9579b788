package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// ControlUniScreen: switch the output, show it through a related sensor, set the temperature offset, rename the device.
@RunWith(RobolectricTestRunner.class)
public class ControlUniScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The app started on a field with a ControlUni "Lamp" (address 21) and a SensorUni "Door" (22); the lamp's screen opened.
	// Like Host.next, but keeping the controller, so that a test can stop and restart the screen as Android does.
	static ActivityController<ControlUniScreen> openLamp() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door");
		FirstScreen first = Host.startApp();
		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString().equals("Lamp"));
		first.findViewById(R.id.Device_2).performClick();
		Host.pump();
		Intent intent;
		do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(ControlUniScreen.class.getName())));
		assertTrue("no ControlUniScreen was started", intent != null);
		ActivityController<ControlUniScreen> screen = Robolectric.buildActivity(ControlUniScreen.class, intent).setup();
		Host.waitFor("the lamp's temperature", 10000, () -> shown(screen.get(), R.id.ControlUniADDataText).equals("23\u2103"));
		return screen;
	}

	static String shown(ControlUniScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static int toggle(ControlUniScreen screen) {
		return shadowOf(screen.findViewById(R.id.ControlUniButton).getBackground()).getCreatedFromResId();
	}

	// The lamp's state at the master stand-in.
	static String lamp() {
		try {
			return Host.master("get 21");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// Type into the screen's edit dialog and save.
	static void answer(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText(text);
		Host.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theToggleSwitchesTheOutput() throws Exception {
		ControlUniScreen screen = openLamp().get();
		Host.waitFor("the toggle to show off", 8000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_off);

		screen.findViewById(R.id.ControlUniButton).performClick();
		Host.waitFor("the lamp to go on", 8000, () -> lamp().contains(" out=1 "));
		Host.waitFor("the toggle to show on", 12000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_on
				&& (DEFihomeService.deviceFlags[1] & 1) == 1);

		screen.findViewById(R.id.ControlUniButton).performClick();
		Host.waitFor("the lamp to go off", 8000, () -> lamp().contains(" out=0 "));
		Host.waitFor("the toggle to show off", 12000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_off
				&& (DEFihomeService.deviceFlags[1] & 1) == 0);
	}

	@Test
	public void aRelatedSensorShowsTheState() throws Exception {
		ControlUniScreen screen = openLamp().get();
		Host.waitFor("the toggle to show off", 8000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_off);

		((EditText) screen.findViewById(R.id.StatusRelatedSensor)).setText("Door");
		screen.findViewById(R.id.Save).performClick();
		assertEquals("Door", DEFihomeService.appContext.getSharedPreferences("Home", 0).getString("StatusRelatedSensor_1", null));

		Host.master("set 22 contact=1");
		Host.waitFor("the toggle to follow the door", 12000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_on);
		assertTrue(lamp().contains(" out=0 "));
		Host.master("set 22 contact=0");
		Host.waitFor("the toggle to follow the door back", 12000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_off);
	}

	@Test
	public void theTemperatureOffsetIsSet() throws Exception {
		ControlUniScreen screen = openLamp().get();

		screen.findViewById(R.id.ControlUniADDataText).performLongClick();
		answer("3");
		Host.waitFor("the offset at the lamp", 8000, () -> lamp().contains(" offset=3 "));
		Host.waitFor("the shown temperature", 12000, () -> shown(screen, R.id.ControlUniADDataText).equals("26\u2103"));
	}

	@Test
	public void theDeviceIsRenamed() throws Exception {
		ControlUniScreen screen = openLamp().get();

		screen.findViewById(R.id.ControlUniNameEditText).performLongClick();
		Host.pump();
		answer("Desk Lamp");
		assertEquals("Desk Lamp", shown(screen, R.id.ControlUniNameEditText));
		assertEquals("Desk Lamp", DEFihomeService.appContext.getSharedPreferences("Home", 0).getString("ServerName_1", null));

		// the service, stopped for the dialog, runs again: the lamp still switches
		Host.waitFor("the service to run again", 8000, () -> Host.service != null && DEFihomeService.serviceReady);
		assertEquals("Desk Lamp", DEFihomeService.deviceNames.get(1));
		Host.master("set 21 out=1");
		Host.waitFor("the toggle to show on", 12000, () -> toggle(screen) == R.drawable.btn_controluni_toggle_on);
	}

	@Test
	public void theHelpPageLeavesTheScreenOpen() throws Exception {
		ActivityController<ControlUniScreen> screen = openLamp();

		screen.get().findViewById(R.id.Helper).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		screen.pause().stop();
		Host.pump();
		screen.restart().start().resume();

		Host.master("set 21 out=1");
		Host.waitFor("the toggle to show on", 12000, () -> toggle(screen.get()) == R.drawable.btn_controluni_toggle_on);
		assertFalse(screen.get().isFinishing());
	}
}

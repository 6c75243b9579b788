package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// ControlListenedResponse: a lamp set on its own screen to follow the door sensor, switched by the service after its delay.
@RunWith(RobolectricTestRunner.class)
public class ListenedResponseTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The user grants the storage permission FirstScreen asks for before it lets AutoResponse on.
	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	static void choose(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		Host.pump();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	// "field=value" in the stand-in's state of the station at this address.
	static boolean station(int address, String field) {
		try {
			return (" " + Host.master("get " + address) + " ").contains(" " + field + " ");
		} catch (Exception e) {
			return false;
		}
	}

	// The service is back (the rule screens stop it) and has read the station once since mark, the log size before.
	static void waitForPoll(int mark, String address) throws Exception {
		Host.waitFor("a poll of " + address, 10000, () -> {
			synchronized (Host.masterLog) {
				return Host.masterLog.subList(mark, Host.masterLog.size()).stream().anyMatch(line -> line.endsWith(" in  52 43 " + address + " 00 00 00 00 01"));
			}
		});
		Thread.sleep(1200);  // the monitor loop (500 ms) takes the first reading as the starting state
	}

	@Test
	public void theLampFollowsTheDoor() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door");
		grantStorage();
		FirstScreen first = Host.startApp();
		Host.waitFor("the lamp's tile", 8000, () -> text(first, R.id.DeviceTemp_2).equals("  23\u2103"));
		first.findViewById(R.id.Device_2).performClick();
		ControlUniScreen lamp = Host.next(ControlUniScreen.class);
		lamp.findViewById(R.id.ControlUni_ListenedResponseSetting).performLongClick();
		ControlUniScreenTest.answer("");  // no number: refused like one over 5000 ms
		assertEquals("The delay must not be more than 5000 ms.", ShadowToast.getTextOfLatestToast());
		lamp.findViewById(R.id.ControlUni_ListenedResponseSetting).performLongClick();
		ControlUniScreenTest.answer("2500");  // the response waits 2.5 s before it is sent
		lamp.findViewById(R.id.ControlUni_ListenedResponseSetting).performClick();
		ControlListenedResponse rules = Host.next(ControlListenedResponse.class);

		// turn on when the door is abnormal, off when it is normal again
		choose(rules, R.id.StationListenedToON_spinner, 2);
		choose(rules, R.id.IOListenedStatusToON_spinner, 1);
		rules.findViewById(R.id.ListenedToON_SettingCheck).performClick();
		rules.findViewById(R.id.ListenedToON_SettingExecuteButton).performClick();
		assertEquals("Door.Abnormal", text(rules, R.id.ListenedToON_SettingResult));
		choose(rules, R.id.StationListenedToOFF_spinner, 2);
		choose(rules, R.id.IOListenedStatusToOFF_spinner, 0);
		rules.findViewById(R.id.ListenedToOFF_SettingCheck).performClick();
		rules.findViewById(R.id.ListenedToOFF_SettingExecuteButton).performClick();
		assertEquals("Door.Normal", text(rules, R.id.ListenedToOFF_SettingResult));
		int mark = Host.masterLog.size();
		rules.onBackPressed();
		waitForPoll(mark, "16");

		Host.master("set 22 contact=1");
		long changed = System.currentTimeMillis();
		Host.waitFor("the lamp to be switched on", 8000, () -> station(21, "out=1"));
		assertTrue(System.currentTimeMillis() - changed >= 2500);
		Host.master("set 22 contact=0");
		Host.waitFor("the lamp to be switched off", 8000, () -> station(21, "out=0"));
	}

	// Back from the rule screen opens the device screen once: Android stops the finishing screen after Back.
	@Test
	public void backOpensTheDeviceScreenOnce() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		DEFihomeService.appContext = RuntimeEnvironment.getApplication();
		DEFihomeService.prefsName = "Home";
		ActivityController<ControlListenedResponse> rules = Robolectric.buildActivity(ControlListenedResponse.class,
				new Intent().putExtra("DeviceNumber", 1).putExtra("DeviceIONumber", 0)).setup();
		rules.get().onBackPressed();
		rules.pause().stop();
		Host.pump();
		int opened = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(ControlUniScreen.class.getName())) opened++;
		}
		assertEquals(1, opened);
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

// The service's alarms: a sensor's alarm switch and message, set on its screen, raise a notice, a notification
// and a history entry; then the branches the rules rest on.
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static String event(int i) {
		synchronized (DEFihomeService.historyList) {
			return DEFihomeService.historyList.size() > i ? DEFihomeService.historyList.get(i).get("event") : "";
		}
	}

	static boolean notified(String text) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().stream().anyMatch(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT)));
	}

	static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	@Test
	public void theDoorAlarmsWithItsOwnMessage() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4A:22:contact=0:temp=20");
		Host.field("Home", "ControlCube", "SensorUni:22:Door");
		FirstScreen first = Host.startApp();
		Host.waitFor("the door's tile", 8000, () -> ListenedResponseTest.text(first, R.id.DeviceTemp_2).equals("  20\u2103"));
		RelatedResponseTest.started();  // FirstScreen's permission requests
		first.findViewById(R.id.Device_2).performClick();
		SensorUniScreen door = Host.next(SensorUniScreen.class);
		door.findViewById(R.id.SensorUni_AlarmWhenON).performClick();
		door.findViewById(R.id.EditMessageWhenAbnormal).performLongClick();
		Host.pump();
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.NameEditText)).setText("Front door opened");
		int mark = Host.masterLog.size();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		ListenedResponseTest.waitForPoll(mark, "16");

		History.historySavePending = false;
		Host.master("set 22 contact=1");
		Host.waitFor("the alarm in the history", 8000, () -> event(0).equals("Front door opened"));
		assertTrue(History.historySavePending);
		assertTrue(DEFihomeService.historyList.get(0).get("time").matches("\\d{4}/\\d{4}/\\d\\d:\\d\\d:\\d\\d"));
		Host.waitFor("the notice and the notification", 5000, () -> toasted("Front door opened") && notified("Front door opened"));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alarm = shadowOf(manager).getAllNotifications().stream()
				.filter(n -> "Front door opened".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
		assertEquals(History.class.getName(), shadowOf(alarm.contentIntent).getSavedIntent().getComponent().getClassName()); // a tap opens the event list
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the speech engine is ready
		assertEquals("Front door opened", shadowOf(speech).getLastSpokenText());
	}

	// Branches, with the rules written to the field prefs as the rule screens save them.
	static void startService() {
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.pump();
	}

	static long count(String frame) {
		synchronized (Host.masterLog) {
			return Host.masterLog.stream().filter(line -> line.endsWith(" in  " + frame)).count();
		}
	}

	// Rules act on a change only, each with its own Execute flag and only while AutoResponse is on; gates lock and unlock;
	// the temperature (io 4) counts as abnormal over the upper limit.
	@Test
	public void responsesActOnAChangeWhenEnabled() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=1",
				"--station", "4D:31", "--station", "49:24:out=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door", "PowerUni Gate:31:Gate", "ControlUni:24:Fan").edit()
				.putString("AllDeviceListenedIO_ToON_1_0", "102").putBoolean("AllDeviceListenedToOnExecute_1_0", true)   // lamp on when the door is abnormal
				.putString("AllDeviceListenedIO_ToON_4_0", "102").putBoolean("AllDeviceListenedToOnExecute_4_0", false)  // fan: the same, not executed
				.putString("AllDeviceListenedIO_ToOFF_3_0", "002").putBoolean("AllDeviceListenedToOffExecute_3_0", true) // gate locked when the door is normal
				.putInt("AllDeviceTempAlarm_1_0", 30)
				.putString("AllDeviceRelatedIO_WhenON_1_4", "103").putBoolean("AllDeviceRelatedWhenOnExecute_1_4", true)  // lamp over 30 ℃: unlock the gate
				.commit();
		int mark = Host.masterLog.size();
		startService();
		ListenedResponseTest.waitForPoll(mark, "16");
		assertEquals("the door was abnormal at the start: nothing to do", 0, count("45 43 15 00 00 00 00 01"));

		Host.master("set 22 contact=0");
		Host.waitFor("the gate to be locked", 8000, () -> ListenedResponseTest.station(31, "locked=1"));
		Host.master("set 22 contact=1");
		Host.waitFor("the lamp to be switched on", 8000, () -> ListenedResponseTest.station(21, "out=1"));
		Host.master("set 21 temp=35");
		Host.waitFor("the gate to be unlocked", 8000, () -> ListenedResponseTest.station(31, "locked=0"));
		Thread.sleep(2000);
		assertEquals("the state stays: no repeat", 1, count("45 43 15 00 00 00 00 01"));
		assertEquals(1, count("45 43 1F 00 00 00 00 20"));
		assertEquals("not executed", 0, count("45 43 18 00 00 00 00 01"));

		DEFihomeService.autoResponseEnabled = false;
		Host.master("set 22 contact=0");
		Thread.sleep(3000);
		assertEquals("AutoResponse off", 1, count("45 43 1F 00 00 00 00 01"));
	}

	// Alarms ring whatever AutoResponse is: cube sensor bits and their names, the lower temperature limit, keep alarming;
	// with notices off no toast; with SendMessageActivated the mail stops at the Google Play services stand-in; LINE
	// needs the licence.
	@Test
	public void alarmsAndTheirWays() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4A:22:contact=0", "--station", "43:23:sens=0", "--station", "49:21:temp=23");
		Host.field("Home", "ControlCube", "SensorUni:22:Door", "ComboCube:23:Combo", "ControlUni:21:Lamp").edit()
				.putBoolean("AutoResponseExecute", false)
				.putInt("AllDeviceAlarmWhenOnMask_1", 1).putBoolean("KeepAlarmWhenAbnormal_1", true)
				.putInt("AllDeviceAlarmWhenOffMask_2", 8).putString("ServerIOName2_4", "Window")
				.putInt("AllDeviceTempAlarm_3_1", 10)
				.putBoolean("SendMessageActivated", true).putString("GmailAccount", "home@example.com").putString("RecieverList", "Me:me@example.com")
				.putBoolean("LineNotifyActivated", true).putString("LineRecieverList", "Me:token")  // as an imported .d file brings them
				.commit();
		int mark = Host.masterLog.size();
		startService();
		ListenedResponseTest.waitForPoll(mark, "17");
		DEFihomeService.toastEnabled = false;   // FirstScreen's notice switch: off
		DEFihomeService.ttsToastEnabled = false;

		Host.master("set 22 contact=1");
		Host.waitFor("the door alarm", 8000, () -> event(0).equals("Door Abnormal") && notified("Door Abnormal"));
		Host.waitFor("the mail path's message", 8000, () -> toasted(RuntimeEnvironment.getApplication().getString(R.string.AcquireGooglePlayService)));
		assertFalse(toasted("Door Abnormal"));
		assertNull("no LINE without the licence", Host.service.get().lineQueue);
		Host.master("set 23 sens=2");
		Host.waitFor("the window to open", 8000, () -> (DEFihomeService.deviceFlags[2] & 8) != 0);
		Thread.sleep(700);
		Host.master("set 23 sens=0");
		Host.waitFor("the window alarm", 8000, () -> event(0).equals("Combo_Window Normal"));
		Host.master("set 21 temp=5");
		Host.waitFor("the temperature alarm", 8000, () -> event(0).equals("Lamp temperature Under 10\u2103"));
		Host.waitFor("the door alarm again", 12000, () -> event(0).equals("Door Abnormal"));
	}
}

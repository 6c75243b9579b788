package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

// Superviser, started as Android starts it when the app asks: it keeps the field's service alive while the
// field was started by hand, and otherwise keeps the cloud message channel.
@RunWith(RobolectricTestRunner.class)
public class SuperviserTest {
	static ServiceController<Superviser> superviser;

	@Before
	public void setUp() {
		Superviser.lastCheckTime = 0;
		Cloud.ringtone();
	}

	@After
	public void tearDown() {
		// The app's own way to end the message client: the field is started by hand.
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", true).commit();
		Superviser.running = false;
		if (superviser != null) superviser.destroy();
		superviser = null;
		try {
			Host.stopService();
		} finally {
			Host.stopMaster();
			Cloud.stop();
		}
	}

	// Android: create and start the Superviser the app asked for (the other services go through Host.pump).
	static ServiceController<Superviser> startSuperviser() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(Superviser.class.getName())) {
				return Robolectric.buildService(Superviser.class, intent).create().startCommand(0, 1);
			}
		}
		throw new AssertionError("the app did not start Superviser");
	}

	@Test
	public void keepsTheFieldsServiceRunningWhileStartedByHand() throws Exception {
		Host.startMaster("--station", "41:0:temp=24");
		Host.field("Home", "ControlCube");
		// The field was started by hand (StandByScreen's Start wrote so last time); the app is opened and started again.
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", true).commit();
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		superviser = startSuperviser();
		standBy.findViewById(R.id.StartButton).performClick();
		Host.next(MainScreen.class);
		Host.next(FirstScreen.class);
		Host.waitFor("the service", 5000, () -> Host.service != null);

		// The service is gone (Android killed it): Superviser starts it again.
		Host.stopService();
		Host.waitFor("Superviser to start the service again", 12000, () -> Host.service != null);
		Host.waitFor("the restarted service to poll", 8000, () -> DEFihomeService.serverStates[0] == 24);

		// The service hangs: its workers stand still and its heartbeat is 50 s old. Superviser stops it, arms the
		// RegularCheck alarm, and starts it anew.
		ServiceController<DEFihomeService> hung = Host.service;
		DEFihomeService.connectionEnabled = false;
		DEFihomeService.stopRequested = true;
		Host.waitFor("the workers to stand still", 6000, () -> !DEFihomeService.sendBusy && !DEFihomeService.receiveBusy);
		DEFihomeService.lastActiveTime = System.currentTimeMillis() - 50000;
		Host.waitFor("Superviser to replace the hung service", 20000, () -> Host.service != null && Host.service != hung);
		assertNotSame(hung, Host.service);
		assertTrue(Superviser.forceRestart);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertEquals("RegularCheck", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("msg"));
	}

	@Test
	public void runsTheCloudMessageClientWhenNotStartedByHand() throws Exception {
		Cloud.start("--client", "-64-88110:Home");
		Cloud.settings(Host.field("Home", "ControlCube"), "192168001010");
		Host.field("Home", "ControlCube").edit().putBoolean("KeepClientMessage", true).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", false).commit();

		// The app is opened but its field is not started: Superviser keeps the cloud channel under the field's key.
		Robolectric.buildActivity(StandByScreen.class).setup();
		superviser = startSuperviser();
		Host.waitFor("the message channel", 10000, () -> Cloud.logged("[m1] in  -64-88110"));
		assertTrue(Cloud.control("status Home").contains("msg=1"));

		// A cloud message: a notification and a line in the field's log file, and the app answers ACK.
		assertEquals("OK", Cloud.control("push Home Door open"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the message's notification", 8000, () -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> "Door open".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
		File logFile = new File(Environment.getExternalStorageDirectory(), "DEFihome_Log/Home/Log.txt");
		Host.waitFor("the log line", 5000, () -> logFile.exists() && read(logFile).contains(",Door open\r\n"));
		Host.waitFor("the app's ACK", 5000, () -> Cloud.logged("[m1] in  ACK"));

		// A call invite: the voice-call notification, which opens VoiceCall on the invite.
		assertEquals("OK", Cloud.control("invite Home Alice"));
		Host.waitFor("the call notification", 8000, () -> shadowOf(notifications).getNotification(20190324) != null);
		Intent open = shadowOf(shadowOf(notifications).getNotification(20190324).contentIntent).getSavedIntent();
		assertEquals(VoiceCall.class.getName(), open.getComponent().getClassName());
		assertEquals("Alice RequestToCall", open.getStringExtra("InitialAction"));
		ActivityController<VoiceCall> call = Robolectric.buildActivity(VoiceCall.class, open).setup();
		Host.pump();
		Host.assertShown("Alice RequestToCall", (TextView) call.get().findViewById(R.id.PhoneTarget));
		assertEquals(View.VISIBLE, call.get().findViewById(R.id.InitialCallOnButton).getVisibility());
		call.pause().stop().destroy();
	}

	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// AlarmManagerReciever: the "RegularCheck" alarm brings Superviser back, and the phone's boot starts it with
// "JustBoot" when FieldSelectScreen's AutoStart box is on.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	@Before
	public void setUp() {
		Superviser.lastCheckTime = 0;
	}

	@After
	public void tearDown() {
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", true).commit();
		Superviser.running = false;
		if (SuperviserTest.superviser != null) SuperviserTest.superviser.destroy();
		SuperviserTest.superviser = null;
		try {
			Host.stopService();
		} finally {
			Host.stopMaster();
		}
	}

	static ShadowAlarmManager.ScheduledAlarm regularCheck(ShadowAlarmManager alarms) {
		return alarms.getScheduledAlarms().stream()
				.filter(a -> "RegularCheck".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("msg"))).findFirst().orElse(null);
	}

	@Test
	public void theRegularCheckAlarmRestartsSuperviser() throws Exception {
		Host.field("Home", "ControlCube");
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", false).commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

		// Opened but not started by hand: Superviser arms the RegularCheck alarm and its check ends.
		Robolectric.buildActivity(StandByScreen.class).setup();
		SuperviserTest.superviser = SuperviserTest.startSuperviser();
		Host.waitFor("the RegularCheck alarm", 5000, () -> regularCheck(alarms) != null);
		SuperviserTest.superviser.destroy();
		SuperviserTest.superviser = null;

		// The alarm goes off: the receiver starts Superviser again, which checks and arms the next alarm.
		alarms.fireAlarm(regularCheck(alarms));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(regularCheck(alarms) == null);
		SuperviserTest.superviser = SuperviserTest.startSuperviser();
		Host.waitFor("the next RegularCheck alarm", 5000, () -> regularCheck(alarms) != null);
	}

	@Test
	public void atBootWithAutoStartSuperviserStartsTheField() throws Exception {
		Host.startMaster("--station", "41:0:temp=24");
		Host.field("Home", "ControlCube");
		FieldSelectScreen fieldSelect = Robolectric.buildActivity(FieldSelectScreen.class).setup().get();
		CheckBox autoStart = fieldSelect.findViewById(R.id.AutoStart);
		autoStart.performClick();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).getBoolean("BootStart_PHE", false));
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("HaveManualStarted_PHE", false).commit();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		SuperviserTest.superviser = SuperviserTest.startSuperviser();
		assertTrue(SuperviserTest.superviser.get().bootStarted);

		Host.waitFor("the field's service", 5000, () -> Host.service != null);
		Host.next(MainScreen.class);
		Host.next(FirstScreen.class);
		Host.waitFor("the field's first poll", 8000, () -> DEFihomeService.serverStates[0] == 24);
		assertEquals("Home", DEFihomeService.prefsName);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).getBoolean("HaveManualStarted_PHE", false));
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

// Schedules: at a minute the service's rule is given (the monitor gives it Calendar.getInstance(); the tests give it
// their own Calendar), each enabled schedule of the day switches its output on at its on time and off at its off time.
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	static final int[] DAY_CHECKS = { R.id.SundayCheck, R.id.MondayCheck, R.id.TuesdayCheck, R.id.WendesdayCheck, R.id.ThursdayCheck,
			R.id.FridayCheck, R.id.SaturdayCheck };

	@Before
	public void setUp() {
		DEFihomeService.autoResponseEnabled = true;
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// A minute two days from today (never the real one, which the monitor gives the rule meanwhile).
	static Calendar at(int daysAhead, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_YEAR, daysAhead);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return time;
	}

	static String station(int address) {
		try {
			return Host.master("get " + address);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static long frames(String frame) {
		synchronized (Host.masterLog) {
			return Host.masterLog.stream().filter(line -> line.endsWith(" in  " + frame)).count();
		}
	}

	static void settle() {
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) Host.pump();
	}

	static android.view.View row(ScheduleSetting screen) {
		ListView list = screen.findViewById(R.id.ScheduleNameListView);
		shadowOf(list).populateItems();
		return list.getChildAt(0);
	}

	static void pickTime(ScheduleSetting screen, int button, int hour, int minute) {
		row(screen).findViewById(button).performClick();
		TimePicker picker = screen.timePickerView.findViewById(R.id.TimePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		Host.press(AlertDialog.BUTTON_POSITIVE);
	}

	// Through the screens: the lamp's ScheduleSetting (from its ControlUniScreen) gets a schedule on at 07:30, off at
	// 07:31, on the day two days from now; back on the lamp's screen the service switches the lamp at those minutes.
	@Test
	public void aScheduleSwitchesTheLampOnAndOff() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		FirstScreen first = Host.startApp();
		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString().equals("Lamp"));
		first.findViewById(R.id.Device_2).performClick();
		ControlUniScreen lamp = Host.next(ControlUniScreen.class);
		lamp.findViewById(R.id.ControlUni_ScheduleSetting).performClick();
		Host.pump();
		Intent intent;
		do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(ScheduleSetting.class.getName())));
		ActivityController<ScheduleSetting> controller = Robolectric.buildActivity(ScheduleSetting.class, intent).setup();
		ScheduleSetting screen = controller.get();

		screen.findViewById(R.id.AddSchedule).performClick();
		pickTime(screen, R.id.ScheduleOnButton, 7, 30);
		pickTime(screen, R.id.ScheduleOffButton, 7, 31);
		Calendar on = at(2, 7, 30), off = at(2, 7, 31);
		row(screen).findViewById(DAY_CHECKS[on.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		assertEquals("0730", DEFihomeService.appContext.getSharedPreferences("Home", 0).getString("ScheduleOnTime1_0_0", null));

		// Back opens the lamp's screen once and starts the service again
		screen.onBackPressed();
		controller.pause().stop();
		int opened = 0;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ControlUniScreen.class.getName())) opened++;
		}
		assertEquals(1, opened);
		Host.waitFor("the service to run again", 8000, () -> Host.service != null && DEFihomeService.serviceReady);

		Host.service.get().runSchedules(on);
		Host.waitFor("the lamp to go on at 07:30", 8000, () -> station(21).contains(" out=1 "));
		Host.service.get().runSchedules(off);
		Host.waitFor("the lamp to go off at 07:31", 8000, () -> station(21).contains(" out=0 "));
	}

	// The branches, with the schedules written as ScheduleSetting saves them: another day, a switched-off schedule
	// and auto response off send nothing; a gate's off time locks it.
	@Test
	public void aScheduleOutsideItsDaysSendsNothing() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0", "--station", "49:22:out=0", "--station", "4D:31");
		Calendar day = at(2, 7, 30), otherDay = at(3, 7, 30), unlockMinute = at(2, 7, 31);
		String dayKey = new String[] { "Schedule_Sunday", "Schedule_Monday", "Schedule_Tuesday", "Schedule_Wendesday", "Schedule_Thursday",
				"Schedule_Friday", "Schedule_Saturday" }[day.get(Calendar.DAY_OF_WEEK) - 1];
		android.content.SharedPreferences.Editor editor = Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "ControlUni:22:Fan",
				"PowerUni Gate:31:Gate").edit();
		String[][] schedules = { { "1", "0730", "-1", "1" }, { "2", "0730", "-1", "0" }, { "3", "0731", "0730", "1" } }; // device, on, off, switch
		for (String[] schedule : schedules) {
			String row = schedule[0] + "_0_0";
			editor.putInt("NumberOfSchedules" + schedule[0] + "_0", 1).putString("ScheduleName" + row, "Schedule")
					.putString("ScheduleOnTime" + row, schedule[1]).putString("ScheduleOffTime" + row, schedule[2])
					.putString("ScheduleSwitch" + row, schedule[3]);
			for (String key : new String[] { "Schedule_Monday", "Schedule_Tuesday", "Schedule_Wendesday", "Schedule_Thursday",
					"Schedule_Friday", "Schedule_Saturday", "Schedule_Sunday" }) {
				editor.putString(key + row, key.equals(dayKey) ? "1" : "0");
			}
		}
		editor.commit();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.waitFor("the first poll", 8000, () -> DEFihomeService.serverStates[3] != 254);

		Host.service.get().runSchedules(otherDay);
		DEFihomeService.autoResponseEnabled = false;
		Host.service.get().runSchedules(unlockMinute);
		settle();
		assertEquals(0, frames("45 43 15 00 00 00 00 01") + frames("45 43 1F 00 00 00 00 01") + frames("45 43 1F 00 00 00 00 20"));

		DEFihomeService.autoResponseEnabled = true;
		Host.service.get().runSchedules(day);
		Host.waitFor("the lamp to go on", 8000, () -> station(21).contains(" out=1 "));
		Host.waitFor("the gate to lock", 8000, () -> station(31).contains(" locked=1 "));
		settle();
		assertTrue(station(22).contains(" out=0 "));
		assertEquals(0, frames("45 43 16 00 00 00 00 01") + frames("45 43 1F 00 00 00 00 20"));
	}
}

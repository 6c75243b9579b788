package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The history screen lists what the user did, newest first, keeps it in the field's prefs, and clears it.
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The event text the row at position shows.
	static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.HistoryEvent)).getText().toString();
	}

	@Test
	public void enteredDeviceScreensAreListedNewestFirstAndCleared() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		FirstScreen first = Host.startApp();
		Host.waitFor("the tiles", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_3)).getText().toString().equals("Door"));
		first.findViewById(R.id.Device_2).performClick();
		Host.next(ControlUniScreen.class);
		first.findViewById(R.id.Device_3).performClick();
		Host.next(SensorUniScreen.class);

		// Nothing in the app opens History itself (the original opened it from outside, e.g. a notification).
		History history = Robolectric.buildActivity(History.class).setup().get();
		ListView list = history.findViewById(R.id.HistoryListView);
		Host.waitFor("the history list", 8000, () -> list.getAdapter().getCount() >= 2);
		assertEquals("Enter Door detail page", row(list, 0));
		assertEquals("Enter Lamp detail page", row(list, 1));
		assertTrue(((TextView) history.findViewById(R.id.soTimeOut)).getText().toString().endsWith("ms"));
		assertEquals("Enter Door detail page", RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0).getString("History_0_event", ""));

		history.findViewById(R.id.ClearHistory).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DEFihomeService.historyList.size());
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0).getInt("HistorySize", -1));

		// A new visit shows up on the open screen.
		first.findViewById(R.id.Device_2).performClick();
		Host.next(ControlUniScreen.class);
		Host.waitFor("the new entry", 8000, () -> list.getAdapter().getCount() == 1);
		assertEquals("Enter Lamp detail page", row(list, 0));
	}

	// After the app is started again the service reads the saved list back, in its order, once for the same field.
	@Test
	public void theSavedListIsReadBack() throws Exception {
		Host.field("Home", "ControlCube").edit().putInt("HistorySize", 2)
				.putString("History_0_time", "2026/1214/10:00:02").putString("History_0_event", "Enter Door detail page")
				.putString("History_1_time", "2026/1214/10:00:01").putString("History_1_event", "Enter Lamp detail page").commit();
		DEFihomeService.historyList.clear();  // a new process
		AlarmTest.startService();
		Host.stopService();
		AlarmTest.startService();
		assertEquals(2, DEFihomeService.historyList.size());
		assertEquals("Enter Door detail page", AlarmTest.event(0));
		assertEquals("Enter Lamp detail page", AlarmTest.event(1));
	}

	// A restart for the same field keeps the entries not yet saved; a start for another field shows that field's list only.
	@Test
	public void anotherFieldReadsBackItsOwnList() throws Exception {
		Host.field("Shop", "ControlCube").edit().putInt("HistorySize", 1)
				.putString("History_0_time", "2026/1214/09:00:00").putString("History_0_event", "Shop event").commit();
		Host.field("Home", "ControlCube").edit().putInt("HistorySize", 1)
				.putString("History_0_time", "2026/1214/10:00:00").putString("History_0_event", "Home event").commit();
		DEFihomeService.historyList.clear();  // a new process
		AlarmTest.startService();
		HashMap<String, String> unsaved = new HashMap<String, String>();
		unsaved.put("event", "Switch network");
		DEFihomeService.historyList.add(0, unsaved);
		Host.stopService();
		AlarmTest.startService();
		assertEquals(2, DEFihomeService.historyList.size());
		Host.stopService();
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putString("PHE", "Shop").commit();
		AlarmTest.startService();
		assertEquals(1, DEFihomeService.historyList.size());
		assertEquals("Shop event", AlarmTest.event(0));
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A CentralUni serial station: one tile on FirstScreen opens Station_16p, which lists the station's
// 16 points with their live state; a point opens its device screen, and a power point switches the station's output.
@RunWith(RobolectricTestRunner.class)
public class Station16pTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// Row p of the station's list as the list draws it: name and state icon.
	static String name(ListView list, int p) {
		return ((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.DeviceName)).getText().toString();
	}

	static int state(ListView list, int p) {
		return shadowOf(((ImageView) list.getAdapter().getView(p, null, list).findViewById(R.id.DeviceStatus)).getDrawable()).getCreatedFromResId();
	}

	static String get(int address) {
		try {
			return Host.master("get " + address);
		} catch (Exception e) {
			return e.toString();
		}
	}

	// The list refreshes itself every second (a delayed post): let a second of main-looper time pass.
	static boolean aSecondLater(BooleanSupplier condition) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return condition.getAsBoolean();
	}

	@Test
	public void theStationListsItsPointsAndAPowerPointSwitchesTheSerialOutput() throws Exception {
		Host.startMaster("--station", "50:0:temp=24", "--serial", "5:2:in=0x01:out=0x00");
		String[] points = new String[16];
		for (int ch = 0; ch < 16; ch++) points[ch] = (ch < 8 ? "SensorUni" : "PowerUni") + ":5:5/" + ch + ":2:" + ch;
		Host.field("Home", "CentralUni", points).edit().putString("NameByIP_5", "Hall").commit();
		FirstScreen first = Host.startApp();
		Host.waitFor("the station's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_1)).getText().toString().equals("Hall")
				&& shadowOf(((ImageView) first.findViewById(R.id.DeviceStatus_1)).getDrawable()).getCreatedFromResId() == R.drawable.ic_relay_online);
		assertNotEquals(View.VISIBLE, first.findViewById(R.id.Device_2).getVisibility());

		first.findViewById(R.id.Device_1).performClick();
		Station_16p station = Host.next(Station_16p.class);
		Host.assertShown("Hall", station.findViewById(R.id.StationName));
		ListView list = station.findViewById(R.id.StationDeviceList);
		assertEquals(16, list.getCount());
		ListView shown = list;
		Host.waitFor("the station's points", 8000, () -> aSecondLater(() -> state(shown, 0) == R.drawable.ic_sensor_unusual));
		assertEquals("5/0", name(list, 0));
		assertEquals(R.drawable.ic_sensor_usual, state(list, 1));
		assertEquals("5/8", name(list, 8));
		assertEquals(R.drawable.ic_toggleshow_off, state(list, 8));

		shadowOf(list).performItemClick(0);
		SensorUniScreen sensor = Host.next(SensorUniScreen.class);
		Host.assertShown("5/0", sensor.findViewById(R.id.SensorUniNameEditText));
		Host.waitFor("the sensor point's abnormal contact", 8000,
				() -> shadowOf(((ImageView) sensor.findViewById(R.id.SensorStatus)).getDrawable()).getCreatedFromResId() == R.drawable.sensor_unusual_blink);
		sensor.onBackPressed();
		Host.waitFor("the sensor screen to close", 8000, sensor::isFinishing);

		list = Host.next(Station_16p.class).findViewById(R.id.StationDeviceList);
		shadowOf(list).performItemClick(8);
		ControlUniScreen power = Host.next(ControlUniScreen.class);
		View toggle = power.findViewById(R.id.ControlUniButton);
		Host.waitFor("the power point's state", 8000, () -> shadowOf(toggle.getBackground()).getCreatedFromResId() == R.drawable.btn_controluni_toggle_off);
		toggle.performClick();
		Host.waitFor("the station's output bit 0", 8000, () -> get(5).contains(" out=1 "));
		power.onBackPressed();
		Host.waitFor("the power screen to close", 8000, power::isFinishing);

		ListView back = Host.next(Station_16p.class).findViewById(R.id.StationDeviceList);
		Host.master("set 5 in=0x02");
		Host.waitFor("the list to follow the station", 8000, () -> aSecondLater(() -> state(back, 8) == R.drawable.ic_toggleshow_on
				&& state(back, 0) == R.drawable.ic_sensor_usual && state(back, 1) == R.drawable.ic_sensor_unusual));
		assertEquals(R.drawable.ic_toggleshow_off, state(back, 9));
	}
}

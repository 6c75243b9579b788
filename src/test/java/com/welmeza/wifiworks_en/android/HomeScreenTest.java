package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// FirstScreen's tiles show each device's live state from the master, and a tile opens its screen.
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static int icon(FirstScreen first, int id) {
		return shadowOf(((ImageView) first.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tilesFollowTheMasterAndOpenTheDeviceScreen() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door");
		FirstScreen first = Host.startApp();

		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  23\u2103"));
		assertEquals("Lamp", ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString());
		assertEquals(R.drawable.ic_toggleshow_off, icon(first, R.id.DeviceStatus_2));
		assertEquals(R.drawable.ic_sensor_usual, icon(first, R.id.DeviceStatus_3));

		Host.master("set 21 out=1");
		Host.master("set 22 contact=1");
		Host.waitFor("the tiles to change", 8000, () -> icon(first, R.id.DeviceStatus_2) == R.drawable.ic_toggleshow_on
				&& icon(first, R.id.DeviceStatus_3) == R.drawable.ic_sensor_unusual);
		Host.master("offline 21");
		Host.waitFor("the lamp to go offline", 12000, () -> icon(first, R.id.DeviceStatus_2) == R.drawable.status_unknown);

		first.findViewById(R.id.Device_3).performClick();
		assertEquals(3 - 1, Host.next(SensorUniScreen.class).getIntent().getIntExtra("Server NO.", -1));
	}
}

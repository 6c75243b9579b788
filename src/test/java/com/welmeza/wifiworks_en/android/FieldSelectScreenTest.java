package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

// FieldSelectScreen, reached from FirstScreen's "Switch network": AutoStart, the private-cloud way to
// ClientList, deleting the field a search found, and searching for a field and choosing it. (Add, rename and choose: StartTest.)
@RunWith(RobolectricTestRunner.class)
public class FieldSelectScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	@Test
	public void deleteSearchAndChooseAFieldAutoStartAndClientList() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0", "--station", "4A:22:contact=1");
		Host.field("Office", "ControlCube", "SensorUni:22:Door");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		prefs("FieldList").edit().putInt("NumberOfFields", 3).putString("FieldName_1", "Office").putString("FieldName_2", "Cabin").commit();
		prefs("Cabin").edit().putString("MasterType", "ControlCube").commit();
		prefs("PHE_Config").edit().putBoolean("UsePrivateCloud_PHE", true).commit(); // no screen of the app turns this on
		FirstScreen first = Host.startApp();
		first.findViewById(R.id.ReleaseButton).performClick();
		long pressed = System.currentTimeMillis();
		Host.press(DialogInterface.BUTTON_POSITIVE); // switch network: the service's workers are waited for off the main thread
		assertTrue(System.currentTimeMillis() - pressed < 800);
		Host.waitFor("the field list", 8000, first::isFinishing);
		FieldSelectScreen fields = Host.next(FieldSelectScreen.class);
		assertEquals(Arrays.asList("Home", "Office", "Cabin"), CentralUniSettingTest.rows(fields.findViewById(R.id.FieldNameListView)));

		fields.findViewById(R.id.AutoStart).performClick();
		assertTrue(prefs("PHE_Config").getBoolean("BootStart_PHE", false));
		assertEquals(View.VISIBLE, fields.findViewById(R.id.ClientSetting).getVisibility()); // private-cloud mode
		fields.findViewById(R.id.ClientSetting).performClick();
		Host.next(ClientList.class).onBackPressed();
		fields = Host.next(FieldSelectScreen.class);
		assertTrue(((CheckBox) fields.findViewById(R.id.AutoStart)).isChecked());
		fields.findViewById(R.id.PrivateCloudSwitch).performClick(); // private cloud off
		assertEquals(View.GONE, fields.findViewById(R.id.ClientSetting).getVisibility());
		assertFalse(prefs("PHE_Config").getBoolean("UsePrivateCloud_PHE", true));

		ListView list = fields.findViewById(R.id.FieldNameListView);
		fields.findViewById(R.id.FieldNameSearch).performClick();
		list.setFilterText("Cab"); // typed while searching
		Host.waitFor("the search to filter the list", 5000, () -> list.getAdapter().getCount() == 1);
		CentralUniSettingTest.longPress(list, 0);
		Host.press(DialogInterface.BUTTON_NEUTRAL); // delete the row found, "Cabin"
		fields.findViewById(R.id.FieldNameSearch).performClick(); // the search closed: the stored fields again
		assertEquals(Arrays.asList("Home", "Office"), CentralUniSettingTest.rows(list));
		assertEquals(2, prefs("FieldList").getInt("NumberOfFields", 0));
		assertTrue(prefs("Cabin").getAll().isEmpty());

		fields.findViewById(R.id.FieldNameSearch).performClick();
		list.setFilterText("Off");
		Host.waitFor("the search to filter the list", 5000, () -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		assertEquals("Office", prefs("PHE_Config").getString("PHE", ""));
		Host.next(MainScreen.class);
		FirstScreen office = Host.next(FirstScreen.class);
		Host.assertShown("Office", office.findViewById(R.id.MainScreenTitle));
		Host.waitFor("the door's tile to show the master's open contact", 10000,
				() -> ((TextView) office.findViewById(R.id.DeviceName_2)).getText().toString().equals("Door")
						&& shadowOf(((ImageView) office.findViewById(R.id.DeviceStatus_2)).getDrawable()).getCreatedFromResId() == R.drawable.ic_sensor_unusual);
	}
}

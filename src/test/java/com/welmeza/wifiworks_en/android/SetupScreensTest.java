package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The setup screens Configration opens: MasterManualSetting (the master by hand) and NetData (master info, note).
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
	@Before
	public void setUp() {
		ConfigrationTest.onWifi();
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	@Test
	public void masterByHandIsWhereTheSearchGoes() throws Exception {
		// A master that the default address 0.0.0.0 does not reach: only the typed address does.
		Host.startMaster("--listen", "127.0.0.2", "51001", "--station", "49:21");
		ConfigrationTest.newField("Home");
		ConfigrationTest.openConfigration().findViewById(R.id.MasterManualSetting).performClick();
		MasterManualSetting manual = Host.next(MasterManualSetting.class);

		((EditText) manual.findViewById(R.id.DeviceAddress)).setText("127.0.0.2");
		manual.findViewById(R.id.DeviceType).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Host.assertShown("ComboCube", manual.findViewById(R.id.DeviceType));
		manual.findViewById(R.id.SaveDeviceData).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = ConfigrationTest.prefs();
		assertEquals(127, prefs.getInt("MasterIP_0", 0));
		assertEquals(2, prefs.getInt("MasterIP_3", 0));
		assertEquals("ComboCube", prefs.getString("MasterType", null));
		assertEquals("ComboCube", prefs.getString("ServerType_0", null));

		// Back to Configration: its search asks the typed master for its stations.
		manual.onBackPressed();
		Configration config = Host.next(Configration.class);
		ConfigrationTest.startSearch(config);
		Host.waitFor("the search to end", 40000, config::isFinishing);
		assertTrue(ConfigrationTest.masterGot("4D 43 FF"));
		assertEquals(1, prefs.getInt("NumberOfServers", 0));
		assertEquals("ControlUni", prefs.getString("ServerType_1", null));
	}

	@Test
	public void netDataShowsTheMasterAndKeepsTheNote() throws Exception {
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door");
		Configration config = ConfigrationTest.openConfigration();

		config.findViewById(R.id.ReviewNetData).performClick();
		ActivityController<NetData> netData = open(NetData.class);
		Host.assertShown("Master: \nControlCube  IP:127.0.0.1\n\nFound 2 devices\nDevices:\n"
				+ "ControlUni  IP:127.0.0.21\nSensorUni  IP:127.0.0.22\n", netData.get().findViewById(R.id.ShowNetData));
		EditText note = netData.get().findViewById(R.id.NetDataNote);
		assertEquals("Notes", note.getHint().toString());
		note.setText("router in the hall");
		netData.get().onBackPressed();
		netData.pause().stop().destroy();

		config.findViewById(R.id.ReviewNetData).performClick();
		Host.assertShown("router in the hall", open(NetData.class).get().findViewById(R.id.NetDataNote));
	}

	// The activity the app started last, as Android runs it (its controller, to stop it when the user leaves).
	static <T extends android.app.Activity> ActivityController<T> open(Class<T> type) {
		Host.pump();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		Host.pump();
		return controller;
	}
}

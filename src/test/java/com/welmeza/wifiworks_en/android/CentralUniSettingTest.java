package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// CentralUniSetting: the serial devices behind a CentralUni master are listed, added, renamed, deleted,
// set up one by one in SerialDeviceSetting and uploaded to the master with the "SC" exchange.
@RunWith(RobolectricTestRunner.class)
public class CentralUniSettingTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.pump();
	}

	static void choose(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	static void typeInDialog(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText(text);
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	// No screen of the app opens CentralUniSetting: it is started here as the app would start it.
	static CentralUniSetting openCentralUniSetting() {
		Host.startApp();
		return Robolectric.buildActivity(CentralUniSetting.class).setup().get();
	}

	@Test
	public void addRenameAndDeleteSerialDevices() throws Exception {
		Host.startMaster("--station", "50:0", "--serial", "5:4");
		SharedPreferences field = Host.field("Home", "CentralUni", "PowerUni:5:Lamp:4:0");
		CentralUniSetting setting = openCentralUniSetting();
		ListView list = setting.findViewById(R.id.SerialDeviceNameListView);
		assertEquals(Arrays.asList("Lamp"), rows(list));

		setting.findViewById(R.id.AddNewSerialDevice).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE); // add by address
		choose(5); // 8 sensor + 8 power channels at address+100
		typeInDialog("x1");
		assertEquals("Invalid device address", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Lamp"), rows(list));

		setting.findViewById(R.id.AddNewSerialDevice).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE); // add by address
		choose(4); // 8 power channels
		typeInDialog("7");
		assertEquals(Arrays.asList("Lamp", "7/0", "7/1", "7/2", "7/3", "7/4", "7/5", "7/6", "7/7"), rows(list));

		longPress(list, 0);
		Host.press(DialogInterface.BUTTON_POSITIVE); // rename
		typeInDialog("Hall");
		longPress(list, 1);
		Host.press(DialogInterface.BUTTON_NEUTRAL); // delete "7/0"
		assertEquals(Arrays.asList("Hall", "7/1", "7/2", "7/3", "7/4", "7/5", "7/6", "7/7"), rows(list));

		assertEquals(8, field.getInt("NumberOfServers", 0));
		assertEquals("Hall", field.getString("ServerName_1", ""));
		assertEquals("7/1 7 1 PowerUni 4", field.getString("ServerName_2", "") + " " + field.getString("ServerIP_2", "") + " "
				+ field.getInt("ServerPort_2", -1) + " " + field.getString("ServerType_2", "") + " " + field.getInt("ServerProtocol_2", -1));
		assertFalse(field.contains("ServerName_9"));
		// The list lives in the app until it is uploaded: the master knows only its own serial device.
		assertTrue(Host.master("get 7"), Host.master("get 7").endsWith("unknown"));
		assertTrue(Host.master("get 5"), Host.master("get 5").contains("serial=5 proto=4"));
	}

	@Test
	public void setUpADeviceAndUploadTheListToTheMaster() throws Exception {
		Host.startMaster("--station", "50:0");
		SharedPreferences field = Host.field("Home", "CentralUni", "SensorUni:5:Door:3:0");
		CentralUniSetting setting = openCentralUniSetting();
		setting.findViewById(R.id.AddNewSerialDevice).performClick();
		Host.press(DialogInterface.BUTTON_NEUTRAL); // add by device: a placeholder to set up
		ListView list = setting.findViewById(R.id.SerialDeviceNameListView);
		assertEquals(Arrays.asList("Door", "Serial device"), rows(list));

		shadowOf(list).performItemClick(1);
		SerialDeviceSetting device = Host.next(SerialDeviceSetting.class);
		((EditText) device.findViewById(R.id.DeviceAddress)).setText("9");
		((EditText) device.findViewById(R.id.DevicePort)).setText("3");
		device.findViewById(R.id.DeviceType).performClick();
		choose(1); // PowerUni
		device.findViewById(R.id.DeviceProtocol).performClick();
		choose(4); // 8 power channels
		device.findViewById(R.id.PulseContactSwitch).performClick();
		device.findViewById(R.id.DeviceProtocol).performClick();
		choose(2); // changed mind: 8 sensor + 8 power channels; the pulse box goes away
		device.findViewById(R.id.SaveDeviceData).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(3, field.getInt("ServerPort_2", -1));

		for (int open = 0; open < 2; open++) { // the device shows what was saved each time it is opened
			device.onBackPressed();
			setting = Host.next(CentralUniSetting.class);
			shadowOf((ListView) setting.findViewById(R.id.SerialDeviceNameListView)).performItemClick(1);
			device = Host.next(SerialDeviceSetting.class);
			Host.assertShown("9", device.findViewById(R.id.DeviceAddress));
			Host.assertShown("3", device.findViewById(R.id.DevicePort));
			Host.assertShown("PowerUni", device.findViewById(R.id.DeviceType));
			assertEquals(3, field.getInt("ServerPort_2", -1));
		}

		device.onBackPressed();
		CentralUniSetting back = Host.next(CentralUniSetting.class);
		back.findViewById(R.id.SaveToMaster).performClick();
		Host.waitFor("the upload to end", 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Serial device Address 9"));
		assertEquals("Serial device Address 9 Protocol 8 sensor + 8 power channels transferred", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.master("get 5"), Host.master("get 5").contains("serial=5 proto=3"));
		assertTrue(Host.master("get 9"), Host.master("get 9").contains("serial=9 proto=2"));
	}

	// A device whose stored type this language's list lacks, with no protocol: Save asks for both, and the dialogs
	// confirmed with no tap keep it so; the pulse box with no port asks for the port; a cancelled tap is not saved;
	// a protocol-5 address comes back as it was typed.
	@Test
	public void aDeviceKeepsWhatTheUserChose() throws Exception {
		Host.startMaster("--station", "50:0");
		SharedPreferences field = Host.field("Home", "CentralUni", "Relais:5:Door:0:0");
		SerialDeviceSetting device = openDevice(openCentralUniSetting());
		device.findViewById(R.id.SaveDeviceData).performClick();
		assertTrue(ShadowToast.showedToast("Please choose a device type"));
		assertTrue(ShadowToast.showedToast("Please choose a device protocol"));
		device.findViewById(R.id.DeviceType).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		device.findViewById(R.id.DeviceProtocol).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.assertShown("Relais", device.findViewById(R.id.DeviceType));

		device.findViewById(R.id.DeviceType).performClick();
		choose(1); // PowerUni
		device.findViewById(R.id.DeviceProtocol).performClick();
		choose(4); // 8 power channels
		((EditText) device.findViewById(R.id.DevicePort)).setText("");
		device.findViewById(R.id.PulseContactSwitch).performClick();
		assertEquals("Invalid device port (0 to 35)", ShadowToast.getTextOfLatestToast());

		device.findViewById(R.id.DeviceType).performClick();
		choose(0); // ControlUni
		device.findViewById(R.id.DeviceProtocol).performClick();
		choose(5); // power at address+100
		((EditText) device.findViewById(R.id.DeviceAddress)).setText("12");
		((EditText) device.findViewById(R.id.DevicePort)).setText("3");
		device.findViewById(R.id.SaveDeviceData).performClick();
		assertEquals("112", field.getString("ServerIP_1", ""));
		device.onBackPressed();
		device = openDevice(Host.next(CentralUniSetting.class));
		Host.assertShown("12", device.findViewById(R.id.DeviceAddress));
		device.findViewById(R.id.DeviceType).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		device.findViewById(R.id.SaveDeviceData).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("ControlUni 112", field.getString("ServerType_1", "") + " " + field.getString("ServerIP_1", ""));
	}

	static SerialDeviceSetting openDevice(CentralUniSetting setting) {
		shadowOf((ListView) setting.findViewById(R.id.SerialDeviceNameListView)).performItemClick(0);
		return Host.next(SerialDeviceSetting.class);
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

// Configration sets up a field's master: the search ("MC" list, or the UDP beacon when TCP fails),
// the Wi-Fi provisioning, the saves on the screen and the buttons to the other setup screens.
@RunWith(RobolectricTestRunner.class)
public class ConfigrationTest {
	@Before
	public void setUp() {
		onWifi();
	}

	// The phone is on Wi-Fi "HomeWifi" (the search and the provisioning need it), its gateway 127.0.0.1.
	static void onWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeWifi");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F; // 127.0.0.1, where the master stand-in's provisioning receiver listens
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// A new field, not set up yet (its master is the stored default 0.0.0.0, which on Linux reaches 127.0.0.1).
	static void newField(String name) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("PHE_Config", 0).edit().putString("PHE", name).putBoolean("ReadBackgroundLocationInform", true).commit();
		context.getSharedPreferences("FieldList", 0).edit().putInt("NumberOfFields", 1).putString("FieldName_0", name).commit();
	}

	// The user opens the field's setup: long press on Start -> the field's menu -> Export/Import -> Back.
	static Configration openConfigration() {
		Robolectric.buildActivity(StandByScreen.class).setup().get().findViewById(R.id.StartButton).performLongClick();
		FieldSelectScreen select = Host.next(FieldSelectScreen.class);
		ListView fields = select.findViewById(R.id.FieldNameListView);
		fields.getOnItemLongClickListener().onItemLongClick(fields, null, 0, 0);
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		Host.next(SystemSetting.class).onBackPressed();
		return Host.next(Configration.class);
	}

	static SharedPreferences prefs() {
		return DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
	}

	static boolean shown(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return true;
		return false;
	}

	static void startSearch(Configration config) {
		config.findViewById(R.id.config_start_button).performClick();
		Host.press(AlertDialog.BUTTON_POSITIVE);
	}

	static boolean masterGot(String frame) {
		synchronized (Host.masterLog) {
			return Host.masterLog.stream().anyMatch(line -> line.contains("in  " + frame));
		}
	}

	@Test
	public void searchSavesTheStationsTheMasterLists() throws Exception {
		Host.startMaster("--listen", "127.0.0.1", "51001", "--station", "49:21", "--station", "4A:22", "--station", "51:40");
		newField("Home");
		Configration config = openConfigration();

		startSearch(config);
		Host.waitFor("the search to end", 40000, config::isFinishing);
		assertEquals(100, ((ProgressBar) config.findViewById(R.id.config_progress)).getProgress());
		assertTrue(masterGot("4D 43 FF 00 00 00 00 FF"));
		SharedPreferences prefs = prefs();
		assertEquals(2, prefs.getInt("NumberOfServers", 0));
		assertEquals("ControlUni", prefs.getString("ServerType_1", null));
		assertEquals("21", prefs.getString("ServerIP_1", null));
		assertEquals("SensorUni", prefs.getString("ServerType_2", null));
		assertEquals("22", prefs.getString("ServerIP_2", null));
		assertEquals("HomeWifi", prefs.getString("NetSSID", null));
		Host.next(MainScreen.class);
		FirstScreen first = Host.next(FirstScreen.class);
		Host.waitFor("the found stations' tiles", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_3)).getText().toString().equals("SensorUni"));
		Host.assertShown("ControlUni", first.findViewById(R.id.DeviceName_2));
	}

	@Test
	public void beaconFindsTheMasterWhenTheListQueryFails() throws Exception {
		Host.startMaster("--listen", "127.0.0.1", "51001", "--station", "43:0", "--station", "49:21");
		Host.master("tcp off");
		Host.master("beacon 127.0.0.1 51000 500");
		newField("Home");
		Configration config = openConfigration();

		startSearch(config);
		Host.waitFor("the beacon to be heard", 20000, () -> "ComboCube".equals(prefs().getString("MasterType", null)));
		Host.master("tcp on");
		Host.waitFor("the search to end", 40000, config::isFinishing);
		SharedPreferences prefs = prefs();
		assertEquals(127, prefs.getInt("MasterIP_0", 0));
		assertEquals(1, prefs.getInt("MasterIP_3", 0));
		assertEquals("ComboCube", prefs.getString("ServerType_0", null));
		assertEquals(1, prefs.getInt("NumberOfServers", 0));
		assertEquals("ControlUni", prefs.getString("ServerType_1", null));
		assertEquals("21", prefs.getString("ServerIP_1", null));
	}

	@Test
	public void provisioningSendsTheWifiSettingsToTheMaster() throws Exception {
		Host.startMaster("--listen", "127.0.0.1", "51001", "--provision", "51002", "--station", "49:21");
		newField("Home");
		Configration config = openConfigration();
		((EditText) config.findViewById(R.id.config_passwd_input)).setText("secret");
		((EditText) config.findViewById(R.id.config_device_name_input)).setText("Hall");

		startSearch(config);
		Host.waitFor("the provisioning result", 10000, () -> shown(R.string.ConfigSuccess));
		assertTrue(Host.master("dump"), Host.master("dump").contains("ssid=HomeWifi password=secret name=Hall"));
		Host.waitFor("the search to end", 40000, config::isFinishing);
	}

	@Test
	public void savesTheKeyTheRemoteAddressAndTheCloud() throws Exception {
		Host.startMaster("--key", "192168100110", "--station", "41:0:temp=24");
		newField("Home");
		Configration config = openConfigration();

		String[] key = {"192", "168", "100", "110"};
		int[] boxes = {R.id.AuthorityKey_1EditText, R.id.AuthorityKey_2EditText, R.id.AuthorityKey_3EditText, R.id.AuthorityKey_4EditText};
		for (int i = 0; i < 4; i++) ((EditText) config.findViewById(boxes[i])).setText(key[i]);
		config.findViewById(R.id.AuthorityKeyCheckButton).performClick();
		assertTrue(shown(R.string.SuccessAuthorityInput));
		((EditText) config.findViewById(R.id.RemoteIPText)).setText("127.0.0.1");
		((EditText) config.findViewById(R.id.RemotePort)).setText(Integer.toString(Host.masterPort));
		config.findViewById(R.id.RemoteIPSave).performClick();
		Host.assertShown("Remote address saved: 127.0.0.1:" + Host.masterPort, config.findViewById(R.id.RemoteAddress_show));
		((EditText) config.findViewById(R.id.CloudIPSetting)).setText("127.0.0.1");
		((EditText) config.findViewById(R.id.CloudPort)).setText("51100");
		((EditText) config.findViewById(R.id.CloudMessagePort)).setText("50100");
		((EditText) config.findViewById(R.id.CloudVoicePort)).setText("52100");
		config.findViewById(R.id.SaveCloudSetting).performClick();
		Host.assertShown("Cloud address saved: 127.0.0.1:51100 :50100 :52100", config.findViewById(R.id.CloudSettingResult));
		SharedPreferences prefs = prefs();
		assertEquals("192168100110", prefs.getString("AuthorityKey", null));
		assertEquals("127.0.0.1", prefs.getString("CloudIP", null));
		assertEquals("50100", prefs.getString("CloudMessagePort", null));
		assertEquals("52100", prefs.getString("CloudVoicePort", null));

		// Back: the app polls the master at the saved remote address with the saved key, and the master answers.
		config.onBackPressed();
		Host.next(MainScreen.class);
		FirstScreen first = Host.next(FirstScreen.class);
		Host.waitFor("the master's tile", 15000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_1)).getText().toString().equals("  24\u2103"));
		assertTrue(masterGot("52 43 00 C0 A8 64 6E"));
	}

	@Test
	public void buttonsOpenTheSetupScreens() throws Exception {
		newField("Home");
		RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0).edit().putString("MasterType", "ControlCube")
				.putInt("NumberOfCameras", 2).putString("CameraName_0", "Door").putString("CameraName_1", "Yard").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Configration config = openConfigration();

		config.findViewById(R.id.ReviewNetData).performClick();
		Host.next(NetData.class);
		config.findViewById(R.id.PositioningSetting).performClick();
		Host.next(PositioningSettingScreen.class);
		config.findViewById(R.id.SendMessageSetting).performClick();
		Host.next(SendMessageSetting.class);
		config.findViewById(R.id.MessageRemoteControlSetting).performClick();
		Host.next(MessageRemoteControlSetting.class);

		// Cameras: the list, one more, a tap opens its setting, Back returns to Configration.
		config.findViewById(R.id.CameraSetting).performClick();
		CameraListScreen cameras = Host.next(CameraListScreen.class);
		ListView list = cameras.findViewById(R.id.CameraList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Yard", list.getAdapter().getItem(1));
		cameras.findViewById(R.id.AddCamera).performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Camera", list.getAdapter().getItem(2));
		assertEquals(3, prefs().getInt("NumberOfCameras", 0));
		shadowOf(list).performItemClick(1);
		CameraSetting camera = Host.next(CameraSetting.class);
		assertEquals(1, camera.getIntent().getIntExtra("Camera NO.", -1));
		camera.onBackPressed();
		Host.next(CameraListScreen.class).onBackPressed();
		config = Host.next(Configration.class);

		config.findViewById(R.id.MasterManualSetting).performClick();
		Host.next(MasterManualSetting.class).onBackPressed();
		config = Host.next(Configration.class);
		config.findViewById(R.id.SystemSetting).performClick();
		Host.next(SystemSetting.class);

		// Configration opened before any field is chosen sends the user to choose one.
		DEFihomeService.prefsName = null;
		Robolectric.buildActivity(Configration.class).setup();
		Host.next(FieldSelectScreen.class);
	}
}

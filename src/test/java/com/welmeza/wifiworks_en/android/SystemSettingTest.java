package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

// SystemSetting: export the field's settings to DEFihome/<field>.def (text) and to DEFihome/<field>.d,
// import them back; the QR buttons hand the text to the QR app; its way to SendSystemFile.
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The app's start to SystemSetting: the launcher's long-pressed Start opens FieldSelectScreen; a long press on the
	// field, "Import / Export".
	static SystemSetting openSystemSetting() {
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		standBy.findViewById(R.id.StartButton).performLongClick();
		FieldSelectScreen fields = Host.next(FieldSelectScreen.class);
		ListView fieldList = fields.findViewById(R.id.FieldNameListView);
		fields.onItemLongClick(fieldList, fieldList.getChildAt(0), 0, 0);
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		return Host.next(SystemSetting.class);
	}

	// On to Configration: SystemSetting's Back. The phone is on a Wi-Fi network (Configration shows its gateway).
	static Configration openConfigration() {
		DhcpInfo wifi = new DhcpInfo();
		wifi.gateway = 0x0100007F;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(wifi);
		openSystemSetting().onBackPressed();
		return Host.next(Configration.class);
	}

	static File exported(String name) {
		return new File(Environment.getExternalStorageDirectory(), "DEFihome/" + name);
	}

	// The texts of the QR app's encode requests the screen started, by request code (0 master, 1 devices, 2 cameras).
	static String[] qrTexts(ShadowActivity screen) {
		String[] texts = new String[3];
		for (int i = 0; i < 3; i++) {
			ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
			assertEquals("la.droid.qr.encode", request.intent.getAction());
			texts[request.requestCode] = request.intent.getStringExtra("la.droid.qr.code");
		}
		return texts;
	}

	@Test
	public void exportTheDefFileAndImportItBack() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23");
		SharedPreferences field = Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		field.edit().putInt("NumberOfCameras", 1).putString("CameraName_0", "Door").putString("CameraSource_0", "127.0.0.1:8080/snapshot.jpg")
				.putString("CameraAccount_0", "admin").putString("CameraPassword_0", "admin").commit();
		SystemSetting system = openSystemSetting();

		system.findViewById(R.id.ExportSetting).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		String master = "Master##127.0.0.1$ControlCube$ControlCube##NetSSID##NONE##RemoteIP##127.0.0.1$" + Host.masterPort
				+ "##CloudIP##000.000.000.000$51100$50100##Position##-1$-1";
		String servers = "Server##NumberOfServers$1##21$ControlUni$Lamp$0$0$Customize 1$Customize 2$Customize 3$Customize 4$Customize 5$Customize 6";
		String cameras = "Camera##NumberOfCameras$1##Door$127.0.0.1:8080/snapshot.jpg$admin$admin";
		assertEquals(master + "##" + servers + "##" + cameras, new String(Files.readAllBytes(exported("Home.def").toPath())));
		ShadowActivity screen = shadowOf(system);
		assertArrayEquals(new String[] {master, servers, cameras}, qrTexts(screen));
		assertEquals(View.VISIBLE, system.findViewById(R.id.CameraQRTitle).getVisibility());

		// Import by QR: the QR app's scanner is asked for the text.
		system.findViewById(R.id.ImportFromQRcode).performClick();
		ShadowActivity.IntentForResult scan = screen.getNextStartedActivityForResult();
		assertEquals("la.droid.qr.scan", scan.intent.getAction());
		assertEquals(3, scan.requestCode);
		assertTrue(scan.intent.getBooleanExtra("la.droid.qr.complete", false));
		// It reads the cameras' code of a camera with no password.
		screen.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", cameras.replace("$admin$admin", "$admin$")));
		assertEquals("", field.getString("CameraPassword_0", null));

		// The field's settings are lost; importing the file brings them back, and the app reaches the master again.
		field.edit().clear().commit();
		system.findViewById(R.id.ImportFromFile).performClick();
		assertEquals("Camera settings imported.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, field.getInt("MasterIP_3", 0));
		assertEquals("Lamp", field.getString("ServerName_1", null));
		assertEquals("127.0.0.1:8080/snapshot.jpg", field.getString("CameraSource_0", null));
		FirstScreen first = Host.startApp();
		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  23\u2103"));
		assertEquals("Lamp", ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString());
		assertTrue(Host.master("get 21").contains(" temp=23 "));
	}

	@Test
	public void exportTheDFileAndImportItBack() throws Exception {
		SharedPreferences field = Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		SystemSetting system = openSystemSetting();

		system.findViewById(R.id.ExportCustomSetting).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Settings exported.", ShadowToast.getTextOfLatestToast());
		assertTrue(exported("Home.d").length() > 0);

		field.edit().putString("ServerName_1", "Desk").putString("AuthorityKey", "192168001010").commit();
		system.findViewById(R.id.ImportCustomSetting).performClick();
		assertEquals("Settings imported from file.", ShadowToast.getTextOfLatestToast());
		assertEquals("Lamp", field.getString("ServerName_1", null));
		assertEquals("000000000000", field.getString("AuthorityKey", null));

		// Its way to SendSystemFile, which sends that file.
		system.findViewById(R.id.SendCustomSetting).performClick();
		assertEquals("Home", ((TextView) Host.next(SendSystemFile.class).findViewById(R.id.DeviceName)).getText().toString());
	}
}

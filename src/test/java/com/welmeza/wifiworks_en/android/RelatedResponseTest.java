package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// SensorRelatedResponse: the door sensor, set on its own screen, switches the lamp, shows the porch camera and takes a picture.
@RunWith(RobolectricTestRunner.class)
public class RelatedResponseTest {
	HttpServer camera;

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
		if (camera != null) camera.stop(0);
	}

	// An IP camera on a free port: any path answers one small JPEG.
	static HttpServer camera() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", jpeg);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}

	// The activities the app started since the last call.
	static List<Intent> started() {
		List<Intent> intents = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) intents.add(intent);
		return intents;
	}

	@Test
	public void theDoorSwitchesTheLampAndShowsTheCamera() throws Exception {
		camera = camera();
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0:temp=20");
		// the camera as CameraSetting saves it
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door").edit().putInt("NumberOfCameras", 1)
				.putString("CameraName_0", "Porch").putString("CameraSource_0", "127.0.0.1:" + camera.getAddress().getPort() + "/snapshot.jpg")
				.putString("CameraAccount_0", "admin").putString("CameraPassword_0", "admin").commit();
		ListenedResponseTest.grantStorage();
		FirstScreen first = Host.startApp();
		Host.waitFor("the door's tile", 8000, () -> ListenedResponseTest.text(first, R.id.DeviceTemp_3).equals("  20\u2103"));
		started();  // FirstScreen's permission requests
		first.findViewById(R.id.Device_3).performClick();
		Host.next(SensorUniScreen.class).findViewById(R.id.SensorUni_RelatedResponseSetting).performClick();
		SensorRelatedResponse rules = Host.next(SensorRelatedResponse.class);

		// when abnormal: turn the lamp on, show the porch camera and take a picture
		ListenedResponseTest.choose(rules, R.id.StationRelatedWhenON_spinner, 1);
		ListenedResponseTest.choose(rules, R.id.IORelatedMethodWhenON_spinner, 1);
		rules.findViewById(R.id.RelatedWhenON_SettingCheck).performClick();
		rules.findViewById(R.id.RelatedWhenON_SettingExecuteButton).performClick();
		assertEquals("Lamp.On", ListenedResponseTest.text(rules, R.id.RelatedWhenON_SettingResult));
		rules.findViewById(R.id.RelatedCameraWhenAbnormal).performClick();
		Host.pump();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Porch", ListenedResponseTest.text(rules, R.id.CameraNameWhenAbnormal));
		((CheckBox) rules.findViewById(R.id.TakePictureWhenAbnormalSwitch)).setChecked(true);
		int mark = Host.masterLog.size();
		rules.onBackPressed();
		ListenedResponseTest.waitForPoll(mark, "16");
		started();

		Host.master("set 22 contact=1");
		Host.waitFor("the lamp to be switched on", 8000, () -> ListenedResponseTest.station(21, "out=1"));
		List<Intent> shown = new ArrayList<>();
		Host.waitFor("the camera screen", 5000, () -> shown.addAll(started()) && shown.stream().anyMatch(
				intent -> intent.getComponent().getClassName().equals(CameraView_one.class.getName()) && intent.getIntExtra("CameraViewNo_1", -1) == 0));
		File pictures = new File(Environment.getExternalStorageDirectory(), "DEFihome_Picture/Porch");
		Host.waitFor("the picture", 8000, () -> pictures.listFiles() != null && pictures.listFiles().length == 1
				&& pictures.listFiles()[0].getName().matches("Porch_\\d{4}-\\d{4} \\d\\d_\\d\\d_\\d\\d\\.png"));
	}

	// Back from the temperature rules of a dimmer, a gate and a universal remote opens their screen, once.
	@Test
	public void backOpensTheDeviceScreenOnce() throws Exception {
		Host.startMaster("--station", "41:0:temp=24");
		Host.field("Home", "ControlCube", "PowerUni Dimmer:30:Dimmer", "PowerUni Gate:31:Gate", "PowerUni Gate_F:32:GateF", "UniversalControl:40:Remote:1");
		DEFihomeService.appContext = RuntimeEnvironment.getApplication();
		DEFihomeService.prefsName = "Home";
		Class<?>[] screens = { PowerUniDimmer.class, PowerUniGateScreen.class, PowerUniGateFloodProof.class, UniversalControl.class };
		for (int n = 1; n <= 4; n++) {
			ActivityController<SensorRelatedResponse> rules = Robolectric.buildActivity(SensorRelatedResponse.class,
					new Intent().putExtra("DeviceNumber", n).putExtra("DeviceIONumber", 4)).setup();
			started();
			rules.get().onBackPressed();
			rules.pause().stop();
			Host.pump();
			List<Intent> intents = started();
			String screen = screens[n - 1].getName();
			assertEquals(screen, 1, intents.stream().filter(i -> i.getComponent().getClassName().equals(screen)).count());
			assertEquals(n, intents.get(0).getIntExtra("Server NO.", -1));
		}
	}
}

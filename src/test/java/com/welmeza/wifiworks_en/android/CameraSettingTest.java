package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// CameraListScreen and CameraSetting: list the field's cameras, add one, set it up against the camera stand-in, test,
// save and rename it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSettingTest {
	static Process camera;
	static int cameraPort;
	static final List<String> cameraLog = Collections.synchronizedList(new ArrayList<>());

	// The camera stand-in (stubs/camera/CameraStandIn.java) as its own process on a free port, with the account admin/admin.
	static void startCamera() throws Exception {
		camera = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/camera/CameraStandIn.java",
				"--port", "0", "--user", "admin", "--password", "admin").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(camera.getInputStream()));
		String line;
		cameraLog.clear();
		cameraPort = 0;
		while (cameraPort == 0 && (line = out.readLine()) != null) {
			if (line.startsWith("READY ")) cameraPort = Integer.parseInt(line.split(" ")[1]);
		}
		assertTrue("camera stand-in did not start", cameraPort > 0);
		Thread drain = new Thread(() -> {
			try {
				String logLine;
				while ((logLine = out.readLine()) != null) cameraLog.add(logLine);
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	static void stopCamera() {
		if (camera != null) camera.destroy();
		camera = null;
	}

	// A camera source as the app stores it: host:port/path, without the scheme.
	static String source(String path) {
		return "127.0.0.1:" + cameraPort + path;
	}

	// Requests for this path the camera stand-in answered with this status ("200", "401").
	static long answered(String path, String status) {
		synchronized (cameraLog) {
			return cameraLog.stream().filter(line -> line.contains(" GET " + path + " " + status + " ")).count();
		}
	}

	// The field's cameras, as CameraSetting saves them, all on the camera stand-in (one path each).
	static void cameras(SharedPreferences field, String... names) {
		SharedPreferences.Editor editor = field.edit().putInt("NumberOfCameras", names.length);
		for (int i = 0; i < names.length; i++) {
			editor.putString("CameraName_" + i, names[i]).putString("CameraSource_" + i, source("/" + names[i].toLowerCase() + ".jpg"))
					.putString("CameraAccount_" + i, "admin").putString("CameraPassword_" + i, "admin");
		}
		editor.commit();
	}

	// The picture is live: a new snapshot replaces the one shown now.
	static void waitForLivePictures(ImageView image) {
		Host.waitFor("a snapshot", 10000, () -> shown(image) != null);
		Bitmap first = shown(image);
		assertEquals(320, first.getWidth());
		Host.waitFor("the next snapshot", 10000, () -> shown(image) != first && !shown(image).sameAs(first));
	}

	// Like Host.next, but keeping the controller, so that tearDown can stop the screen (and its camera threads) as Android does.
	static <T extends Activity> ActivityController<T> open(Class<T> type) {
		Host.pump();
		Intent intent;
		do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())));
		assertTrue("no " + type.getSimpleName() + " was started", intent != null);
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		Host.pump();
		return screen;
	}

	static void close(ActivityController<?> screen) {
		try {
			if (screen != null) screen.pause().stop().destroy();
		} catch (RuntimeException e) {
		}
	}

	// The picture an ImageView shows, or null.
	static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@After
	public void tearDown() {
		stopCamera();
		Host.stopService();
	}

	@Test
	public void addSetTestSaveAndRenameACamera() throws Exception {
		startCamera();
		SharedPreferences field = Host.field("Home", "ControlCube");
		cameras(field, "Door");

		// The app's start to Configration (launcher, field list, "Import / Export", Back), its camera button.
		Configration configration = SystemSettingTest.openConfigration();
		configration.findViewById(R.id.CameraSetting).performClick();
		CameraListScreen list = Host.next(CameraListScreen.class);
		ListView cameras = list.findViewById(R.id.CameraList);
		assertEquals(1, cameras.getCount());
		assertEquals("Door", cameras.getItemAtPosition(0));

		list.findViewById(R.id.AddCamera).performClick();
		assertEquals(2, cameras.getCount());
		assertEquals("Camera", cameras.getItemAtPosition(1));
		shadowOf(cameras).performItemClick(1);
		CameraSetting setting = Host.next(CameraSetting.class);
		assertEquals("Camera", ((TextView) setting.findViewById(R.id.CameraName)).getText().toString());

		// Test with a wrong password: the camera refuses it, no picture shows and the failure is told; with the right
		// one its snapshot shows.
		ImageView testImage = setting.findViewById(R.id.TestImage);
		((EditText) setting.findViewById(R.id.ImageSource)).setText(source("/snapshot.jpg"));
		((EditText) setting.findViewById(R.id.LoginAccount)).setText("admin");
		((EditText) setting.findViewById(R.id.LoginPassword)).setText("wrong");
		setting.findViewById(R.id.TestImageButton).performClick();
		Host.waitFor("the camera to refuse the test", 10000, () -> answered("/snapshot.jpg", "401") == 1);
		Host.waitFor("the failure to be told", 5000, () -> "Connection failed. Please check the network.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shown(testImage));
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.TestImageprogressBar).getVisibility());
		((EditText) setting.findViewById(R.id.LoginPassword)).setText("admin");
		setting.findViewById(R.id.TestImageButton).performClick();
		Host.waitFor("the test snapshot", 10000, () -> shown(testImage) != null);
		assertEquals(320, shown(testImage).getWidth());
		assertEquals(240, shown(testImage).getHeight());
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.TestImageprogressBar).getVisibility());
		assertEquals(1, answered("/snapshot.jpg", "200"));

		setting.findViewById(R.id.SaveImageSource).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(source("/snapshot.jpg"), field.getString("CameraSource_1", null));
		assertEquals("admin", field.getString("CameraAccount_1", null));
		assertEquals("admin", field.getString("CameraPassword_1", null));

		setting.findViewById(R.id.CameraName).performLongClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText("Garden");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Garden", ((TextView) setting.findViewById(R.id.CameraName)).getText().toString());
		setting.onBackPressed();
		cameras = Host.next(CameraListScreen.class).findViewById(R.id.CameraList);
		assertEquals(Arrays.asList("Door", "Garden"), Arrays.asList(cameras.getItemAtPosition(0), cameras.getItemAtPosition(1)));
		assertEquals(2, field.getInt("NumberOfCameras", 0));
	}
}

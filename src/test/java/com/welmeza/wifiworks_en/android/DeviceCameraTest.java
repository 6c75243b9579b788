package com.welmeza.wifiworks_en.android;

import static com.welmeza.wifiworks_en.android.CameraSettingTest.answered;
import static com.welmeza.wifiworks_en.android.CameraSettingTest.cameraLog;
import static com.welmeza.wifiworks_en.android.CameraSettingTest.waitForLivePictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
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

// The camera panel of the device screens: with no camera chosen it fetches nothing; the screen's dialog chooses the
// device's camera (CameraOnDevice_<n>) and its snapshots show; back from the help page the screen still draws and shows
// live pictures; on the next visit the dialog, confirmed with no tap, keeps that camera. ControlUniScreen and PowerUniDimmer list "None" first (UniversalControl and VoiceCall share that code);
// PowerUniGateScreen and PowerUniGateFloodProof list the cameras only.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCameraTest {
	ActivityController<? extends Activity> screen;

	@After
	public void tearDown() {
		CameraSettingTest.close(screen);
		CameraSettingTest.stopCamera();
		Host.stopService();
		Host.stopMaster();
	}

	// Some thread is in an HTTP request now (the screens' camera loops use Apache's DefaultHttpClient).
	static boolean httpRequestRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) if (frame.getClassName().startsWith("org.apache.http.")) return true;
		}
		return false;
	}

	// The phone's display draws the screen (as StartApp does); a recycled picture throws here as it does on a phone.
	static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
	}

	// The app started on a field with the cameras Door and Garden and one device (tile 2, "Server NO." 1); its screen
	// opened; no camera chosen for it: nothing is fetched. Then its dialog chooses Garden, at this position of its list;
	// Garden's snapshots show. Then the help page and back: the screen draws and its pictures go on.
	void chooseTheCamera(Class<? extends Activity> type, String station, String device, int gardenPosition) throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", station);
		CameraSettingTest.startCamera();
		CameraSettingTest.cameras(Host.field("Home", "ControlCube", device), "Door", "Garden");
		FirstScreen first = Host.startApp();
		Host.waitFor("the device's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString().equals("Device"));
		first.findViewById(R.id.Device_2).performClick();
		screen = CameraSettingTest.open(type);
		for (int i = 0; i < 10; i++) {
			Host.pump();
			assertFalse("a camera picture is fetched with no camera chosen", httpRequestRunning());
			Thread.sleep(100);
		}
		assertEquals(0, cameraLog.size());

		screen.get().findViewById(R.id.CameraChange).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(gardenPosition);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, DEFihomeService.appContext.getSharedPreferences("Home", 0).getInt("CameraOnDevice_1", -2));
		waitForLivePictures(screen.get().findViewById(R.id.CameraScreen));
		assertTrue(answered("/garden.jpg", "200") >= 2);
		assertEquals(0, answered("/door.jpg", "200"));

		screen.get().findViewById(R.id.Helper).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		screen.pause().stop();
		Host.pump();
		screen.restart().start().resume();
		Host.pump();
		draw(screen.get());
		waitForLivePictures(screen.get().findViewById(R.id.CameraScreen));
		draw(screen.get());

		// Another visit: its dialog confirmed with no tap keeps Garden.
		CameraSettingTest.close(screen);
		screen = Robolectric.buildActivity(type, screen.getIntent()).setup();
		screen.get().findViewById(R.id.CameraChange).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, DEFihomeService.appContext.getSharedPreferences("Home", 0).getInt("CameraOnDevice_1", -2));
	}

	@Test
	public void controlUniScreen() throws Exception {
		chooseTheCamera(ControlUniScreen.class, "49:21:out=0", "ControlUni:21:Device", 2);
	}

	@Test
	public void powerUniDimmer() throws Exception {
		chooseTheCamera(PowerUniDimmer.class, "4F:23:level=0", "PowerUni Dimmer:23:Device", 2);
	}

	@Test
	public void powerUniGateScreen() throws Exception {
		chooseTheCamera(PowerUniGateScreen.class, "4D:25:locked=0", "PowerUni Gate:25:Device", 1);
	}

	@Test
	public void powerUniGateFloodProof() throws Exception {
		chooseTheCamera(PowerUniGateFloodProof.class, "4E:24:locked=0", "PowerUni Gate_F:24:Device", 1);
	}
}

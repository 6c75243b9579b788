package com.welmeza.wifiworks_en.android;

import static com.welmeza.wifiworks_en.android.CameraSettingTest.answered;
import static com.welmeza.wifiworks_en.android.CameraSettingTest.waitForLivePictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// The camera views from FirstScreen's camera button: four, two or one live camera pictures; change a camera; save a picture.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewTest {
	ActivityController<? extends Activity> screen;

	@After
	public void tearDown() {
		CameraSettingTest.close(screen);
		CameraSettingTest.stopCamera();
		Host.stopService();
		Host.stopMaster();
	}

	// The app started on a field with four cameras on the camera stand-in: Door, Garden, Gate, Hall.
	static FirstScreen startWithCameras() throws Exception {
		Host.startMaster("--station", "41:0:temp=24");
		CameraSettingTest.startCamera();
		CameraSettingTest.cameras(Host.field("Home", "ControlCube"), "Door", "Garden", "Gate", "Hall");
		return Host.startApp();
	}

	// FirstScreen's long-pressed camera button: choose a view in its list.
	static void chooseView(FirstScreen first, int position) {
		first.findViewById(R.id.CameraView).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	// A view's "change camera" button: choose a camera in its list.
	static void changeCamera(Activity view, int button, int camera) {
		view.findViewById(button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(camera);
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	// "Save picture": DEFihome_Picture/<camera>/<camera>_<time>.png in external storage.
	static void assertPictureSaved(String camera) {
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DEFihome_Picture/" + camera).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith(camera + "_") && saved[0].getName().endsWith(".png") && saved[0].length() > 0);
	}

	static String text(Activity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void fourCameraView() throws Exception {
		FirstScreen first = startWithCameras();
		first.findViewById(R.id.CameraView).performClick();
		screen = CameraSettingTest.open(CameraViewScreen.class);
		CameraViewScreen view = (CameraViewScreen) screen.get();
		assertEquals("Door", text(view, R.id.CameraName_1));
		assertEquals("Hall", text(view, R.id.CameraName_4));
		waitForLivePictures(view.findViewById(R.id.CameraImage_1));
		waitForLivePictures(view.findViewById(R.id.CameraImage_4));
		assertTrue(answered("/door.jpg", "200") >= 2 && answered("/hall.jpg", "200") >= 2);

		changeCamera(view, R.id.ChangeCamera_4, 1);
		assertEquals("Garden", text(view, R.id.CameraName_4));
		long before = answered("/garden.jpg", "200");
		Host.waitFor("camera 4 to show Garden", 10000, () -> answered("/garden.jpg", "200") >= before + 4);
		waitForLivePictures(view.findViewById(R.id.CameraImage_4));

		view.findViewById(R.id.SaveImage_4).performClick();
		assertPictureSaved("Garden");
	}

	@Test
	public void twoCameraView() throws Exception {
		FirstScreen first = startWithCameras();
		chooseView(first, 1);
		screen = CameraSettingTest.open(CameraView_two.class);
		CameraView_two view = (CameraView_two) screen.get();
		assertEquals("Door", text(view, R.id.CameraName_1));
		assertEquals("Garden", text(view, R.id.CameraName_2));
		waitForLivePictures(view.findViewById(R.id.CameraImage_1));
		waitForLivePictures(view.findViewById(R.id.CameraImage_2));

		changeCamera(view, R.id.ChangeCamera_2, 3);
		assertEquals("Hall", text(view, R.id.CameraName_2));
		Host.waitFor("camera 2 to show Hall", 10000, () -> answered("/hall.jpg", "200") >= 2);
		waitForLivePictures(view.findViewById(R.id.CameraImage_2));

		view.findViewById(R.id.SaveImage_2).performClick();
		assertPictureSaved("Hall");
	}

	@Test
	public void oneCameraView() throws Exception {
		FirstScreen first = startWithCameras();
		chooseView(first, 2 + 2);
		screen = CameraSettingTest.open(CameraView_one.class);
		CameraView_one view = (CameraView_one) screen.get();
		assertEquals("Gate", text(view, R.id.CameraName));
		waitForLivePictures(view.findViewById(R.id.CameraImage));
		assertEquals(0, answered("/door.jpg", "200"));

		changeCamera(view, R.id.ChangeCamera, 0);
		assertEquals("Door", text(view, R.id.CameraName));
		Host.waitFor("the view to show Door", 10000, () -> answered("/door.jpg", "200") >= 2);
		waitForLivePictures(view.findViewById(R.id.CameraImage));

		view.findViewById(R.id.SaveImage).performClick();
		assertPictureSaved("Door");
	}
}

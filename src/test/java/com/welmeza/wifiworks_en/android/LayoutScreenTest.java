package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// The field's floor plan: device points coloured from the master, added and deleted in edit mode,
// a tap opens the device screen, a swipe turns the page.
@RunWith(RobolectricTestRunner.class)
public class LayoutScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The user's floor-plan picture for page n of the field.
	static void picture(String field, int n) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DEFihome");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, field + "_" + n + ".jpg"));
	}

	// A finger on the screen: down, a few moves, up.
	static void swipe(Activity activity, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		Host.pump();
	}

	static void tap(Activity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.pump();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0);
	}

	static List<Button> points(LayoutScreen layout, String name) {
		List<Button> found = new ArrayList<>();
		ViewGroup page = layout.findViewById(R.id.Screen_Layout);
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof Button && ((Button) page.getChildAt(i)).getText().toString().equals(name)) {
				found.add((Button) page.getChildAt(i));
			}
		}
		return found;
	}

	static int colour(LayoutScreen layout, String name) {
		List<Button> found = points(layout, name);
		return found.size() == 1 ? shadowOf(found.get(0).getBackground()).getCreatedFromResId() : 0;
	}

	@Test
	public void floorPlanPointsFollowTheMasterAndOpenTheDevice() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4A:22:contact=0");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "SensorUni:22:Door").edit()
				.putString("LayoutPointData_0", "Lamp,100,150#").commit();
		picture("Home", 0);
		picture("Home", 1);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		FirstScreen first = Host.startApp();

		swipe(first, 40, 280, 80); // across FirstScreen's title: the floor plan
		LayoutScreen layout = Host.next(LayoutScreen.class);
		assertEquals(0, layout.getIntent().getIntExtra("LayoutNumber", -1));
		Host.waitFor("the lamp's point", 8000, () -> colour(layout, "Lamp") == R.drawable.btn_off);
		Host.master("set 21 out=1");
		Host.waitFor("the lamp's point to turn on", 8000, () -> colour(layout, "Lamp") == R.drawable.btn_on);

		// Edit mode: a long press on the resolution, a touch on the plan adds the chosen device there.
		TextView resolution = layout.findViewById(R.id.Resolution);
		resolution.performLongClick();
		assertEquals("Edit mode", resolution.getText().toString());
		tap(layout, 160, 300);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2); // Door
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, points(layout, "Door").size());
		assertEquals(1, points(layout, "Lamp").size());
		assertTrue(prefs().getString("LayoutPointData_0", "").startsWith("Lamp,100,150#Door,"));
		// ... and a long press on a point deletes it.
		points(layout, "Door").get(0).performLongClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, points(layout, "Door").size());
		assertEquals("Lamp,100,150#", prefs().getString("LayoutPointData_0", ""));
		resolution.performLongClick();

		Host.master("offline 21");
		Host.waitFor("the lamp's point to go grey", 12000, () -> colour(layout, "Lamp") == R.drawable.btn_d);
		Host.master("online 21");
		Host.waitFor("the lamp back on", 12000, () -> colour(layout, "Lamp") == R.drawable.btn_on);

		points(layout, "Lamp").get(0).performClick();
		ControlUniScreen lamp = Host.next(ControlUniScreen.class);
		assertEquals(1, lamp.getIntent().getIntExtra("Server NO.", -1));
		assertEquals("Enter Lamp detail page", DEFihomeService.historyList.get(0).get("event"));

		swipe(layout, 40, 280, 300); // to the next page
		assertEquals(1, Host.next(LayoutScreen.class).getIntent().getIntExtra("LayoutNumber", -1));
		assertTrue(Host.master("get 21").contains("online=1"));
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The personal settings: each box and bar takes effect where the app reads it.
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// A finger taps the bar at a fraction of its length.
	static void tap(SeekBar bar, float fraction) {
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	static PersonalSetting open(FirstScreen first) {
		first.findViewById(R.id.PersonalSetting).performClick();
		return Host.next(PersonalSetting.class);
	}

	@Test
	public void boxesAndBarsTakeEffect() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23");
		SharedPreferences prefs = Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		prefs.edit().putBoolean("KeepClientMessage", true).commit();
		LayoutScreenTest.picture("Home", 0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		FirstScreen first = Host.startApp();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, first.getRequestedOrientation());
		assertEquals("PH", ((TextView) first.findViewById(R.id.LinkOpenText_1)).getText().toString());

		PersonalSetting setting = open(first);
		setting.findViewById(R.id.ShowLandscape).performClick();
		((EditText) setting.findViewById(R.id.CustomName_1)).setText("Radio");
		((EditText) setting.findViewById(R.id.PackageName_1)).setText("com.example.radio");
		SeekBar vibrate = setting.findViewById(R.id.VibrateSenseBar);
		tap(vibrate, 0.2f);
		int sense = vibrate.getProgress();
		assertTrue(sense > 10 && sense < 30);
		assertEquals((int) ((50 - sense) / 100f * 5000 * 1.5f + 5000), DEFihomeService.vibrateThreshold);
		SeekBar sleep = setting.findViewById(R.id.ConnectionSleepBar);
		tap(sleep, 0.5f);
		assertEquals(sleep.getProgress() + 200, DEFihomeService.connectionSleepTime);
		assertEquals(Integer.toString(sleep.getProgress()), ((TextView) setting.findViewById(R.id.SleepValue)).getText().toString());
		// Keeping client messages needs the cloud's support, which this field has not: the box does nothing.
		assertFalse(prefs.getBoolean("KeepClientMessage", true));
		setting.findViewById(R.id.KeepClientMessage).performClick();
		assertFalse(prefs.getBoolean("KeepClientMessage", true));
		setting.onBackPressed();

		Host.next(MainScreen.class);
		first = Host.next(FirstScreen.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, first.getRequestedOrientation());
		assertEquals("Radio", ((TextView) first.findViewById(R.id.LinkOpenText_1)).getText().toString());
		// The shortcut's package is installed but has no launcher screen: nothing opens.
		PackageInfo radio = new PackageInfo();
		radio.packageName = "com.example.radio";
		radio.applicationInfo = new ApplicationInfo();
		radio.applicationInfo.packageName = radio.packageName;
		shadowOf(first.getPackageManager()).installPackage(radio);
		while (shadowOf(first).getNextStartedActivity() != null) ;
		first.findViewById(R.id.LinkOpen_1).performClick();
		assertNull(shadowOf(first).getNextStartedActivity());

		setting = open(first);
		assertTrue(((CheckBox) setting.findViewById(R.id.ShowLandscape)).isChecked());
		assertEquals(sense, ((SeekBar) setting.findViewById(R.id.VibrateSenseBar)).getProgress());
		setting.findViewById(R.id.DefaultMainScreen).performClick();
		setting.onBackPressed();
		Host.next(MainScreen.class);
		LayoutScreen layout = Host.next(LayoutScreen.class);
		assertEquals(0, layout.getIntent().getIntExtra("LayoutNumber", -1));
		layout.onBackPressed(); // leaving the floor plan reaches FirstScreen
		Host.next(MainScreen.class);
		Host.next(FirstScreen.class);
	}
}

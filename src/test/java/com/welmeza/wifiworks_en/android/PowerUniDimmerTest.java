package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The PowerUni Dimmer's screen: on/off, the level slider and the temperature offset reach the master and show.
@RunWith(RobolectricTestRunner.class)
public class PowerUniDimmerTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The dimmer at address 23 (off, level 0, 22 ℃) as the field's only station; its screen once it shows the master's reply.
	static PowerUniDimmer openDimmer() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4F:23:temp=22");
		Host.field("Home", "ControlCube", "PowerUni Dimmer:23:Dimmer");
		FirstScreen first = Host.startApp();
		Host.waitFor("the dimmer's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  22\u2103"));
		first.findViewById(R.id.Device_2).performClick();
		PowerUniDimmer dimmer = Host.next(PowerUniDimmer.class);
		Host.waitFor("the dimmer's reply on its screen", 8000, () -> text(dimmer, R.id.ControlUniADDataText).equals("22\u2103")
				&& toggle(dimmer) == R.drawable.btn_controluni_toggle_off);
		return dimmer;
	}

	static String text(PowerUniDimmer dimmer, int id) {
		return ((TextView) dimmer.findViewById(id)).getText().toString();
	}

	static int toggle(PowerUniDimmer dimmer) {
		return shadowOf(dimmer.findViewById(R.id.ControlUniButton).getBackground()).getCreatedFromResId();
	}

	static boolean master(String field) {
		try {
			return (" " + Host.master("get 23") + " ").contains(" " + field + " ");
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void switchesOnAndOff() throws Exception {
		PowerUniDimmer dimmer = openDimmer();

		dimmer.findViewById(R.id.ControlUniButton).performClick();
		Host.waitFor("the dimmer to be on at full level", 15000, () -> master("on=1") && master("level=100")
				&& toggle(dimmer) == R.drawable.btn_controluni_toggle_on && text(dimmer, R.id.DimmerValue).equals("100"));

		dimmer.findViewById(R.id.ControlUniButton).performClick();
		Host.waitFor("the dimmer to be off", 15000, () -> master("on=0") && toggle(dimmer) == R.drawable.btn_controluni_toggle_off);
	}

	@Test
	public void slidingTheLevelDimsTheLamp() throws Exception {
		PowerUniDimmer dimmer = openDimmer();
		SeekBar bar = dimmer.findViewById(R.id.DimmerBar);

		// the user moves the slider with the arrow key, 5 a step
		while (bar.getProgress() < 40) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		Host.pump();
		assertEquals("40", text(dimmer, R.id.DimmerValue));
		Host.waitFor("the master's level", 15000, () -> master("on=1") && master("level=40"));
		Host.waitFor("the screen to show the master's level", 15000, () -> text(dimmer, R.id.DimmerValue).equals("40")
				&& bar.getProgress() == 40 && toggle(dimmer) == R.drawable.btn_controluni_toggle_on);
	}

	@Test
	public void settingTheTemperatureOffset() throws Exception {
		PowerUniDimmer dimmer = openDimmer();

		dimmer.findViewById(R.id.ControlUniADDataText).performLongClick();
		Host.pump();
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.NameEditText)).setText("-3");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the master's offset", 15000, () -> master("offset=-3"));
		Host.waitFor("the corrected temperature", 15000, () -> text(dimmer, R.id.ControlUniADDataText).equals("19\u2103"));
	}

	@Test
	public void comingBackFromTheHelpPage() throws Exception {
		PowerUniDimmer dimmer = openDimmer();

		dimmer.findViewById(R.id.Helper).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(dimmer);   // the browser covers the screen
		Host.master("set 23 on=1 level=60");
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(dimmer);  // the user comes back
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(dimmer);
		Host.waitFor("the screen to follow the master again", 15000, () -> toggle(dimmer) == R.drawable.btn_controluni_toggle_on
				&& text(dimmer, R.id.DimmerValue).equals("60"));
		assertFalse(dimmer.isFinishing());
	}
}

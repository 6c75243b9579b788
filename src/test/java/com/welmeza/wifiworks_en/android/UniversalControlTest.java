package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// UniversalControl: press a key, then in teach mode (long press Teach) learn a key and delete it, and leave teach mode.
@RunWith(RobolectricTestRunner.class)
public class UniversalControlTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static String title() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	static boolean master(String field) {
		try {
			return (" " + Host.master("get 40") + " ").contains(" " + field + " ");
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void pressTeachLearnAndDeleteAKey() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "51:40:flag=0");
		Host.field("Home", "ControlCube", "UniversalControl:40:Remote:1");
		FirstScreen first = Host.startApp();
		Host.waitFor("the remote's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  25\u2103"));
		assertEquals("Remote", ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString());
		first.findViewById(R.id.Device_2).performClick();
		UniversalControl remote = Host.next(UniversalControl.class);
		View up = remote.findViewById(R.id.UpButton), teachMode = remote.findViewById(R.id.TeachMode);
		Host.waitFor("the remote to answer", 8000, () -> remote.findViewById(R.id.ConnectProgressBar).getVisibility() == View.INVISIBLE);
		assertEquals(R.drawable.up_unknown, shadowOf(up.getBackground()).getCreatedFromResId());

		// A key press: Up (2 + 16) -> the stand-in's flag C2 ("unlocked"), and the screen shows the keys usable.
		up.performClick();
		Host.waitFor("the Up press", 8000, () -> master("flag=194") && shadowOf(up.getBackground()).getCreatedFromResId() == R.drawable.up_btn_selector);
		assertTrue(master("teach=0") && master("learned=0"));

		// Teach mode on: long press Teach (14 + 32).
		remote.findViewById(R.id.TeachButton).performLongClick();
		Host.waitFor("teach mode", 8000, () -> teachMode.getVisibility() == View.VISIBLE);
		assertEquals("Teach mode started.", ShadowToast.getTextOfLatestToast());
		assertTrue(master("teach=1") && master("flag=204"));

		// Learn Up: click it, "Teach" (2 + 32) -> "Up is learning".
		up.performClick();
		assertEquals("Up - teach mode", title());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the learning message", 8000, () -> title().equals("Up is learning"));
		assertTrue(master("learned=4"));
		Host.press(DialogInterface.BUTTON_NEUTRAL);

		// Delete Up: click it, "Delete", confirm (2 + 48, then 2 + 64) -> "Deleted."
		up.performClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Up - delete?", title());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the delete message", 8000, () -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(master("learned=0") && master("teach=1"));

		// Teach mode off: long press Teach again (0 + 48).
		remote.findViewById(R.id.TeachButton).performLongClick();
		Host.waitFor("teach mode to end", 8000, () -> teachMode.getVisibility() == View.GONE);
		assertEquals("Teach mode finished.", ShadowToast.getTextOfLatestToast());
		assertTrue(master("teach=0") && master("flag=205"));
	}
}

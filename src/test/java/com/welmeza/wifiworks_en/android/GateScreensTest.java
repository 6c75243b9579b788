package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The gate screens: their buttons move, stop and lock the gate behind the master, and the screen shows it.
@RunWith(RobolectricTestRunner.class)
public class GateScreensTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static int background(Activity screen, int id) {
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	// The gate's field in the stand-in's "get" answer follows the screen's command.
	static void gateBecomes(String field) {
		Host.waitFor("the gate's " + field, 8000, () -> {
			try {
				return (" " + Host.master("get 23").split(" \\| ")[0] + " ").contains(" " + field + " ");
			} catch (Exception e) {
				return false;
			}
		});
	}

	// FirstScreen -> the gate's tile -> its screen, showing the gate unlocked as the master reports it.
	static <T extends Activity> T openGate(String type, Class<T> screen) throws Exception {
		Host.field("Home", "ControlCube", type + ":23:Gate");
		FirstScreen first = Host.startApp();
		Host.waitFor("the gate's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  25\u2103"));
		first.findViewById(R.id.Device_2).performClick();
		T gate = Host.next(screen);
		Host.waitFor("the gate shown unlocked", 8000, () -> background(gate, R.id.StopButton) == R.drawable.stop_btn_selector
				&& background(gate, R.id.UpButton) == R.drawable.up_btn_selector);
		return gate;
	}

	// Back: the screen ends its threads (status, camera) and closes.
	static void leave(Activity gate) {
		gate.onBackPressed();
		Host.waitFor("the gate screen to close", 8000, gate::isFinishing);
	}

	@Test
	public void gateMovesStopsAndLocks() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4D:23:temp=25:travel=60");
		PowerUniGateScreen gate = openGate("PowerUni Gate", PowerUniGateScreen.class);

		gate.findViewById(R.id.UpButton).performClick();
		gateBecomes("motion=1");
		assertEquals(R.drawable.up_unknown, background(gate, R.id.UpButton));
		gate.findViewById(R.id.StopButton).performClick();
		gateBecomes("motion=0");
		assertEquals(R.drawable.up_btn_selector, background(gate, R.id.UpButton));
		gate.findViewById(R.id.DownButton).performClick();
		gateBecomes("motion=2");
		assertEquals(R.drawable.down_unknown, background(gate, R.id.DownButton));

		gate.findViewById(R.id.StopButton).performLongClick();
		Host.pump();
		gateBecomes("locked=1");
		gateBecomes("motion=0");
		assertEquals(R.drawable.btn_lock, background(gate, R.id.StopButton));
		assertEquals(R.drawable.up_unknown, background(gate, R.id.UpButton));
		gate.findViewById(R.id.StopButton).performLongClick();
		Host.pump();
		gateBecomes("locked=0");
		assertEquals(R.drawable.stop_btn_selector, background(gate, R.id.StopButton));
		assertEquals(R.drawable.up_btn_selector, background(gate, R.id.UpButton));
		leave(gate);
	}

	@Test
	public void floodProofGateMovesPressesAndLocks() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "4E:23:temp=25:travel=60");
		PowerUniGateFloodProof gate = openGate("PowerUni Gate_F", PowerUniGateFloodProof.class);

		gate.findViewById(R.id.UpButton).performClick();
		gateBecomes("motion=1");
		assertEquals(R.drawable.up_unknown, background(gate, R.id.UpButton));
		gate.findViewById(R.id.StopButton).performClick();
		gateBecomes("motion=0");
		gate.findViewById(R.id.DownButton).performClick();
		gateBecomes("motion=2");
		gate.findViewById(R.id.StopButton).performClick();
		gateBecomes("motion=0");
		assertEquals(R.drawable.down_btn_selector, background(gate, R.id.DownButton));

		gate.findViewById(R.id.PressButton).performClick();
		gateBecomes("pressed=1");
		gate.findViewById(R.id.ReleaseButton).performClick();
		gateBecomes("pressed=0");

		gate.findViewById(R.id.StopButton).performLongClick();
		Host.pump();
		gateBecomes("locked=1");
		assertEquals(R.drawable.btn_lock, background(gate, R.id.StopButton));
		gate.findViewById(R.id.StopButton).performLongClick();
		Host.pump();
		gateBecomes("locked=0");
		assertEquals(R.drawable.stop_btn_selector, background(gate, R.id.StopButton));
		leave(gate);
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

// SceneScreen: scenes are added, renamed, given their content and deleted; a tap in selection mode runs a scene
// (each line of its content "target:action", as the message-control rules without their keyword).
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	@Before
	public void setUp() {
		DEFihomeService.executingScenes.clear();
	}

	static SceneScreen screen;

	@After
	public void tearDown() {
		if (screen != null) screen.onBackPressed();
		screen = null;
		Host.stopService();
		Host.stopMaster();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0);
	}

	// The app started on a field with a ControlUni "Lamp" (21) and a PowerUni "Fan" (22); SceneScreen opened from the home screen.
	static SceneScreen openScenes(String... scenes) throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4B:22:out=0:temp=23");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "PowerUni:22:Fan");
		// "name=content" as SceneScreen stores a scene
		SharedPreferences.Editor editor = prefs().edit().putInt("NumberOfScenes", scenes.length);
		for (int i = 0; i < scenes.length; i++) {
			editor.putString("SceneName_" + i, scenes[i].split("=")[0]).putString("SceneStatus_" + i, scenes[i].split("=")[1]);
		}
		editor.commit();
		FirstScreen first = Host.startApp();
		first.findViewById(R.id.SceneMode).performClick();
		return screen = Host.next(SceneScreen.class);
	}

	static ListView list(SceneScreen scenes) {
		return (ListView) scenes.findViewById(R.id.SceneNameListView);
	}

	static String row(SceneScreen scenes, int position, String key) {
		return (String) ((Map<?, ?>) list(scenes).getAdapter().getItem(position)).get(key);
	}

	// A long press on a row, then one of the edit dialog's buttons.
	static void edit(SceneScreen scenes, int position, int button) {
		ListView list = list(scenes);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		Host.press(button);
	}

	static void type(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText(text);
		Host.press(AlertDialog.BUTTON_POSITIVE);
	}

	static void tap(SceneScreen scenes, int position) {
		ListView list = list(scenes);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aSceneIsEditedAndATapRunsIt() throws Exception {
		SceneScreen scenes = openScenes();
		scenes.findViewById(R.id.AddNewScene).performClick();
		scenes.findViewById(R.id.AddNewScene).performClick();
		Host.waitFor("two rows", 4000, () -> list(scenes).getAdapter().getCount() == 2);
		assertEquals(2, prefs().getInt("NumberOfScenes", 0));

		edit(scenes, 0, AlertDialog.BUTTON_NEUTRAL);
		type("Evening");
		edit(scenes, 0, AlertDialog.BUTTON_POSITIVE);
		type("Lamp:TurnOn");
		edit(scenes, 1, AlertDialog.BUTTON_NEGATIVE);
		Host.waitFor("one row named Evening", 4000, () -> list(scenes).getAdapter().getCount() == 1 && row(scenes, 0, "Name").equals("Evening"));
		assertEquals(1, prefs().getInt("NumberOfScenes", 0));
		assertEquals("Evening", prefs().getString("SceneName_0", ""));
		assertEquals("Lamp:TurnOn", prefs().getString("SceneStatus_0", ""));

		// Outside selection mode a tap does nothing; in it, the scene runs and shows Executing until its command is answered.
		tap(scenes, 0);
		assertTrue(DEFihomeService.executingScenes.isEmpty());
		Host.master("delay 21 2000");
		((CheckBox) scenes.findViewById(R.id.EnableSwitch)).setChecked(true);
		tap(scenes, 0);
		Host.waitFor("the row to show Executing", 4000, () -> row(scenes, 0, "Status").equals("Executing"));
		Host.waitFor("the lamp to go on", 8000, () -> ControlUniScreenTest.lamp().contains(" out=1 "));
		Host.waitFor("the scene to end", 8000, () -> DEFihomeService.executingScenes.isEmpty() && row(scenes, 0, "Status").equals(""));
	}

	// Content written as the dialog stores it, with two lines: each line runs; a line naming a scene runs that scene too,
	// and a line whose target is nothing known is passed over.
	@Test
	public void eachLineOfTheContentRuns() throws Exception {
		SceneScreen scenes = openScenes("Evening=Nothing:TurnOn\nNight:execute", "Night=Lamp:TurnOn\nFan:TurnOn");
		((CheckBox) scenes.findViewById(R.id.EnableSwitch)).setChecked(true);
		tap(scenes, 0);
		Host.waitFor("the lamp and the fan to go on", 8000, () -> ControlUniScreenTest.lamp().contains(" out=1 ") && fan().contains(" out=1 "));
		Host.waitFor("both scenes to end", 8000, () -> DEFihomeService.executingScenes.isEmpty());
	}

	static String fan() {
		try {
			return Host.master("get 22");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// The start job: launcher -> Start -> FieldSelectScreen, add a field and choose it -> FirstScreen shows it.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		Host.stopService();
	}

	@Test
	public void startChooseFieldReachesFirstScreen() throws Exception {
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		standBy.findViewById(R.id.StartButton).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE); // the background-location notice
		standBy.findViewById(R.id.StartButton).performClick();

		FieldSelectScreen fields = Host.next(FieldSelectScreen.class);
		fields.findViewById(R.id.AddNewField).performClick();
		ListView list = fields.findViewById(R.id.FieldNameListView);
		shadowOf(list).performItemClick(0);
		Host.press(DialogInterface.BUTTON_POSITIVE); // change the name
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText("Home");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(list).performItemClick(0);
		Host.press(DialogInterface.BUTTON_NEGATIVE); // empty field: enter the main screen

		Host.next(MainScreen.class);
		FirstScreen first = Host.next(FirstScreen.class);
		assertEquals("Home", ((TextView) first.findViewById(R.id.MainScreenTitle)).getText().toString());

		// Turning the phone recreates the screen: the old screen's status monitor stops, the new one's runs on.
		ActivityController<FirstScreen> turned = Robolectric.buildActivity(FirstScreen.class, first.getIntent()).setup();
		FirstScreen old = turned.get();
		turned.recreate();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) Host.pump();
		old.uiHandler.removeCallbacksAndMessages(null);
		Thread.sleep(5000);
		assertFalse(old.uiHandler.hasMessages(0));
		assertTrue(turned.get().uiHandler.hasMessages(0));
	}
}

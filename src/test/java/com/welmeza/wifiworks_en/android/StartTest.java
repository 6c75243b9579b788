package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowDialog;

// The start job: launcher -> Start -> FieldSelectScreen, add a field and choose it -> FirstScreen shows it.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		Host.stopService();
	}

	@Test
	public void startChooseFieldReachesFirstScreen() {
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
	}
}

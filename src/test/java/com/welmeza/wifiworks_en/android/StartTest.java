package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start job: launcher -> Start -> FieldSelectScreen, add a field and choose it -> FirstScreen shows it.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startChooseFieldReachesFirstScreen() {
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		standBy.findViewById(R.id.StartButton).performClick();
		press(DialogInterface.BUTTON_POSITIVE); // the background-location notice
		standBy.findViewById(R.id.StartButton).performClick();

		FieldSelectScreen fields = next(FieldSelectScreen.class);
		fields.findViewById(R.id.AddNewField).performClick();
		ListView list = fields.findViewById(R.id.FieldNameListView);
		shadowOf(list).performItemClick(0);
		press(DialogInterface.BUTTON_POSITIVE); // change the name
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText("Home");
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(list).performItemClick(0);
		press(DialogInterface.BUTTON_NEGATIVE); // empty field: enter the main screen

		next(MainScreen.class);
		FirstScreen first = next(FirstScreen.class);
		assertEquals("Home", ((TextView) first.findViewById(R.id.MainScreenTitle)).getText().toString());
	}
}

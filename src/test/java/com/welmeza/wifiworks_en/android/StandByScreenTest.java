package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The launcher: the default field, the vendor links, the version's password dialog, and Start into the field.
@RunWith(RobolectricTestRunner.class)
public class StandByScreenTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	@Test
	public void showsTheDefaultFieldAndStartsIntoIt() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=1:temp=23");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		assertEquals("Home", ((TextView) standBy.findViewById(R.id.DefaultFieldName)).getText().toString());

		standBy.findViewById(R.id.WebButton).performClick();
		Intent web = shadowOf(standBy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());
		standBy.findViewById(R.id.ProductManualButton).performClick();
		assertEquals("http://www.vendor.example/cht/product_list.php", shadowOf(standBy).getNextStartedActivity().getDataString());

		standBy.findViewById(R.id.Version).performLongClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.NameEditText)).setText("1234");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1234", RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).getString("HappyPassword", ""));

		standBy.findViewById(R.id.StartButton).performClick();
		Host.next(MainScreen.class);
		FirstScreen first = Host.next(FirstScreen.class);
		assertEquals("Home", ((TextView) first.findViewById(R.id.MainScreenTitle)).getText().toString());
		Host.waitFor("the lamp's tile from the master", 8000, () -> ((TextView) first.findViewById(R.id.DeviceTemp_2)).getText().toString().equals("  23\u2103"));
	}
}

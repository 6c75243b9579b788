package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

// SendSystemFile and SendMessageSetting: receivers, the send switches, sending by Gmail up to the Google Play services
// stand-in (Play services are missing), and the LINE activation that the licence server never grants here.
@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
	@After
	public void tearDown() {
		Host.stopService();
	}

	// A field whose Gmail account was picked before (e.g. on the phone its settings were exported from); this phone has
	// no such account and no Play services.
	static SharedPreferences field() throws Exception {
		SharedPreferences field = Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		field.edit().putString("GmailAccount", "home@example.com").commit();
		return field;
	}

	// The Play services stand-in's answer: the screen's own error dialog says that Play services are missing.
	static void assertPlayServicesMissing() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	// Send, then: each receiver's mail was built and handed to Gmail; the Play services stand-in answered that Play
	// services are missing, and the screen started the intent that installs them (request 1001).
	static void sendAndWaitForPlayServices(Activity screen, int receivers) {
		ShadowActivity shadow = shadowOf(screen);
		while (shadow.getNextStartedActivityForResult() != null) {
		}
		screen.findViewById(R.id.TestButton).performClick();
		for (int i = 0; i < receivers; i++) {
			ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
			Host.waitFor("the mail to reach Gmail", 10000, () -> (request[0] = shadow.getNextStartedActivityForResult()) != null);
			assertEquals(1001, request[0].requestCode);
			assertEquals(Intent.ACTION_VIEW, request[0].intent.getAction());
			assertEquals("market://details?id=com.google.android.gms", request[0].intent.getDataString());
		}
	}

	@Test
	public void sendTheSystemFile() throws Exception {
		SharedPreferences field = field();
		SystemSetting system = SystemSettingTest.openSystemSetting();
		system.findViewById(R.id.ExportCustomSetting).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		system.findViewById(R.id.SendCustomSetting).performClick();
		SendSystemFile send = Host.next(SendSystemFile.class);
		assertEquals(View.INVISIBLE, send.findViewById(R.id.SettingLayout).getVisibility());

		send.findViewById(R.id.SendMessageActivate).performClick();
		assertPlayServicesMissing();
		assertEquals(View.VISIBLE, send.findViewById(R.id.SettingLayout).getVisibility());
		assertTrue(field.getBoolean("SendSystemFile", false) && DEFihomeService.sendSystemFileEnabled);

		((EditText) send.findViewById(R.id.RecieverList)).setText("me@example.com\nBob:bob@example.com");
		send.findViewById(R.id.RecieverSave).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("me@example.com\nBob:bob@example.com", field.getString("SystemFileReceiverList", null));

		// Send: one mail per receiver with DEFihome/Home.d attached.
		sendAndWaitForPlayServices(send, 2);
		assertTrue(ShadowToast.showedToast("Sending system file\u2026"));

		send.findViewById(R.id.SendMessageActivate).performClick();
		assertEquals(View.INVISIBLE, send.findViewById(R.id.SettingLayout).getVisibility());
		assertFalse(field.getBoolean("SendSystemFile", true) || DEFihomeService.sendSystemFileEnabled);
	}

	@Test
	public void mailAlertSettings() throws Exception {
		SharedPreferences field = field();
		SystemSettingTest.openConfigration().findViewById(R.id.SendMessageSetting).performClick();
		SendMessageSetting settings = Host.next(SendMessageSetting.class);

		// Delete the Gmail account, with sending still off.
		settings.findViewById(R.id.SendMessageActivate).performLongClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertNull(field.getString("GmailAccount", null));
		field.edit().putString("GmailAccount", "home@example.com").commit();

		settings.findViewById(R.id.SendMessageActivate).performClick();
		assertPlayServicesMissing();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.SettingLayout).getVisibility());
		assertTrue(field.getBoolean("SendMessageActivated", false));

		EditText password = settings.findViewById(R.id.SenderPassword);
		((EditText) settings.findViewById(R.id.SenderAccount)).setText("home@example.com");
		password.setText("secret");
		((EditText) settings.findViewById(R.id.RecieverList)).setText("me@example.com");
		settings.findViewById(R.id.RecieverSave).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("home@example.com", field.getString("SenderAccount", null));
		assertEquals("secret", field.getString("SenderPassword", null));
		assertEquals("me@example.com", field.getString("RecieverList", null));

		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		settings.findViewById(R.id.PasswordText).performClick();
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		settings.findViewById(R.id.PasswordText).performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		sendAndWaitForPlayServices(settings, 1);
		assertTrue(ShadowToast.showedToast("Sending test mail\u2026"));
	}

	@Test
	public void lineStaysBehindItsActivation() throws Exception {
		SharedPreferences field = field();
		Configration configration = SystemSettingTest.openConfigration();
		configration.findViewById(R.id.SendMessageSetting).performClick();
		SendMessageSetting settings = Host.next(SendMessageSetting.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LineNotifyAuthLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.LineNotifyActivateLayout).getVisibility());

		// The licence server can't be reached here: the request ends in its failure message, LINE stays hidden.
		settings.findViewById(R.id.LineNotifyAuth).performClick();
		Host.waitFor("the activation to fail", 40000, () -> "Authorization request failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, settings.findViewById(R.id.LineNotifyActivateLayout).getVisibility());
		assertEquals("", DEFihomeService.appContext.getSharedPreferences("PHE_Auth", 0).getString("LineNotifyAuthID", ""));

		// The activation the licence server would grant (its reply echoes this phone's id, stored as the screen does).
		Method deviceKey = SendMessageSetting.class.getDeclaredMethod("getDeviceKey");
		deviceKey.setAccessible(true);
		byte[] id = (byte[]) deviceKey.invoke(settings);
		StringBuilder key = new StringBuilder(Byte.toString(id[0]));
		for (int i = 1; i < 6; i++) key.append(':').append(id[i]);
		DEFihomeService.appContext.getSharedPreferences("PHE_Auth", 0).edit().putString("LineNotifyAuthID", key.toString()).commit();
		configration.findViewById(R.id.SendMessageSetting).performClick();
		settings = Host.next(SendMessageSetting.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LineNotifyActivateLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.LineNotifyAuthLayout).getVisibility());

		settings.findViewById(R.id.LineNotifyActivate).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LineNotifySettingLayout).getVisibility());
		assertTrue(field.getBoolean("LineNotifyActivated", false) && DEFihomeService.lineNotifyActivated);
		((EditText) settings.findViewById(R.id.LineRecieverList)).setText("Home:token");
		settings.findViewById(R.id.LineRecieverSave).performClick();
		assertEquals("Home:token", field.getString("LineRecieverList", null));
		settings.findViewById(R.id.LineTestButton).performClick();
		Host.waitFor("LINE's answer", 15000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("LINE server error:Home\n"));
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

// The private cloud (PHE_Config UsePrivateCloud_PHE, as the package's shared config holds it): FieldSelectScreen's
// switch, the client list and each client's settings, and VoiceCall through the service's signalling.
@RunWith(RobolectricTestRunner.class)
public class PrivateCloudTest {
	SharedPreferences field;
	ActivityController<VoiceCall> call;
	Cloud.Peer alice;
	volatile boolean alicePairs;

	@Before
	public void setUp() throws Exception {
		Cloud.ringtone();
		field = Host.field("Home", "ControlCube", "ControlUni:21:Lamp");
		RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).edit().putBoolean("UsePrivateCloud_PHE", true).commit();
	}

	@After
	public void tearDown() {
		alicePairs = false;
		if (call != null) call.pause().stop().destroy();
		if (alice != null) alice.close();
		try {
			Host.stopService();
		} finally {
			Host.stopMaster();
			Cloud.stop();
		}
	}

	static FieldSelectScreen fieldSelect() {
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		standBy.findViewById(R.id.StartButton).performLongClick();
		return Host.next(FieldSelectScreen.class);
	}

	static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.pump();
	}

	@Test
	public void fieldSelectsSwitchTurnsThePrivateCloudOff() {
		FieldSelectScreen screen = fieldSelect();
		CheckBox privateCloud = screen.findViewById(R.id.PrivateCloudSwitch);
		assertTrue(privateCloud.isChecked());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ClientSetting).getVisibility());

		privateCloud.performClick();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).getBoolean("UsePrivateCloud_PHE", true));
		assertEquals(View.GONE, screen.findViewById(R.id.ClientSetting).getVisibility());
		assertEquals(View.INVISIBLE, privateCloud.getVisibility());
	}

	@Test
	public void clientsAreAddedRenamedSetAndDeleted() {
		fieldSelect().findViewById(R.id.ClientSetting).performClick();
		ClientList list = Host.next(ClientList.class);
		list.findViewById(R.id.AddNewClient).performClick();
		list.findViewById(R.id.AddNewClient).performClick();
		assertEquals(2, field.getInt("NumberOfClients", 0));

		// Rename the first client.
		ListView clients = list.findViewById(R.id.ClientListView);
		longPress(clients, 0);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.NameEditText)).setText("Alice");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alice", field.getString("ClientName_0", ""));
		assertEquals("Alice", clients.getAdapter().getItem(0));

		// Her password and the devices she may use (the Lamp).
		clients.performItemClick(null, 0, 0);
		ClientSetting setting = Host.next(ClientSetting.class);
		Host.assertShown("Alice", (TextView) setting.findViewById(R.id.ClientSettingTitle));
		((EditText) setting.findViewById(R.id.ClientLoginPassword)).setText("1234");
		setting.findViewById(R.id.ClientPermission).performClick();
		AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[ControlCube, Lamp]", Arrays.toString(shadowOf(devices).getItems()));
		shadowOf(devices).clickOnItem(1);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		setting.findViewById(R.id.SaveClientSetting).performClick();
		assertEquals("1234", field.getString("ClientPassword_0", ""));
		assertEquals("1,", field.getString("ClientPermission_0", ""));

		// Delete Alice: the second client, never set, moves up and opens with no password and no device.
		setting.onBackPressed();
		list = Host.next(ClientList.class);
		clients = list.findViewById(R.id.ClientListView);
		longPress(clients, 0);
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, field.getInt("NumberOfClients", 0));
		assertEquals("Client", field.getString("ClientName_0", ""));
		assertFalse(field.contains("ClientName_1"));
		clients.performItemClick(null, 0, 0);
		setting = Host.next(ClientSetting.class);
		assertEquals("", ((EditText) setting.findViewById(R.id.ClientLoginPassword)).getText().toString());
		setting.findViewById(R.id.ClientPermission).performClick();
		AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(none.getListView().isItemChecked(0) || none.getListView().isItemChecked(1));
	}

	Thread alicePairing;

	// Alice's phone calls Home every half second until stopAlice().
	void alicePairs() {
		alicePairs = true;
		alicePairing = new Thread(() -> {
			try {
				while (alicePairs) {
					alice.send("PAIR", "Home");
					Thread.sleep(500);
				}
			} catch (Exception e) {
			}
		});
		alicePairing.start();
	}

	void stopAlice() throws Exception {
		alicePairs = false;
		alicePairing.join();
	}

	static String shown(VoiceCall screen) {
		return ((TextView) screen.findViewById(R.id.PhoneTarget)).getText().toString();
	}

	@Test
	public void voiceCallGoesThroughTheServicesSignalling() throws Exception {
		Host.startMaster("--station", "41:0:temp=24");
		field = Host.field("Home", "ControlCube");
		Cloud.start("--client", "-64-88110:Home", "--client", "4242:Alice");
		Cloud.settings(field, "192168001010");
		field.edit().putInt("NumberOfClients", 1).putString("ClientName_0", "Alice").putString("ClientPassword_0", "1234")
				.putString("ClientPermission_0", "0,").commit();
		alice = new Cloud.Peer("4242");
		FirstScreen first = Host.startApp();
		assertEquals("ACK:,", alice.send("ACK", null));
		first.findViewById(R.id.VoiceCallButton).performClick();
		call = VoiceCallTest.open(VoiceCall.class);
		VoiceCall screen = call.get();

		// Calling Alice, one of the field's clients.
		Host.waitFor("the client list", 5000, () -> shown(screen).equals("Tap here to choose who to call"));
		screen.findViewById(R.id.PhoneTarget).performClick();
		AlertDialog targets = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[Alice]", Arrays.toString(shadowOf(targets).getItems()));
		shadowOf(targets).clickOnItem(0);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.CallButton).performClick();
		Host.waitFor("the service to call Alice", 8000, () -> Cloud.logged("[v] out Home REQUESTING:Alice"));
		Host.waitFor("the screen to ring Alice", 5000, () -> shown(screen).equals("Alice connecting…"));
		assertEquals("ACCEPT:Home", alice.send("PAIR", "Home"));
		alicePairs();
		Host.waitFor("the call to be up", 8000, () -> shown(screen).equals("Alice in call"));

		// Hanging up: one REJECT from the service, which Alice's phone then hears.
		stopAlice();
		screen.findViewById(R.id.CallButton).performClick();
		Host.waitFor("the hang-up", 8000, () -> Cloud.logged("[v] in  Home REJECT:-64-88110:Alice:"));
		Host.waitFor("the service to be idle", 5000, () -> DEFihomeService.outgoingMessage.isEmpty());
		assertEquals("REJECT:Home", alice.send("PAIR", "Home"));

		// Alice calls: the service's idle ACK hears it, the screen offers the call, and answering connects.
		assertEquals("REQUESTING:Home", alice.send("PAIR", "Home"));
		alicePairs();
		Host.waitFor("the invite", 8000, () -> screen.findViewById(R.id.InitialCallOnButton).getVisibility() == View.VISIBLE);
		assertEquals("Alice RequestToCall", shown(screen));
		screen.findViewById(R.id.InitialCallOnButton).performClick();
		Host.waitFor("the answered call to be up", 8000, () -> shown(screen).equals("Alice in call"));
		assertTrue(Cloud.control("status Home").contains("peer=Alice"));
	}
}

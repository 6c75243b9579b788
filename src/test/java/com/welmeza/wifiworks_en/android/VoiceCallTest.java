package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// VoiceCall against the cloud's voice server: the client list, calling, answering, hanging up, and the voice
// both ways. The microphone says 0x11 bytes in real time; what the speaker plays is kept.
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
	static final List<byte[]> played = new CopyOnWriteArrayList<>();
	static final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data.clone());
	SharedPreferences field;
	ActivityController<VoiceCall> call;
	Cloud.Peer alice;
	volatile boolean aliceTalks;

	@Before
	public void setUp() throws Exception {
		Cloud.ringtone();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
				}
				Arrays.fill(data, offset, offset + size, (byte) 0x11);
				return size;
			}
		});
		played.clear();
		ShadowAudioTrack.addAudioDataListener(speaker);
		Host.startMaster("--station", "41:0:temp=24");
		field = Host.field("Home", "ControlCube");
		Cloud.start("--client", "-64-88110:Home", "--client", "4242:Alice");
		Cloud.settings(field, "192168001010");
		alice = new Cloud.Peer("4242");
	}

	@After
	public void tearDown() {
		aliceTalks = false;
		if (call != null) call.pause().stop().destroy();
		alice.close();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
		try {
			Host.stopService();
		} finally {
			Host.stopMaster();
			Cloud.stop();
		}
	}

	// The activity the app started last, created as Android would (Host.next, keeping its controller).
	static <T extends android.app.Activity> ActivityController<T> open(Class<T> type) {
		Host.pump();
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		assertTrue("no " + type.getSimpleName() + " was started", intent != null);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		Host.pump();
		return controller;
	}

	static String shown(VoiceCall screen) {
		return ((TextView) screen.findViewById(R.id.PhoneTarget)).getText().toString();
	}

	// Alice's phone in a call: it says 0x22 bytes in real time.
	void aliceTalks() {
		aliceTalks = true;
		new Thread(() -> {
			try {
				while (aliceTalks) {
					alice.audio((byte) 0x22);
					Thread.sleep(16);
				}
			} catch (Exception e) {
			}
		}).start();
	}

	void assertVoiceBothWays() throws Exception {
		byte[] heard = new byte[512];
		Arrays.fill(heard, (byte) 0x11);
		assertArrayEquals(heard, alice.receiveAudio());
		Host.waitFor("Alice's voice on the speaker", 5000, () -> played.stream().anyMatch(data -> data.length == 512 && data[0] == 0x22 && data[511] == 0x22));
	}

	@Test
	public void callsAClientTalksAndHangsUp() throws Exception {
		FirstScreen first = Host.startApp();
		assertEquals("ACK:,", alice.send("ACK", null));
		Host.waitFor("the call button", 5000, () -> first.findViewById(R.id.VoiceCallButton).getVisibility() == View.VISIBLE);
		first.findViewById(R.id.VoiceCallButton).performClick();
		call = open(VoiceCall.class);
		VoiceCall screen = call.get();

		// The client list from the cloud, and Alice chosen from it.
		Host.waitFor("the client list", 8000, () -> shown(screen).equals("Tap here to choose who to call"));
		screen.findViewById(R.id.PhoneTarget).performClick();
		AlertDialog targets = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[Alice]", Arrays.toString(shadowOf(targets).getItems()));
		shadowOf(targets).clickOnItem(0);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Target: Alice VoiceCall", shown(screen));

		// Calling: REQUESTING while Alice's phone rings, then Alice answers and the call is up.
		screen.findViewById(R.id.CallButton).performClick();
		Host.pump();
		assertEquals("Alice connecting…", shown(screen));
		Host.waitFor("the call to reach the cloud", 8000, () -> Cloud.logged("[v] out Home REQUESTING:Alice"));
		assertEquals("ACCEPT:Home", alice.send("PAIR", "Home"));
		aliceTalks();
		Host.waitFor("the call to be up", 10000, () -> shown(screen).equals("Alice in call"));
		assertVoiceBothWays();

		// The speaker switch during the call.
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.SpeakerSwitch).performClick();
		Host.waitFor("the speaker", 5000, audio::isSpeakerphoneOn);
		assertTrue(field.getBoolean("VoiceCallSpeakerOn", false));
		assertTrue(DEFihomeService.speakerOn);

		// Hanging up: REJECT to the cloud, and Alice's phone hears it.
		screen.findViewById(R.id.CallButton).performClick();
		Host.waitFor("the hang-up to reach the cloud", 8000, () -> Cloud.logged("[v] in  Home REJECT:-64-88110:Alice:"));
		aliceTalks = false;
		assertEquals("REJECT:Home", alice.send("PAIR", "Home"));
		Host.waitFor("the screen to be back at the client list", 10000, () -> shown(screen).equals("Tap here to choose who to call"));
	}

	@Test
	public void answersAnInviteAndSetsTheEchoDelay() throws Exception {
		Host.startApp();
		assertEquals("ACK:,", alice.send("ACK", null));
		// Alice calls: the cloud's invite notification opens VoiceCall (SuperviserTest shows that part).
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), VoiceCall.class)
				.putExtra("InitialAction", "Alice RequestToCall").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		call = open(VoiceCall.class);
		VoiceCall screen = call.get();
		assertEquals("Alice RequestToCall", shown(screen));
		Host.waitFor("the app at the voice server", 8000, () -> Cloud.logged("[v] in  Home ACK:-64-88110:"));
		assertEquals("REQUESTING:Home", alice.send("PAIR", "Home"));
		Thread ringing = new Thread(() -> {
			try {
				while (alice.send("PAIR", "Home").startsWith("REQUESTING")) Thread.sleep(500);
			} catch (Exception e) {
			}
		});
		ringing.start();

		screen.findViewById(R.id.InitialCallOnButton).performClick();
		ringing.join(10000);
		aliceTalks();
		Host.waitFor("the call to be up", 10000, () -> shown(screen).equals("Alice in call"));
		assertVoiceBothWays();

		// The echo-delay setting: a long press on the speaker switch.
		screen.findViewById(R.id.SpeakerSwitch).performLongClick();
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.NameEditText)).setText("300");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(300, field.getInt("AEC_Delay", 200));
		assertEquals(300, DEFihomeService.aecDelay);
		// No number keeps it.
		screen.findViewById(R.id.SpeakerSwitch).performLongClick();
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.NameEditText)).setText("");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(300, field.getInt("AEC_Delay", 200));
	}

	@Test
	public void theCloudSettingsShowTheCallButtonAndTheMessageBox() throws Exception {
		// No cloud set: the call button is hidden and PersonalSetting turns KeepClientMessage off.
		field.edit().remove("CloudIP").remove("CloudMessagePort").remove("CloudVoicePort").putBoolean("KeepClientMessage", true).commit();
		FirstScreen first = Host.startApp();
		Host.waitFor("the call button to hide", 5000, () -> first.findViewById(R.id.VoiceCallButton).getVisibility() == View.GONE);
		Robolectric.buildActivity(PersonalSetting.class).setup();
		assertFalse(field.getBoolean("KeepClientMessage", true));

		// The cloud set (Configration's cloud save, then the service restarts): both are there again.
		Cloud.settings(field, "192168001010");
		field.edit().putBoolean("KeepClientMessage", true).commit();
		Host.stopService();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.waitFor("the call button to show", 5000, () -> first.findViewById(R.id.VoiceCallButton).getVisibility() == View.VISIBLE);
		PersonalSetting personal = Robolectric.buildActivity(PersonalSetting.class).setup().get();
		assertTrue(((CheckBox) personal.findViewById(R.id.KeepClientMessage)).isChecked());
		assertTrue(field.getBoolean("KeepClientMessage", false));
	}
}

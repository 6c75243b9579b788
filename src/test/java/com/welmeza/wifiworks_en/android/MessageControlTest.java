package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

// Control by message: a notification whose text holds a rule's keyword ("keyword:target:action", saved on
// MessageRemoteControlSetting) makes NotificationMonitor start the service and hand it the rule, which the service carries out.
@RunWith(RobolectricTestRunner.class)
public class MessageControlTest {
	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0);
	}

	// A field with a ControlUni "Lamp" (21) and a PowerUni "Fan" (22).
	static void field() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4B:22:out=0:temp=23");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "PowerUni:22:Fan");
	}

	// The rules typed on MessageRemoteControlSetting (opened from Configration's button) and saved.
	static void rules(String text) {
		MessageRemoteControlSetting screen = Robolectric.buildActivity(MessageRemoteControlSetting.class).setup().get();
		((CheckBox) screen.findViewById(R.id.ControlByMessageActivate)).setChecked(true);
		((EditText) screen.findViewById(R.id.MessageSettingText)).setText(text);
		screen.findViewById(R.id.ControlByMessageSave).performClick();
		assertEquals(text, prefs().getString("ControlByMessage", ""));
	}

	// Android posts a notification of another app to the listener.
	static void post(String text) {
		NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
		Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
				.setSmallIcon(R.drawable.appicon).setContentText(text).build();
		monitor.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 10123, 0,
				notification, Process.myUserHandle(), null, System.currentTimeMillis()));
	}

	static Intent nextActivity(Class<?> type) {
		Host.pump();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
		}
		return null;
	}

	@Test
	public void aMessageStartsTheServiceAndSwitchesTheLamp() throws Exception {
		field();
		rules("lampon:Lamp:TurnOn");
		assertTrue(prefs().getBoolean("ControlByMessageActivated", false));
		post("Please lampon now");
		Host.waitFor("the service to start", 5000, () -> Host.service != null);
		Host.waitFor("the lamp to go on", 10000, () -> ControlUniScreenTest.lamp().contains(" out=1 "));
	}

	// A rule whose target is the field itself starts the field, with each of the start words.
	@Test
	public void aRuleOnTheFieldStartsIt() throws Exception {
		field();
		rules("wakeup:Home:trig");
		post("wakeup");
		Host.waitFor("the field to start", 5000, () -> Host.service != null
				&& RuntimeEnvironment.getApplication().getSharedPreferences("PHE_Config", 0).getBoolean("HaveManualStarted_PHE", false));
		Host.waitFor("the field's home screen", 4000, () -> nextActivity(MainScreen.class) != null);
	}

	// Each kind of target, with the service running: a device off, a camera and a scene by name, auto response off,
	// a voice call, a spoken notification; a message without a keyword does nothing.
	@Test
	public void eachTargetKindIsCarriedOut() throws Exception {
		field();
		prefs().edit().putInt("NumberOfCameras", 1).putString("CameraName_0", "FrontDoor")
				.putInt("NumberOfScenes", 1).putString("SceneName_0", "Evening").putString("SceneStatus_0", "Fan:TurnOn").commit();
		Host.master("set 21 out=1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Host.startApp();
		rules("lampoff:Lamp:TurnOff\nfrontcam:FrontDoor:trig\nevening:Evening:execute\nautooff:AutoResponse:TurnOff\n"
				+ "callbob:Bob:VoiceCall\nsayit:Notification:TTS");

		post("nothing to see");
		post("lampoff");
		Host.waitFor("the lamp to go off", 8000, () -> ControlUniScreenTest.lamp().contains(" out=0 "));
		assertTrue(SceneTest.fan().contains(" out=0 "));

		post("frontcam");
		Host.waitFor("the camera view", 4000, () -> nextActivity(CameraView_one.class) != null);
		post("evening");
		Host.waitFor("the scene to turn the fan on", 8000, () -> SceneTest.fan().contains(" out=1 "));

		assertTrue(DEFihomeService.autoResponseEnabled);
		post("autooff");
		Host.waitFor("auto response to go off", 4000, () -> !DEFihomeService.autoResponseEnabled);
		assertFalse(prefs().getBoolean("AutoResponseExecute", true));

		post("callbob");
		Host.waitFor("the voice call", 4000, () -> {
			Intent call = nextActivity(VoiceCall.class);
			return call != null && call.getStringExtra("InitialAction").equals("Bob VoiceCall");
		});

		post("sayit: the door is open");
		Host.waitFor("the speech engine", 4000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("sayit: the door is open", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}

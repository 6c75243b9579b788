package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

// Speech control: SpeechSetting teaches each device's phrases; FirstScreen's speech button (or a shake, with
// PersonalSetting's VibrateWakeup) hands the recogniser to the service, which sends the command of a phrase it hears.
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	@Before
	public void setUp() {
		DEFihomeService.speechOwnerField = "";
		DEFihomeService.speechActive = false;
		FirstScreen.speechRequest = false;
		FirstScreen.speechUiReset = false;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0);
	}

	// The app started on a field with a ControlUni "Lamp" (21) and a PowerUni Gate (31).
	static FirstScreen start() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23", "--station", "4D:31");
		Host.field("Home", "ControlCube", "ControlUni:21:Lamp", "PowerUni Gate:31:Gate");
		return Host.startApp();
	}

	// The phone's recogniser hears a phrase, as it reports it to whoever is listening.
	static void hear(String phrase) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		Host.pump();
	}

	static String lamp() {
		return ControlUniScreenTest.lamp();
	}

	static int started(Class<?> type) {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) count++;
		}
		return count;
	}

	@Test
	public void taughtPhrasesSwitchTheLamp() throws Exception {
		FirstScreen first = start();
		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString().equals("Lamp"));
		first.findViewById(R.id.Device_2).performClick();
		ControlUniScreen lampScreen = Host.next(ControlUniScreen.class);
		lampScreen.findViewById(R.id.SpeechSetting).performClick();
		Host.pump();
		Intent intent;
		do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(SpeechSetting.class.getName()));
		ActivityController<SpeechSetting> teach = Robolectric.buildActivity(SpeechSetting.class, intent).setup();
		SpeechSetting setting = teach.get();

		setting.findViewById(R.id.SpeechOnTeachButton).performClick();
		hear("lamp on");
		assertEquals("lamp on", ((TextView) setting.findViewById(R.id.SpeechOnText)).getText().toString());
		assertEquals(View.VISIBLE, setting.findViewById(R.id.SpeechOnSave).getVisibility());
		setting.findViewById(R.id.SpeechOnSave).performClick();
		setting.findViewById(R.id.SpeechOffTeachButton).performClick();
		hear("lamp off");
		setting.findViewById(R.id.SpeechOffSave).performClick();
		assertEquals("lamp on", prefs().getString("AllDeviceSpeechOn_1", null));
		assertEquals("lamp off", prefs().getString("AllDeviceSpeechOff_1", null));

		// Back: the lamp's screen opens once, and the service runs again.
		teach.get().onBackPressed();
		teach.pause().stop().destroy();
		assertEquals(1, started(ControlUniScreen.class));
		Host.waitFor("the service to run again", 5000, () -> Host.service != null && DEFihomeService.serviceReady);

		first.findViewById(R.id.SpeechMode).performClick();
		Host.waitFor("the service to own the recogniser", 4000, () -> DEFihomeService.speechOwnerField.equals("Home"));
		assertTrue(DEFihomeService.speechActive);
		hear("Lamp On");
		Host.waitFor("the lamp to go on", 8000, () -> lamp().contains(" out=1 "));
		hear("lamp off");
		Host.waitFor("the lamp to go off", 8000, () -> lamp().contains(" out=0 "));
	}

	// Phrases stored as SpeechSetting saves them. Another field taking the recogniser releases it here and resets FirstScreen's
	// speech button; an unknown phrase sends nothing; a fatal recogniser error ends speech control.
	@Test
	public void theRecogniserFollowsItsOwner() throws Exception {
		FirstScreen first = start();
		prefs().edit().putString("AllDeviceSpeechOn_1", "lamp on").putString("AllDeviceSpeechOn_2", "open the gate")
				.putString("AllDeviceSpeechStop_2", "stop the gate").commit();
		first.findViewById(R.id.SpeechMode).performClick();
		Host.waitFor("the service to own the recogniser", 4000, () -> DEFihomeService.speechOwnerField.equals("Home"));
		hear("open the gate");
		assertTrue(ServiceRulesTest.sent("45 43 1F 00 00 00 00 02"));
		hear("stop the gate");
		assertTrue(ServiceRulesTest.sent("45 43 1F 00 00 00 00 00"));
		hear("good morning");

		Intent other = new Intent("SpeechRecognizer");
		other.putExtra("SpeechSysUsedByName", "Office");
		RuntimeEnvironment.getApplication().sendBroadcast(other);
		Host.waitFor("FirstScreen's speech button to reset", 6000, () -> !DEFihomeService.speechActive && !FirstScreen.speechUiReset);
		assertEquals("Office", DEFihomeService.speechOwnerField);
		assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
		assertTrue(lamp().contains(" out=0 "));

		first.findViewById(R.id.SpeechMode).performClick();
		Host.waitFor("the service to own the recogniser again", 4000, () -> DEFihomeService.speechOwnerField.equals("Home"));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("Home", DEFihomeService.speechOwnerField);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		Host.waitFor("speech control to end", 4000, () -> DEFihomeService.speechOwnerField.equals("") && !DEFihomeService.speechActive);
	}

	// VibrateWakeup: with PersonalSetting's box ticked, a shake harder than the threshold starts speech control as the button does.
	@Test
	public void aShakeStartsSpeechControl() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		shadowSensors.addSensor(accelerometer);
		FirstScreen first = start();
		prefs().edit().putString("AllDeviceSpeechOn_1", "lamp on").commit();
		Host.pump();
		assertTrue(shadowSensors.getListeners().isEmpty());

		first.findViewById(R.id.PersonalSetting).performClick();
		PersonalSetting personal = Host.next(PersonalSetting.class);
		((CheckBox) personal.findViewById(R.id.VibrateWakeup)).setChecked(true);
		Host.waitFor("the service to listen to the accelerometer", 4000, () -> !shadowSensors.getListeners().isEmpty());

		long t = 1_000_000_000L;
		shake(shadowSensors, accelerometer, t, 0, 9.8f, 0);
		shake(shadowSensors, accelerometer, t + 200_000_000L, 2, 9.8f, 1);
		assertEquals("", DEFihomeService.speechOwnerField);
		shake(shadowSensors, accelerometer, t + 310_000_000L, 30, 9.8f, 30);
		Host.waitFor("speech control to start", 4000, () -> DEFihomeService.speechOwnerField.equals("Home"));
		assertTrue(DEFihomeService.speechActive);
		hear("lamp on");
		Host.waitFor("the lamp to go on", 8000, () -> lamp().contains(" out=1 "));

		((CheckBox) personal.findViewById(R.id.VibrateWakeup)).setChecked(false);
		Host.waitFor("the service to leave the accelerometer", 4000, () -> shadowSensors.getListeners().isEmpty());
	}

	static void shake(ShadowSensorManager sensors, Sensor accelerometer, long timestamp, float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(timestamp)
				.setValues(new float[] { x, y, z }).build());
		Host.pump();
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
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

// Field responses: the phone's location (Robolectric's location shadow) crossing into the near distance of the field
// point or out past the away distance runs each output's near / away setting and opens the chosen camera.
@RunWith(RobolectricTestRunner.class)
public class FieldResponseTest {
	// The field point, west of Greenwich (a negative longitude), as PositioningSettingScreen saves it.
	static final double LATITUDE = 40.7128, LONGITUDE = -74.006;
	static int fixes;

	@Before
	public void setUp() {
		// a new process: FirstScreen or the service takes the LocationManager of this run's application
		DEFihomeService.locationManager = null;
		DEFihomeService.lastLocation = null;
		DEFihomeService.positioningActive = false;
		DEFihomeService.autoResponseEnabled = true;
		// the phone's location is on: GPS and network (Robolectric starts with the network provider off)
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		Host.stopService();
		Host.stopMaster();
	}

	// The field's position settings as PositioningSettingScreen saves them: the point, near 100 m, away 300 m, camera 0 when near.
	static SharedPreferences field(String... stations) throws Exception {
		SharedPreferences settings = Host.field("Home", "ControlCube", stations);
		settings.edit().putString("FiledLatitude", Double.toString(LATITUDE)).putString("FiledLongitude", Double.toString(LONGITUDE))
				.putString("NearFieldDistance", "100.0").putString("AwayFieldDistance", "300.0")
				.putInt("NumberOfCameras", 1).putString("CameraName_0", "Gate cam")
				.putInt("CameraWhenNearField", 0).putInt("CameraWhenAwayField", -1).commit();
		return settings;
	}

	// The phone reports a GPS fix this many metres north of the field point, 30 s after its last one.
	static void phoneAt(double metres) {
		phoneAt(DEFihomeService.locationManager, metres);
	}

	static void phoneAt(LocationManager locationManager, double metres) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE + metres / (6378137 * Math.PI / 180));
		fix.setLongitude(LONGITUDE);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 30_000_000_000L);
		shadowOf(locationManager).simulateLocation(fix);
		Host.pump();
	}

	// Time for the service's monitor to see the last fix (it looks every 500 ms).
	static void settle() {
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) Host.pump();
	}

	static String station(int address) {
		try {
			return Host.master("get " + address);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int startedCount(Class<?> type) {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) count++;
		}
		return count;
	}

	static void listening() {
		Host.waitFor("the service to follow the location", 8000, () -> DEFihomeService.locationManager != null
				&& !shadowOf(DEFihomeService.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	// Through the screens: GPS on in FirstScreen; in the lamp's UniFieldResponse (from its ControlUniScreen) the switch,
	// near = on, away = off, both executed; then the phone comes from 2 km to 50 m (near: lamp on, camera 0) and goes to 1 km (away: lamp off).
	@Test
	public void nearAndAwayRunTheOutputsResponses() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0:temp=23");
		field("ControlUni:21:Lamp");
		// the user has granted what FirstScreen asks for: storage (auto response) and location (GPS)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		FirstScreen first = Host.startApp();
		first.findViewById(R.id.GPSSwitch).performClick();
		assertTrue(DEFihomeService.positioningActive);

		Host.waitFor("the lamp's tile", 8000, () -> ((TextView) first.findViewById(R.id.DeviceName_2)).getText().toString().equals("Lamp"));
		first.findViewById(R.id.Device_2).performClick();
		ControlUniScreen lamp = Host.next(ControlUniScreen.class);
		lamp.findViewById(R.id.FieldResponseSettingButton).performClick();
		Host.pump();
		Intent intent;
		do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(UniFieldResponse.class.getName())));
		ActivityController<UniFieldResponse> screen = Robolectric.buildActivity(UniFieldResponse.class, intent).setup();
		Host.pump();
		UniFieldResponse response = screen.get();
		response.findViewById(R.id.FieldResponseSwitch).performClick();
		Host.press(AlertDialog.BUTTON_POSITIVE);
		response.findViewById(R.id.UniNearFieldButton).performClick();
		response.findViewById(R.id.UniNearFieldExecuteButton).performClick();
		response.findViewById(R.id.UniAwayFieldButton).performClick();
		response.findViewById(R.id.UniAwayFieldButton).performClick();
		response.findViewById(R.id.UniAwayFieldExecuteButton).performClick();
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Home", 0);
		assertTrue(settings.getBoolean("FieldResponseSwitch_1", false));
		assertEquals(1, settings.getInt("AllDeviceNearFieldOn_1_0", -1));
		assertEquals(1, settings.getInt("AllDeviceAwayFieldOff_1_0", -1));

		// Back opens the lamp's screen once and starts the service again
		response.onBackPressed();
		screen.pause().stop();
		assertEquals(1, startedCount(ControlUniScreen.class));
		Host.waitFor("the service to run again", 8000, () -> Host.service != null && DEFihomeService.serviceReady);
		listening();

		phoneAt(2000);
		settle();
		assertTrue(station(21).contains(" out=0 "));
		phoneAt(50);
		Host.waitFor("the lamp to go on near the field", 8000, () -> station(21).contains(" out=1 "));
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CameraView_one.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("CameraViewNo_1", -1));
		phoneAt(1000);
		Host.waitFor("the lamp to go off away from the field", 8000, () -> station(21).contains(" out=0 "));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	static long frames(String frame) {
		synchronized (Host.masterLog) {
			return Host.masterLog.stream().filter(line -> line.endsWith(" in  " + frame)).count();
		}
	}

	// The branches, with the outputs' settings written as the field response screens save them: staying inside acts
	// once; an output whose Execute is off, and a Uni output whose switch is off, get nothing; a gate gets its content
	// (2 = up); a cube output k its bit; with auto response off nothing is sent.
	@Test
	public void nearIsNotRepeatedAndOnlyExecutedOutputsAct() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0", "--station", "49:22:out=0", "--station", "49:23:out=0",
				"--station", "4D:31", "--station", "43:40:sw=0");
		SharedPreferences settings = field("ControlUni:21:Lamp", "ControlUni:22:Fan", "ControlUni:23:Pump", "PowerUni Gate:31:Gate", "ComboCube:40:Combo");
		settings.edit().putBoolean("PositioningActivate", true)
				.putBoolean("FieldResponseSwitch_1", true).putInt("AllDeviceNearFieldOn_1_0", 1).putInt("AllDeviceNearFieldOff_1_0", 0)
				.putBoolean("AllDeviceNearFieldExecute_1_0", true)
				.putInt("AllDeviceAwayFieldOn_1_0", 1).putInt("AllDeviceAwayFieldOff_1_0", 0).putBoolean("AllDeviceAwayFieldExecute_1_0", true)
				.putBoolean("FieldResponseSwitch_2", true).putInt("AllDeviceNearFieldOn_2_0", 1).putInt("AllDeviceNearFieldOff_2_0", 0)
				.putBoolean("AllDeviceNearFieldExecute_2_0", false)
				.putBoolean("FieldResponseSwitch_3", false).putInt("AllDeviceNearFieldOn_3_0", 1).putInt("AllDeviceNearFieldOff_3_0", 0)
				.putBoolean("AllDeviceNearFieldExecute_3_0", true)
				.putBoolean("FieldResponseSwitch_4", true).putInt("Gate_NearFieldResponseContent_4", 2).putInt("AllDeviceNearFieldOn_4_0", 1)
				.putBoolean("AllDeviceNearFieldExecute_4_0", true)
				.putInt("AllDeviceNearFieldOn_5_1", 1).putInt("AllDeviceNearFieldOff_5_1", 0).putBoolean("AllDeviceNearFieldExecute_5_1", true)
				.putInt("CameraWhenNearField", -1).commit();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.waitFor("the first poll", 8000, () -> DEFihomeService.serverStates[5] != 254);
		listening();

		phoneAt(2000);
		settle();
		phoneAt(50);
		Host.waitFor("the lamp to go on", 8000, () -> station(21).contains(" out=1 "));
		Host.waitFor("the gate to go up", 8000, () -> frames("45 43 1F 00 00 00 00 02") == 1);
		Host.waitFor("the combo's switch 2 to go on", 8000, () -> station(40).contains(" sw=2 "));
		assertTrue(station(22).contains(" out=0 "));
		assertTrue(station(23).contains(" out=0 "));
		assertEquals(0, frames("45 43 16 00 00 00 00 01") + frames("45 43 17 00 00 00 00 01"));

		Host.master("set 21 out=0");
		phoneAt(30);
		phoneAt(150);
		phoneAt(20);
		settle();
		assertTrue(station(21).contains(" out=0 "));
		assertEquals(1, frames("45 43 15 00 00 00 00 01"));

		DEFihomeService.autoResponseEnabled = false;
		phoneAt(1000);
		settle();
		phoneAt(40);
		settle();
		assertTrue(station(21).contains(" out=0 "));
		assertEquals(1, frames("45 43 15 00 00 00 00 01"));
		assertEquals(1, frames("45 43 1F 00 00 00 00 02"));
	}

	// UniFieldResponse opened with its switch stored on shows no caution; PositioningSettingScreen measures from a
	// field point west of Greenwich, and releasing "increase near" keeps the away distance unset.
	@Test
	public void theScreensKeepWhatIsStored() throws Exception {
		Host.startMaster("--station", "41:0:temp=24", "--station", "49:21:out=0");
		SharedPreferences settings = field("ControlUni:21:Lamp");
		settings.edit().putBoolean("FieldResponseSwitch_1", true).putBoolean("PositioningActivate", true).remove("AwayFieldDistance").commit();
		RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), DEFihomeService.class));
		Host.waitFor("the service to be ready", 8000, () -> DEFihomeService.serviceReady);

		ActivityController<UniFieldResponse> screen = Robolectric.buildActivity(UniFieldResponse.class,
				new Intent(RuntimeEnvironment.getApplication(), UniFieldResponse.class).putExtra("Server NO.", 1)).setup();
		UniFieldResponse response = screen.get();
		Host.pump();
		assertTrue(((android.widget.CheckBox) response.findViewById(R.id.FieldResponseSwitch)).isChecked());
		assertNull(ShadowDialog.getLatestDialog());

		PositioningSettingScreen positioning = Robolectric.buildActivity(PositioningSettingScreen.class).setup().get();
		Host.pump();
		phoneAt(positioning.locationManager, 500);
		assertEquals("500 m", ((TextView) positioning.findViewById(R.id.CurrentDistanceFromField)).getText().toString());

		android.view.View increase = positioning.findViewById(R.id.IncreaseNearFieldDistance);
		positioning.onTouch(increase, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		positioning.onTouch(increase, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Host.pump();
		assertTrue(Double.parseDouble(settings.getString("NearFieldDistance", null)) >= 100);
		assertNull(settings.getString("AwayFieldDistance", null));

		// The device title leaves for the lamp's screen with the service stopped, and the leaving screen keeps it so.
		response.findViewById(R.id.SelectDeviceTitle).performClick();
		Host.pump();
		screen.pause().stop();
		Host.pump();
		assertNull(Host.service);
	}
}

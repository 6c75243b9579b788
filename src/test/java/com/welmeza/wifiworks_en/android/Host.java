package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// What the phone and the LAN do around the app in a test: Android starts and stops the services the
// app asks for, the master stand-in runs as its own process, and the user waits while the screens work.
class Host {
	static ServiceController<DEFihomeService> service;
	static Process master;
	static int masterPort, controlPort;
	static final List<String> masterLog = java.util.Collections.synchronizedList(new ArrayList<>());

	// Android: start the services the app asked for, stop the ones it stopped, run the main looper.
	static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(DEFihomeService.class.getName()) && service != null) {
				service.destroy();
				service = null;
			}
		}
		while ((intent = app.getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(DEFihomeService.class.getName()) && service == null) {
				service = Robolectric.buildService(DEFihomeService.class, intent).create().startCommand(0, 1);
			}
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		if (service != null) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new android.content.ComponentName(RuntimeEnvironment.getApplication(), DEFihomeService.class);
			running.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	static void stopService() {
		DEFihomeService.connectionEnabled = false;
		DEFihomeService.stopRequested = true;
		waitFor("the service's workers to end", 6000, () -> !DEFihomeService.sendBusy && !DEFihomeService.receiveBusy);
		if (service != null) service.destroy();
		service = null;
	}

	// The activity the app started last, created as Android would.
	static <T extends Activity> T next(Class<T> type) {
		pump();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue("no " + type.getSimpleName() + " was started", intent != null);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		pump();
		return activity;
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		pump();
	}

	// The master stand-in, as its own process, on free ports; directives as its CLI takes them ("--station", "49:21:out=0").
	static void startMaster(String... directives) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/master/MasterStandIn.java",
				"--listen", "127.0.0.1", "0", "--control", "0", "--beacon", "off", "--provision", "off"));
		command.addAll(Arrays.asList(directives));
		masterLog.clear();
		master = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(master.getInputStream()));
		String line;
		while ((masterPort == 0 || controlPort == 0) && (line = out.readLine()) != null) {
			if (line.startsWith("READY ")) masterPort = Integer.parseInt(line.split(" ")[1]);
			if (line.startsWith("CONTROL ")) controlPort = Integer.parseInt(line.split(" ")[1]);
		}
		assertTrue("master stand-in did not start", masterPort > 0 && controlPort > 0);
		Thread drain = new Thread(() -> {
			try {
				String logLine;
				while ((logLine = out.readLine()) != null) masterLog.add(logLine);
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	static void stopMaster() {
		if (master != null) master.destroy();
		master = null;
		masterPort = controlPort = 0;
	}

	// One control command to the master stand-in; its one-line answer.
	static String master(String command) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", controlPort)) {
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
			writer.println(command);
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	// A field as Configration saves it: the master and its stations reached through Remote Mode.
	static SharedPreferences field(String name, String masterType, String... stations) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("PHE_Config", 0).edit().putString("PHE", name).putBoolean("ReadBackgroundLocationInform", true).commit();
		context.getSharedPreferences("FieldList", 0).edit().putInt("NumberOfFields", 1).putString("FieldName_0", name).commit();
		SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit()
				.putString("MasterType", masterType).putString("ServerType_0", masterType).putString("ServerIP_0", "0")
				.putInt("MasterIP_0", 127).putInt("MasterIP_1", 0).putInt("MasterIP_2", 0).putInt("MasterIP_3", 1)
				.putString("RemoteIP", "127.0.0.1").putString("RemotePort", Integer.toString(masterPort))
				.putInt("NumberOfServers", stations.length);
		for (int i = 1; i <= stations.length; i++) {
			// "type:address:name[:protocol[:port]]"
			String[] parts = stations[i - 1].split(":");
			editor.putString("ServerType_" + i, parts[0]).putString("ServerIP_" + i, parts[1]).putString("ServerName_" + i, parts[2])
					.putInt("ServerProtocol_" + i, parts.length > 3 ? Integer.parseInt(parts[3]) : 0)
					.putInt("ServerPort_" + i, parts.length > 4 ? Integer.parseInt(parts[4]) : 0);
		}
		editor.commit();
		return context.getSharedPreferences(name, 0);
	}

	// The app's start for a field that is set up: launcher -> Start -> MainScreen -> FirstScreen.
	static FirstScreen startApp() {
		StandByScreen standBy = Robolectric.buildActivity(StandByScreen.class).setup().get();
		standBy.findViewById(R.id.StartButton).performClick();
		next(MainScreen.class);
		FirstScreen first = next(FirstScreen.class);
		waitFor("the service to be ready", 5000, () -> DEFihomeService.serviceReady);
		return first;
	}

	static void assertShown(String expected, android.widget.TextView view) {
		assertEquals(expected, view.getText().toString());
	}
}

package com.welmeza.wifiworks_en.android;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The cloud around the app in a test: the cloud stand-in as its own process on free ports (as Host.startMaster
// starts the master's), and another phone that talks to its voice server.
class Cloud {
	static Process process;
	static int messagePort, voicePort, controlPort;
	static volatile List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());

	// Directives as the stand-in's CLI takes them ("--client", "-64-88110:Home").
	static void start(String... directives) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/cloud/CloudStandIn.java",
				"--listen", "127.0.0.1", "0", "0", "--control", "0"));
		command.addAll(Arrays.asList(directives));
		List<String> lines = java.util.Collections.synchronizedList(new ArrayList<>());
		log = lines;
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		messagePort = voicePort = controlPort = 0;
		while ((messagePort == 0 || controlPort == 0) && (line = out.readLine()) != null) {
			if (line.startsWith("READY ")) {
				messagePort = Integer.parseInt(line.split(" ")[1]);
				voicePort = Integer.parseInt(line.split(" ")[2]);
			}
			if (line.startsWith("CONTROL ")) controlPort = Integer.parseInt(line.split(" ")[1]);
		}
		assertTrue("cloud stand-in did not start", messagePort > 0 && controlPort > 0);
		Thread drain = new Thread(() -> {
			try {
				String logLine;
				while ((logLine = out.readLine()) != null) lines.add(logLine);
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	static void stop() {
		if (process != null) process.destroy();
		process = null;
	}

	// One control command to the stand-in; its one-line answer.
	static String control(String command) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", controlPort)) {
			new PrintWriter(socket.getOutputStream(), true).println(command);
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	static boolean logged(String text) {
		List<String> lines = log;
		synchronized (lines) {
			return lines.stream().anyMatch(line -> line.contains(text));
		}
	}

	// The field's cloud settings as Configration's cloud save writes them, and its authority key.
	static void settings(SharedPreferences field, String authorityKey) {
		field.edit().putString("CloudIP", "127.0.0.1").putString("CloudPort", "51100")
				.putString("CloudMessagePort", Integer.toString(messagePort)).putString("CloudVoicePort", Integer.toString(voicePort))
				.putString("AuthorityKey", authorityKey).commit();
	}

	// The phone's default ringtone, which VoiceCall rings with: every phone has one, Robolectric's has none.
	static void ringtone() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		android.net.Uri uri = android.net.Uri.parse("content://media/internal/audio/media/1");
		android.provider.Settings.System.putString(context.getContentResolver(), android.provider.Settings.System.RINGTONE, uri.toString());
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(context, uri),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	// Another phone with the app: a voice client with its own key, as VoiceCall speaks.
	static class Peer implements AutoCloseable {
		final DatagramSocket socket;
		final String key;

		Peer(String key) throws Exception {
			this.key = key;
			socket = new DatagramSocket();
			socket.setSoTimeout(2000);
		}

		String send(String op, String peer) throws Exception {
			String text = op + ":" + key + ":" + (peer == null ? "" : peer + ":") + System.currentTimeMillis() + ":";
			socket.send(new DatagramPacket(text.getBytes(), text.length(), new InetSocketAddress("127.0.0.1", voicePort)));
			while (true) {
				DatagramPacket reply = new DatagramPacket(new byte[512], 512);
				socket.receive(reply);
				if (reply.getLength() != 512) return new String(reply.getData(), 0, reply.getLength());
			}
		}

		void audio(byte fill) throws Exception {
			byte[] data = new byte[512];
			Arrays.fill(data, fill);
			socket.send(new DatagramPacket(data, 512, new InetSocketAddress("127.0.0.1", voicePort)));
		}

		// The next audio datagram relayed to this phone (signalling replies are skipped).
		byte[] receiveAudio() throws Exception {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[600], 600);
				socket.receive(packet);
				if (packet.getLength() == 512) return Arrays.copyOf(packet.getData(), 512);
			}
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}

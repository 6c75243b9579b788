// MasterStandIn: stands in for the home-automation "master" controller of the LAN and the stations behind it
// (cubes, Uni modules, gates, dimmer, UniversalControl, CentralUni serial devices). That device can't be had here.
// Wire format: 8-byte frames on TCP 51001, UDP discovery beacon, "MC" list,
// "SC" CentralUni upload, plus the Wi-Fi provisioning receiver for stubs/src/c/c/a/a_2.java (UDP 51002).
//
// Run from the project root (Java 17, no dependencies):
//   java stubs/master/MasterStandIn.java --conf stubs/master/master.conf
//   java stubs/master/MasterStandIn.java --listen 127.0.0.1 0 --key 192168001010 --station 41:0:temp=24 --control 0
// Directives (config file lines, or CLI "--name args", ':' splits CLI args): listen, key, beacon, station, serial,
// offline, online, delay, provision, control. Live commands on stdin and the control port: set, get, offline, online,
// delay, dump, beacon on|off, tcp on|off, key, station, serial, provision, quit; each answers one line.
// stdout: "READY <tcp port>" once the listener is up; every frame in/out as hex with a connection id.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class MasterStandIn {
	static final Object LOCK = new Object();                  // guards all station state below
	static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
	static final TreeMap<Integer, Dev> stations = new TreeMap<>(), serials = new TreeMap<>();
	static final TreeSet<Integer> offline = new TreeSet<>();
	static final TreeMap<Integer, Integer> delays = new TreeMap<>();
	static byte[] key;                                        // null = accept any k1..k4
	static String keyText = "none";
	static String listenHost = "127.0.0.1";
	static int listenPort = 51001, controlPort = -1, provisionPort = 51002;
	static String beaconHost = "127.0.0.1";
	static int beaconPort = 51000, beaconPeriod = 2000;
	static boolean beaconOn = true, started;
	static volatile int beaconGen;
	static volatile ServerSocket tcp;
	static volatile DatagramSocket provSock;
	static String provisioned = "none";
	static final AtomicInteger ids = new AtomicInteger();
	static final int IDLE_MS = 300_000;                       // reap sockets idle for 5 min (protocol allows >= 180 s)

	static class Dev {
		final int type, addr;
		final boolean serial;
		final LinkedHashMap<String, Integer> f = new LinkedHashMap<>();
		long moveEnd;                                          // gate: time the current motion stops by itself
		Dev(int type, int addr, boolean serial) {
			this.type = type; this.addr = addr; this.serial = serial;
			if (serial) { f.put("proto", 2); f.put("in", 0); f.put("out", 0); return; }
			f.put("temp", 25); f.put("offset", 0);
			for (String n : fieldsOf(type)) f.put(n, n.equals("travel") ? 10 : n.equals("flag") ? 0xC2 : 0);
		}
		int g(String n) { return f.getOrDefault(n, 0); }
		void p(String n, int v) { f.put(n, v); }
	}
	record Hit(Dev d, boolean power) {}

	static String[] fieldsOf(int ty) {
		switch (ty) {
			case 0x41: case 0x44: case 0x47: case 0x48: return new String[] {"sw"};
			case 0x43: case 0x45: case 0x46: return new String[] {"sw", "sens"};
			case 0x42: return new String[] {"sens"};
			case 0x49: case 0x4B: case 0x4C: return new String[] {"out"};
			case 0x4A: return new String[] {"contact"};
			case 0x4F: return new String[] {"on", "level"};
			case 0x4D: return new String[] {"locked", "motion", "travel"};
			case 0x4E: return new String[] {"locked", "motion", "travel", "pressed"};
			case 0x51: return new String[] {"flag", "teach", "central", "learned"};
			case 0x50: return new String[] {};
			default: return new String[] {"sw"};
		}
	}

	// ---------------------------------------------------------------- logging
	static void log(String s) { synchronized (OUT) { OUT.println(s); OUT.flush(); } }
	static String hex(byte[] b, int off, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + n; i++) sb.append(i > off ? " " : "").append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	// ---------------------------------------------------------------- station model
	static Hit resolve(int a) {                                // caller holds LOCK
		Dev d = stations.get(a);
		if (d != null) return new Hit(d, false);
		d = serials.get(a);
		if (d != null) return new Hit(d, false);
		d = serials.get(a - 100);
		if (a >= 100 && d != null && d.g("proto") == 5) return new Hit(d, true);
		return null;
	}

	static void tick(Dev d) {                                  // gate motion stops after `travel` seconds
		if (d.g("motion") != 0 && System.currentTimeMillis() >= d.moveEnd) d.p("motion", 0);
	}

	static void startMotion(Dev d, int m) {
		d.p("motion", m);
		d.moveEnd = System.currentTimeMillis() + 1000L * d.g("travel");
	}

	static int bb(Dev d, boolean power) {
		if (d.serial) {
			int p = d.g("proto");
			return (p == 3 || (p == 5 && !power)) ? 0 : d.g("out") & 0xFF;
		}
		switch (d.type) {
			case 0x41: case 0x44: case 0x47: case 0x48: return d.g("sw") & 0x0F;
			case 0x43: case 0x45: case 0x46: return (d.g("sw") & 3) | ((d.g("sens") & 3) << 2);
			case 0x42: return d.g("sens") & 0x0F;
			case 0x49: case 0x4B: case 0x4C: return d.g("out") & 1;
			case 0x4A: return d.g("contact") & 1;
			case 0x4F: { int l = d.g("level"); return d.g("on") != 0 ? l : (l > 0 ? 101 : 0); }
			case 0x4D: case 0x4E: {
				tick(d);
				int m = d.g("motion");
				return (d.g("locked") & 1) | (m == 1 ? 2 : 0) | (m == 2 ? 4 : 0) | ((d.g("pressed") & 1) << 3);
			}
			case 0x51: return d.g("flag") & 0xFF;
			case 0x50: return 0;
			default: return d.g("sw") & 0xFF;
		}
	}

	static byte[] status(Dev d, int aa, boolean power) {
		int ty, tt, b5;
		if (d.serial) {
			int p = d.g("proto");
			ty = 0x50; tt = 0;
			b5 = (p == 4 || power) ? 0 : d.g("in") & 0xFF;
		} else {
			ty = d.type; b5 = 0;
			tt = Math.max(-128, Math.min(127, d.g("temp") + d.g("offset")));
		}
		return new byte[] {0x43, 0x4D, (byte) aa, (byte) ty, (byte) tt, (byte) b5, 0, (byte) bb(d, power)};
	}

	static void apply(Dev d, boolean power, int op, int arg) { // op T/E/D with ARG = frame byte 7 (0..255)
		if (op == 'T') { if (!d.serial) d.p("offset", (int) (byte) arg); return; }
		if (op == 'D') {
			if (!d.serial && d.type == 0x4F) { int l = Math.min(arg, 100); d.p("level", l); d.p("on", l > 0 ? 1 : 0); }
			return;
		}
		if (op != 'E') return;
		if (d.serial) {
			int p = d.g("proto");
			if (p != 3 && !(p == 5 && !power)) d.p("out", arg);
			return;
		}
		switch (d.type) {
			case 0x41: case 0x44: case 0x47: case 0x48: d.p("sw", arg & 0x0F); break;
			case 0x43: case 0x45: case 0x46: d.p("sw", arg & 0x03); break;   // sensor bits 2-3 are echoed: ignore
			case 0x42: case 0x4A: case 0x50: break;
			case 0x49: case 0x4B: case 0x4C: d.p("out", arg & 1); break;
			case 0x4F:
				if ((arg & 1) != 0) { d.p("on", 1); if (d.g("level") == 0) d.p("level", 100); }
				else d.p("on", 0);
				break;
			case 0x4D: case 0x4E: {
				tick(d);
				if (d.g("locked") != 0 && arg != 0x20) break;      // while locked only unlock acts
				switch (arg) {
					case 0x01: d.p("locked", 1); d.p("motion", 0); break;
					case 0x20: d.p("locked", 0); break;
					case 0x02: startMotion(d, 1); break;
					case 0x04: startMotion(d, 2); break;
					case 0x00: d.p("motion", 0); break;
					case 0x08: if (d.type == 0x4E) d.p("pressed", 1); break;
					case 0x10: if (d.type == 0x4E) d.p("pressed", 0); break;
					default: break;
				}
				break;
			}
			case 0x51: {
				int hi = arg >> 4, k = arg & 0x0F;
				if (hi == 1) { d.p("flag", 0xC2); if (k <= 1) d.p("central", k); }
				else if (arg == 0x2E) { d.p("flag", 0xCC); d.p("teach", 1); }
				else if (hi == 2) { d.p("flag", 0xCA); d.p("learned", d.g("learned") | (1 << k)); }
				else if (hi == 3) { d.p("flag", 0xCD); if (k == 0) d.p("teach", 0); }
				else if (hi == 4) { d.p("flag", 0xCE); d.p("learned", d.g("learned") & ~(1 << k)); }
				break;
			}
			default: d.p("sw", arg);
		}
	}

	// ---------------------------------------------------------------- frames
	/** Returns the bytes to send (a multiple of 8) or null for no reply; close[0] = true closes the connection. */
	static byte[] frame(byte[] q, String c, boolean[] close) throws InterruptedException {
		int op = q[0] & 0xFF, aa = q[2] & 0xFF, arg = q[7] & 0xFF;
		if ((q[1] & 0xFF) != 0x43) { log(c + " bad frame (b1 != 43), no reply"); return null; }
		boolean keyOk;
		synchronized (LOCK) { keyOk = key == null || (q[3] == key[0] && q[4] == key[1] && q[5] == key[2] && q[6] == key[3]); }
		switch (op) {
			case 'O': close[0] = true; log(c + " 'O' close, no reply"); return null;
			case 'M': {
				if (!keyOk) { log(c + " 'MC' wrong key, no list"); return null; }
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				synchronized (LOCK) {
					for (Dev d : stations.values())
						if (d.addr != 0 && d.type >= 0x41 && d.type <= 0x4F)
							b.writeBytes(new byte[] {0x43, 0x4D, (byte) d.type, (byte) d.addr, 0, 0, 0, 0});
				}
				if (b.size() == 0) log(c + " 'MC' no stations to list");
				return b.size() == 0 ? null : b.toByteArray();
			}
			case 'S': {
				byte[] r = {0x43, 0x4D, 0, q[3], q[4], q[5], q[6], 0};
				if (!keyOk) { r[6] = (byte) 0xFF; r[7] = (byte) 0xFF; log(c + " 'SC' wrong key, denied"); return r; }
				if (aa == 0xFE && arg == 0xFE) { r[7] = (byte) 0xFE; log(c + " 'SC' login"); return r; }
				int a = (arg == 5 && aa >= 100) ? aa - 100 : aa;
				synchronized (LOCK) {
					Dev s = serials.get(a);
					if (s == null) serials.put(a, s = new Dev(0x50, a, true));
					s.p("proto", arg);
				}
				log(c + " 'SC' serial device " + a + " protocol " + arg);
				r[7] = (byte) aa;
				return r;
			}
			case 'R': case 'T': case 'E': case 'D': {
				byte[] r;
				int delay;
				synchronized (LOCK) {
					if (offline.contains(aa)) { log(c + " address " + aa + " offline, no reply"); return null; }
					Hit h = resolve(aa);
					if (h == null) { log(c + " address " + aa + " unknown, no reply"); return null; }
					if (keyOk) apply(h.d(), h.power(), op, arg);
					else log(c + " wrong key, state unchanged");
					r = status(h.d(), aa, h.power());
					if (!keyOk) r[6] = (byte) 0xFF;
					delay = delays.getOrDefault(aa, 0);
				}
				if (delay > 0) Thread.sleep(delay);
				return r;
			}
			default: log(c + " unknown op " + String.format("%02X", op) + ", no reply"); return null;
		}
	}

	static void serve(Socket s, int id) {
		String c = "[c" + id + "]";
		log(c + " open from " + s.getRemoteSocketAddress());
		byte[] q = new byte[8];
		try (s) {
			s.setTcpNoDelay(true);
			s.setSoTimeout(IDLE_MS);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				in.readFully(q);                               // exactly 8 bytes, even if split on the wire
				log(c + " in  " + hex(q, 0, 8));
				boolean[] close = {false};
				byte[] r = frame(q.clone(), c, close);
				if (close[0]) break;
				if (r == null) continue;
				out.write(r);                                  // one write + flush
				out.flush();
				for (int i = 0; i < r.length; i += 8) log(c + " out " + hex(r, i, 8));
			}
		} catch (EOFException e) {
			log(c + " eof");
		} catch (SocketTimeoutException e) {
			log(c + " idle " + IDLE_MS / 1000 + " s, reaped");
		} catch (Exception e) {
			log(c + " error " + e);
		}
		log(c + " closed");
	}

	// ---------------------------------------------------------------- network services
	static synchronized void openTcp() throws IOException {
		if (tcp != null) return;
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(listenHost, listenPort), 50);
		listenPort = ss.getLocalPort();
		tcp = ss;
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					int id = ids.incrementAndGet();
					new Thread(() -> serve(s, id), "conn-" + id).start();
				}
			} catch (IOException e) {
				if (!ss.isClosed()) log("[info] tcp accept failed: " + e);
			}
		}, "accept");
		t.start();
	}

	static synchronized void closeTcp() throws IOException {
		if (tcp != null) tcp.close();
		tcp = null;
	}

	static byte[] beaconIp() throws IOException {
		InetAddress a = InetAddress.getByName(listenHost);
		return (a instanceof Inet4Address && !a.isAnyLocalAddress()) ? a.getAddress() : new byte[] {127, 0, 0, 1};
	}

	static void restartBeacon() {
		int gen = ++beaconGen;
		if (!beaconOn) { log("[info] beacon off"); return; }
		String host = beaconHost;
		int port = beaconPort, period = Math.max(100, beaconPeriod);
		log("[info] beacon on -> " + host + ":" + port + " every " + period + " ms");
		Thread t = new Thread(() -> {
			try (DatagramSocket ds = new DatagramSocket()) {         // ephemeral source port
				InetAddress target = InetAddress.getByName(host);
				byte[] ip = beaconIp();
				while (beaconGen == gen) {
					int ty;
					synchronized (LOCK) { Dev m = stations.get(0); ty = m == null ? 0x41 : m.type; }
					byte[] p = {0x43, 0x4D, (byte) 0xFF, (byte) ty, ip[0], ip[1], ip[2], ip[3]};
					try { ds.send(new DatagramPacket(p, 8, target, port)); }
					catch (IOException e) { log("[info] beacon send failed: " + e); }
					Thread.sleep(period);
				}
			} catch (Exception e) {
				log("[info] beacon stopped: " + e);
			}
		}, "beacon");
		t.setDaemon(true);
		t.start();
	}

	static synchronized void restartProvision() {
		if (provSock != null) provSock.close();
		provSock = null;
		if (provisionPort < 0) { log("[info] provision receiver off"); return; }
		try {
			DatagramSocket ds = new DatagramSocket(new InetSocketAddress(listenHost, provisionPort));
			provSock = ds;
			log("PROVISION " + ds.getLocalPort());
			Thread t = new Thread(() -> {
				byte[] buf = new byte[2048];
				while (!ds.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						ds.receive(p);
						String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
						if (!text.startsWith("CONFIG\n")) { log("[prov] ignored datagram from " + p.getSocketAddress()); continue; }
						String[] l = Arrays.copyOf(text.split("\n", -1), 5);
						for (int i = 0; i < 5; i++) if (l[i] == null) l[i] = "";
						String rec = "ssid=" + l[1] + " password=" + l[2] + " name=" + l[3] + " key=" + l[4];
						synchronized (LOCK) { provisioned = rec + " from=" + p.getSocketAddress(); }
						log("[prov] CONFIG from " + p.getSocketAddress() + ": " + rec);
						byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
						ds.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
					} catch (IOException e) {
						if (!ds.isClosed()) log("[prov] error " + e);
					}
				}
			}, "provision");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			log("[info] provision receiver not started on " + listenHost + ":" + provisionPort + ": " + e);
		}
	}

	static void startControl() throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", controlPort));
		log("CONTROL " + ss.getLocalPort());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					Thread h = new Thread(() -> {
						try (s) {
							BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
							Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
							for (String line; (line = r.readLine()) != null; ) {
								if (line.isBlank() || line.trim().startsWith("#")) continue;
								String a = exec(line);
								log("[ctl] " + line.trim() + " -> " + a);
								w.write(a + "\n");
								w.flush();
							}
						} catch (IOException e) { /* client gone */ }
					}, "control-client");
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					log("[info] control accept failed: " + e);
					return;
				}
			}
		}, "control");
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- directives and control commands
	static int num(String s) {
		s = s.trim().toLowerCase();
		boolean neg = s.startsWith("-");
		if (neg || s.startsWith("+")) s = s.substring(1);
		int v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16)
				: s.startsWith("0b") ? Integer.parseInt(s.substring(2), 2) : Integer.parseInt(s);
		return neg ? -v : v;
	}
	static int typeByte(String s) {                           // type bytes are always hex, "0x" optional
		s = s.toLowerCase();
		int v = Integer.parseInt(s.startsWith("0x") ? s.substring(2) : s, 16);
		if (v < 0 || v > 255) throw new IllegalArgumentException("type byte out of range: " + s);
		return v;
	}
	static int addr(String s) {
		int a = num(s);
		if (a < 0 || a > 255) throw new IllegalArgumentException("address out of range: " + s);
		return a;
	}

	static void setFields(Dev d, String[] t, int from) {
		for (int i = from; i < t.length; i++) {
			int eq = t[i].indexOf('=');
			if (eq < 0) throw new IllegalArgumentException("expected field=value: " + t[i]);
			String n = t[i].substring(0, eq).toLowerCase();
			if (!d.f.containsKey(n)) throw new IllegalArgumentException("no field '" + n + "' here; fields: " + d.f.keySet());
			int v = num(t[i].substring(eq + 1));
			if (n.equals("motion")) startMotion(d, v); else d.p(n, v);
		}
	}

	static String describe(int a) {                           // caller holds LOCK
		Hit h = resolve(a);
		String s = a + (offline.contains(a) ? " online=0" : " online=1") + " delay=" + delays.getOrDefault(a, 0);
		if (h == null) return s + " unknown";
		Dev d = h.d();
		if (!d.serial) tick(d);
		StringBuilder sb = new StringBuilder(s);
		sb.append(d.serial ? " serial=" + d.addr + (h.power() ? " part=power" : "") : String.format(" type=0x%02X", d.type));
		d.f.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
		byte[] r = status(d, a, h.power());
		return sb.append(String.format(" | reply b3=%02X b4=%d b5=%02X bb=%02X", r[3] & 0xFF, (int) r[4], r[5] & 0xFF, r[7] & 0xFF)).toString();
	}

	static String dump() {
		synchronized (LOCK) {
			StringBuilder sb = new StringBuilder("key=" + keyText + " tcp=" + (tcp != null ? "on" : "off") + " port=" + listenPort
					+ " beacon=" + (beaconOn ? beaconHost + ":" + beaconPort + "/" + beaconPeriod + "ms" : "off")
					+ " provision=" + (provSock != null ? provSock.getLocalPort() : "off") + " stations:");
			for (int a : stations.keySet()) sb.append(" [").append(describe(a)).append(']');
			sb.append(" serial:");
			for (Dev d : serials.values()) {
				sb.append(" [").append(describe(d.addr)).append(']');
				if (d.g("proto") == 5 && d.addr + 100 <= 255) sb.append(" [").append(describe(d.addr + 100)).append(']');
			}
			return sb.append(" offline=").append(offline).append(" delays=").append(delays)
					.append(" provisioned: ").append(provisioned).toString();
		}
	}

	static String exec(String line) {
		try { return command(line); }
		catch (Exception e) { return "err " + (e.getMessage() == null ? e.toString() : e.getMessage()); }
	}

	static String command(String line) throws Exception {
		int hash = line.indexOf('#');
		if (hash >= 0) line = line.substring(0, hash);
		String[] t = line.trim().split("\\s+");
		if (t[0].isEmpty()) return "ok";
		String cmd = t[0].toLowerCase();
		String a1 = t.length > 1 ? t[1].toLowerCase() : "";
		switch (cmd) {
			case "listen":
				if (started) throw new IllegalArgumentException("listen only at start");
				if (t.length == 2) listenPort = num(t[1]);
				else { listenHost = t[1]; listenPort = num(t[2]); }
				return "ok";
			case "control":
				if (started) throw new IllegalArgumentException("control only at start");
				controlPort = a1.equals("off") ? -1 : num(t[1]);
				return "ok";
			case "key":
				synchronized (LOCK) {
					if (a1.equals("off") || a1.equals("none")) { key = null; keyText = "none"; return "ok"; }
					String k = t[1];
					if (k.length() < 10 || !k.chars().allMatch(Character::isDigit))
						throw new IllegalArgumentException("key must be >= 10 digits (AuthorityKey)");
					key = new byte[] {(byte) Integer.parseInt(k.substring(0, 3)), (byte) Integer.parseInt(k.substring(3, 6)),
							(byte) Integer.parseInt(k.substring(6, 9)), (byte) Integer.parseInt(k.substring(9))};
					keyText = k + "=" + hex(key, 0, 4).replace(' ', ':');
					return "ok " + hex(key, 0, 4);
				}
			case "beacon":
				if (a1.equals("off")) beaconOn = false;
				else if (a1.equals("on")) beaconOn = true;
				else if (t.length == 2) { beaconOn = true; beaconPeriod = num(t[1]); }
				else if (t.length >= 3) {
					beaconOn = true; beaconHost = t[1]; beaconPort = num(t[2]);
					if (t.length > 3) beaconPeriod = num(t[3]);
				} else throw new IllegalArgumentException("beacon on|off|<period>|<host> <port> [period]");
				if (started) restartBeacon();
				return "ok";
			case "provision":
				if (a1.equals("off")) provisionPort = -1;
				else if (!a1.equals("on")) provisionPort = num(t[1]);
				else if (provisionPort < 0) provisionPort = 51002;
				if (started) restartProvision();
				return "ok";
			case "station": {
				Dev d = new Dev(typeByte(t[1]), addr(t[2]), false);
				setFields(d, t, 3);
				synchronized (LOCK) { stations.put(d.addr, d); }
				return "ok";
			}
			case "serial": {
				int a = addr(t[1]);
				synchronized (LOCK) {
					Dev d = serials.get(a);
					if (d == null) d = new Dev(0x50, a, true);
					d.p("proto", num(t[2]));
					setFields(d, t, 3);
					serials.put(a, d);
				}
				return "ok";
			}
			case "offline": case "online":
				synchronized (LOCK) { if (cmd.equals("offline")) offline.add(addr(t[1])); else offline.remove(addr(t[1])); }
				return "ok";
			case "delay":
				synchronized (LOCK) { int a = addr(t[1]), ms = num(t[2]); if (ms > 0) delays.put(a, ms); else delays.remove(a); }
				return "ok";
			case "set":
				synchronized (LOCK) {
					Hit h = resolve(addr(t[1]));
					if (h == null) throw new IllegalArgumentException("unknown address " + t[1]);
					setFields(h.d(), t, 2);
					return "ok";
				}
			case "get":
				synchronized (LOCK) { return describe(addr(t[1])); }
			case "dump":
				return dump();
			case "tcp":
				if (!started) throw new IllegalArgumentException("tcp on|off is a live command");
				if (a1.equals("off")) { closeTcp(); log("[info] tcp listener closed"); }
				else if (a1.equals("on")) { openTcp(); log("[info] tcp listener open on " + listenPort); }
				else throw new IllegalArgumentException("tcp on|off");
				return "ok";
			case "quit":
				log("[info] quit");
				new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } System.exit(0); }).start();
				return "ok";
			case "help":
				return "directives: listen key beacon station serial offline online delay provision control;"
						+ " live: set get offline online delay dump beacon tcp key station serial provision quit";
			default:
				throw new IllegalArgumentException("unknown command '" + t[0] + "' (try help)");
		}
	}

	static void loadConf(String file) throws Exception {
		List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of(file));
		for (int i = 0; i < lines.size(); i++) {
			try { command(lines.get(i)); }
			catch (Exception e) { throw new IllegalArgumentException(file + ":" + (i + 1) + ": " + e.getMessage()); }
		}
	}

	static void parseArgs(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--conf")) { loadConf(args[++i]); continue; }
			if (!args[i].startsWith("--")) { loadConf(args[i]); continue; }   // a bare argument is a config file
			String name = args[i];
			List<String> t = new ArrayList<>(List.of(name.substring(2)));
			while (i + 1 < args.length && !args[i + 1].startsWith("--")) t.addAll(List.of(args[++i].split(":")));
			try { command(String.join(" ", t)); }
			catch (Exception e) { throw new IllegalArgumentException(name + ": " + e.getMessage()); }
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			parseArgs(args);
		} catch (Exception e) {
			System.err.println("MasterStandIn: " + e.getMessage());
			System.err.println("usage: java stubs/master/MasterStandIn.java [--conf FILE] [--listen HOST PORT] [--key 192168001010]"
					+ " [--station 41:0:temp=24] [--serial 5:2] [--beacon off|HOST PORT MS] [--provision off|PORT] [--control PORT]");
			System.exit(2);
		}
		synchronized (LOCK) {
			if (!stations.containsKey(0)) {
				stations.put(0, new Dev(0x41, 0, false));
				log("[info] no station 0 configured: the master is a ControlCube (0x41)");
			}
		}
		started = true;
		if (controlPort >= 0) startControl();
		restartProvision();
		restartBeacon();
		try {
			openTcp();
		} catch (IOException e) {
			System.err.println("MasterStandIn: cannot listen on " + listenHost + ":" + listenPort + ": " + e);
			System.exit(1);
		}
		log("[info] " + dump());
		log("READY " + listenPort);
		Thread in = new Thread(() -> {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null; )
					if (!line.isBlank() && !line.trim().startsWith("#")) log(exec(line));
			} catch (IOException e) { /* stdin gone: keep running */ }
			log("[info] stdin closed, still running");
		}, "stdin");
		in.setDaemon(true);
		in.start();
		new CountDownLatch(1).await();                         // run until quit or killed
	}
}

// CloudStandIn: stands in for the vendor's cloud server that the app reaches at CloudIP:CloudMessagePort (message
// channel) and CloudIP:CloudVoicePort (voice signalling and audio relay). That server can't be had here.
// Wire format: TCP text lines, and UDP signalling with 512-byte audio datagrams.
//
// Run from the project root (Java 17, no dependencies):
//   java stubs/cloud/CloudStandIn.java --listen 127.0.0.1 50100 52100 --client -64-88110:Home --client 4242:Alice
// Directives (CLI "--name args"): listen HOST MSGPORT VOICEPORT (0 = free port), control PORT (0 = free port),
// client KEY:NAME (a client's name; unknown keys are named by their key), alive MS (keep-alive period, default 15000),
// callword TEXT (the app's R.string.RequestToCall, default "RequestToCall").
// Message channel: on accept it sends "ACK Alive", takes the key line, sends "ACK Alive" every `alive` ms and
// counts the "ACK" lines that answer pushed messages.
// Voice: ACK -> "ACK:<other online names>," (or "REQUESTING:<caller>" while someone is calling that client);
// PAIR -> REQUESTING / ACCEPT / NOTAVAILABLE / REJECT (a call invite is also pushed on the callee's message channel);
// REJECT -> "REJECT:<peer>", and the peer's next PAIR gets "REJECT:<rejecter>"; in a call every 512-byte datagram
// goes to the peer's last address. Online = a datagram in the last 15 s; a call ends after 5 s of silence from one side.
// Live commands on stdin and the control port, one answer line each: push <key|name> <text> (a cloud message),
// invite <key|name> <caller> (a call invite "<caller> <callword>"), client <key> <name>, status <key|name>, clients, quit.
// stdout: "CONTROL <port>" and "READY <msgport> <voiceport>" once listening; then every line and datagram as a log line.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStandIn {
	static final Object LOCK = new Object();                  // guards the clients and calls below
	static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
	static final Map<String, Client> clients = new LinkedHashMap<>();   // by key
	static String host = "127.0.0.1", callWord = "RequestToCall";
	static int messagePort = 50100, voicePort = 52100, controlPort = -1, aliveMs = 15000;
	static DatagramSocket voice;
	static final AtomicInteger ids = new AtomicInteger();
	static final long ONLINE_MS = 15000, SILENCE_MS = 5000, INVITE_MS = 5000;

	static class Client {
		final String key;
		String name;
		Channel channel;                                       // message channel, null = not connected
		int acks;
		SocketAddress address;                                 // last voice datagram's source
		long lastSeen;
		String calling;                                        // name this client PAIRs, with the time of its last PAIR
		long callingTime;
		String invited;                                        // callee already told of this attempt
		final Map<String, Long> rejectedBy = new HashMap<>();  // names whose REJECT this client has still to hear
		Client peer;                                           // the other side of a call that is up
		long audioIn, audioOut;
		Client(String key, String name) { this.key = key; this.name = name; }
		boolean online(long now) { return address != null && now - lastSeen < ONLINE_MS; }
	}

	static class Channel {
		final int id;
		final Socket socket;
		final Writer out;
		Channel(int id, Socket socket) throws IOException {
			this.id = id;
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}
		synchronized void send(String line) throws IOException {
			out.write(line + "\n");
			out.flush();
			log("[m" + id + "] out " + line);
		}
	}

	static void log(String s) { OUT.println(s); }

	static Client byKey(String key) {
		return clients.computeIfAbsent(key, k -> new Client(k, k));
	}

	static Client find(String keyOrName) {
		Client c = clients.get(keyOrName);
		if (c != null) return c;
		for (Client x : clients.values()) if (x.name.equals(keyOrName)) return x;
		return null;
	}

	// ---------------------------------------------------------------- message channel (§3.1)
	static void serveMessages(Socket s, int id) {
		Client owner = null;
		try (s) {
			log("[m" + id + "] open " + s.getRemoteSocketAddress());
			Channel ch = new Channel(id, s);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			ch.send("ACK Alive");
			Thread alive = new Thread(() -> {
				try {
					while (!s.isClosed()) {
						Thread.sleep(aliveMs);
						ch.send("ACK Alive");
					}
				} catch (Exception e) { /* channel closed */ }
			}, "alive-" + id);
			alive.setDaemon(true);
			alive.start();
			for (String line; (line = in.readLine()) != null; ) {
				log("[m" + id + "] in  " + line);
				synchronized (LOCK) {
					if (line.equals("ACK")) {
						if (owner != null) owner.acks++;
					} else if (!line.isEmpty()) {
						owner = byKey(line);
						owner.channel = ch;
					}
				}
			}
			log("[m" + id + "] eof");
		} catch (IOException e) {
			log("[m" + id + "] closed: " + e.getMessage());
		} finally {
			synchronized (LOCK) {
				if (owner != null && owner.channel != null && owner.channel.id == id) owner.channel = null;
			}
		}
	}

	static String push(String to, String text) throws IOException {
		Channel ch;
		synchronized (LOCK) {
			Client c = find(to);
			if (c == null) return "ERR no client " + to;
			ch = c.channel;
		}
		if (ch == null) return "ERR " + to + " has no message channel";
		ch.send(text);
		return "OK";
	}

	// ---------------------------------------------------------------- voice server (§3.2)
	static void serveVoice() {
		byte[] buf = new byte[2048];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				voice.receive(p);
				if (p.getLength() == 512) relay(p);
				else signal(p.getSocketAddress(), new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				log("[v] error " + e);
			}
		}
	}

	static void send(SocketAddress to, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		voice.send(new DatagramPacket(b, b.length, to));
	}

	static void relay(DatagramPacket p) throws IOException {
		SocketAddress to = null;
		long n = 0;
		String from = "?", peer = "?";
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			for (Client c : clients.values()) {
				if (!p.getSocketAddress().equals(c.address)) continue;
				c.lastSeen = now;
				from = c.name;
				if (c.peer != null && c.peer.address != null) {
					to = c.peer.address;
					peer = c.peer.name;
					n = ++c.audioIn;
					c.peer.audioOut++;
				}
				break;
			}
		}
		if (to == null) { log("[v] audio from " + from + " dropped (no call)"); return; }
		voice.send(new DatagramPacket(p.getData(), 512, to));
		if (n == 1 || n % 100 == 0) log("[v] audio " + from + " -> " + peer + " #" + n);
	}

	static void endCall(Client c, String why) {
		if (c.peer == null) return;
		log("[v] call " + c.name + " <-> " + c.peer.name + " ends: " + why);
		c.peer.peer = null;
		c.peer = null;
	}

	static void signal(SocketAddress from, String text) throws IOException {
		String[] f = text.split(":");
		String reply;
		synchronized (LOCK) {
			if (f.length < 2 || !(f[0].equals("ACK") || f[0].equals("PAIR") || f[0].equals("REJECT"))
					|| (!f[0].equals("ACK") && f.length < 3)) {
				log("[v] in  " + from + " ignored: " + text);
				return;
			}
			long now = System.currentTimeMillis();
			Client c = byKey(f[1]);
			c.address = from;
			c.lastSeen = now;
			log("[v] in  " + c.name + " " + text);
			if (c.peer != null && now - c.peer.lastSeen > SILENCE_MS) {
				Client gone = c.peer;
				endCall(c, gone.name + " silent");
				c.calling = null;
				reply = "NOTAVAILABLE:" + gone.name;
			} else if (f[0].equals("ACK")) {
				c.calling = null;
				c.invited = null;
				Client caller = null;
				for (Client x : clients.values())
					if (x != c && c.name.equals(x.calling) && now - x.callingTime < INVITE_MS && x.peer == null) caller = x;
				if (caller != null) {
					reply = "REQUESTING:" + caller.name;
				} else {
					StringBuilder list = new StringBuilder();
					for (Client x : clients.values()) if (x != c && x.online(now)) list.append(x.name).append(',');
					reply = "ACK:" + (list.length() == 0 ? "," : list);
				}
			} else if (f[0].equals("PAIR")) {
				String target = f[2];
				Client t = find(target);
				Long rejected = c.rejectedBy.remove(target);
				if (c.peer != null && c.peer == t) {
					reply = "ACCEPT:" + t.name;
				} else if (rejected != null) {
					c.calling = null;
					c.invited = null;
					reply = "REJECT:" + target;
				} else if (t == null || t == c || !t.online(now)) {
					c.calling = null;
					reply = "NOTAVAILABLE:" + target;
				} else if (c.name.equals(t.calling) && now - t.callingTime < INVITE_MS && t.peer == null) {
					endCall(c, "new call");
					c.peer = t;
					t.peer = c;
					c.calling = target;
					c.callingTime = now;
					c.audioIn = c.audioOut = t.audioIn = t.audioOut = 0;
					log("[v] call " + t.name + " <-> " + c.name + " up");
					reply = "ACCEPT:" + t.name;
				} else {
					c.calling = target;
					c.callingTime = now;
					if (!target.equals(c.invited)) {
						c.invited = target;
						Channel ch = t.channel;
						String invite = c.name + " " + callWord;
						if (ch != null) new Thread(() -> {
							try { ch.send(invite); } catch (IOException e) { log("[v] invite not pushed: " + e); }
						}).start();
					}
					reply = "REQUESTING:" + target;
				}
			} else {
				String target = f[2];
				Client t = find(target);
				if (c.peer != null) endCall(c, c.name + " hung up");
				c.calling = null;
				c.invited = null;
				if (t != null && t != c) {
					t.rejectedBy.put(c.name, now);
					if (c.name.equals(t.calling)) t.calling = null;       // a declined call rings no more
				}
				reply = "REJECT:" + target;
			}
			log("[v] out " + c.name + " " + reply);
		}
		send(from, reply);
	}

	// ---------------------------------------------------------------- control
	static String exec(String line) {
		String[] t = line.trim().split("\\s+", 3);
		try {
			switch (t[0]) {
				case "push":
					return push(t[1], t[2]);
				case "invite":
					return push(t[1], t[2] + " " + callWord);
				case "client":
					synchronized (LOCK) { byKey(t[1]).name = t[2]; }
					return "OK";
				case "status":
					synchronized (LOCK) {
						Client c = find(t[1]);
						if (c == null) return "ERR no client " + t[1];
						return status(c);
					}
				case "clients":
					synchronized (LOCK) {
						StringJoiner j = new StringJoiner(" | ");
						for (Client c : clients.values()) j.add(status(c));
						return j.length() == 0 ? "none" : j.toString();
					}
				case "quit":
					log("[info] quit");
					System.exit(0);
				default:
					return "ERR unknown command " + t[0];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return "ERR missing argument";
		} catch (Exception e) {
			return "ERR " + e.getMessage();
		}
	}

	static String status(Client c) {
		return "key=" + c.key + " name=" + c.name + " msg=" + (c.channel != null ? 1 : 0) + " acks=" + c.acks
				+ " voice=" + (c.online(System.currentTimeMillis()) ? "online" : "offline") + " peer=" + (c.peer == null ? "-" : c.peer.name)
				+ " audio_in=" + c.audioIn + " audio_out=" + c.audioOut;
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
								if (line.isBlank()) continue;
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

	static void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			List<String> a = new ArrayList<>();
			String name = args[i];
			while (i + 1 < args.length && !args[i + 1].startsWith("--")) a.add(args[++i]);
			switch (name) {
				case "--listen":
					host = a.get(0);
					messagePort = Integer.parseInt(a.get(1));
					voicePort = Integer.parseInt(a.get(2));
					break;
				case "--control": controlPort = Integer.parseInt(a.get(0)); break;
				case "--alive": aliveMs = Integer.parseInt(a.get(0)); break;
				case "--callword": callWord = a.get(0); break;
				case "--client": {
					int colon = a.get(0).lastIndexOf(':');
					byKey(a.get(0).substring(0, colon)).name = a.get(0).substring(colon + 1);
					break;
				}
				default: throw new IllegalArgumentException("unknown directive " + name);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			parseArgs(args);
		} catch (Exception e) {
			System.err.println("CloudStandIn: " + e);
			System.err.println("usage: java stubs/cloud/CloudStandIn.java [--listen HOST MSGPORT VOICEPORT] [--control PORT]"
					+ " [--client KEY:NAME]... [--alive MS] [--callword TEXT]");
			System.exit(2);
		}
		if (controlPort >= 0) startControl();
		ServerSocket messages = new ServerSocket();
		messages.setReuseAddress(true);
		messages.bind(new InetSocketAddress(host, messagePort), 50);
		voice = new DatagramSocket(new InetSocketAddress(host, voicePort));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = messages.accept();
					int id = ids.incrementAndGet();
					new Thread(() -> serveMessages(s, id), "message-" + id).start();
				}
			} catch (IOException e) {
				log("[info] message accept failed: " + e);
			}
		}, "accept");
		accept.start();
		Thread v = new Thread(CloudStandIn::serveVoice, "voice");
		v.setDaemon(true);
		v.start();
		synchronized (LOCK) {
			for (Client c : clients.values()) log("[info] client " + c.key + " = " + c.name);
		}
		log("READY " + messages.getLocalPort() + " " + voice.getLocalPort());
		Thread in = new Thread(() -> {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null; )
					if (!line.isBlank()) log(exec(line));
			} catch (IOException e) { /* stdin gone: keep running */ }
			log("[info] stdin closed, still running");
		}, "stdin");
		in.setDaemon(true);
		in.start();
		new CountDownLatch(1).await();                         // run until quit or killed
	}
}

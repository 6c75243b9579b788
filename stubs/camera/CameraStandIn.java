// CameraStandIn: stands in for an IP camera on the LAN (a snapshot camera with a Basic-auth account); that device
// can't be had here. Wire format: the app GETs "http://" + CameraSource_i and decodes
// the body as one still image.
//
// Run from the project root (Java 17, no dependencies):
//   java stubs/camera/CameraStandIn.java --port 8080 --user admin --password admin
// --port 0 takes a free port. Listens on 127.0.0.1 only. Every GET (any path) with the right
// "Authorization: Basic base64(user:password)" gets 200 and one JPEG it draws itself (320x240, the frame number
// written on it and its background colour changing with every frame); a missing or wrong account gets 401.
// stdout: "READY <port>" once the listener is up, then one line per request:
//   "<n> GET <path> 200 frame=<f> user=<account>" or "<n> GET <path> 401 user=<account or ->".
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CameraStandIn {
	static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
	static final AtomicInteger requests = new AtomicInteger(), frames = new AtomicInteger();
	static String user = "admin", password = "admin";

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = 8080;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--user": user = args[i + 1]; break;
				case "--password": password = args[i + 1]; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		log("READY " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			Thread t = new Thread(() -> serve(socket));
			t.setDaemon(true);
			t.start();
		}
	}

	static void log(String s) {
		synchronized (OUT) {
			OUT.println(s);
		}
	}

	// One request per connection: read the request head, answer, close.
	static void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			if (requestLine == null) return;
			String auth = null, line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) auth = line.substring(colon + 1).trim();
			}
			String[] parts = requestLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			String account = account(auth);
			int n = requests.incrementAndGet();
			OutputStream out = socket.getOutputStream();
			if (!(user + ":" + password).equals(account)) {
				byte[] body = "401 Unauthorized\n".getBytes(StandardCharsets.US_ASCII);
				out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Type: text/plain\r\n"
						+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
				log(n + " GET " + path + " 401 user=" + (account == null ? "-" : account.split(":", 2)[0]));
				return;
			}
			int frame = frames.incrementAndGet();
			byte[] body = snapshot(frame);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			log(n + " GET " + path + " 200 frame=" + frame + " user=" + user);
		} catch (IOException e) {
			log("error " + e);
		}
	}

	// "user:password" from "Basic <base64>", or null.
	static String account(String auth) {
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		try {
			return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// A plain 320x240 picture: a background whose colour turns with the frame number, and the number on it.
	static byte[] snapshot(int frame) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((frame % 12) / 12f, 0.6f, 0.9f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.BLACK);
		g.fillRect(0, 200, 320 * (frame % 10 + 1) / 10, 40);
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
			g.drawString("frame " + frame, 20, 120);
		} catch (Throwable noFonts) {
			// a JDK without fonts still gets the coloured picture
		}
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}

// Stand-in for the Wi-Fi provisioning SDK's session (the SDK drives a device and can't be had here).
// b() hands SSID, password, optional 16-byte key and device name to the master stand-in as one UDP text
// datagram "CONFIG\n<ssid>\n<password>\n<deviceName>\n<key or empty>" to <gatewayIp>:51002, once a second,
// and calls back FTC_SUCCESS when the master stand-in answers "OK", FTC_TIMEOUT after 30 s without answer,
// FTC_ERROR when the datagram can't be sent. a() stops the session without a callback.
package c.c.a;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class a_2 {
	public static final int PORT = 51002;
	private static final int TIMEOUT_MS = 30000;

	private final b_2 listener;
	private final String payload;
	private final String gatewayIp;
	private volatile boolean stopped = false;

	public a_2(b_2 listener, String passwd, byte[] key, String gatewayIp, String ssid, String deviceName) {
		this.listener = listener;
		this.gatewayIp = gatewayIp;
		this.payload = "CONFIG\n" + ssid + "\n" + passwd + "\n" + deviceName + "\n"
				+ (key == null ? "" : new String(key, StandardCharsets.US_ASCII));
	}

	public void b() {
		stopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				b_2.a_2 result = b_2.a_2.FTC_TIMEOUT;
				Exception error = null;
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.setSoTimeout(1000);
					byte[] data = payload.getBytes(StandardCharsets.UTF_8);
					DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(gatewayIp), PORT);
					long end = System.currentTimeMillis() + TIMEOUT_MS;
					while (!stopped && System.currentTimeMillis() < end) {
						socket.send(packet);
						byte[] buffer = new byte[16];
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(reply);
						} catch (java.net.SocketTimeoutException timeout) {
							continue;
						}
						if (new String(buffer, 0, reply.getLength(), StandardCharsets.US_ASCII).trim().equals("OK")) {
							result = b_2.a_2.FTC_SUCCESS;
							break;
						}
					}
				} catch (Exception e) {
					result = b_2.a_2.FTC_ERROR;
					error = e;
				}
				if (!stopped) listener.a(result, error);
			}
		}).start();
	}

	public void a() {
		stopped = true;
	}
}

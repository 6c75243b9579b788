// Stand-in for the Wi-Fi provisioning SDK's session listener (the SDK itself can't be had here).
// Keeps the names Configration calls: callback a(status, exception) with the three results.
package c.c.a;

public interface b_2 {
	enum a_2 { FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT }

	void a(a_2 status, Exception exception);
}

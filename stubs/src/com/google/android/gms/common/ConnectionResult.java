// Stand-in for Google Play services (a sign-in service that is not served here): result codes only.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}

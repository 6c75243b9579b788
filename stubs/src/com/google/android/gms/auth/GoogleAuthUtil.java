// Stand-in for Google Play services (a sign-in service that is not served here): asked for a sign-in token (as
// GoogleAccountCredential does before every Gmail request), it answers that Play services are missing on this machine.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		throw new GooglePlayServicesAvailabilityException(ConnectionResult.SERVICE_MISSING,
				"Google Play services is not available on this device",
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
	}

	public static void invalidateToken(Context context, String token) {
	}
}

// Stand-in for Google Play services (a sign-in service that is not served here): an error of the sign-in.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}

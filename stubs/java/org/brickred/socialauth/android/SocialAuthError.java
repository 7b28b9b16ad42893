// A plain stand-in for socialauth-android's SocialAuthError (an OAuth sign-in service that cannot be had here).
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}

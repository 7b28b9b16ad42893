// A plain stand-in for the Facebook SDK 3.x FacebookAuthorizationException (a sign-in service that cannot be had here).
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}

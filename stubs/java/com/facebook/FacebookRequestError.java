// A plain stand-in for the Facebook SDK 3.x FacebookRequestError (a sign-in service that cannot be had here).
package com.facebook;

public class FacebookRequestError {
	final String mMessage;

	FacebookRequestError(String message) {
		mMessage = message;
	}

	public String getErrorMessage() {
		return mMessage;
	}
}

// A plain stand-in for the Facebook SDK 3.x SessionState (a sign-in service that cannot be had here).
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED
}

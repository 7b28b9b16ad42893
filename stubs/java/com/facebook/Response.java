// A plain stand-in for the Facebook SDK 3.x Response (a sign-in service that cannot be had here).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	/** Only an answered request carries a graph object; this stand-in never gets one. */
	public GraphObject getGraphObject() {
		return null;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}

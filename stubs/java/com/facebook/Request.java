// A plain stand-in for the Facebook SDK 3.x Request (a sign-in service that cannot be had here).
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mCallback = callback;
	}

	/** There is no service to post to: a request can only be answered as not signed in. */
	Response executeAndWait() {
		return new Response(new FacebookRequestError("not signed in"));
	}
}

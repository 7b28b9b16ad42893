// A plain stand-in for the Facebook SDK 3.x Session (a sign-in service that cannot be had here).
// It holds no account: it never opens, and a login attempt ends as "not signed in".
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	static Session sActive;

	SessionState mState = SessionState.CREATED;
	final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	/** No account ever signs in, so no permission is ever granted. */
	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Nobody is signed in to grant them, so the request changes nothing. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public void addCallback(StatusCallback callback) {
		if (!mCallbacks.contains(callback))
			mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/** Login as the login button starts it: without an account it fails as "not signed in". */
	public void openForRead(Activity activity) {
		mState = SessionState.CLOSED_LOGIN_FAILED;
		Exception ex = new FacebookAuthorizationException("not signed in");
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks))
			callback.call(this, mState, ex);
	}
}

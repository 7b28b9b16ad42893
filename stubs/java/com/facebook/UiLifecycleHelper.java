// A plain stand-in for the Facebook SDK 3.x UiLifecycleHelper (a sign-in service that cannot be had here).
// It keeps an active Session and hands its state changes to the activity's callback while resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	final Activity mActivity;
	final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session());
	}

	public void onResume() {
		if (mCallback != null && Session.getActiveSession() != null)
			Session.getActiveSession().addCallback(mCallback);
	}

	public void onPause() {
		if (mCallback != null && Session.getActiveSession() != null)
			Session.getActiveSession().removeCallback(mCallback);
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** No login screen is ever started, so no result belongs to this helper. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

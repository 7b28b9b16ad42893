// A plain stand-in for socialauth-android's SocialAuthAdapter (an OAuth sign-in and upload service that
// cannot be had here). Authorizing connects the provider at once, with no account behind it; signing out
// forgets it; an upload is refused, since there is no service to take it.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK("facebook"),
		TWITTER("twitter");

		final String mName;

		Provider(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	final DialogListener mListener;
	final Set<String> mConnected = new HashSet<String>();
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public SocialAuthAdapter(DialogListener listener) {
		mListener = listener;
	}

	public void addCallBack(Provider provider, String callBack) {
	}

	/** Answers on the main thread after the caller returns, as the sign-in dialog would. */
	public void authorize(Context ctx, final Provider provider) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected.add(provider.toString());
				Bundle values = new Bundle();
				values.putString("provider", provider.toString());
				mListener.onComplete(values);
			}
		});
	}

	public boolean signOut(Context ctx, String providerName) {
		return mConnected.remove(providerName);
	}

	/** Answers on the main thread after the caller returns, as the upload task would. */
	public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
			final SocialAuthListener<Integer> listener) throws Exception {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new SocialAuthError("no upload service in this stand-in", null));
			}
		});
	}
}

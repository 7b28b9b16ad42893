// A plain stand-in for socialauth-android's SocialAuthListener (an OAuth sign-in service that cannot be had here).
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
	void onExecute(String provider, T t);

	void onError(SocialAuthError error);
}

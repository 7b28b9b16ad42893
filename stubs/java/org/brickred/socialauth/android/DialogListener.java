// A plain stand-in for socialauth-android's DialogListener (an OAuth sign-in service that cannot be had here).
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}

/*
 * Direct sender that is never activated; each send reports FAILED to the listener at once, so
 * callers still receive a result.
 */
package com.fenvitra.callsnap.config;

import android.app.Activity;
import android.content.Context;

import com.fenvitra.callsnap.support.SendHelper;

import java.io.File;

public class DirectSendNone implements IDirectSend {

	@Override
	public boolean isActivated() {
		return false;
	}

	@Override
	public void init(Context context) {

	}

	@Override
	public void send(Activity act, String number, File tmpMedia1, File tmpMedia2, ISendListener sendListener) {
		// The failure is reported synchronously, before send returns.
		sendListener.onSent(SendHelper.Status.FAILED);
	}

	@Override
	public void send(Activity act, String number, String msg, ISendListener sendListener) {
		sendListener.onSent(SendHelper.Status.FAILED);
	}

} // DirectSendNone

/*
 * Contract for direct message sending: check availability, initialise with a context, then send
 * media files or text, with results delivered to an ISendListener.
 */
package com.fenvitra.callsnap.config;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public interface IDirectSend {

	public boolean isActivated();
	public void init(Context context);
	public void send(Activity act, String number, File tmpMedia1, File tmpMedia2, ISendListener sendListener);
	public void send(Activity act, String number, String msg, ISendListener sendListener);

}

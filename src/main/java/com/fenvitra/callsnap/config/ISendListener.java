package com.fenvitra.callsnap.config;

import com.fenvitra.callsnap.support.SendHelper;

/**
 * Receives the outcome of a send as a SendHelper.Status.
 */
public interface ISendListener {

	// Called with the result of a direct send
	public abstract void onSent(SendHelper.Status status);

}

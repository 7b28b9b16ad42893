/*
 * Camera focus abstraction: whether area focusing is possible, and how to request it.
 */
package com.fenvitra.callsnap.config;

import android.graphics.Rect;
import android.hardware.Camera;

public interface ICameraSupport {
	boolean canFocus();
	void setFocus(Camera cam, Rect focusRect, int weight);

}

/*
 * Fallback camera support that reports no area focusing and ignores focus requests.
 */
package com.fenvitra.callsnap.config;

import android.graphics.Rect;
import android.hardware.Camera;

public class CameraSupportHoney implements ICameraSupport {

	@Override
	public boolean canFocus() {
		return false;
	}

	@Override
	public void setFocus(Camera cam, Rect focusRect, int weight) {
		// do nothing
	}


}

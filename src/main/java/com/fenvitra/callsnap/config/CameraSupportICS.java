/*
 * Focuses the camera on one weighted area, using the area APIs added in API level 14.
 */
package com.fenvitra.callsnap.config;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;

@TargetApi(14)
public class CameraSupportICS implements ICameraSupport {

	@Override
	public boolean canFocus() {
		return true;
	}

	@Override
	public void setFocus(Camera cam, Rect focusRect, int weight) 
	{
        ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(focusRect, weight));

        // getParameters returns a copy, so the changes take effect only once they are passed back
        // through setParameters.
        Camera.Parameters params = cam.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        params.setFocusAreas(focusAreas);
        cam.setParameters(params);
	}

}

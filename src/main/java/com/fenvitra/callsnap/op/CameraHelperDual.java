/*
 * Finds the device's first back-facing and first front-facing cameras by scanning every camera id,
 * and wraps each one in a CameraWrapper. A front-camera getter and a two-camera test then read
 * these wrappers.
 */
package com.fenvitra.callsnap.op;

import android.annotation.TargetApi;
import android.hardware.Camera;

import com.fenvitra.callsnap.MyApplication;

@TargetApi(9)
public class CameraHelperDual extends CameraHelper
{
    CameraWrapper mFrontCamera;

    public CameraHelperDual(MyApplication app)
    {
        super(app);
    }

    @Override
    protected void init()
    {
        // Scanning happens only once per helper, so later calls keep the wrappers that the first
        // scan made.
        if (mInitialized) return;
        mInitialized = true;
        mNumCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < mNumCameras; i++)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            // A second back-facing camera falls through to the front test and is skipped. With two
            // back cameras and no front one, hasMultipleCameras stays false.
            if (mBackCamera == null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                if (MyApplication.DISPLAY_PICTURE_SIZES) MyApplication.Log("BACK CAMERA: " + i);
                mBackCamera = new CameraWrapper(i, cameraInfo);
            }
            else if (mFrontCamera == null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                if (MyApplication.DISPLAY_PICTURE_SIZES) MyApplication.Log("FRONT CAMERA: " + i);
                mFrontCamera = new CameraWrapper(i, cameraInfo);
            }
        }
    }

    @Override
    public CameraWrapper getFrontCamera()
    {
        return mFrontCamera;
    }

    @Override
    public boolean hasMultipleCameras()
    {
        return mBackCamera!=null && mFrontCamera!=null;
    }

}

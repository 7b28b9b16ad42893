/*
 * Extends the preview with choosing the front or back camera, flash control and tap-to-focus.
 * init() stops the current preview, picks a camera from the application's CameraHelper, sets
 * orientation, sizes, focus and flash, and then notifies the listener. reopen and switchFacing
 * follow it with switchCamera to attach the surface and with startPreview. The flags
 * mUseFrontCamera, mFlashOn and mFlashAsTorch survive camera changes and are applied again on each
 * init.
 */
package com.fenvitra.callsnap.op;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.ui.RotateLayout;
import com.fenvitra.tipsupport.common.Profile;

public class CameraPreview2 extends CameraPreview
{
    final static Boolean PROFILE = MyApplication.PROFILE;

    MyApplication mApp;
    ActivityListener mListener;
    FocusHelper mFocusHelper;
    /**
     * Touch area for focusing, with inclusive bounds. Null means the whole view.
     */
    Rect mFocusActivation;
    boolean mFlashAsTorch, mFlashOn, mUseFrontCamera;

    public interface ActivityListener
    {
        void onInitialized();
    }

    public CameraPreview2 (Context context)
    {
        super (context);
        mApp = (MyApplication)context.getApplicationContext();
    }

    /**
     * Needs setRotateLayout to have run first, because mFocusHelper is created there.
     */
    public void bringToFront()
    {
        mFocusHelper.bringToFront();
    }

    boolean doFocus(int x, int y)
    {
        boolean focus = mFocusActivation == null || (x >= mFocusActivation.left && x <= mFocusActivation.right && y >= mFocusActivation.top && y <= mFocusActivation.bottom);
        return focus;
    }

    public boolean hasFlash()
    {
        if (mCamera != null)
        {

            Camera camera = mCamera.get();
            if (camera != null)
            {
                Camera.Parameters params = camera.getParameters();
                if (CameraHelper.hasFlash(params)) return true;
            }
        }
        return false;
    }

    boolean hasFrontCamera ()
    {
        return mApp.getCameraHelper().hasMultipleCameras();
    }

    public void init()
    {
        if (PROFILE) Profile.Global().startPrint("init()");
        stopPreview();
        // The front camera is chosen only when the helper found both a front and a back camera. In
        // every other case the back camera is used.
        if (mApp.getCameraHelper().hasMultipleCameras() && mUseFrontCamera)
            mCamera = mApp.getCameraHelper().getFrontCamera();
        else
            mCamera = mApp.getCameraHelper().getBackCamera();
        if (PROFILE) Profile.Global().checkpoint("init()", "got camera");
        // A camera that cannot be opened now (another app holds it) is left out until the next init.
        if (mCamera != null && mCamera.get() == null) mCamera = null;
        if (mCamera != null)
        {
            // A fixed 90-degree rotation, matching the portrait-only layout assumed by
            // computeChildBounds.
            mCamera.setDisplayOrientation(90);
            if (PROFILE) Profile.Global().checkpoint("init()","setDisplay");
            mCamera.initSizes(mApp);
            if (PROFILE) Profile.Global().checkpoint("init()","initSizes");
            Camera camera = mCamera.get();
            if (mFocusHelper != null) mFocusHelper.prepare(camera);
            Camera.Parameters params = camera.getParameters();
            params = setupFlash(params);
            camera.setParameters(params);
        }
        // The listener is told even when no camera could be opened.
        if (mListener != null) mListener.onInitialized();
        requestLayout();
        if (PROFILE) Profile.Global().endPrint("init()");
    }

    public boolean isFlashOn()
    {
        return mFlashOn;
    }

    public boolean isUseFrontCamera()
    {
        return mUseFrontCamera;
    }

    /**
     * Only ACTION_DOWN inside the activation rect starts a focus. Returning true consumes the
     * event. Any other touch is left to other handlers.
     */
    public boolean onTouchEvent (MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null)
        {
            boolean supported = doFocus ((int) event.getX(), (int) event.getY());
            if (supported)
            {
                mFocusHelper.autoFocus(mCamera.get(), event, getWidth(), getHeight());
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters: init picks and configures the camera, switchCamera binds it to the
     * surface, and only then can the preview start.
     */
    public void reopen()
    {
        if (PROFILE) Profile.Global().start("reopen");
        init();
        if (PROFILE) Profile.Global().checkpoint("reopen", "init");
        switchCamera(mCamera);
        if (PROFILE) Profile.Global().checkpoint("reopen", "switchCamera");
        startPreview();
        if (PROFILE) Profile.Global().endPrint("reopen");
    }

    public void setActivityListener (ActivityListener listener)
    {
        mListener = listener;
    }

    /**
     * Expects a camera, because mCamera is dereferenced without a null check.
     */
    public void setFocus(boolean isVideo)
    {
        mCamera.setFocus(isVideo);
    }

    public void setFocusActivationRect(Rect rect)
    {
        mFocusActivation = rect;
    }

    public void setRotateLayout (RotateLayout rotateLayout)
    {
        mFocusHelper = new FocusHelper(mApp, rotateLayout);
    }

    /**
     * Torch keeps the light on continuously, while ON fires it for pictures. On cameras without
     * flash the parameters come back unchanged.
     */
    Camera.Parameters setupFlash(Camera.Parameters params)
    {
        if (CameraHelper.hasFlash(params))
        {
            if (mFlashOn)
            {
                if (mFlashAsTorch)
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            else
            {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
        return params;
    }

    /**
     * Returns false without changing anything unless the device has both facings. If starting the
     * new camera's preview fails, the camera is stopped and initialized again without starting the
     * preview. The facing stays switched.
     */
    public synchronized boolean switchFacing()
    {
        if (hasFrontCamera())
        {
            stopPreview();
            mUseFrontCamera = !mUseFrontCamera;
            mLayoutChanged = true;
            init();
            switchCamera(mCamera);

            try {
                startPreview();
            } catch (Exception ex) {
                MyApplication.Err(ex);
                try {
                    stopPreview();
                    init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same switch without starting the preview. The caller or the next surfaceChanged must start
     * it.
     */
    public boolean switchFacingSimple()
    {
        if (hasFrontCamera())
        {
            stopPreview();
            mUseFrontCamera = !mUseFrontCamera;
            mLayoutChanged = true;
            init();
            switchCamera(mCamera);
            return true;
        }
        return false;
    }

    /**
     * The flag flips first, so init can apply it later even when no camera is open now. If
     * applying the parameters throws, the flag flips back to match the camera.
     */
    public void toggleFlash()
    {
        mFlashOn = !mFlashOn;
        if (mCamera != null)
        {
            Camera camera = mCamera.get();
            if (camera != null)
            {
                try
                {
                    Camera.Parameters params = camera.getParameters();
                    params = setupFlash(params);
                    camera.setParameters(params);
                }
                catch (Exception ex)
                {
                    mFlashOn = !mFlashOn;
                    MyApplication.Err(ex);
                }

            }
        }
    }

}

package com.fenvitra.callsnap.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * A plain stand-in for the device camera (a Robolectric shadow extending Robolectric's
 * ShadowCamera): the 4-argument Camera.takePicture calls the shutter and then, on the main looper
 * as a device does, hands the jpeg callback a JPEG frame of the camera's current picture size and
 * stops the preview; each camera sees a plain scene of its own colour. The camera list reports a
 * back (id 0) and a front (id 1) camera unless cameras were added with ShadowCamera.addCameraInfo.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    /** What the camera with that id sees. */
    public static final int[] SCENE_COLORS = { Color.rgb(70, 110, 160), Color.rgb(220, 130, 50) };

    @RealObject Camera mCamera;
    int mId;

    static void addDeviceCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            addCameraInfo(1, front);
        }
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowCameraDevice) Shadow.extract(camera)).mId = cameraId;
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        addDeviceCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        addDeviceCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(SCENE_COLORS[mId % SCENE_COLORS.length]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] data = out.toByteArray();
        stopPreview();          // a camera stops its preview to take the picture
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, mCamera);
                if (postview != null) postview.onPictureTaken(null, mCamera);
                if (jpeg != null) jpeg.onPictureTaken(data, mCamera);
            }
        });
    }
}

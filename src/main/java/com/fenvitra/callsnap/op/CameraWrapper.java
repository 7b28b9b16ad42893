/*
 * Wraps one legacy android.hardware.Camera: it opens the camera lazily, reads and sorts its
 * supported picture and preview sizes once at construction, then releases it. Later, initSizes
 * reopens the camera and turns the user's quality preference into a target size scaled from the
 * landscape screen size. It picks the picture size closest to that target by area, steps down to a
 * smaller size if the memory estimate says it won't fit, and picks the preview size whose aspect
 * ratio best matches. Focus mode and display orientation go through the same lazily opened handle,
 * and release frees it.
 */
package com.fenvitra.callsnap.op;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.support.MemoryHelperSnap;
import com.fenvitra.callsnap.support.PrefHelper;
import com.fenvitra.tipsupport.common.MemoryHelper;
import com.fenvitra.tipsupport.common.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraWrapper {
    /**
     * Extra bytes added to the first memory estimate in getCameraPictureSizeWithinLimits, so the
     * preferred size must fit with this much to spare.
     */
    static final int FUDGE=1000000;
    /**
     * Scale factors applied to both screen edges for the HIGH and LOW targets; since sizes are
     * matched by area, HIGH aims at 2.25 times and LOW at 0.25 times the screen's pixel count.
     */
    static final float HIGH_ADJUST=1.5f;
    static final float LOW_ADJUST=0.5f;
    static final String TAG="CallSnap";
    static final Boolean LOG=MyApplication.LOG;

    /**
     * Open camera handle, or null when closed or when opening failed; get() fills it and release()
     * clears it.
     */
    Camera mCamera;
    Camera.CameraInfo mInfo;
    /**
     * A value of -1 means no specific camera, so get() opens the default one.
     */
    int mCameraId=-1;
    /**
     * Both lists are sorted by ascending area in init(), and the downward scan in
     * getCameraPictureSizeWithinLimits and the tie rules of the closest-size searches depend on
     * that order.
     */
    List<Camera.Size> mPictureSizes;
    List<Camera.Size> mPreviewSizes;

    /**
     * Orders sizes by pixel count, smallest first; sizes of equal area compare as equal whatever
     * their shape.
     */
    static final Comparator<Camera.Size> mComparator=new Comparator<Camera.Size>() {
        public int compare(Camera.Size c1, Camera.Size c2) {
            return (c1.width*c1.height)-(c2.width*c2.height);
        }
    };

    /**
     * Display form with spaces, e.g. 640 x 480; unlike getValue it needs a non-null size.
     */
    public static String getTitle(Camera.Size size) {
        StringBuffer sbuf=new StringBuffer();
        sbuf.append(size.width);
        sbuf.append(" x ");
        sbuf.append(size.height);
        return sbuf.toString();
    }

    /**
     * Compact form such as 640x480; a null size gives an empty string.
     */
    public static String getValue(Camera.Size size) {
        StringBuffer sbuf=new StringBuffer();
        if(size!=null) {
            sbuf.append(size.width);
            sbuf.append("x");
            sbuf.append(size.height);
        }
        return sbuf.toString();
    }

    /**
     * Opens the default camera just long enough for init() to read its sizes, then leaves it
     * closed.
     */
    public CameraWrapper() {
        init();
    }

    /**
     * If info is null, isFrontCamera reports false and setDisplayOrientation falls back to 90
     * degrees.
     */
    public CameraWrapper(int id,Camera.CameraInfo info) {
        mCameraId=id;
        mInfo=info;
        init();
    }

    /**
     * Caches the handle once opened. An open failure is logged and null is returned, so callers
     * check for null, and the next call tries to open again.
     */
    public Camera get() {
        if(mCamera==null) {
            try {
                if(mCameraId>=0) {
                    mCamera=Camera.open(mCameraId);
                }
                else {
                    mCamera=Camera.open();
                }
            }
            catch(Exception ex) {
                MyApplication.Err("CameraWrapper",ex);
            }
        }
        return mCamera;
    }

    /**
     * Scales the landscape screen size by the quality level and returns the supported picture size
     * whose area is nearest that target. Example: a 1080x1920 screen gives 1920x1080, so HIGH
     * targets 2880x1620 with an area of 4,665,600; 2048x1536 (diff 1,519,872) then beats 3264x2448
     * (diff 3,324,672).
     */
    Camera.Size getCameraPictureSize(MyApplication app,PrefHelper.Quality cameraSize) {
        MySize screenSize=getScreenSize(app);
        MySize targetSize;
        if(cameraSize==PrefHelper.Quality.MEDIUM) {
            targetSize=screenSize;
        }
        else if(cameraSize==PrefHelper.Quality.LOW) {
            targetSize=new MySize(screenSize.mWidth*LOW_ADJUST,screenSize.mHeight*LOW_ADJUST);
        }
        else {
            targetSize=new MySize(screenSize.mWidth*HIGH_ADJUST,screenSize.mHeight*HIGH_ADJUST);
        }
        if(MyApplication.DISPLAY_PICTURE_SIZES) {
            log("TARGET SIZE "+targetSize.toString()+" from SCREEN SIZE "+screenSize.toString());
        }
        return getClosestSizeBySize(mPictureSizes,targetSize);
    }

    /**
     * Starts from the quality-based choice. If its estimated full memory use plus FUDGE exceeds
     * the available memory, it walks the sorted list from the largest size down and takes the
     * first size whose estimate is below the available memory. If no size fits, the quality-based
     * choice is returned unchanged.
     */
    Camera.Size getCameraPictureSizeWithinLimits(MyApplication app,PrefHelper.Quality cameraSize) {
        MemoryHelperSnap.checkForGC(app);
        Camera.Size selected=getCameraPictureSize(app,cameraSize);
        float amtIncrease=MemoryHelperSnap.getPictureIncrease(app);
        double memLeft=MemoryHelperSnap.getAvailableMemory();
        double memPicture=MemoryHelperSnap.getPictureMemoryFullUsage(selected,amtIncrease)+FUDGE;        // add a bit of a fudge factor
        if(MyApplication.DISPLAY_MEMORY_USAGE) {
            StringBuffer sbuf=new StringBuffer();
            sbuf.append("Memory=");
            sbuf.append(MemoryHelperSnap.getAvailableMemory()/MemoryHelper.MB);
            sbuf.append(" MB, heapRemaining=");
            sbuf.append(Runtime.getRuntime().freeMemory()/MemoryHelper.MB);
            sbuf.append(" MB, memPicture=");
            sbuf.append(memPicture);
            sbuf.append(" from ");
            sbuf.append(selected.width);
            sbuf.append("x");
            sbuf.append(selected.height);
            log(sbuf.toString());
        }
        if(memPicture>memLeft) {
            // Because the scan runs in descending order, the first size that fits is the largest
            // one that fits.
            for(int i=mPictureSizes.size()-1; i>=0; --i) {
                Camera.Size size=mPictureSizes.get(i);
                memPicture=MemoryHelperSnap.getPictureMemoryFullUsage(size,amtIncrease);
                if(MyApplication.DISPLAY_MEMORY_USAGE) {
                    log("Checking "+memPicture/MemoryHelper.MB+" MB against "+memLeft/MemoryHelper.MB);
                }
                if(memPicture<memLeft) {
                    selected=size;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Matches the preview to the picture's aspect ratio so the preview shows the same framing as
     * the captured photo.
     */
    Camera.Size getPreviewSize(MyApplication app,Camera.Size pictureSize) {
        return getClosestSizeByRatio(mPreviewSizes,new MySize(pictureSize));
    }

    /**
     * Matches by pixel count only, ignoring shape. Because the test is <=, a later entry with an
     * equal difference replaces the earlier one, so in the ascending list ties go to the larger
     * size. An empty list returns null.
     */
    static Camera.Size getClosestSizeBySize(List<Camera.Size> list,MySize targetSize) {
        int curDiff=Integer.MAX_VALUE;
        int testBytes;
        int testDiff;
        Camera.Size selectedSize=null;
        int targetBytes=targetSize.value();
        for(int i=0; i<list.size(); ++i) {
            Camera.Size size=list.get(i);
            testBytes=calcBytes(size);
            testDiff=Math.abs(targetBytes-testBytes);
            if(selectedSize==null) {
                selectedSize=size;
                curDiff=testDiff;
            }
            else {
                if(testDiff<=curDiff) {
                    selectedSize=size;
                    curDiff=testDiff;
                }
            }
        }
        return selectedSize;
    }

    /**
     * Chooses first by closest aspect ratio and, among exact ratio ties, by the smallest summed
     * width and height gap. Because both tests are strict, a full tie keeps the earlier, smaller
     * entry. Example: for a 3264x2448 picture, 1280x720 loses on ratio, while 640x480 (gap 4592)
     * and 1440x1080 (gap 3192) tie on ratio and 1440x1080 wins. An empty list returns null.
     */
    static Camera.Size getClosestSizeByRatio(List<Camera.Size> list,MySize targetSize) {
        Camera.Size selectedSize=null;
        float selectedRatioDiff=Float.MAX_VALUE;
        float selectedDiff=Float.MAX_VALUE;
        int testDiff;
        float testRatioDiff;
        float targetRatio=targetSize.getRatio();
        for(int i=0; i<list.size(); ++i) {
            Camera.Size size=list.get(i);
            testDiff=calcDiff(targetSize,size);
            testRatioDiff=Math.abs(targetRatio-calcRatio(size));
            boolean select;
            if(selectedSize==null) {
                select=true;
            }
            else {
                if(testRatioDiff<selectedRatioDiff) {                   // have to be under to win
                    select=true;
                }
                else if(testRatioDiff==selectedRatioDiff) {             // if same ratio, then compare size, have to be under to win
                    if(testDiff<selectedDiff) {                         // if we get the same diff, then we want the earlier one
                        select=true;
                    }
                    else {
                        select=false;
                    }
                }
                else {
                    select=false;
                }
            }
            if(select) {
                selectedSize=size;
                selectedRatioDiff=testRatioDiff;
                selectedDiff=testDiff;
            }
        }
        return selectedSize;
    }

    static int calcBytes(Camera.Size size) {
        return size.height*size.width;
    }

    /**
     * The longer pixel edge always becomes the width, so the result is landscape whatever the
     * current orientation; portrait metrics of 1080x1920 become 1920x1080.
     */
    public static MySize getScreenSize(Context app) {
        DisplayMetrics metrics=app.getResources().getDisplayMetrics();
        if(metrics.widthPixels>metrics.heightPixels) {
            return new MySize(metrics.widthPixels,metrics.heightPixels);
        }
        else {
            return new MySize(metrics.heightPixels,metrics.widthPixels);
        }
    }

    /**
     * Sum of the absolute edge differences, so 1440x1080 against 3264x2448 gives 1824+1368=3192.
     */
    static int calcDiff(MySize size1,Camera.Size size2) {
        return Math.abs(size1.mWidth-size2.width)+Math.abs(size1.mHeight-size2.height);
    }

    static float calcRatio(Camera.Size size) {
        return ((float)size.width)/((float)size.height);
    }

    /**
     * Returns the sorted picture size list field itself; it is empty when init() could not open
     * the camera.
     */
    public List<Camera.Size> getSizes() {
        return mPictureSizes;
    }

    /**
     * The camera has to be opened here because supported sizes only come from its parameters. The
     * finally release hands the camera back even if reading or sorting fails, so construction does
     * not leave it open.
     */
    void init() {
        if(get()==null) {
            MyApplication.Err("CameraWrapper: Unable to get camera");
            // An empty list lets getSizes and the size searches run without a null check.
            mPictureSizes=new ArrayList<Camera.Size>();
        }
        else {
            try {
                Camera.Parameters params=get().getParameters();
                mPictureSizes=params.getSupportedPictureSizes();
                Collections.sort(mPictureSizes,mComparator);
                mPreviewSizes=params.getSupportedPreviewSizes();
                Collections.sort(mPreviewSizes,mComparator);
                if(MyApplication.DISPLAY_PICTURE_SIZES) {
                    StringBuffer sbuf=new StringBuffer();
                    sbuf.append("PICTURE SIZES: ");
                    for(Camera.Size siz : mPictureSizes) {
                        sbuf.append(siz.width);
                        sbuf.append("x");
                        sbuf.append(siz.height);
                        sbuf.append(",");
                    }
                    sbuf.append("\n");
                    sbuf.append("PREVIEW SIZES: ");
                    for(Camera.Size siz : mPreviewSizes) {
                        sbuf.append(siz.width);
                        sbuf.append("x");
                        sbuf.append(siz.height);
                        sbuf.append(",");
                    }
                    log(sbuf.toString());
                }
            }
            catch(Exception ex) {
                MyApplication.Err("CameraWrapper",ex);
            }
            finally {
                release();
            }
        }
    }

    /**
     * get() reopens the camera if init or release closed it. The method then picks the picture
     * size within memory limits and the preview size matching its ratio, and applies both in one
     * setParameters call. Nothing is applied if the camera can't be opened, and the PROFILE
     * checkpoints only time each step.
     */
    public void initSizes(MyApplication app) {
        if(get()==null) {
            return;
        }
        if(MyApplication.PROFILE) {
            Profile.Global().startPrint("CameraWrapper.initSizes");
        }
        Camera.Parameters params=get().getParameters();
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","getParameters");
        }
        PrefHelper.Quality size=app.getPrefHelper().getCameraQuality();
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","quality");
        }
        // The picture size must be chosen before the preview size, because the preview is matched
        // to its ratio.
        Camera.Size pictureSize=getCameraPictureSizeWithinLimits(app,size);
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","getCameraPictureSizeWithinLimits");
        }
        params.setPictureSize(pictureSize.width,pictureSize.height);
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","setPictureSize");
        }
        Camera.Size previewSize=getPreviewSize(app,pictureSize);
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","getPreviewSize");
        }
        params.setPreviewSize(previewSize.width,previewSize.height);
        if(MyApplication.PROFILE) {
            Profile.Global().checkpoint("CameraWrapper.initSizes","setPreviewSize");
        }
        if(MyApplication.DISPLAY_PICTURE_SIZES) {
            StringBuffer sbuf=new StringBuffer();
            sbuf.append("SELECTED PICTURE SIZE [");
            sbuf.append(size.toString());
            sbuf.append("]=");
            sbuf.append(pictureSize.width);
            sbuf.append("x");
            sbuf.append(pictureSize.height);
            sbuf.append(", PREVIEW SIZE=");
            sbuf.append(previewSize.width);
            sbuf.append("x");
            sbuf.append(previewSize.height);
            log(sbuf.toString());
        }
        get().setParameters(params);
        if(MyApplication.PROFILE) {
            Profile.Global().endPrint("CameraWrapper.initSizes");
        }
    }

    /**
     * Relies on the CameraInfo passed to the constructor; without it the camera is treated as
     * back-facing.
     */
    @TargetApi(9)
    public boolean isFrontCamera() {
        if(mInfo!=null) {
            return mInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return false;
    }

    void log(String msg) {
        MyApplication.Log("["+mCameraId+"] "+msg);
    }

    /**
     * Clearing the field lets a later get() open the camera again.
     */
    public void release() {
        if(mCamera!=null) {
            mCamera.release();
            mCamera=null;
        }
    }

    /**
     * Switches between continuous video and continuous picture focus, and does nothing if the
     * camera can't be opened.
     */
    public void setFocus(boolean isVideo) {
        if(get()==null) {
            return;
        }
        Camera.Parameters params=get().getParameters();
        params.setFocusMode(isVideo?Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        get().setParameters(params);
    }

    /**
     * Converts the display's Surface rotation to degrees and combines it with the sensor's
     * mounting angle. For a front camera the result is mirrored by subtracting from 360: a sensor
     * at 270 with ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0. A back camera subtracts
     * the rotation instead: a sensor at 90 gives 90 with ROTATION_0 and 0 with ROTATION_90.
     * Without camera info, or below API 9, the result is 90.
     */
    @TargetApi(9)
    public void setDisplayOrientation(int rotation) {
        int degrees=0;
        // Rotation values other than the four constants leave degrees at 0.
        switch(rotation) {
            case Surface.ROTATION_0: degrees=0; break;
            case Surface.ROTATION_90: degrees=90; break;
            case Surface.ROTATION_180: degrees=180; break;
            case Surface.ROTATION_270: degrees=270; break;
        }
        int result;
        if(isFrontCamera()) {
            if(mInfo!=null&&Build.VERSION.SDK_INT>=9) {
                result=(mInfo.orientation+degrees)%360;
                result=(360-result)%360;
            }
            else {
                result=90;
            }
        }
        else {
            if(mInfo!=null&&Build.VERSION.SDK_INT>=9) {
                result=(mInfo.orientation-degrees+360)%360;
            }
            else {
                result=90;
            }
        }
        // Any exception from applying the orientation is logged rather than thrown.
        try {
            get().setDisplayOrientation(result);
        }
        catch(Exception ex) {
            MyApplication.Err("While doing setDisplayOrienation()",ex);
        }
    }

    /**
     * Returns the window's current display rotation constant, which is the value
     * setDisplayOrientation takes.
     */
    public int getRotation(Activity act) {
        android.hardware.Camera.CameraInfo info=new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraId,info);
        return act.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Pairs a camera size with a score against a target ratio and height; a lower score means a
     * closer match.
     */
    class MyCompareSize {
        final Camera.Size mSize;
        final float mCompareValue;

        public MyCompareSize(Camera.Size siz,float compareRatio,int compareHeight) {
            mSize=siz;
            mCompareValue=compareValue(compareRatio,compareHeight);
        }

        /**
         * The score is the ratio gap plus 0.2 times the height gap relative to this size's height.
         * Example: 1280x720 against ratio 1.333 and height 1080 gives 0.444+0.2*(360/720)=0.544.
         */
        float compareValue(float compareRatio,int compareHeight) {
            float diffRatio=Math.abs(getRatio()-compareRatio);
            int diffHeight=Math.abs(mSize.height-compareHeight);
            float ratioHeight=((float)diffHeight)/mSize.height;
            return diffRatio+.2f*ratioHeight;
        }

        public float getRatio() {
            return ((float)mSize.width)/((float)mSize.height);
        }
    }
}

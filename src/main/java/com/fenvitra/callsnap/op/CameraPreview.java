/*
 * Hosts one SurfaceView child and lays it out inside the padded area at full container width. Its
 * height comes from the camera preview size, turned to portrait, or from a fallback child size
 * when there is no camera. The surface callbacks drive the camera: surfaceCreated attaches it to
 * the holder, the first surfaceChanged starts the preview, and surfaceDestroyed stops and releases
 * it. The setCamera, setChildSize and padding setters mark the layout dirty so the next onLayout
 * recomputes the child bounds.
 */
package com.fenvitra.callsnap.op;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a preview of the Camera
 * to the surface, sized to honor the camera's preview aspect ratio.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback
{
    final String TAG = "CallSnap-Preview";
    final Boolean LOG = MyApplication.LOG;

    CameraWrapper mCamera;

    boolean mPreviewIsOn;
    /**
     * Cleared after the first surfaceChanged, so only the first surface change starts the preview
     * automatically.
     */
    boolean mInitializing = true;
    SurfaceView mSurfaceView;
    SurfaceHolder mHolder;
    /**
     * Stays set across onLayout calls with changed == false until a child layout has actually run.
     */
    boolean mLayoutChanged;

    /**
     * Child size actually applied by the last recomputing onLayout.
     */
    int mChildComputedWidth, mChildComputedHeight;
    /**
     * Fallback size, used by computeChildBounds only while mCamera is null.
     */
    int mChildWidth, mChildHeight;

    boolean mIsReady;

    public CameraPreview (Context context)
    {
        super(context);
        mSurfaceView = new SurfaceView (context);
        setBackgroundResource(android.R.color.black);
        addView (mSurfaceView);

        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback (this);
        if (Build.VERSION.SDK_INT < 11) mHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The SURFACE_TYPE_PUSH_BUFFERS variable is deprecated. Beginning with Android 3.0 (API level 11), this constant is no longer necessary and is ignored.
    }

    public void clearBlack ()
    {
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    public void clearTransparent ()
    {
        mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void clearWhite ()
    {
        mSurfaceView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Rects here use inclusive right and bottom edges, hence the +1 and -1. The child always gets
     * the full padded width. Its height follows the source aspect ratio, which is turned to
     * portrait first. Example: preview 640x480 becomes 480x640, ratio 1.333, so a 720 px padded
     * width gives height 960. When the source size is zero in either dimension, as after
     * setPreviewFullSize with no camera, the child fills the padded container.
     */
    Rect computeChildBounds(Rect outerRect) {
        int container_width = outerRect.right-outerRect.left+1;
        int container_height = outerRect.bottom-outerRect.top+1;
        if(container_width > container_height) MyApplication.Err("CameraPreview expected PORTRAIT incoming values only! Why is width of " + container_width + " > " + container_height + "?");
        int xpad = getPaddingLeft() + getPaddingRight();
        int ypad = getPaddingTop() + getPaddingBottom();
        container_width -= xpad;
        container_height -= ypad;
        float width = 0;
        float height = 0;
        if (mCamera != null)
        {
            // A live camera's preview size wins over any size set through setChildSize.
            Camera.Size size = mCamera.get().getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        }
        else
        {
            width = mChildWidth;
            height = mChildHeight;
        }
        float fromWidth = width;
        float fromHeight = height;

        if (width != 0 && height != 0)
        {
            // Compute the width and height that the child should be if it fit to
            // its parent while honoring its camera's aspect ratio.
            if (width > height)
            {
                float tmp = width;
                width = height;
                height = tmp;
            }
            fromWidth = width;
            fromHeight = height;
            float desiredAspectRatio = height / width;
            width = container_width;
            height = desiredAspectRatio * width;
        }
        else
        {
            width = container_width;
            height = container_height;
        }
        if (LOG) MyApplication.Log("PREVIEW LAYOUT size=" + width + "x" + height + " from " + fromWidth + "x" + fromHeight);
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = (int) (l + width - 1);
        int b = (int) (t + height - 1);
        Rect rect = new Rect(l, t, r, b);
        return rect;
    }

    public CameraWrapper getCamera ()
    {
        return mCamera;
    }

    public MySize getChildComputedSize ()
    {
        return new MySize (mChildComputedWidth, mChildComputedHeight);
    }

    public SurfaceHolder getHolder ()
    {
        return mHolder;
    }

    /**
     * Lays the child out against the portrait screen size and reports whether its computed height
     * reaches the full screen height.
     */
    public boolean isFullHeight ()
    {
        MySize size = CameraWrapper.getScreenSize(getContext()).forcePortrait();
        Rect rect = computeChildBounds(new Rect(0,0,size.mWidth-1,size.mHeight-1));
        int h = rect.bottom-rect.top+1;
        return h >= size.mHeight;
    }

    boolean isPortrait ()
    {
        return ((Activity)getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean isPreviewOn ()
    {
        return mPreviewIsOn;
    }

    /**
     * The right and bottom edges are exclusive here, so they are made inclusive for
     * computeChildBounds and made exclusive again for child.layout. Only the first child is
     * positioned, and only when a relayout is pending.
     */
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        if (changed) mLayoutChanged = true;
        if (mLayoutChanged == false || getChildCount() <= 0) return;
        Rect rect = computeChildBounds(new Rect(left,top,right-1,bottom-1));
        View child = getChildAt(0);
        child.layout (rect.left, rect.top, rect.right+1, rect.bottom+1);
        mLayoutChanged = false;
        mChildComputedWidth = rect.right-rect.left+1;
        mChildComputedHeight = rect.bottom-rect.top+1;
    }

    /**
     * Takes whatever size the parent allows. The child is sized separately in onLayout.
     */
    protected void onMeasure (int widthSpec, int heightSpec)
    {
        int width = resolveSize (getSuggestedMinimumWidth(), widthSpec);
        int height = resolveSize (getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension (width, height);
    }

    public void setCamera (CameraWrapper camera)
    {
        mCamera = camera;
        mLayoutChanged = true;      // the new camera may have another preview size
        requestLayout();
    }

    void setChildSize (int width, int height)
    {
        mChildWidth = width;
        mChildHeight = height;
        mLayoutChanged = true;

        requestLayout();
    }

    /**
     * The shorter side of prevSize becomes the child width, and the height scales previewSize by
     * the same factor. Example: prevSize 1080x1920 and previewSize 480x640 give width 1080, factor
     * 2.25 and height 1440. The top padding reserves the banner height.
     */
    public void
    setPreviewExpand (MySize prevSize, MySize previewSize)
    {
        Resources resources = getResources();
        int top = resources.getDimensionPixelSize(R.dimen.banner_height);
        setPadding (0, top, 0, 0);
        float xfactor, width, height;
        // Use the shorter side of the expand size as the width.
        if (prevSize.getWidth() < prevSize.getHeight())
        {
            width = prevSize.getWidth();
        }
        else
        {
            width = prevSize.getHeight();
        }
        xfactor = width/previewSize.getWidth();
        height = previewSize.getHeight()*xfactor;
        setChildSize ((int)width, (int)height);
    }

    public void
    setPreviewFit (MySize prevSize)
    {
        Resources resources = getResources();
        int top = resources.getDimensionPixelSize(R.dimen.banner_height);
        setPadding (0, top, 0, 0);
        setChildSize (prevSize.getWidth(), prevSize.getHeight());
    }

    public void
    setPreviewFullSize ()
    {
        setPadding (0, 0, 0, 0);
        setChildSize (0, 0);
    }

    ///////////////////////////////

    public void startPreview ()
    {
        // Does nothing when there is no camera or when the preview is already running.
        if (mCamera != null && mPreviewIsOn == false)
        {
            mCamera.get().startPreview();
            mPreviewIsOn = true;
        }
    }

    public void stopPreview ()
    {
        try
        {
            // Stopping also releases the camera and clears mCamera, so a later start needs a new
            // camera through setCamera or switchCamera.
            if (mCamera != null && mPreviewIsOn)
            {
                mCamera.get().stopPreview();
                mCamera.release();
                mCamera = null;
                requestLayout();
            }
        }
        catch (Exception ex)
        {
            MyApplication.Err(ex);
        }

        // Cleared even when stopping threw, so the view never stays marked as previewing.
        mPreviewIsOn = false;
    }

    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
    {
        if (mInitializing)
        {
            startPreview();
            mInitializing = false;
        }
        requestLayout();
    }

    public void surfaceCreated (SurfaceHolder holder)
    {
        try
        {
            if (mCamera != null) mCamera.get().setPreviewDisplay (holder);
        }
        catch (java.io.IOException exception)
        {
            MyApplication.Err ("IOException caused by setPreviewDisplay()", exception);
        }
    }

    public void surfaceDestroyed (SurfaceHolder holder)
    {
        stopPreview();
    }

    /**
     * Unlike setCamera, this also binds the new camera to the existing holder, for use when the
     * surface already exists. A null camera only triggers a relayout.
     */
    public void switchCamera (CameraWrapper camera)
    {
        setCamera (camera);
        try
        {
            if (camera != null) camera.get().setPreviewDisplay (mHolder);
        }
        catch (java.io.IOException exception)
        {
            MyApplication.Err ("IOException caused by setPreviewDisplay()", exception);
        }
        requestLayout();

    }
}

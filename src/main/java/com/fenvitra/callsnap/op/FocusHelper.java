/*
 * Handles tap-to-focus on a camera preview. autoFocus maps a touch point to a square focus area in
 * a 0 to 1000 coordinate space and hands it to the app's camera support. It then sizes and
 * positions an indicator view over the touch and starts the camera's autofocus with this object as
 * the callback. onAutoFocus shows success or failure on the indicator and starts a timer that
 * hides it 1.5 seconds later. View changes are sent as Handler messages, so they run on the thread
 * that built the helper rather than on the Timer thread.
 */
package com.fenvitra.callsnap.op;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.ui.FocusIndicatorView;
import com.fenvitra.callsnap.ui.RotateLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FocusHelper implements Camera.AutoFocusCallback {
    static final int HIDE_IMAGE_DELAY=1500;
    /**
     * Weight given to the focus area when it is passed to setFocus.
     */
    static final int FOCUS_WEIGHT=400;

    static final int MSG_LAYOUT=1;
    static final int MSG_HIDE=2;
    MyHandler mHandler;

    static final String TAG="CallSnap";
    static final Boolean LOG=MyApplication.LOG;

    /**
     * Holds the helper weakly so queued messages do not keep it and its views alive.
     */
    protected static class MyHandler extends Handler {
        WeakReference<FocusHelper> mHelper;

        public MyHandler(FocusHelper helper) {
            mHelper=new WeakReference<FocusHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            FocusHelper helper=mHelper.get();
            switch(msg.what) {
                case MSG_LAYOUT:
                    helper.mFocusIndicatorRotateLayout.setVisibility(View.VISIBLE);
                    helper.mFocusIndicator.requestLayout();
                    helper.mFocusIndicatorRotateLayout.requestLayout();
                    break;
                case MSG_HIDE:
                    helper.mFocusIndicatorRotateLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Current hide timer; it is replaced each time a hide is scheduled.
     */
    Timer mTimer;
    FocusIndicatorView mFocusIndicator;
    RotateLayout mFocusIndicatorRotateLayout;
    MyApplication mApp;

    /**
     * The indicator starts hidden and on top. The Handler binds to the calling thread's Looper, so
     * the helper is built on the thread that owns the views.
     */
    public FocusHelper(MyApplication app,RotateLayout layout) {
        mApp=app;
        mFocusIndicatorRotateLayout=layout;
        mFocusIndicatorRotateLayout.setVisibility(View.GONE);
        mFocusIndicatorRotateLayout.bringToFront();
        mFocusIndicator=(FocusIndicatorView)mFocusIndicatorRotateLayout.findViewById(R.id.focus_indicator);
        mHandler=new MyHandler(this);
    }

    /**
     * Cancelling the earlier timer restarts the countdown, so a second focus within 1.5 seconds
     * keeps the indicator up for a full delay after the latest result.
     */
    void startHideImage() {
        if(mTimer!=null) {
            mTimer.cancel();
        }
        mTimer=new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so the hide is posted to the handler instead
                // of touching views here.
                mHandler.sendEmptyMessage(MSG_HIDE);
            }
        },HIDE_IMAGE_DELAY);
    }

    /**
     * Example: touching the centre of a 1080x1920 window gives a 360 px square, a focus rect of
     * (334,407)-(666,593) in the 0 to 1000 space, and indicator margins of 360 and 781 px. Near an
     * edge the rect is clamped to 0 or 1000 and shrinks, while the indicator stays 360 px.
     */
    public void autoFocus(Camera cam, MotionEvent event, int winWidth, int winHeight) {
        float x=event.getX();
        float y=event.getY();
        try {
            int focusSize=winWidth/3;                       // a third of the window width...
            int focusWidth=focusSize;
            int focusHeight=focusSize;
            float relX=x/winWidth;
            float relY=y/winHeight;
            int aX=(int) (relX*1000);
            int aY=(int) (relY*1000);
            int aW=(int) ((((float)focusWidth)/winWidth)*1000);
            int aH=(int) ((((float)focusHeight)/winHeight)*1000);
            int left=Math.max(0,aX-aW/2);
            int top=Math.max(0,aY-aH/2);
            int right=Math.min(1000,aW/2+aX);
            int bottom=Math.min(1000,aH/2+aY);
            Rect aFocus=new Rect(left,top,right,bottom);

            mApp.getCameraSupport().setFocus(cam,aFocus,FOCUS_WEIGHT);

            ViewGroup.LayoutParams layout=mFocusIndicator.getLayoutParams();
            layout.width=focusWidth;
            layout.height=focusHeight;
            mFocusIndicator.showStart();

            // Places the indicator's top-left corner at the clamped rect's corner, scaled back to
            // window pixels.
            RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)mFocusIndicatorRotateLayout.getLayoutParams();
            int marginLeft=(int)((((float)left)/1000)*winWidth);
            int marginTop=(int)((((float)top)/1000)*winHeight);
            p.setMargins(marginLeft,marginTop,0,0);
            if(LOG) {
                MyApplication.Log("FOCUS marginLeft: "+marginLeft+", Right="+marginTop+", aFocus="+aFocus.toString());
            }
            // Shows the indicator through the handler, after its size and margins have been set.
            mHandler.sendEmptyMessage(MSG_LAYOUT);

            cam.autoFocus(this);          // returns onAutoFocus()
        }
        catch(Exception ex) {
            MyApplication.Err("FocusHelper",ex);
        }
    }

    public void bringToFront() {
        mFocusIndicator.bringToFront();
        mFocusIndicatorRotateLayout.bringToFront();
    }

    /**
     * Called by the camera when autofocus ends; a status of true means focus was achieved.
     */
    public void onAutoFocus(boolean status,Camera cameraDevice) {
        if(status) {
            mFocusIndicator.showSuccess();
        }
        else {
            mFocusIndicator.showFail();
        }
        startHideImage();
    }

    public void prepare(Camera cam) {
    }
}

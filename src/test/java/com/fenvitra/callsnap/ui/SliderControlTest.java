/*
 * Tests SliderControl under Robolectric with native graphics. Each test builds the control from an
 * attribute set inside a set-up activity and lets the main looper run so layout fills in the
 * handle and target centres. It then feeds touch sequences that start at the handle centre, and
 * checks the drawn pixels, which targets fire and how the handle comes back. The listener writes
 * into the two fields, and JUnit makes a new test instance for each test method, so both start
 * empty. drag reads centres set during layout, so it only works after showControl.
 */
package com.fenvitra.callsnap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitra.callsnap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderControlTest {

    /**
     * Targets in the order onTrigger reported them; with no listener set it stays empty.
     */
    final ArrayList<SliderControl.Target> triggered = new ArrayList<SliderControl.Target>();
    /**
     * Number of onLayoutComplete calls seen; the first test needs at least one after showControl
     * returns.
     */
    int layouts;

    SliderControl showControl() {
        return showControl(true);
    }

    /** The control as a layout would declare it: ring, handle and two targets, in an activity. */
    SliderControl showControl(boolean withListener) {
        // A set-up activity gives the control a window to attach to, so measure, layout and draw
        // really run.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Stands in for the XML a layout would hold: ring, handle, both target drawables, one
        // chevron and the label text.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.outerRing, "@drawable/logo_with_text")
                .addAttribute(R.attr.handleDrawable, "@drawable/snap")
                .addAttribute(R.attr.targetLeftDrawable, "@drawable/selfie_cancel")
                .addAttribute(R.attr.targetRightDrawable, "@drawable/selfie_ok")
                .addAttribute(R.attr.chevronDrawableLeft, "@drawable/flip")
                .addAttribute(R.attr.text, "Slide to choose")
                .build();
        SliderControl control = new SliderControl(act, attrs);
        // With withListener false no listener is ever set, which the second test uses to check the
        // control copes without one.
        if (withListener) control.setOnTriggerListener(new SliderControl.OnTriggerListener() {
            public void onGrabbedStateChange(View v, int grabbedState) { }
            public void onReleased(View v) { }
            public void onTrigger(View v, SliderControl.Target target) { triggered.add(target); }
            public void onLayoutComplete() { layouts++; }
            public void onGrabbed(View v) { }
        });
        // Width fills the activity, height is fixed at 200 px; the text check in the first test
        // compares against this height.
        act.setContentView(control, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // Drains pending main-looper work so layout and onLayoutComplete have run before any test
        // reads the centres.
        shadowOf(Looper.getMainLooper()).idle();
        return control;
    }

    /**
     * A horizontal drag: down on the handle centre, a move to the midpoint, a move to toX, then up
     * at toX, all at the handle's y. For example, handle at 100 and toX 300 give moves to 200 and
     * then 300.
     */
    void drag(SliderControl c, float toX) {
        float y = c.mHandleCenterY;
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.mHandleCenterX, y, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (c.mHandleCenterX + toX) / 2, y, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Covers layout order, drawn colours, text fit, both triggers and a release outside both snap
     * areas.
     */
    @Test
    public void bothTargetsAndTheWholeTextAreDrawnAndDragToEachTriggersIt() {
        SliderControl c = showControl();
        // onLayoutComplete has already been called at least once by the time showControl returns.
        assertTrue(layouts > 0);
        // Layout places the left target, then the handle, then the right target from left to
        // right.
        assertTrue(c.mTargetLeftCenterX < c.mHandleCenterX && c.mHandleCenterX < c.mTargetRightCenterX);
        // An ARGB bitmap the size of the control, so draw renders off screen and pixels can be
        // sampled.
        Bitmap bm = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(bm));
        // below the word on each placeholder: selfie_cancel is grey, selfie_ok green
        int left = bm.getPixel((int) c.mTargetLeftCenterX, (int) c.mHandleCenterY + 20);
        int right = bm.getPixel((int) c.mTargetRightCenterX, (int) c.mHandleCenterY + 20);
        // Grey: the pixel is not transparent, and red and green differ by less than 10.
        assertTrue(Color.alpha(left) > 0 && Math.abs(Color.red(left) - Color.green(left)) < 10);
        assertTrue(Color.green(right) > Color.red(right) + 20);
        // Baseline plus descent must stay within the 200 px height, so no part of the label is
        // clipped at the bottom.
        assertTrue(c.mTextY + c.mTextPaint.descent() <= c.getHeight());

        drag(c, c.mTargetRightCenterX);
        drag(c, c.mTargetLeftCenterX);
        // Each full drag to a target fires exactly once, in drag order: Right first, then Left.
        assertEquals(2, triggered.size());
        assertEquals(SliderControl.Target.Right, triggered.get(0));
        assertEquals(SliderControl.Target.Left, triggered.get(1));

        // halfway between the handle and the right target lies outside both snap areas
        drag(c, (c.mHandleCenterX + c.mTargetRightCenterX) / 2);
        // The count stays at 2, so the midpoint release fired nothing.
        assertEquals(2, triggered.size());
    }

    @Test
    public void withoutAListenerItIsLaidOutAndDragged() {
        // Built without a listener; layout and a drag must still work, with no trigger recorded
        // anywhere.
        SliderControl c = showControl(false);
        assertTrue(c.mTargetLeftCenterX < c.mHandleCenterX && c.mHandleCenterX < c.mTargetRightCenterX);
        drag(c, c.mTargetRightCenterX);
        assertEquals(0.0f, c.mHandleDrawable.getAlpha(), 0.01f);     // hidden on the target it reached
    }

    @Test
    public void handleReturnsHomeAfterTheTriggerDelay() {
        SliderControl c = showControl();
        drag(c, c.mTargetRightCenterX);
        // hidden on the target at release, it comes back home once the return tween has run
        assertEquals(0.0f, c.mHandleDrawable.getAlpha(), 0.01f);
        // Moves the paused looper clock past the hide delay plus the animation duration, with 100
        // ms to spare, so both the posted delay and the return tween finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SliderControl.HIDE_ANIMATION_DELAY + SliderControl.HIDE_ANIMATION_DURATION + 100));
        // The handle's x is back at the stored handle centre, and full alpha shows it is visible
        // again.
        assertEquals(c.mHandleCenterX, c.mHandleDrawable.getX(), 0.01f);
        assertEquals(1.0f, c.mHandleDrawable.getAlpha(), 0.01f);
        // the target faded back to its idle look
        assertEquals(SliderControl.TARGET_IDLE_OPAQUE, c.mTargetRightDrawable.getAlpha(), 0.01f);
    }
}

/*
 * Draws a horizontal slider with a handle at its center and optional left and right targets, and
 * reports to an OnTriggerListener when the handle is grabbed, snapped into a target and released.
 * Touch events, and hover events when touch exploration is on, go through handleDown, handleMove
 * and handleUp into switchToState, which drives the idle, first-touch, tracking, snap and finish
 * steps. onLayout computes every center position and the tap radius, so it must run before touches
 * can grab the handle. On API 11 and later the inner Honey object adds tweened fades, a
 * return-home animation and chevron hints. Without Honey, the same methods set alpha, position and
 * state directly.
 */
package com.fenvitra.callsnap.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.honey.Ease;
import com.fenvitra.callsnap.honey.TargetDrawable;
import com.fenvitra.callsnap.honey.Tweener;

import java.util.ArrayList;

/**
 * SliderControl can be used as a control for two options where there are two
 * targets represented visually to the user with a draggable handle in the middle.
 * The handle can be dragged into either target; when it comes within the snap margin
 * of a target, that target becomes active and is triggered when the handle is released.
 */
@TargetApi(11)
public class SliderControl extends View {

    /**
     * Which target the handle is currently in, held in mTargetActive. handleMove sets General only
     * when neither target drawable is valid but x is within snap distance of one of the two target
     * centers.
     */
    public enum Target {
        None,       // not currently touching a target, or anything else
        Left,       // targetLeft
        Right,      // targetRight
        General     // no targets present, but the handle is within a snap area
    }

    static final String TAG = "CallSnap-SliderControl";

    // Animation properties.
    static final int SHOW_ANIMATION_DURATION = 0;
    static final int SHOW_ANIMATION_DELAY = 0;
    /**
     * Hiding fades the targets to TARGET_IDLE_OPAQUE and the outer ring to zero over 1200 ms,
     * starting 200 ms after the call.
     */
    static final int HIDE_ANIMATION_DURATION = 1200;
    static final int HIDE_ANIMATION_DELAY = 200;
    /**
     * With no active target the handle tweens home in 300 ms. With an active target it waits 1200
     * ms and then moves home with zero duration, so the triggered target stays visible first.
     */
    static final int RETURN_TO_HOME_DURATION = 300;
    static final int RETURN_TO_HOME_DELAY = 1200;
    /**
     * Each direction runs mFeedbackCount chevrons, each starting 160 ms after the one before. With
     * 3 chevrons they start at 0, 160 and 320 ms, and the last one ends at 320 + 850 = 1170 ms.
     */
    static final int CHEVRON_ANIMATION_DURATION = 850;
    static final int CHEVRON_INCREMENTAL_DELAY = 160;

    /**
     * Alpha used for targets while hidden or idle. The outer ring is faded to zero at the same
     * time.
     */
    static final float TARGET_IDLE_OPAQUE = 0.60f;
    /**
     * Used only when the snapMargin attribute is absent or zero. performInitialLayout converts it
     * to pixels, so it becomes 80 px on a display with density 2.0.
     */
    static final float SNAP_MARGIN_DEFAULT = 40.0f;         // Distance to snap in dips
    /**
     * Applied to the tap radius before squaring, so the grab area grows by about 1.69 times when
     * accessibility is enabled.
     */
    static final float TAP_RADIUS_SCALE_ACCESSIBILITY_ENABLED = 1.3f;


    /**
     * Passed to switchToState. No field stores the current state: each call runs the actions for
     * the state it names, and SNAP and TRACKING run none.
     */
    static final int STATE_IDLE = 0;            // the resting/non-interacting state
    static final int STATE_FIRST_TOUCH = 1;     // the user first touched within the hit circle
    static final int STATE_TRACKING = 2;        // dragging, but not within snap area
    static final int STATE_SNAP = 3;            // within snap area of a target
    static final int STATE_FINISH = 4;          // finish, when animation completes, goes to STATE_IDLE

    /** Returns d squared */
    static float square(float d) {
        return d * d;
    }

    /**
     * Added to the computed center in onLayout. Both default to 2.0 px when the attribute is
     * absent.
     */
    final float mHorizontalOffset;
    final float mVerticalOffset;
    /**
     * Number of chevrons per direction. It is read from attributes before Honey is built, because
     * Honey sizes its chevron list from it.
     */
    int mFeedbackCount = 3;
    /**
     * Left at zero when not set in XML. performInitialLayout then replaces it with half the left
     * target's width.
     */
    float mHitRadius = 0.0f;
    /**
     * Zero here means the 40 dip default is applied on the first layout.
     */
    float mSnapMargin = 0.0f; // How close to a target do we have to get to "auto select" it?
    /**
     * Set when a touch lands within the tap radius. While it is true, onDraw hides the text and
     * handleMove tracks the finger. It is cleared by a missed down, by reset without Honey, or by
     * showText when the hide tween ends.
     */
    boolean mDragging;
    /**
     * Last value sent to onGrabbedStateChange. It starts at NO_HANDLE (0) and is compared in
     * setGrabbedState so that repeated values are not reported again.
     */
    int mGrabbedState;

    /**
     * The outer ring's size sets the view's minimum size and caps the heights of the handle and
     * target drawables in onLayout.
     */
    final TargetDrawable mOuterRing;
    final TargetDrawable mHandleDrawable;

    final TargetDrawable mSymbolLeftDrawable;
    final TargetDrawable mTargetLeftDrawable;
    /**
     * The direction description is used as a format string, with the target description as its
     * argument, in announceTargets. The target description alone is announced on snap.
     */
    final String mTargetLeftDescription;
    final String mDirectionLeftDescription;
    TargetDrawable mTargetRightDrawable;
    final TargetDrawable mSymbolRightDrawable;
    final String mTargetRightDescription;
    final String mDirectionRightDescription;

    /**
     * May be null; every callback site checks for null before calling.
     */
    OnTriggerListener mOnTriggerListener;

    /**
     * Set in onLayout. While both coordinates are still 0, onLayout treats the layout as the first
     * one and runs performInitialLayout.
     */
    float mHandleCenterX;        // the center point of the handle in its resting state
    float mHandleCenterY;
    /**
     * Only X coordinates are stored for targets and symbols, because they all share the handle's
     * resting Y.
     */
    float mTargetLeftCenterX;    // the center point of the left target (ring + icon) in resting state
    float mTargetRightCenterX;
    float mSymbolLeftCenterX;    // the center point of the left symbol
    float mSymbolRightCenterX;
    /**
     * Compared as a square against dist2, so no square root is needed.
     */
    float mTapRadius;           // 3/4 of the scaled handle width
    /**
     * handleMove recomputes this for every sampled point. doFinish passes it to onTrigger.
     */
    Target mTargetActive = Target.None;
    /**
     * Milliseconds. A value above zero makes the Honey constructor enable the vibrator. Without
     * Honey, only an external setVibrateEnabled call creates one.
     */
    int mVibrationDuration = 0;
    Vibrator mVibrator;
    AccessibilityManager mAccessibilityManager;
    /**
     * Null below API 11. Every use checks for null and falls back to setting drawable properties
     * directly.
     */
    Honey mHoney;   // Optional effects for API level 11 and later
    /**
     * Drawn below the ring while not dragging. mTextX and mTextY are the baseline origin computed
     * in onLayout.
     */
    CharSequence mText;
    Paint mTextPaint;
    float mTextX, mTextY;
    int mTextColor;

    /**
     * Used to return the result of the user's interaction.
     */
    public interface OnTriggerListener {
        /**
         * Values passed as grabbedState to onGrabbedStateChange.
         */
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        /**
         * Called when the user has changed grabbed state.
         * @param v
         * @param grabbedState NO_HANDLE (0) if nothing was grabbed, CENTER_HANDLE (1) if the handle is grabbed.
         */
        void onGrabbedStateChange(View v, int grabbedState);

        /**
         * Called when the user has released the handle
         * @param v
         */
        void onReleased(View v);

        /**
         * Called when the user selects a target after dragging.
         * @param v
         * @param target the target that was hit
         */
        void onTrigger(View v, Target target);

        /**
         * Called when layout is complete
         */
        void onLayoutComplete();

        /**
         * Called when the handle first snaps into a target
         */
        void onGrabbed(View v);
    }

    /**
     * Delegates with null attributes, so every styled attribute takes its default.
     */
    public SliderControl(Context context) {
        this(context, null);
    }

    /**
     * Reads all styled attributes. Each default is the field's initializer, so an absent attribute
     * keeps that value. A TargetDrawable is built for every drawable attribute even when the
     * attribute is missing; later code checks isValid() before placing or snapping to targets.
     */
    public SliderControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Target);
        mHorizontalOffset = a.getDimension(R.styleable.Target_horizontalOffset, 2.0f);
        mVerticalOffset = a.getDimension(R.styleable.Target_verticalOffset, 2.0f);
        mHitRadius = a.getDimension(R.styleable.Target_hitRadius, mHitRadius);
        mSnapMargin = a.getDimension(R.styleable.Target_snapMargin, mSnapMargin);
        mFeedbackCount = a.getInt(R.styleable.Target_feedbackCount, mFeedbackCount);
        mHandleDrawable = new TargetDrawable(res, a.getDrawable(R.styleable.Target_handleDrawable));
        mVibrationDuration = a.getInt(R.styleable.Target_vibrationDuration, mVibrationDuration);
        mOuterRing = new TargetDrawable(res, a.getDrawable(R.styleable.Target_outerRing));

        mTargetLeftDrawable = new TargetDrawable(res, a.getDrawable(R.styleable.Target_targetLeftDrawable));
        mTargetLeftDescription = a.getString(R.styleable.Target_targetLeftDescription);
        mDirectionLeftDescription = a.getString(R.styleable.Target_directionLeftDescription);
        mTargetRightDrawable = new TargetDrawable(res, a.getDrawable(R.styleable.Target_targetRightDrawable));
        mTargetRightDescription = a.getString(R.styleable.Target_targetRightDescription);
        mDirectionRightDescription = a.getString(R.styleable.Target_directionRightDescription);

        mSymbolLeftDrawable = new TargetDrawable(res, a.getDrawable(R.styleable.Target_symbolLeftDrawable));
        mSymbolRightDrawable = new TargetDrawable(res, a.getDrawable(R.styleable.Target_symbolRightDrawable));

        mText = a.getText(R.styleable.Target_text);
        mTextColor = a.getColor(R.styleable.Target_textColor, Color.WHITE);

        // Recycled only after the last read, because the TypedArray cannot be used once recycled.
        a.recycle();

        // The text size must be set before layout, because getTextBounds measures with this paint
        // during measuring and layout.
        mTextPaint = new Paint();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.callscreen_text_size));
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Created last because Honey reads mFeedbackCount and mVibrationDuration from this
        // instance, and those are filled in above.
        if (Build.VERSION.SDK_INT >= 11) {
            // Enable EXTRA FEATURES
            mHoney = new Honey(context, attrs);
        }
    }

    /**
     * Called from handleMove when the handle first enters a target. It vibrates even when no
     * listener is set.
     */
    void dispatchGrabbedEvent() {
        vibrate();
        if (mOnTriggerListener != null) {
            mOnTriggerListener.onGrabbed(this);
        }
    }

    /**
     * Called only from doFinish when a target is active. The target passed can be General as well
     * as Left or Right.
     */
    void dispatchTriggerEvent() {
        vibrate();
        if (mOnTriggerListener != null) {
            mOnTriggerListener.onTrigger(this, mTargetActive);
        }
    }

    /**
     * Squared distance, compared against a squared radius so no square root is needed.
     */
    float dist2(float dx, float dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Runs the entry actions for the given state. First touch stops any return-home tween so it
     * cannot pull the handle away from the finger, clears the active target, shows the targets and
     * reports the grab.
     */
    void switchToState(int state) {
        switch (state) {
            case STATE_FIRST_TOUCH:
                if (mHoney != null) {
                    mHoney.stopHandleAnimation();   // If we're first touched, stop the handle animation
                }
                deactivateTargets();
                showTargets(true);
                mHandleDrawable.setState(TargetDrawable.STATE_ACTIVE);
                setGrabbedState(OnTriggerListener.CENTER_HANDLE);   // vibrates on grab
                // Targets are announced only for accessibility users, after the grab has been
                // reported.
                if (getAccessibilityManager().isEnabled()) {
                    announceTargets();
                }
                break;

            case STATE_FINISH:
                doFinish();
                break;

            // Snap and tracking need no entry work here; handleMove moves the handle and sets the
            // drawable states itself.
            case STATE_SNAP:
                break;

            case STATE_TRACKING:
                break;

            // Reached directly from doFinish without Honey, or later from a Honey reset listener
            // when the return tween ends.
            case STATE_IDLE:
                deactivateTargets();
                mHandleDrawable.setState(TargetDrawable.STATE_INACTIVE);
                break;
        }
    }

    /**
     * Switch to the first touch state if legitimate.
     * Return true on success, false otherwise.
     */
    boolean trySwitchToFirstTouchState(MotionEvent event) {
        // Succeeds when the touch falls within the tap radius around the handle's resting center.
        // With mTapRadius 60 the limit is 3600, so a touch 30 px right and 40 px below gives 2500
        // and grabs the handle. On success the handle jumps to the touch x but stays on the center
        // line.
        boolean success = true;
        final float x = event.getX();
        final float y = event.getY();
        final float dx = x - mHandleCenterX;
        final float dy = y - mHandleCenterY;
        if (dist2(dx, dy) <= getScaledTapRadiusSquared()) {
            switchToState(STATE_FIRST_TOUCH);
            moveHandleTo(x);
            mDragging = true;
        }
        else {
            success = false;
        }
        return success;
    }

    /**
     * Order matters: targets start hiding, the active target is set active and reported, the
     * handle heads home, and only then does the listener see NO_HANDLE. setGrabbedState does not
     * vibrate for NO_HANDLE, so the only buzz comes from dispatchTriggerEvent.
     */
    void doFinish() {
        hideTarget(true);

        // Hide the handle while a target is active
        mHandleDrawable.setAlpha(mTargetActive != Target.None ? 0.0f : 1.0f);

        if (mTargetActive != Target.None) {
            if (mTargetActive == Target.Left) {
                mTargetLeftDrawable.setState(TargetDrawable.STATE_ACTIVE);
            }
            else if (mTargetActive == Target.Right) {
                mTargetRightDrawable.setState(TargetDrawable.STATE_ACTIVE);
            }
            dispatchTriggerEvent();
        }

        // With Honey, STATE_IDLE is entered by the tween's completion listener instead of
        // immediately.
        if (mHoney != null) {
            mHoney.doFinish();      // animated finish
        }
        else {
            // Move handle back to the center.
            moveHandleTo(mHandleCenterX, mHandleCenterY);
            switchToState(STATE_IDLE);
        }

        setGrabbedState(OnTriggerListener.NO_HANDLE);
        invalidate();
    }

    /**
     * With Honey, animate=false makes Honey.hideTarget stop its tweens and return false, so the
     * immediate branch below runs.
     */
    void hideTarget() {
        hideTarget(false);
    }

    /**
     * When Honey queues tweens it returns true and the direct property changes are skipped.
     */
    void hideTarget(boolean animate) {
        if (mHoney == null || !mHoney.hideTarget(animate)) {
            if (hasLeftTarget()) {
                mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
                mTargetLeftDrawable.setAlpha(TARGET_IDLE_OPAQUE);
            }
            if (hasRightTarget()) {
                mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
                mTargetRightDrawable.setAlpha(TARGET_IDLE_OPAQUE);
            }
            mOuterRing.setAlpha(0.0f);
        }
    }

    // Makes the targets and the outer ring fully visible
    void showTargets(boolean animate) {
        // Honey returns false when animate is false, so the direct property changes apply in that
        // case too.
        if (mHoney == null || !mHoney.showTargets(animate)) {
            if (hasLeftTarget()) {
                mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
                mTargetLeftDrawable.setAlpha(1.0f);
            }
            if (hasRightTarget()) {
                mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
                mTargetRightDrawable.setAlpha(1.0f);
            }
            mOuterRing.setAlpha(1.0f);
        }
    }

    /**
     * Resets only states, not alpha. Clearing mTargetActive also means handleMove later treats the
     * next snap as a first entry.
     */
    void deactivateTargets() {
        if (hasLeftTarget()) {
            mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
        }
        if (hasRightTarget()) {
            mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
        }
        mTargetActive = Target.None;
    }

    /**
     * A target counts only if its drawable is valid. This gates snapping, drawing and
     * announcements.
     */
    boolean hasLeftTarget() {
        return mTargetLeftDrawable != null && mTargetLeftDrawable.isValid();
    }

    boolean hasRightTarget() {
        return mTargetRightDrawable != null && mTargetRightDrawable.isValid();
    }

    /**
     * Keeps the handle on its resting Y, so tracking moves it only horizontally.
     */
    void moveHandleTo(float x) {
        moveHandleTo(x, mHandleCenterY);
    }

    void moveHandleTo(float x, float y) {
        mHandleDrawable.setX(x);
        mHandleDrawable.setY(y);
    }

    /**
     * Called when the hide tween ends. Clearing mDragging lets onDraw show the text again.
     */
    void showText() {
         mDragging = false;
        invalidate();
    }
    /**
     * A miss clears mDragging. With Honey it also ends any target tweens and replays the chevrons
     * as a hint.
     */
    void handleDown(MotionEvent event) {
        if (!trySwitchToFirstTouchState(event)) {
            mDragging = false;
            // Touched outside the handle: replay the chevron hint
            if (mHoney != null) {
                mHoney.stopTargetAnimation();
                mHoney.ping();
            }
        }
    }

    /**
     * onTouchEvent runs handleMove with the up event first, so the final position decides the
     * active target before finishing.
     */
    void handleUp(MotionEvent event) {
        switchToState(STATE_FINISH);
    }

     /**
      * When not yet dragging, a move that passes over the handle can grab it. The method then
      * returns, so snapping is evaluated from the next move.
      */
     void handleMove(MotionEvent event) {
        if (!mDragging) {
            trySwitchToFirstTouchState(event);
            return;
        }

        // Once a target is active the snap margin doubles, so the target is "sticky" and the user
        // must move well past its area to leave it.
        final float snapDistance = mTargetActive == Target.None ? mSnapMargin : mSnapMargin * 2;

        // Historical points come first and the current point last, so mTargetActive ends up
        // reflecting the latest position.
        final int historySize = event.getHistorySize();
        float x;

        // Captured before the loop to detect the first entry into a target within this event.
        final boolean wasActive = (mTargetActive != Target.None);

        // Walk through the historical points as well, so that fast moves do not skip over a target
        for (int i = 0; i < historySize + 1; i++) {
            if (i < historySize) {
                x = event.getHistoricalX(i);
            }
            else {
                x = event.getX();
            }
            // Only x is compared. With a target center of 100 and a snap distance of 80, x = 170
            // gives 70 and snaps to that target.
            float distLeft = Math.abs(x - mTargetLeftCenterX);
            float distRight = Math.abs(x - mTargetRightCenterX);

            final boolean hasLeftTarget = hasLeftTarget();
            final boolean hasRightTarget = hasRightTarget();

            // Reset for each point so that moving out of a snap area returns the handle to
            // tracking.
            mTargetActive = Target.None;
            if (hasLeftTarget) {
                if (distLeft <= snapDistance) {
                    // within snap area of the left target
                    switchToState(STATE_SNAP);
                    moveHandleTo(mTargetLeftCenterX, mHandleCenterY);
                    // The focused look and the hidden handle apply only when the target drawable
                    // has a focused state.
                    if (mTargetLeftDrawable.hasState(TargetDrawable.STATE_FOCUSED)) {
                        mTargetLeftDrawable.setState(TargetDrawable.STATE_FOCUSED);
                        mHandleDrawable.setAlpha(0.0f);
                    }
                    mTargetActive = Target.Left;
                }
                else {
                    mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
                }
            }

            // Checked after the left target, so if both snap areas contain x the right target
            // wins.
            if (hasRightTarget) {
                if (distRight <= snapDistance) {
                    // within snap area of the right target
                    switchToState(STATE_SNAP);
                    moveHandleTo(mTargetRightCenterX, mHandleCenterY);
                    if (mTargetRightDrawable.hasState(TargetDrawable.STATE_FOCUSED)) {
                        mTargetRightDrawable.setState(TargetDrawable.STATE_FOCUSED);
                        mHandleDrawable.setAlpha(0.0f);
                    }
                    mTargetActive = Target.Right;
                }
                else {
                    mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
                }
            }
            // Example with no valid targets: a left center of 182, a snap distance of 80 and x =
            // 240 gives 58, so the result is General.
            if (!hasLeftTarget && !hasRightTarget && ((distLeft <= snapDistance) || (distRight <= snapDistance))) {
                // No targets present: any snap area counts as a general hit
                mTargetActive = Target.General;
            }

            // Outside every snap area the handle follows the finger and is fully visible again.
            if (mTargetActive == Target.None) {
                switchToState(STATE_TRACKING);
                moveHandleTo(x);
                mHandleDrawable.setAlpha(1.0f);
            }
        }

        // The handle may have moved outside the view's own bounds, so ancestors are invalidated as
        // well.
        invalidateGlobalRegion(mHandleDrawable);

        // did we change state?
        if (!wasActive && (mTargetActive != Target.None)) {
            // first time in a target
            dispatchGrabbedEvent();
            if (getAccessibilityManager().isEnabled()) {
                // General has no description, so nothing is announced for it.
                if (mTargetActive == Target.Left) {
                    announceText(mTargetLeftDescription);
                }
                else if (mTargetActive == Target.Right) {
                    announceText(mTargetRightDescription);
                }
            }
        }
    }

    /**
     * Repeated values are ignored. Vibration happens only when grabbing, never when releasing.
     */
    void setGrabbedState(int newState) {
        if (newState != mGrabbedState) {
            if (newState != OnTriggerListener.NO_HANDLE) {
                vibrate();
            }

            mGrabbedState = newState;
            if (mOnTriggerListener != null) {
                mOnTriggerListener.onGrabbedStateChange(this, mGrabbedState);
            }
        }
    }

    /**
     * Each side is announced only when its target is valid and both of its strings are non-empty,
     * because the direction string is formatted with the target description.
     */
    void announceTargets() {
        if (hasLeftTarget() && !TextUtils.isEmpty(mTargetLeftDescription) &&
                !TextUtils.isEmpty(mDirectionLeftDescription)) {
            String text = String.format(mDirectionLeftDescription, mTargetLeftDescription);
            announceText(text);
        }
        if (hasRightTarget() && !TextUtils.isEmpty(mTargetRightDescription) &&
                !TextUtils.isEmpty(mDirectionRightDescription)) {
            String text = String.format(mDirectionRightDescription, mTargetRightDescription);
            announceText(text);
        }
    }

    // Accessibility
    void announceText(String s) {
        // The description is set only for the duration of the focus event, so the spoken text does
        // not remain attached to the view.
        setContentDescription(s);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        setContentDescription(null);
    }

    /**
     * Does nothing unless setVibrateEnabled(true) has obtained the system vibrator.
     */
    void vibrate() {
        if (mVibrator != null) {
            mVibrator.vibrate(mVibrationDuration);
        }
    }

    /**
     * Replays the chevron hint animation.
     */
    public void ping() {
        // No chevrons exist without Honey, so this is a no-op on older APIs.
        if (mHoney != null) {
            mHoney.ping();
        }
    }

    /**
     * Resets the widget to its initial state.
     * @param animate True to animate the transition, false to show it immediately.
     */
    public void reset(boolean animate) {
        // The handle returns to center immediately, even if an animation was moving it.
        mHandleDrawable.setX(mHandleCenterX);   // Just in case the left target was active
        mHandleDrawable.setY(mHandleCenterY);
        mHandleDrawable.setState(TargetDrawable.STATE_INACTIVE);

        // Honey's reset ends the chevron, handle and target tweens and hides the chevrons, before
        // the targets are hidden.
        if (mHoney != null) {
            mHoney.reset();
        }
        if (mHoney != null) {
            hideTarget(animate);
            Tweener.reset();
        }
        else {
            // Without Honey, everything is set directly and the view goes straight to STATE_IDLE.
            hideTarget();
            mDragging = false;
            mHandleDrawable.setAlpha(1.0f);
            switchToState(STATE_IDLE);
            invalidate();
        }
    }

    /**
     * Passing null stops all callbacks.
     */
    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    // View + handle state helpers
    float getScaledTapRadiusSquared() {
        // With a tap radius of 60 and accessibility on, this returns 78 squared, which is 6084.
        float scaledTapRadius = mTapRadius;
        if (getAccessibilityManager().isEnabled()) {
            scaledTapRadius *= TAP_RADIUS_SCALE_ACCESSIBILITY_ENABLED;
        }
        return square(scaledTapRadius);
    }

    AccessibilityManager getAccessibilityManager() {
        // Looked up once and cached for all later calls.
        if (mAccessibilityManager == null) {
            mAccessibilityManager = (AccessibilityManager)
                    getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        return mAccessibilityManager;
    }

    // -------------------------------
    // Drawing methods

    @Override
    protected int getSuggestedMinimumWidth() {
        // View should be large enough to contain the outer ring plus padding
        return mOuterRing.getWidth() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Besides the ring and padding, adds the text's measured height so the text below the ring has
     * room.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        // View should be large enough to contain the outer ring plus padding
        int h = mOuterRing.getHeight() + getPaddingTop() + getPaddingBottom();
        // If there is text, allow room for that too
        Rect textBound = getTextBounds();
        if (textBound != null) {
            h += textBound.height();
        }
        return h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always takes the display width, whatever the width spec says. Only the height
        // follows the spec.
        int minimumHeight = getSuggestedMinimumHeight();
        int viewHeight = resolveMeasured(heightMeasureSpec, minimumHeight);
        // Always take the full screen width
        int viewWidth = getResources().getDisplayMetrics().widthPixels;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Picks a size for one measure spec. With desired 400: UNSPECIFIED gives 400, AT_MOST 300
     * gives 300, and EXACTLY 300 gives 300.
     */
    int resolveMeasured(int measureSpec, int desired) {
        int result = 0;
        int size = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(size, desired);
                break;
            case MeasureSpec.EXACTLY:
            default:
                result = size;
        }
        return result;
    }

    void invalidateGlobalRegion(TargetDrawable drawable) {
        // Invalidate the drawable's bounds in every ancestor view.
        int width = drawable.getWidth();
        int height = drawable.getHeight();

        RectF childBounds = new RectF(0, 0, width, height);
        childBounds.offset(drawable.getX() - (width / 2), drawable.getY() - (height / 2));

        View child = SliderControl.this;
        View parent;
        // Climbs the parent chain until it reaches a parent that is not a View, invalidating the
        // same rectangle in each ancestor.
        while ((child.getParent() != null) && (child.getParent() instanceof View)) {
            parent = (View) child.getParent();
            // The mapping through the parent's matrix happens only when Honey is present.
            if (mHoney != null) {
                parent.getMatrix().mapRect(childBounds);               // Respect parent's internal transformation matrix
            }
            // Floor and ceil round outward, so the invalidated area never clips a partially
            // covered pixel.
            parent.invalidate(
                    (int) Math.floor(childBounds.left), (int) Math.floor(childBounds.top), (int) Math.ceil(childBounds.right),
                    (int) Math.ceil(childBounds.bottom));
            child = parent;
        }
    }

    // Retrieves the bounding box of the text, or null if there is no text.
    Rect getTextBounds() {
        // Returns null for null or empty text, so callers add no height and place no text.
        Rect r = null;
        if (mText != null && mText.length() > 0) {
            r = new Rect();
            mTextPaint.getTextBounds(mText.toString(), 0, mText.length(), r);
        }
        return r;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example for a width of 1080 with 2 px offsets and a smaller ring: cx = 542 and the
        // section is 360, so the targets sit at 182 and 902 and the symbols at 362 and 722.
        super.onLayout(changed, left, top, right, bottom);

        final int width = right - left;
        final int height = bottom - top;

        final float cx = mHorizontalOffset + Math.max(width, mOuterRing.getWidth()) / 2;
        final float cy = mVerticalOffset + Math.max(height, mOuterRing.getHeight()) / 2;

        final float newHandleCenterX = cx;
        final float newHandleCenterY = cy;
        final float targetSection = width / 3;

        final float newTargetLeftCenterX = cx - targetSection;
        final float newTargetRightCenterX = cx + targetSection;

        // Symbols sit halfway between the center and the targets
        final float newSymbolLeftCenterX = cx - targetSection/2;
        final float newSymbolRightCenterX = cx + targetSection/2;

        // Positions are recomputed only when the center changes.
        if (newHandleCenterX != mHandleCenterX || newHandleCenterY != mHandleCenterY) {
            // performInitialLayout runs before the new center is stored, because the (0, 0) test
            // depends on the old values.
            if (mHandleCenterX == 0 && mHandleCenterY == 0) {
                // Relayout on first real layout
                performInitialLayout(newHandleCenterX, newHandleCenterY);
            }

            // The handle and both targets are capped at the ring's height.
            int maxDrawableHeight = mOuterRing.getHeight();
            mHandleCenterX = newHandleCenterX;
            mHandleCenterY = newHandleCenterY;

            mOuterRing.setX(cx);
            mOuterRing.setY(cy);


            mTargetLeftCenterX = newTargetLeftCenterX;
            mTargetRightCenterX = newTargetRightCenterX;

            if (mTargetLeftDrawable.isValid()) {
                mTargetLeftDrawable.setX(mTargetLeftCenterX);
                mTargetLeftDrawable.setY(mHandleCenterY);
            }

            // Limit drawable heights to the height of the outer ring
            if (mHandleDrawable.getHeight() > maxDrawableHeight) {
                mHandleDrawable.setHeight(maxDrawableHeight);
            }
            if (mTargetLeftDrawable.getHeight() > maxDrawableHeight) {
                mTargetLeftDrawable.setHeight(maxDrawableHeight);
            }

            // Center drawables in layout
            if (mTargetRightDrawable.isValid()) {
                mTargetRightDrawable.setX(mTargetRightCenterX);
                mTargetRightDrawable.setY(mHandleCenterY);
                if (mTargetRightDrawable.getHeight() > maxDrawableHeight) {
                    mTargetRightDrawable.setHeight(maxDrawableHeight);
                }
            }

            // A symbol's center is stored only when its drawable is valid.
            if (mSymbolLeftDrawable.isValid()) {
                mSymbolLeftCenterX = newSymbolLeftCenterX;
                mSymbolLeftDrawable.setX(mSymbolLeftCenterX);
                mSymbolLeftDrawable.setY(mHandleCenterY);
            }
            if (mSymbolRightDrawable.isValid()) {
                mSymbolRightCenterX = newSymbolRightCenterX;
                mSymbolRightDrawable.setX(mSymbolRightCenterX);
                mSymbolRightDrawable.setY(mHandleCenterY);
            }

            // Generate text bounds
            Rect textBound = getTextBounds();
            // Example: with cy 300, a ring 200 tall and text 40 tall, the baseline is 300 + 100 +
            // 40 - 8 = 432, which puts the text just below the ring.
            if (textBound != null) {
                // Place text centered below the outer ring
                mTextY = cy + mOuterRing.getHeight() / 2 + textBound.height() - textBound.height() / 5;

                mTextX = cx -  (textBound.width() / 2);
            }

            // A scaled handle width of 120 gives a tap radius of 90.
            mTapRadius = mHandleDrawable.getScaledWidth() / 4 * 3;      // 75%
        }

        // Reported after every layout pass, even when no position changed.
        if (mOnTriggerListener != null) {
            mOnTriggerListener.onLayoutComplete();
        }
    }

    /**
     * Fills in the hit radius and snap margin when XML left them at zero, then hides the chevrons
     * and targets without animation and parks the handle at the center.
     */
    void performInitialLayout(final float handleCenterX, final float handleCenterY) {
        if (mHitRadius == 0.0f) {   // compute something useful when not specified in xml
            mHitRadius = mTargetLeftDrawable.getWidth() / 2.0f;
        }

        if (mSnapMargin == 0.0f) {
            mSnapMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SNAP_MARGIN_DEFAULT,
                    getContext().getResources().getDisplayMetrics());
        }

        if (mHoney != null) {
            mHoney.hideChevrons();
        }
        hideTarget(false);
        moveHandleTo(handleCenterX, handleCenterY);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // With touch exploration on, hover enter, move and exit are replayed as down, move and up.
        // The original action is restored before super sees the event.
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= 14) {
            final AccessibilityManager accessibilityManager = getAccessibilityManager();
            if (accessibilityManager.isTouchExplorationEnabled()) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_HOVER_ENTER: {
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }
                    break;
                    case MotionEvent.ACTION_HOVER_MOVE: {
                        event.setAction(MotionEvent.ACTION_MOVE);
                    }
                    break;
                    case MotionEvent.ACTION_HOVER_EXIT: {
                        event.setAction(MotionEvent.ACTION_UP);
                    }
                    break;
                }
                onTouchEvent(event);
                event.setAction(action);
            }
            ret = super.onHoverEvent(event);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_CANCEL only re-evaluates the position through handleMove; it does not run
        // handleUp.
        final int action = event.getAction();
        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                handled = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                handleMove(event);
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                handleMove(event);
                handleUp(event);
                handled = true;
                break;
        }

        invalidate();
        // Returns true for the four handled actions; any other action goes to the View
        // implementation.
        return handled ? true : super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order puts the chevrons over the ring, and the targets and symbols over the
        // handle.
        mOuterRing.draw(canvas);

        if (mHoney != null) {
            mHoney.draw(canvas);
        }

        mHandleDrawable.draw(canvas);

        if (hasLeftTarget()) {
            mTargetLeftDrawable.draw(canvas);
            mSymbolLeftDrawable.draw(canvas);
        }
        if (hasRightTarget()){
            mTargetRightDrawable.draw(canvas);
            mSymbolRightDrawable.draw(canvas);
        }
        // With no valid targets, both symbols are still drawn on their own.
        if (!hasLeftTarget() && !hasRightTarget()) {
            mSymbolLeftDrawable.draw(canvas);
            mSymbolRightDrawable.draw(canvas);
        }
        // The text is hidden while dragging so it does not show under the moving handle.
        if (!mDragging && mText != null && mText.length() > 0) {
            canvas.drawText(mText.toString(), mTextX, mTextY, mTextPaint);
        }
    }

    /**
     * Requests layout because the text changes both the measured height and the text position.
     */
    public void setText(String text) {
        mText = text;
        requestLayout();
    }

    /**
     * Owns every tween: the chevron list, the target fade list and the single handle tween. Each
     * stop method ends its tweens so their completion listeners still run.
     */
    class Honey {
        final
        TimeInterpolator mChevronAnimationInterpolator = Ease.Quad.easeOut;
        final
        ArrayList<TargetDrawable> mChevronDrawables = new ArrayList<TargetDrawable>();
        final ArrayList<Tweener> mChevronAnimations = new ArrayList<Tweener>();
        final
        ArrayList<Tweener> mTargetAnimations = new ArrayList<Tweener>();

        Tweener mHandleAnimation;


        /**
         * Clears the list when the show fade on the outer ring ends.
         */
        final Animator.AnimatorListener mTargetUpdateListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mTargetAnimations.clear();
            }
        };

        /**
         * The hide fade on the outer ring ends by clearing the list and showing the text again.
         */
        final Animator.AnimatorListener mTargetUpdateListenerHide = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mTargetAnimations.clear();
                showText();
            }
        };


        final Animator.AnimatorListener mResetListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                switchToState(STATE_IDLE);
            }
        };


        /**
         * Used when the handle returns home while mDragging is still true, so the chevron hint
         * replays.
         */
        final Animator.AnimatorListener mResetListenerWithPing = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                ping();
                switchToState(STATE_IDLE);
            }
        };

        /**
         * Shared by every tween so each frame redraws the handle region in ancestors and this
         * view.
         */
        final ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidateGlobalRegion(mHandleDrawable);
                invalidate();
            }
        };

        /**
         * Builds 4 × mFeedbackCount chevron slots in left, right, top, bottom order. Null entries
         * are kept so index mFeedbackCount * i + j still works; with a count of 3, the right
         * chevrons are at indexes 3 to 5.
         */
        Honey(final Context context, AttributeSet attrs) {
            Resources res = context.getResources();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Target);
            int chevrons[] = {
                            R.styleable.Target_chevronDrawableLeft,         // left
                            R.styleable.Target_chevronDrawableRight,        // right
                            R.styleable.Target_chevronDrawableTop,      // top
                            R.styleable.Target_chevronDrawableBottom};  // bottom

            for (int chevron: chevrons) {
                Drawable d = a.getDrawable(chevron);
                for (int i = 0; i < mFeedbackCount; i++) {
                    mChevronDrawables.add(d != null ? new TargetDrawable(res, d) : null);
                }
            }
            a.recycle();

            // Turns on vibration when a positive duration was configured.
            setVibrateEnabled(mVibrationDuration > 0);
        }

        void doFinish() {
            // With a target active, the handle waits RETURN_TO_HOME_DELAY, then jumps home at full
            // alpha. Otherwise it eases home over RETURN_TO_HOME_DURATION.
            if (mTargetActive != Target.None) {
                mHandleAnimation = Tweener.to(mHandleDrawable, 0l, "ease", Ease.Quart.easeOut,
                        "delay", RETURN_TO_HOME_DELAY, "alpha", 1.0f,
                        "x", mHandleCenterX, "y", mHandleCenterY,
                        "onUpdate", mUpdateListener, "onComplete", mResetListener);
            }
            else {
                mHandleAnimation = Tweener.to(mHandleDrawable, RETURN_TO_HOME_DURATION, "ease", Ease.Quart.easeOut,
                        "delay", 0, "alpha", 1.0f,
                        "x", mHandleCenterX, "y", mHandleCenterY,
                        "onUpdate", mUpdateListener,
                        "onComplete", mDragging ? mResetListenerWithPing : mResetListener);
            }
        }

        void draw(Canvas canvas) {
            // Null entries stand for directions whose drawable was not set.
            for (TargetDrawable targetDrawable: mChevronDrawables) {
                if (targetDrawable != null) {
                    targetDrawable.draw(canvas);
                }
            }
        }

        void hideChevrons() {
            for (TargetDrawable targetDrawable: mChevronDrawables) {
                if (targetDrawable != null) {
                    targetDrawable.setAlpha(0.0f);
                }
            }
        }

        boolean hideTarget(boolean animate) {
            // Running target tweens are ended first so they cannot fight the new ones.
            if (mTargetAnimations.size() > 0) {
                stopTargetAnimation();
            }
            if (animate) {
                final int duration = animate ? HIDE_ANIMATION_DURATION : 0;
                if (hasLeftTarget()) {
                    mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
                    mTargetAnimations.add(Tweener.to(mTargetLeftDrawable, duration,
                            "alpha", TARGET_IDLE_OPAQUE,
                            "delay", HIDE_ANIMATION_DELAY,
                            "onUpdate", mUpdateListener));
                }
                if (hasRightTarget()) {
                    mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
                    mTargetAnimations.add(Tweener.to(mTargetRightDrawable, duration,
                            "alpha", TARGET_IDLE_OPAQUE,
                            "delay", HIDE_ANIMATION_DELAY,
                            "onUpdate", mUpdateListener));
                }
                mTargetAnimations.add(Tweener.to(mOuterRing, duration,
                        "alpha", 0.0f,
                        "delay", HIDE_ANIMATION_DELAY,
                        "onUpdate", mUpdateListener,
                        "onComplete", mTargetUpdateListenerHide));

            }

            // The return value tells the caller whether tweens were queued; false makes it apply
            // the idle values directly.
            return animate;
        }

        public void ping() {
            // Ends the current chevron run so its animations restart from their start values.
            stopChevronAnimation();
            startChevronAnimation();
        }

        void reset() {
            stopChevronAnimation();
            stopHandleAnimation();
            stopTargetAnimation();
            hideChevrons();
        }

        // Makes the targets and the outer ring fully visible through tweens
        boolean showTargets(boolean animate) {
            // Alpha is set to 1 directly and then tweened to 1 with zero duration, so the targets
            // show at once.
            if (mTargetAnimations.size() > 0) {
                stopTargetAnimation();
            }
            if (animate) {
                if (hasLeftTarget()) {
                    mTargetLeftDrawable.setState(TargetDrawable.STATE_INACTIVE);
                    mTargetLeftDrawable.setAlpha(1.0f);
                    mTargetAnimations.add(Tweener.to(mTargetLeftDrawable, SHOW_ANIMATION_DURATION,
                            "alpha", 1.0f,
                            "delay", SHOW_ANIMATION_DELAY,
                            "onUpdate", mUpdateListener));
                }
                if (hasRightTarget()) {
                    mTargetRightDrawable.setState(TargetDrawable.STATE_INACTIVE);
                    mTargetRightDrawable.setAlpha(1.0f);
                    mTargetAnimations.add(Tweener.to(mTargetRightDrawable, SHOW_ANIMATION_DURATION,
                            "alpha", 1.0f,
                            "delay", SHOW_ANIMATION_DELAY,
                            "onUpdate", mUpdateListener));
                }
                mTargetAnimations.add(Tweener.to(mOuterRing, SHOW_ANIMATION_DURATION,
                        "alpha", 1.0f,
                        "delay", SHOW_ANIMATION_DELAY,
                        "onUpdate", mUpdateListener,
                        "onComplete", mTargetUpdateListener));
            }
            return animate;
        }

        void startChevronAnimation() {
            // Chevrons travel from 40% of the handle width to 90% of the ring width. With a 100 px
            // handle and a 400 px ring, that is from 40 px to 360 px out, while growing from half
            // to double size and fading out.
            final float distance = mHandleDrawable.getWidth() * 0.4f;
            final float chevronAnimationDistance = mOuterRing.getWidth() * 0.9f;
            final float from[][] = new float[][] {
                    { mHandleCenterX - distance, mHandleCenterY },
                    { mHandleCenterX + distance, mHandleCenterY },
                    { mHandleCenterX, mHandleCenterY - distance },
                    { mHandleCenterX, mHandleCenterY + distance } };
            final float to[][] = new float[][] {
                    { mHandleCenterX - chevronAnimationDistance, mHandleCenterY },
                    { mHandleCenterX + chevronAnimationDistance, mHandleCenterY },
                    { mHandleCenterX, mHandleCenterY - chevronAnimationDistance },
                    { mHandleCenterX, mHandleCenterY + chevronAnimationDistance } };
            mChevronAnimations.clear();
            // i follows the attribute order in the Honey constructor: left, right, top, bottom.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < mFeedbackCount; j++) {
                    int delay = j * CHEVRON_INCREMENTAL_DELAY;
                    TargetDrawable chevron = mChevronDrawables.get(mFeedbackCount * i + j);
                    if (chevron != null) {
                        mChevronAnimations.add(Tweener.to(chevron, CHEVRON_ANIMATION_DURATION,
                                "ease", mChevronAnimationInterpolator,
                                "delay", delay,
                                "x", new float[] {from[i][0] , to[i][0]},
                                "y", new float[] {from[i][1], to[i][1]},
                                "alpha", new float[] {1.0f, 0.0f},
                                "scaleX", new float[] { 0.5f, 2.0f },
                                "scaleY", new float[] { 0.5f, 2.0f },
                                "onUpdate", mUpdateListener));
                    }
                }
            }
        }

        /**
         * end() jumps each animator to its final values and runs its end listeners.
         */
        void stopChevronAnimation() {
            for (Tweener anim: mChevronAnimations) {
                // Force animators to end so their pending listeners run
                anim.getAnimator().end();
            }
            mChevronAnimations.clear();
        }

        /**
         * Clears the reference so a later call does nothing.
         */
        void stopHandleAnimation() {
            if (mHandleAnimation != null) {
                // Force animators to end so their pending listeners run
                mHandleAnimation.getAnimator().end();
                mHandleAnimation = null;
            }
        }

        void stopTargetAnimation() {
            // A copy, since the outer ring's completion listener clears the list
            for (Tweener anim: new ArrayList<Tweener>(mTargetAnimations)) {
                // Force animators to end so their pending listeners run
                anim.getAnimator().end();
            }
            mTargetAnimations.clear();
        }
    }

    /**
     * Public toggle. Passing false drops the vibrator so vibrate() does nothing.
     */
    public void setVibrateEnabled(boolean enabled) {
        if (enabled) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
        } else {
            mVibrator = null;
        }
    }
}

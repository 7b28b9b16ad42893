/*
 * Lets the user drag a list row sideways to dismiss it, and reports taps on rows, both through an
 * OnSwipeListener. onTouchEvent follows the gesture: DOWN records the start point, and the first
 * MOVE over a row attaches that row and a VelocityTracker. Horizontal movement past the slop then
 * moves and fades the row, and UP either flings it off screen or slides it back. When the fling
 * animation ends, performSwipeAction may shrink the row's height, then resets the view and calls
 * onSwipe. While mDownView or mPendingSwipe is set, a new DOWN keeps the old start point, and
 * while mPendingSwipe is set, MOVE events are not tracked.
 */
package com.fenvitra.tipsupport.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

@TargetApi(8)
public class SwipeListView extends ListView
{
    /**
     * Set once horizontal movement passes mSlop, and stays set for the rest of that gesture; UP
     * and CANCEL clear it after a tracked gesture.
     */
    boolean mSwiping;
    /**
     * Set when vertical movement exceeds three slops, so the gesture counts as a scroll: MOVE
     * stops tracking it, and UP skips the dismiss logic and only checks for a tap.
     */
    boolean mIgnore;
    int mDownPosition;
    /**
     * Raw screen X at the start of the gesture; 0 means "not yet set", so MOVE fills it in lazily.
     */
    float mDownX;
    float mDownY;
    /**
     * Row under the finger, attached on the first MOVE; on a dismiss it stays set until
     * animateReset, which blocks new gestures from starting.
     */
    View mDownView;
    VelocityTracker mVelocityTracker;
    int mSlop;
    int mMinFlingVelocity;
    int mMaxFlingVelocity;
    long mAnimationTime;
    OnSwipeListener mCallback;
    /**
     * Non-null while the height-shrink animation runs; both DOWN and MOVE ignore input until
     * animateReset clears it.
     */
    PendingSwipeData mPendingSwipe;
    boolean mAnimateHeight;

    public SwipeListView(Context context)
    {
        super(context);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The callback interface used to inform the client about swiped and touched list items.
     */
    public interface OnSwipeListener
    {
        /**
         * Called when the user has swiped a list item away.
         */
        void onSwipe(View view, int position);
        void onTouch(View view, int position);
    }

    /**
     * Captures the row's height at construction, before the shrink animation changes it, so
     * animateReset can restore it.
     */
    class PendingSwipeData implements Comparable<PendingSwipeData>
    {
        public PendingSwipeData(int position, View view)
        {
            this.position = position;
            this.view = view;
            this.height = view.getHeight();
        }

        public int position;
        public View view;
        public int height;

        @Override
        public int compareTo(PendingSwipeData other)
        {
            // Sort by descending position
            return other.position - position;
        }
    }

    /**
     * Whenever mDownView is set, its offset and alpha are reset at once and the reference is
     * dropped, so the next MOVE can attach a fresh row.
     */
    public void animateCancel()
    {
        if (mPendingSwipe != null)
        {
            ViewPropertyAnimator.animate(mDownView)
                    .translationX(0)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(null);
        }
        if (mDownView != null)
        {
            ViewHelper.setAlpha(mDownView, 1f);
            ViewHelper.setTranslationX(mDownView, 0);
            mDownView = null;
        }
    }

    /**
     * Restores the swiped view's alpha, offset and original layout height, then clears
     * mPendingSwipe so gestures are accepted again.
     */
    void animateReset()
    {
        if (mPendingSwipe != null)
        {
            ViewHelper.setAlpha(mPendingSwipe.view, 1f);
            ViewHelper.setTranslationX(mPendingSwipe.view, 0);
            ViewGroup.LayoutParams lp = mPendingSwipe.view.getLayoutParams();
            lp.height = mPendingSwipe.height;
            mPendingSwipe.view.setLayoutParams(lp);
            mPendingSwipe = null;
        }
        if (mDownView != null)
        {
            ViewHelper.setAlpha(mDownView, 1f);
            ViewHelper.setTranslationX(mDownView, 0);
            mDownView = null;
        }
    }
    /**
     * Raw screen coordinates are made list-relative by subtracting the list's screen position, and
     * each visible child is hit-tested. Example: list at screen (0,200), touch at (50,260), test
     * point (50,60). Returns null when the point falls outside every child.
     */
    View getView(int x, int y)
    {
        View v = null;
        Rect rect = new Rect();
        int childCount = getChildCount();
        int[] listViewCoords = new int[2];
        getLocationOnScreen(listViewCoords);
        x -=listViewCoords[0];
        y -=listViewCoords[1];
        for (int i = 0; i < childCount; i++)
        {
            v = getChildAt(i);
            v.getHitRect(rect);
            if (rect.contains(x, y)) //finger position relative to the list
            {
                return v;
            }
        }
        return null;
    }

    void init()
    {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mSlop = vc.getScaledTouchSlop();
        // Five times the system minimum, so only a fast flick counts as a dismissing fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 5;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Raw screen coordinates, which is the form getView expects.
        int px = (int)ev.getRawX();
        int py = (int)ev.getRawY();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Only the start point is recorded here; the row itself is attached on the first
                // MOVE.
                if (mCallback != null && mDownView == null && mPendingSwipe == null)
                {
                    mDownY = ev.getRawY();
                    mDownX = ev.getRawX();
                    mIgnore = false;
                }
                break;

            case MotionEvent.ACTION_UP:
            {
                float deltaX = px - mDownX;
                float deltaY = py - mDownY;
                // The dismiss logic runs only when a row and a tracker were attached by MOVE and
                // the gesture was not turned into a scroll.
                if (mVelocityTracker != null && mDownView != null && !mIgnore)
                {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(mVelocityTracker.getXVelocity());
                    float velocityY = Math.abs(mVelocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Distance rule: e.g. width 600 needs more than 500 px, so deltaX -520
                    // dismisses to the left.
                    if (Math.abs(deltaX) > getWidth() * 5 / 6)
                    {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    }
                    else if (mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity
                            && velocityY < velocityX)
                    {
                        // Fling rule: horizontal speed within the fling limits and faster than
                        // vertical speed; the direction comes from the signed X velocity.
                        dismiss = true;
                        dismissRight = mVelocityTracker.getXVelocity()>0;
                    }
                    if (dismiss)
                    {
                        // A dismiss starts only when no earlier swipe is still shrinking.
                        if (mPendingSwipe == null)
                        {
                            // dismiss
                            final View downView = mDownView; // mDownView may change before the animation ends
                            final int downPosition = mDownPosition;
                            // Four list widths carry the row well off screen on either side while
                            // it fades out.
                            ViewPropertyAnimator.animate(mDownView)
                                    .translationX(dismissRight ? getWidth()*4 : - getWidth()*4)
                                    .alpha(0)
                                    .setDuration(mAnimationTime)
                                    .setListener(new AnimatorListenerAdapter()
                                    {
                                        @Override
                                        public void onAnimationEnd(Animator animation)
                                        {
                                            performSwipeAction(downView, downPosition);
                                        }
                                    });
                        }
                    }
                    else
                    {
                        // cancel
                        animateCancel();
                    }
                    // The tracker and gesture state are reset for both outcomes, but on a dismiss
                    // mDownView stays set until the swipe completes.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mDownX = 0;
                    mDownPosition = ListView.INVALID_POSITION;
                    mSwiping = false;
                }
                else  // no swipe in progress: treat a small movement as a tap
                {
                    // A tap needs movement within the slop on both axes; it is reported for
                    // whichever row lies under the release point.
                    if (Math.abs(deltaX) <= mSlop && Math.abs(deltaY) <= mSlop && mCallback != null )
                    {
                        View v = getView( px, py );
                        if ( v != null )
                        {
                            int position = getPositionForView( v );
                            mCallback.onTouch( v, position );
                        }
                    }
                    mDownX = 0;
                    mIgnore = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (mCallback != null && mPendingSwipe == null && !mIgnore )
                {
                    // Covers gestures whose DOWN did not record a start point, and any gesture
                    // after a reset set mDownX to 0.
                    if ( mDownX == 0 )
                    {
                        mDownX = ev.getRawX();
                        mDownY = ev.getRawY();
                    }
                    float deltaX = px - mDownX;
                    float deltaY = py - mDownY;
                    // Example: slop 16 gives a 48 px limit; beyond it the row snaps back, and the
                    // rest of the gesture is ignored until UP or CANCEL clears mIgnore.
                    if (Math.abs(deltaY) > mSlop *3 )
                    {
                        animateCancel();
                        mIgnore = true;
                        break;
                    }
                    // attach the touched view on the first movement
                    if (mDownView == null)
                    {
                        View v = getView(px, py);
                        if (v != null)
                        {
                            mDownView = v;
                            if (mDownView != null)
                            {
                                mDownPosition = getPositionForView(mDownView);
                                // The tracker starts on the first MOVE over a row, not on DOWN; one
                                // left by a gesture that turned into a scroll is recycled first.
                                if (mVelocityTracker != null)
                                {
                                    mVelocityTracker.recycle();
                                }
                                mVelocityTracker = VelocityTracker.obtain();
                                mVelocityTracker.addMovement(ev);
                            }
                        }
                    }

                    // valid VelocityTracker and touched view
                    if (mVelocityTracker != null && mDownView != null)
                    {
                        mVelocityTracker.addMovement(ev);
                        if (Math.abs(deltaX) > mSlop)
                        {
                            mSwiping = true;
                            // Keeps parent views from taking over the gesture while the row is
                            // dragged.
                            requestDisallowInterceptTouchEvent(true);

                            // Cancel the ListView's touch, so it drops its press and long-click
                            MotionEvent cancelEvent = MotionEvent.obtain(ev);
                            // The original pointer index bits are kept alongside ACTION_CANCEL.
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                    (ev.getActionIndex()
                                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            super.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        if (mSwiping)
                        {
                            ViewHelper.setTranslationX(mDownView, deltaX);  // follow the finger's x delta
                            // Example: width 600 and deltaX 150 gives 1 - 300/600 = 0.5 alpha; any
                            // delta of 300 or more clamps to 0.
                            ViewHelper.setAlpha(mDownView, Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / getWidth())));  //fade out with X swipe-delta going a half item-width.
                            // Returning here skips super.onTouchEvent, so the list does not scroll
                            // while a row is dragged.
                            return true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away (e.g. by a parent): the dragged row slides back and
                // the swipe ends, as on a release that does not dismiss.
                if (mVelocityTracker != null && mDownView != null)
                {
                    animateCancel();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mDownPosition = ListView.INVALID_POSITION;
                    mSwiping = false;
                }
                mDownX = 0;
                mIgnore = false;
                break;
            default:
                break;
        }

        // All other paths still pass the event to ListView for normal scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    /**
     * With mAnimateHeight set, the layout height is animated from the current height down to 1 px,
     * and animateReset plus onSwipe run when that ends. Otherwise the view is reset and onSwipe is
     * called at once.
     */
    void performSwipeAction(final View swipeView, final int swipePosition)
    {
        if (mAnimateHeight)
        {
            final ViewGroup.LayoutParams lp = swipeView.getLayoutParams();
            final int originalHeight = swipeView.getHeight();
            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1)
                    .setDuration(mAnimationTime);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    animateReset();
                    mCallback.onSwipe(swipeView, swipePosition);
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    swipeView.setLayoutParams(lp);
                }
            });
            // Created before start so the recorded height is the original one, and new gestures
            // are blocked for the whole animation.
            mPendingSwipe = new PendingSwipeData(swipePosition, swipeView);
            animator.start();
        }
        else
        {
            animateReset();
            mCallback.onSwipe(swipeView, swipePosition);
        }
    }

    public void setAnimateHeight(boolean animateHeight)
    {
        mAnimateHeight = animateHeight;
    }

    /**
     * With no listener, DOWN and MOVE track nothing and no tap is reported, so no gesture is
     * handled.
     */
    public void setOnSwipeListener(OnSwipeListener callback)
    {
        mCallback = callback;
    }
}

package com.fenvitra.tipsupport.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitra.tipsupport.R;

/**
 * Provides a popup help balloon placed next to a given view
 * along with a Next & Prev arrow and Cancel button(and optional menu button)
 * <p/>
 * Use setTarget to define the view to place the balloon at
 * Use setText to set the info text
 * Use setOnNextClickListener to set the next button listener
 * Use setOnPrevClickListner to set the prev button listener
 * Use setMenuItems to set the menu options
 * Use show to make it appear
 * Use cancel to make is disappear
 * The OnCancel listener is the cancel buttons onClickListener
 * It is called after the help balloon has canceled itself
 */

public class HelpBalloon {
    /**
     * The directional arrow is drawn horizontally or vertically.
     */
    public enum ArrowPlacement {
        HORIZONTAL,
        VERTICAL_FLIP,
        VERTICAL_MOVE,
        VERTICAL_UP,
        VERTICAL_DOWN
    }

    /**
     * Computed once per show() from the current target, sub-rect and offset; all coordinates are
     * in the same frame as LocationUtils.getLocationOnScreen, whose y excludes the visible display
     * frame top.
     */
    class Loc {
        int mBalloonX;
        int mBalloonY;
        int mArrowX;
        int mArrowY;

        Loc() {
            int screenW = mCtx.getResources().getDisplayMetrics().widthPixels;
            int screenH = mCtx.getResources().getDisplayMetrics().heightPixels;
            int[] loc = LocationUtils.getLocationOnScreen(mCtx, mTargetView);
            int targetX = loc[0];
            int targetY = loc[1];
            int targetW = mTargetView.getWidth();
            int targetH = mTargetView.getHeight();
            if (mTargetSubRect != null) {
                targetX += mTargetSubRect.left;
                targetY += mTargetSubRect.top;
                targetW = mTargetSubRect.width();
                targetH = mTargetSubRect.height();
            }
            if (mTargetOffset != null) {
                targetX += mTargetOffset.left;
                targetY += mTargetOffset.top;
                targetW += mTargetOffset.right;
                targetH += mTargetOffset.bottom;
            }

            // measure(0, 0) is an UNSPECIFIED spec, giving the balloon's natural size. It must run
            // before the position math, since unattached views have no size yet.
            mBalloon.measure(0, 0);  // measure balloon BEFORE we calculate it
            int balloonW = mBalloon.getMeasuredWidth();
            int balloonH = mBalloon.getMeasuredHeight();
            // Only a balloon at least as wide as the screen is re-measured with an AT_MOST width,
            // so its text wraps and its height grows.
            if (balloonW >= screenW) {
                mBalloon.measure(View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST), 0);
                balloonW = mBalloon.getMeasuredWidth();
                balloonH = mBalloon.getMeasuredHeight();
            }

            boolean isArrowHorizontal = isArrowHorizontal();
            // Runs at most twice. The second pass happens only when VERTICAL_FLIP cannot fit the
            // arrow and retries with a horizontal arrow; every normal path ends at the break.
            for (int flips = 0; flips < 2; ++flips) {

                mBalloonX = targetX;
                mBalloonY = targetY;
                mArrowX = targetX;
                mArrowY = targetY;
                boolean shiftArrowY = false;

                // Uses the view's own position and width even when a sub-rect or offset narrowed
                // the target, so the balloon starts at the view's centre.
                mBalloonX = loc[0] + mTargetView.getWidth() / 2;

                if (isArrowHorizontal) {
                    if (targetX < screenW / 2) {
                        mArrow.setImageResource(R.drawable.green_arrow_left);
                    } else {
                        mArrow.setImageResource(R.drawable.green_arrow_right);
                    }
                } else {
                    // VERTICAL_UP always gets the up arrow. Other vertical modes point down only
                    // when the target's top is below mid-screen.
                    if (targetY > screenH / 2 && mArrowPlacement != ArrowPlacement.VERTICAL_UP) {
                        mArrow.setImageResource(R.drawable.green_arrow_down);
                    } else {
                        mArrow.setImageResource(R.drawable.green_arrow_up);
                    }
                }
                // The intrinsic size depends on which drawable was just chosen, so it is read
                // after setImageResource on each pass.
                int arrowH = mArrow.getDrawable().getIntrinsicHeight();
                int arrowW = mArrow.getDrawable().getIntrinsicWidth();
                // For VERTICAL_UP and VERTICAL_DOWN the arrow is centred on the target. The y
                // shift keeps it above or below the target instead of inside it.
                if (!(mArrowPlacement == ArrowPlacement.VERTICAL_UP  || mArrowPlacement == ArrowPlacement.VERTICAL_DOWN)) {
                    if (targetX < screenW / 2) {
                        if (isArrowHorizontal) {
                            mArrowX += targetW;
                        }
                    } else {
                        if (isArrowHorizontal) {
                            mArrowX -= (arrowW);
                        }
                    }
                } else {
                    mArrowX += targetW / 2 - arrowW / 2; // arrow needs to be in center
                    shiftArrowY = true; // but arrow y needs to be below/above Target
                }

                // if the balloon goes away past the right edge of the screen
                // shift it left to be back on the right edge of the screen
                if ((mBalloonX + balloonW) > screenW) {
                    // This can go negative when balloonW exceeds screenW; it is clamped to 0
                    // further down.
                    mBalloonX = screenW - balloonW;
                }

                // Only vertical modes that were not already centred take this path (HORIZONTAL,
                // VERTICAL_FLIP and VERTICAL_MOVE).
                if ((!isArrowHorizontal) && (!shiftArrowY)) {
                    if (targetX < screenW / 2) {
                        mArrowX += targetW / 2;  // arrow needs to be in center
                    } else {
                        mArrowX += targetW;  // arrow pushed to right edge
                    }
                    mArrowX -= arrowW;  // arrow now back in center

                    // now make sure that balloon when abutted to arrow will be on the screen
                    // if not, arrow will need to be moved back closer to target
                    if (mBalloonX < (mArrowX + arrowW)) {
                        int balloonRightX = mBalloonX + balloonW;
                        if (balloonRightX > mArrowX) {
                            // The extra 1 px leaves the balloon's right edge just left of the
                            // arrow.
                            mBalloonX -= ((balloonRightX - mArrowX) + 1);
                            // if balloon left is offscreen, push it right, and pull arrow back left
                            if (mBalloonX < 0) {
                                mBalloonX = 0;
                                //calc the arrow again
                                if (mBalloonX < (mArrowX + arrowW)) {
                                    balloonRightX = mBalloonX + balloonW;
                                    if ((balloonRightX > mArrowX) && (targetX < screenW / 2)) {
                                        // target is on left, move arrow toward the end of Target
                                        mArrowX += targetW / 2;
                                        if ((balloonRightX > mArrowX) && (mArrowPlacement == ArrowPlacement.VERTICAL_FLIP)) {
                                            // we are now over-running left edge of Target
                                            // try a horizontal placement
                                            isArrowHorizontal = true;
                                            continue;
                                        }
                                        // Gives up on a side-by-side fit and centres the arrow on
                                        // the target, shifted above or below it like
                                        // VERTICAL_UP/DOWN.
                                        mArrowX = targetX + (targetW/2) - (arrowW / 2);
                                        shiftArrowY = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if (mBalloonX < 0) {
                    mBalloonX = 0;
                }

                // A target whose top lies exactly on mid-screen counts as the upper half and gets
                // the balloon below.
                if (targetY <= screenH / 2) {
                    mBalloonY += targetH;   // balloon underneath target
                    mArrowY += targetH;  // arrow at bottom of target
                    if (isArrowHorizontal || shiftArrowY) {
                        mArrowY -= arrowH;  // move arrow up a tad inside target
                    }
                } else {
                    mBalloonY -= balloonH;  // balloon on top
                    if ((!isArrowHorizontal) && (!shiftArrowY)) {
                        mArrowY -= arrowH;  //arrow inside top of target
                    }
                }

                // Clamps bottom first, then top, so a balloon taller than the screen ends up
                // pinned at y = 0.
                if ((mBalloonY + balloonH) > screenH) {
                    mBalloonY = screenH - balloonH;
                }
                if (mBalloonY < 0) {
                    mBalloonY = 0;
                }
                break;
            }
        }
    }

    class MenuData {
        String mTitle;
        CharSequence[] mItems;
        DialogInterface.OnClickListener mSelectedListener;
        AlertDialog mDialog;
    }

    /**
     * ctx must be an Activity because its WindowManager hosts the balloon, arrow and cover
     * windows.
     */
    public HelpBalloon(Activity ctx, ArrowPlacement arrowPlacement) {
        this.mCtx = ctx;
        mArrowPlacement = arrowPlacement;

        LayoutInflater inflate = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mBalloon = inflate.inflate(R.layout.help_balloon, null);

        mHelpText = (TextView) mBalloon.findViewById(R.id.textView);
        mNextBtn = (ImageButton) mBalloon.findViewById(R.id.next_arrow);
        mPrevBtn = (ImageButton) mBalloon.findViewById(R.id.prev_arrow);
        mCancelBtn = (ImageButton) mBalloon.findViewById(R.id.cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balloon is removed before the user listener runs, so the listener may call
                // show() again.
                cancel();
                if (mOnCancel != null) {
                    mOnCancel.onClick(v);
                }
            }
        });
        mMenuBtn = (ImageButton) mBalloon.findViewById(R.id.menu);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mArrow = new ImageView(mCtx);
        // mCurText is still null during construction, so this never applies here; text set later
        // goes through setText.
        if (mCurText != null) {
            mHelpText.setText(mCurText);
        }
    }

    public HelpBalloon(Activity ctx) {
        this(ctx, ArrowPlacement.HORIZONTAL);
    }

    /**
     * Each window is removed only if it was added, so calling this repeatedly or before show() is
     * harmless.
     */
    public void cancel() {
        WindowManager wm = mCtx.getWindowManager();
        if (mShowingBalloon) {
            wm.removeView(mBalloon);
            mShowingBalloon = false;
        }
        if (mShowingArrow) {
            wm.removeView(mArrow);
            mShowingArrow = false;
        }
        // Removes any cover left by coverTarget().
        if (mCover != null) {
            wm.removeView(mCover);
            mCover = null;
        }
    }

    /**
     * Adds an opaque red window over the whole target view; the sub-rect and offset are ignored.
     * Any earlier cover is replaced, and nothing happens without a target.
     */
    public void coverTarget() {
        if (mTargetView != null) {
            int[] loc = LocationUtils.getLocationOnScreen(mCtx, mTargetView);

            WindowManager wm = mCtx.getWindowManager();
            if (mCover != null) {
                wm.removeView(mCover);
            }
            mCover = new View(mCtx);
            mCover.setBackgroundColor(mCtx.getResources().getColor(R.color.red));
            WindowManager.LayoutParams params = getParams();
            params.format = PixelFormat.OPAQUE;
            params.x = loc[0];
            params.y = loc[1];
            params.width = mTargetView.getWidth();
            params.height = mTargetView.getHeight();
            wm.addView(mCover, params);
        }
    }

    /**
     * Meant to be forwarded from the Activity. A true result means the event hit the balloon.
     * Buttons fire on ACTION_DOWN only, and the first matching button wins.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean used = false;
        if (mShowingBalloon && within(mBalloon, ev)) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // figure out which button was pressed inside the balloon
                if (within(mNextBtn, ev)) {
                    mNextBtn.performClick();
                } else if (within(mCancelBtn, ev)) {
                    mCancelBtn.performClick();
                } else if (within(mMenuBtn, ev)) {
                    mMenuBtn.performClick();
                } else if (within(mPrevBtn, ev)) {
                    mPrevBtn.performClick();
                }
            }
            used = true;
            //TODO : do we want to eat the UP and MOVE events too?
        }

        return used;
    }

    public Activity getActivity() {
        return mCtx;
    }


    public ArrowPlacement getArrowPlacement() {
        return mArrowPlacement;
    }

    public ImageButton getCancelButton() {
        return mCancelBtn;
    }

    public ImageButton getNextButton() {
        return mNextBtn;
    }

    public ImageButton getPrevButton() {
        return mPrevBtn;
    }

    /**
     * used for the arrows, the balloon and the cover
     */
    WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();

        winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        winParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        winParams.format = PixelFormat.TRANSLUCENT;
        // Every window gets the TOAST type and top-left gravity, so x and y are absolute offsets
        // from the screen's top-left.
        winParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        winParams.gravity = Gravity.TOP | Gravity.LEFT;
        winParams.setTitle("Help");
        return winParams;
    }

    public boolean hasTarget() {
        return mTargetView != null;
    }

    public boolean isArrowHorizontal() {
        return mArrowPlacement == ArrowPlacement.HORIZONTAL;
    }

    public void setActivity(Activity act) {
        mCtx = act;
    }

    public void setArrowPlacement(ArrowPlacement arrowPlacement) {
        mArrowPlacement = arrowPlacement;
    }

    public void setMenuItems(CharSequence[] items) {
        // The menu button shows only when the items are non-empty and a selection listener is set;
        // see show().
        mMenu.mItems = items;
    }

    public void setMenuTitle(String title) {
        mMenu.mTitle = title;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        mOnCancel = listener;
    }

    public void setOnNextClickListener(View.OnClickListener listener) {
        mNextBtn.setOnClickListener(listener);
    }

    public void setOnPrevClickListener(View.OnClickListener listener) {
        mPrevBtn.setOnClickListener(listener);
    }

    public void setOnMenuItemSelectedListener(DialogInterface.OnClickListener listener) {
        mMenu.mSelectedListener = listener;
    }

    public void setTarget(View targetView, Rect subRect) {
        mTargetView = targetView;
        mTargetSubRect = subRect;
    }

    public void setTarget(View targetView) {
        setTarget(targetView, null);
    }

    public void setTargetOffset(Rect rect) {
        mTargetOffset = rect;
    }

    public void setText(CharSequence text) {
        if (mHelpText != null) {
            mHelpText.setText(text);
        }
        mCurText = text;
    }

    /**
     * Used only when no target is set, with x and y at 0.
     */
    public void setWindowGravity(int gravity) {
        mWinGravity = gravity;
    }

    /**
     * Calls cancel() first, so the ShowingBalloon/ShowingArrow flags are always false below. Each
     * show() therefore re-adds fresh windows and removes any cover.
     */
    public void show() {
        cancel();
        if ((mMenu.mItems == null) || (mMenu.mItems.length <= 0) || (mMenu.mSelectedListener == null)) {
            mMenuBtn.setVisibility(View.GONE);
        } else {
            mMenuBtn.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams winParams = getParams();
        WindowManager wm = mCtx.getWindowManager();
        // resolve the help balloon location & if target exists, the triangle arrow

        if (mTargetView == null) {
            winParams.x = 0;
            winParams.y = 0;
            // Without a target no arrow window is added at all.
            winParams.gravity = mWinGravity;
        } else {
            /**
             * place the help balloon above or below
             * depending on where the target is currently on the screen
             * above vertical center, place below
             * below vertical center, place above
             */
            Loc loc = new Loc();

            winParams.x = loc.mBalloonX;
            winParams.y = loc.mBalloonY;

            /**
             * place the arrow which points to the target
             * depending on which side of the screen we are on.
             */
            WindowManager.LayoutParams paramsArrow = getParams();
            paramsArrow.x = loc.mArrowX;
            paramsArrow.y = loc.mArrowY;

            if (mShowingArrow) {
                wm.updateViewLayout(mArrow, paramsArrow);
            } else {
                wm.addView(mArrow, paramsArrow);
                mShowingArrow = true;
            }

        }
        if (mShowingBalloon) {
            wm.updateViewLayout(mBalloon, winParams);
        } else {
            wm.addView(mBalloon, winParams);
            mShowingBalloon = true;
        }
    }

    /**
     * Hides the balloon before showing the dialog. Any previous dialog is dismissed so only one
     * menu is open at a time.
     */
    void showMenu() {
        cancel();
        if (mMenu.mDialog != null) {
            mMenu.mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        if (mMenu.mTitle != null) {
            builder.setTitle(mMenu.mTitle);
        }
        builder.setItems(mMenu.mItems, mMenu.mSelectedListener);
        mMenu.mDialog = builder.create();
        mMenu.mDialog.show();
    }

    /**
     * look at the location of the MotionEvent
     * and check if the it is within the View
     * (which has a real location on the real screen)
     *
     * @param v  The View (like the mHelpBalloon)
     * @param ev The MotionEvent (like a mouse event)
     * @return true if the motion event IS on the view
     * false if not on the view
     */
    boolean within(View v, MotionEvent ev) {
        boolean within = false;
        int mx = (int) ev.getX();
        int my = (int) ev.getY();

        int[] loc = new int[2];
        int wh = v.getHeight();
        int ww = v.getWidth();
        v.getLocationOnScreen(loc);

        int wx = loc[0];
        int wy = loc[1];

        if ((mx >= wx) && (my >= wy)) {
            if ((mx <= (wx + ww)) && (my <= (wy + wh))) {
                within = true;
            }
        }
        return within;
    }

    Activity mCtx;

    ArrowPlacement mArrowPlacement;

    View mBalloon;
    ImageView mArrow;
    TextView mHelpText;
    ImageButton mNextBtn;
    ImageButton mPrevBtn;
    ImageButton mCancelBtn;
    ImageButton mMenuBtn;

    int mWinGravity = Gravity.CENTER;
    View mTargetView;
    Rect mTargetSubRect;
    Rect mTargetOffset;
    View mCover;

    CharSequence mCurText;
    boolean mShowingBalloon;
    boolean mShowingArrow;

    MenuData mMenu = new MenuData();
    View.OnClickListener mOnCancel;
}

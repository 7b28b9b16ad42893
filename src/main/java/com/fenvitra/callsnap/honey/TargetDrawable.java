package com.fenvitra.callsnap.honey;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A drawable placed by its center (x, y), with its own scale, alpha and state, so Tweener can
 * animate it and SliderControl can draw it at that place.
 */
public class TargetDrawable {
    public static final int[] STATE_ACTIVE =
            { android.R.attr.state_enabled, android.R.attr.state_active };
    public static final int[] STATE_INACTIVE =
            { android.R.attr.state_enabled, -android.R.attr.state_active };
    public static final int[] STATE_FOCUSED =
            { android.R.attr.state_enabled, android.R.attr.state_focused };

    final Drawable mDrawable;
    float mX;
    float mY;
    float mScaleX = 1.0f;
    float mScaleY = 1.0f;
    float mAlpha = 1.0f;
    int mWidth;
    int mHeight;

    /**
     * A null drawable gives an invalid target that draws nothing and has size 0. The drawable is
     * copied, so several targets made from one drawable keep their own alpha and state.
     */
    public TargetDrawable(Resources res, Drawable drawable) {
        Drawable d = drawable;
        if (d != null && d.getConstantState() != null) {
            d = d.getConstantState().newDrawable(res);
        }
        mDrawable = d != null ? d.mutate() : null;
        if (mDrawable != null) {
            mWidth = Math.max(0, mDrawable.getIntrinsicWidth());
            mHeight = Math.max(0, mDrawable.getIntrinsicHeight());
        }
        setState(STATE_INACTIVE);
    }

    public void setState(int[] state) {
        if (mDrawable instanceof StateListDrawable) {
            mDrawable.setState(state);
        }
    }

    /**
     * True when the drawable has a look of its own for the state, one that differs from what it
     * shows with no state set. A plain drawable has none.
     */
    public boolean hasState(int[] state) {
        if (!(mDrawable instanceof StateListDrawable)) {
            return false;
        }
        int[] saved = mDrawable.getState();
        mDrawable.setState(state);
        Drawable forState = mDrawable.getCurrent();
        mDrawable.setState(new int[0]);
        Drawable plain = mDrawable.getCurrent();
        mDrawable.setState(saved);
        return forState != plain;
    }

    public boolean isValid() {
        return mDrawable != null;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setScaleX(float x) {
        mScaleX = x;
    }

    public void setScaleY(float y) {
        mScaleY = y;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public float getScaledWidth() {
        return mWidth * mScaleX;
    }

    public void draw(Canvas canvas) {
        if (mDrawable == null || mAlpha <= 0.0f) {
            return;
        }
        canvas.save();
        canvas.translate(mX, mY);
        canvas.scale(mScaleX, mScaleY);
        canvas.translate(-0.5f * mWidth, -0.5f * mHeight);
        mDrawable.setBounds(0, 0, mWidth, mHeight);
        mDrawable.setAlpha(Math.round(Math.min(mAlpha, 1.0f) * 255));
        mDrawable.draw(canvas);
        canvas.restore();
    }
}

package com.fenvitra.callsnap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the focus indicator. Rotating it turns only its content; its own layout stays.
 */
public class RotateLayout extends FrameLayout implements Rotatable {
    int mOrientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation % 360;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // the content turns against the device, so it stays upright for the user
            child.setRotation(-mOrientation);
        }
    }
}

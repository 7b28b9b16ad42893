/*
 * Each show method stores a colour and invalidates the view. onDraw then strokes a rectangular
 * outline in that colour, or draws nothing when the colour is transparent.
 */
package com.fenvitra.callsnap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tap-to-focus frame: white while focusing, green on success, red on failure, empty when
 * cleared.
 */
public class FocusIndicatorView extends View implements FocusIndicator {
    static final int STROKE = 4;

    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int mColor = Color.TRANSPARENT;

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE);
    }

    void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    public void showStart() {
        setColor(Color.WHITE);
    }

    @Override
    public void showSuccess() {
        setColor(Color.GREEN);
    }

    @Override
    public void showFail() {
        setColor(Color.RED);
    }

    @Override
    public void clear() {
        setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColor != Color.TRANSPARENT) {
            mPaint.setColor(mColor);
            // The stroke is centred on the rectangle's edge. Insetting by half its width (2 px of
            // the 4) keeps the whole line inside the view bounds.
            canvas.drawRect(STROKE / 2f, STROKE / 2f, getWidth() - STROKE / 2f, getHeight() - STROKE / 2f, mPaint);
        }
    }
}

/*
 * Holds an integer width and height used for screen and target sizes during camera size selection,
 * with helpers for area, aspect ratio and edge lengths. compare and equals both go by area alone,
 * so 4x3 and 6x2 count as equal.
 */
package com.fenvitra.callsnap.op;

import android.hardware.Camera;

import java.util.Comparator;

public class MySize implements Comparator<MySize> {
    int mWidth;
    int mHeight;

    /**
     * Fractional parts are truncated, so 1620.9 becomes 1620.
     */
    public MySize(float width,float height) {
        mWidth=(int)width;
        mHeight=(int)height;
    }

    public MySize(int width,int height) {
        mWidth=width;
        mHeight=height;
    }

    public MySize(Camera.Size size) {
        mWidth=size.width;
        mHeight=size.height;
    }

    public int compare(MySize lhs,MySize rhs) {
        return lhs.value()-rhs.value();
    }

    public boolean equals(MySize size) {
        return value()==size.value();
    }

    /**
     * Swaps the edges in place and returns this, so the object itself becomes portrait.
     */
    public MySize forcePortrait() {
        if(mWidth>mHeight) {
            int tmp=mWidth;
            mWidth=mHeight;
            mHeight=tmp;
        }
        return this;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getLongerEdge() {
        return mWidth>mHeight?mWidth:mHeight;
    }

    public float getRatio() {
        return ((float)mWidth)/mHeight;
    }

    public int getShorterEdge() {
        return mWidth>mHeight?mHeight:mWidth;
    }

    public int getWidth() {
        return mWidth;
    }

    public String toString() {
        StringBuffer sbuf=new StringBuffer();
        sbuf.append(mWidth);
        sbuf.append("x");
        sbuf.append(mHeight);
        return sbuf.toString();
    }

    public int value() {
        return mWidth*mHeight;
    }
}

package com.fenvitra.callsnap.ui;

/** 
 * An interface which the view may implement, so the view can rotate
 * without changing its layout.
 */
public interface Rotatable {
    /**
     * Rotates the view's content only. The layout is left unchanged.
     */
    public void setOrientation(int orientation);
}

/*
 * Contract for showing a focus attempt's start, its success or failure, and for clearing it.
 */
package com.fenvitra.callsnap.ui;

public interface FocusIndicator {
    public void showStart();
    public void showSuccess();
    public void showFail();
    public void clear();
}

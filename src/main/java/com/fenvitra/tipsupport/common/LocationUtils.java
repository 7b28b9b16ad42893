package com.fenvitra.tipsupport.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

public class LocationUtils {
    /**
     * used to determine the location on screen of any given view. The standard getLocationOnScreen doesn't
     * subtract the top of the window's visible display frame.
     *
     * @param act    the Activity that this view belongs to
     * @param target the view whose screen coordinates are being retrieved
     * @return array containing the (x, y) screen coordinates
     */
    public static int[] getLocationOnScreen(Activity act, View target) {
        Rect rect = new Rect();
        Window win = act.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);

        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        loc[1] = loc[1] - rect.top;
        return loc;
    }

}

/*
 * Returns to a given activity by starting it with clear-top and new-task flags, finishes the
 * caller, and always returns true.
 */
package com.fenvitra.tipsupport.common;

import android.app.Activity;
import android.content.Intent;

public class NavigationUtil {
    public static boolean navigateUp(Activity act, Class claz) {
        Intent it = new Intent(act, claz);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(it);
        act.finish();
        return true;
    }
}

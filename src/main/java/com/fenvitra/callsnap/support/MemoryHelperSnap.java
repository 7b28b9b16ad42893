/*
 * Static helpers that estimate picture memory from a camera size and a user percentage, and that
 * force a garbage collection when free heap gets low.
 */
package com.fenvitra.callsnap.support;

import android.hardware.Camera;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.tipsupport.common.MemoryHelper;

public class MemoryHelperSnap extends MemoryHelper {
    public static final int DEFAULT_MEMORY_PER_PICTURE=40;
    static double mCheckpoint=0;
    // low memory 10MB warning...
    public static final int MEMORY_WARNING_MB=10;

    /**
     * freeMemory() is in bytes, so the limit is turned into bytes before comparing.
     */
    public static void checkForGC(MyApplication app) {
        if ( Runtime.getRuntime().freeMemory()<= MEMORY_WARNING_MB*MB) {
            app.log("LOW MEMORY " + Runtime.getRuntime().freeMemory()/MB + " MB: doing GC");
            System.gc();
            app.log(showAvailableMemory());
        }
    }

    /**
     * Turns the preference percentage into a multiplier, clamping negative values to 0; 25 gives
     * 1.25.
     */
    public static float getPictureIncrease(MyApplication app) {
        int percent=app.getPrefHelper().getMemoryUsagePercentage();
        if ( percent<0) percent=0;
        float add=(percent+100f)/100f;
        return add;
    }

    public static double getPictureMemoryFullUsage(Camera.Size size, float extraFactor) {
        double amount=getPictureMemoryUsage(size)*extraFactor;
        return amount;
    }

    /**
     * Width times height times 8; a 1920x1080 size gives 16,588,800, and with a factor of 1.25 the
     * full usage is 20,736,000.
     */
    public static double getPictureMemoryUsage(Camera.Size size) {
        double expectedTotal = size.width * size.height * 8;
        return expectedTotal;
    }
}

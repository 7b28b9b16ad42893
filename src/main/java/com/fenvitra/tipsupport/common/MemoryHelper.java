/*
 * Reports memory figures for debugging: an estimate of the room left to grow, text snapshots of
 * heap and native use, and the change since a stored checkpoint. The methods share only the static
 * checkpoint, which usage() reads and then overwrites on every call.
 */
package com.fenvitra.tipsupport.common;

import android.os.Debug;
import android.util.Log;

public class MemoryHelper {
    /**
     * Available memory in bytes at the last usage() call; it starts at zero, so the first usage()
     * returns the negative of the current figure.
     */
    static double mCheckpoint = 0.0;
    
    public static double MB = 1024*1024;

    /**
     * Computes max heap minus the heap in use (total minus free) minus native allocations, in
     * bytes; for example max 64 MB, total 20 MB, free 5 MB and native 10 MB give 39 MB.
     */
    public static double getAvailableMemory() {

        double heapSize = Runtime.getRuntime().totalMemory();
        double heapRemaining = Runtime.getRuntime().freeMemory();
        double nativeUsage = Debug.getNativeHeapAllocatedSize();

        // see how much is left for growth
        double memoryAvailable = Runtime.getRuntime().maxMemory() - heapSize + heapRemaining - nativeUsage;
        return memoryAvailable;
    }

    public static String showAvailableMemory() {

        double maxMemory = Runtime.getRuntime().maxMemory();
        double heapSize = Runtime.getRuntime().totalMemory();
        double heapRemaining = Runtime.getRuntime().freeMemory();
        double nativeUsage = Debug.getNativeHeapAllocatedSize();

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("MEMORY: MAX=");
        sbuf.append(maxMemory/MB);
        sbuf.append(", HEAP=");
        sbuf.append(heapSize/MB);
        sbuf.append(", REM=");
        sbuf.append(heapRemaining/MB);
        sbuf.append(", NAT=");
        sbuf.append(nativeUsage/MB);

        return sbuf.toString();
    }

    /**
     * Pss and dirty figures come in KB and are divided by 1024 to get MB, while the COMPUTED
     * figure is logged in raw bytes.
     */
    public static void show() {

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB", memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0,
                memoryInfo.getTotalSharedDirty() / 1024.0));

        sbuf.append("\n MAX MEMORY=");
        sbuf.append(Runtime.getRuntime().maxMemory()/MB);
        sbuf.append(" MB, PSS=");
        sbuf.append(memoryInfo.getTotalPss()/1024.0);
        sbuf.append("\nCOMPUTED=");
        sbuf.append(MemoryHelper.getAvailableMemory());

        Log.d("DEBUG", sbuf.toString());
    }
    
    /**
     * A positive result means available memory dropped by that many bytes since the previous call.
     */
    public static double usage() {
        double cur = MemoryHelper.getAvailableMemory();
        double bytes = mCheckpoint - cur;
        mCheckpoint = cur;
        return bytes;
    }

    public static double usageMB() {
        return usage()/MB;
    }

    public static double availableMB() {
        return getAvailableMemory()/MB;
    }
}

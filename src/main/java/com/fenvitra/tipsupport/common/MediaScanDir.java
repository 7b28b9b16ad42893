package com.fenvitra.tipsupport.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * scans the given file or directory for media files
 * the provided onDone will be called after the scan completes
 */
public class MediaScanDir implements MediaScannerConnection.MediaScannerConnectionClient {
    File mFile;
    MediaScannerConnection mMs;
    OnScanListener mDone;

    public MediaScanDir(Context context, String filename, OnScanListener done) {
        mFile = new File(filename);
        mMs = new MediaScannerConnection(context, this);
        mDone = done;
    }

    public MediaScanDir(Context context, File file, OnScanListener done) {
        mFile = file;
        mMs = new MediaScannerConnection(context, this);
        mDone = done;
    }

    /**
     * Scanning is asynchronous. onDone runs only after onScanCompleted, and the connection is
     * disconnected first.
     */
    public void start() {
        mMs.connect();    // startup scanner -- will call our "onMediaScannerConnected"
    }

    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        mMs.scanFile(mFile.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        mMs.disconnect();
        if (mDone != null) {
            mDone.onDone();
        }
    }

    public interface OnScanListener {
        void onDone();
    }


}

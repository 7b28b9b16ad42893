/*
 * Turns a captured picture into a mutable result bitmap on a background thread, then reports back
 * on the UI thread. With a source bitmap it either crops, rotates and optionally mirrors it
 * through PictureFrame or reuses it as is, and can store a JPEG copy in private storage. Without a
 * source it reloads that stored copy instead. Overlays are then drawn in place, the bitmap is put
 * on the ProcessPictureData and saved internally or externally. mSuccess is written in
 * doInBackground and read in onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package com.fenvitra.callsnap.op;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ProcessPictureTask extends AsyncTask<ProcessPictureData, Void, ProcessPictureData> {

    /**
     * Compile-time switches; with both false the debug copies and the getPadY edge padding are
     * skipped.
     */
    final static Boolean SAVE_STEPS = false;
    final static Boolean CROP_EDGES = false;

    final static String PICTURE_ORIGINAL = "original.jpeg";
    final static String PICTURE_CROPPED = "cropped.jpeg";
    static final String TAG = "CallSnap";

    public interface OnPictureListener {
        public void onComplete(ProcessPictureData data, boolean success);
    }

    boolean mSuccess;
    final MyApplication mApp;
    final OnPictureListener mListener;
    /**
     * One PictureFrame per task, built from the application; it does the crop, mirror and overlay
     * drawing.
     */
    PictureFrame mFrame;


    public ProcessPictureTask(MyApplication app, OnPictureListener listener) {
        this.mApp = app;
        this.mListener = listener;
        this.mFrame = new PictureFrame(app);
    }

    @Override
    @TargetApi(11)
    protected ProcessPictureData doInBackground(ProcessPictureData... data) {
        // Only the first argument is processed; any further ones are ignored.
        ProcessPictureData ppd = data[0];
        Bitmap source = null;
        Bitmap cropped = null;
        // Reset first so any path that fails to produce or save a bitmap reports false.
        mSuccess = false;
        source = ppd.getSourceBitmap();
        
        if (SAVE_STEPS) {
            // debug: keep a copy of the source bitmap
            if (source != null) mApp.saveToExternal(source, PICTURE_ORIGINAL);
        } 

        if (source != null) {

            if (ppd.isCropOkay()) {
                // Horizontal offset is the width times the margin value, truncated by the cast:
                // width 1000 with 0.1 gives 100 pixels.
                int offset_x = (int) (source.getWidth() * ppd.getTopMarginPercent());
                int pad_y = 0;
                if (CROP_EDGES) pad_y = getPadY(source.getWidth(), source.getHeight(), ppd.getPreviewSize());
                cropped = mFrame.crop(source, offset_x, pad_y, ppd.getMinTargetWidth(), ppd.getRotate());
    
                // The source is not used after cropping, so its pixel memory is freed here and
                // only cropped is worked on from now on.
                source.recycle();
                
                if (ppd.isMirror() == true) {
                    cropped = mFrame.mirror(cropped); 
                }
            }
            else {
                // A mutable source becomes the result itself, so it must not be recycled on this
                // branch.
                if (source.isMutable()) cropped = source;
                else { // must convert to mutable bitmap for subsequent drawing actions in the cropped bitmap 
                    cropped = BitmapHelper.convertMutable(mApp, source);
                    source.recycle();
                }
            }
            
            // The stored copy is written at JPEG quality 50 before any overlays are drawn, so a
            // later run without a source reloads the image without overlays. A failed save is only
            // logged; processing continues.
            if (ppd.getPreprocessedFilename() != null) {
                try {
                    FileOutputStream fos = mApp.openFileOutput(ppd.getPreprocessedFilename(), Context.MODE_PRIVATE);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.close();
                }
                catch (Exception ex) {
                    mApp.Err("Failure to save preprocessed image", ex);
                }
            }

            if (SAVE_STEPS) { 
                mApp.saveToExternal(cropped, PICTURE_CROPPED);
            }
        }
        else {
            // no source bitmap: load the preprocessed image from file
            if (ppd.getPreprocessedFilename() != null) {
                try { 
                    FileInputStream is = mApp.openFileInput(ppd.getPreprocessedFilename());
                    // Both branches end with a mutable bitmap, because placeOverlays draws into
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inMutable = true; // decoded bitmaps are immutable by default
                        cropped = BitmapFactory.decodeStream(is, null, opt);
                    } 
                    else {
                        Bitmap immutable = BitmapFactory.decodeStream(is, null, null);  // transform it to be mutable
                        cropped = BitmapHelper.convertMutable(mApp, immutable);
                    }
                    is.close();
                }
                catch (Exception ex) {
                    mApp.Err("ProcessPicture, loading from file", ex);
                    // With cropped null the overlay and save steps are skipped and mSuccess stays
                    // false.
                    cropped = null;
                }
            }
        }


        // have only mutable bitmaps at this point
        if (cropped != null) {
            // Overlays are drawn at the origin directly into the result bitmap, which is why every
            // path above ensures mutability.
            if (ppd.isOverlayOkay()) {
                mFrame.placeOverlays(cropped, 0, 0, ppd.getLocation(), ppd.getSelfie());
            }

            // The result is attached even if the save below fails; listeners tell the cases apart
            // by the success flag.
            ppd.setResultBitmap(cropped);

            if (ppd.getTargetFilename() != null) {
                if (ppd.isSaveTargetToInternal()) {
                    if (BitmapHelper.saveToInternal(mApp, cropped, ppd.getTargetFilename())) {
                        mSuccess = true;
                    }
                }
                else {
                    if (mApp.saveToExternal(cropped, ppd.getTargetFilename())) {
                        mSuccess = true;
                    }
                }
            }
            else {
                mSuccess = true;        // no filename specified: nothing to save
            }
        }

        return ppd;
    }

    /**
     * Half the gap between the shorter side of the picture and the shorter side of the preview,
     * never negative; a null preview gives 0. Picture 1200x1600 with preview 720x1280 gives
     * (1200-720)/2 = 240; a picture smaller than the preview gives 0.
     */
    int getPadY(int pictureWidth, int pictureHeight, MySize previewSize) {
        int pad_y = 0;
        if (previewSize == null) pad_y = 0;
        else {
            int curWidth = pictureWidth < pictureHeight ? pictureWidth : pictureHeight;
            int realWidth = previewSize.mWidth < previewSize.mHeight ? previewSize.mWidth : previewSize.mHeight;

            pad_y = (curWidth - realWidth) / 2; 
            if (pad_y <= 0) pad_y = 0;
        }

        return pad_y;
    }

    /**
     * Runs on the UI thread with the same data object that doInBackground returned.
     */
    @Override
    protected void onPostExecute(ProcessPictureData ppd) {
        // the listener may be absent; skip it then
        if (mListener != null) mListener.onComplete(ppd, mSuccess);
    }
}

/*
 * Carries the inputs and the result of one picture-processing step: the source and selfie bitmaps,
 * the rotation in PictureFrame's Rotate type, mirror, crop and overlay flags, a minimum target
 * width, a top margin percentage and file names. Callers set fields through the setters and read
 * the processed bitmap back through getResultBitmap. Only the result bitmap is released by
 * clearBitmap; the source and selfie bitmaps are left to their owners.
 */
package com.fenvitra.callsnap.op;

import android.graphics.Bitmap;

public class ProcessPictureData {
    String mTargetFilename, mLocation, mPreprocessedFilename;
    /**
     * Defaults to no rotation.
     */
    PictureFrame.Rotate mRotate = PictureFrame.Rotate.RotateNone;
    Bitmap mSelfie, mSourceBitmap, mResultBitmap;
    MySize mPreviewSize;
    /**
     * Cropping and overlays default to on; mirroring, internal saving and the overlay offset
     * default to off.
     */
    boolean mSaveTargetToInternal, mMirror, mOverlayOffset, mCropOkay = true, mApplyOverlays = true;
    int mMinTargetWidth;

    float mTopMarginPercent;

    /**
     * Recycles and clears only the result bitmap, so a second call does nothing and
     * getResultBitmap then returns null.
     */
    public void clearBitmap() {
        if (mResultBitmap != null) {
            mResultBitmap.recycle();
            mResultBitmap = null;
        }
    }

    public String getLocation() {
        return mLocation;
    }

    public int getMinTargetWidth() { return mMinTargetWidth;}

    public String getPreprocessedFilename() {
        return mPreprocessedFilename;
    }

    public MySize getPreviewSize() {
        return mPreviewSize;
    }

    public Bitmap getResultBitmap() {
        return mResultBitmap;
    }

    public PictureFrame.Rotate getRotate() {
        return mRotate;
    }

    public Bitmap getSelfie() {
        return mSelfie;
    }

    public Bitmap getSourceBitmap() {
        return mSourceBitmap;
    }

    public String getTargetFilename() {
        return mTargetFilename;
    }

    public float getTopMarginPercent() {
        return mTopMarginPercent;
    }

    public boolean isCropOkay() {
        return mCropOkay;
    }

    public boolean isMirror() {
        return mMirror;
    }

    public boolean isOverlayOffset() {
        return mOverlayOffset;
    }

    /**
     * Reports mApplyOverlays, which setOverlayOkay writes.
     */
    public boolean isOverlayOkay() {
        return mApplyOverlays;
    }

    public boolean isSaveTargetToInternal() {
        return mSaveTargetToInternal;
    }

    public void setCropOkay(boolean cropOkay) {
        this.mCropOkay = cropOkay;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public void setMinTargetWidth(int min_width) {
        this.mMinTargetWidth = min_width; }

    public void setMirror(boolean mirror) {
        this.mMirror = mirror;
    }

    public void setOverlayOffset(boolean overlayOffset) {
        this.mOverlayOffset = overlayOffset;
    }

    public void setOverlayOkay(boolean overlayOkay) {
        this.mApplyOverlays = overlayOkay;
    }

    public void setPreprocessedFilename(String preprocessedFilename) {
        this.mPreprocessedFilename = preprocessedFilename;
    }

    public void setPreviewSize(MySize previewSize) {
        this.mPreviewSize = previewSize;
    }

    /**
     * Replaces the reference; the bitmap held before is not recycled here.
     */
    public void setResultBitmap(Bitmap resultBitmap) {
        this.mResultBitmap = resultBitmap;
    }

    public void setRotate(PictureFrame.Rotate rotate) {
        this.mRotate = rotate;
    }

    public void setSaveTargetToInternal(boolean saveTargetToInternal) {
        this.mSaveTargetToInternal = saveTargetToInternal;
    }

    /**
     * Stores the bitmap that getSelfie returns.
     */
    public void setSelfieOverlay(Bitmap selfie) {
        this.mSelfie = selfie;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.mSourceBitmap = sourceBitmap;
    }

    public void setTargetFilename(String targetFilename) {
        this.mTargetFilename = targetFilename;
    }

    public void setTopMarginPercent(float topMarginPercent) {
        this.mTopMarginPercent = topMarginPercent;
    }

}

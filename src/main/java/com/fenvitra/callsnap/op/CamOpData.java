/*
 * Holds the camera-specific shared state for an op: the processed bitmap to send, the recorded
 * preprocessed filename, the preview that answers camera and flash queries, and a top margin in
 * pixels.
 */
package com.fenvitra.callsnap.op;

import android.app.Activity;
import android.graphics.Bitmap;

public class CamOpData extends OpData
{
	Bitmap mSendBitmap;
	String mPreprocessedFilename;
	CameraPreview2 mPreview;
	int mTopMargin;

	public CamOpData(Activity act, CameraPreview2 preview)
	{
		super(act);
		mPreview= preview;
	}

	@Override
	public void clearSendInfo()
	{
		super.clearSendInfo();

		// The bitmap is recycled as well as dropped, so one fetched earlier through getSendBitmap
		// must no longer be drawn.
		if (mSendBitmap != null)
		{
			mSendBitmap.recycle();
			mSendBitmap= null;
		}
		mPreprocessedFilename= null;
	}

	public CameraWrapper getCamera()
	{
		return mPreview.getCamera();
	}

	public String getPreprocessedFilename()
	{
		return mPreprocessedFilename;
	}

	public CameraPreview2 getPreview()
	{
		return mPreview;
	}

	public Bitmap getSendBitmap()
	{
		return mSendBitmap;
	}

	/**
	 * Turns the pixel margin into a fraction of the preview's longer edge: 120 on a 1920 edge
	 * gives 0.0625, and a zero edge yields 0.
	 */
	public float getTopMarginAsPercent()
	{
		MySize size= mPreview.getChildComputedSize();
		int len= size.getLongerEdge();
		return len > 0? (float) mTopMargin/len : 0;
	}
	
	public boolean hasFlash()
	{
		return mPreview.hasFlash();
	}

	public boolean isFlashOn()
	{
		return mPreview.isFlashOn();
	}

	public boolean isUseFrontCamera()
	{
		return mPreview.isUseFrontCamera();
	}

	public void setPreprocessedFilename(String filename)
	{
		mPreprocessedFilename= filename;
	}

	public void setSendBitmap(Bitmap bmp)
	{
		// The previous bitmap is recycled before the new one is stored, so it must no longer be in
		// use elsewhere.
		if (mSendBitmap != null)
		{
			mSendBitmap.recycle();
		}
		mSendBitmap= bmp;
	}

	public void setTopMargin(int margin)
	{
		mTopMargin= margin;
	}
}

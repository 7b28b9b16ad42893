/*
 * Base camera operation whose defaults subclasses override: normal frame, preview off, no picture,
 * no action icons, and flash and location allowed. It also gives them shared helpers: a one-shot
 * preview-reset flag, a lookup of the preprocessed picture file, and common handling once a
 * picture send finishes.
 */
package com.fenvitra.callsnap.op;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.SendHelper;

import java.io.File;

public class CamOp extends Op 
{
	protected boolean mResetPreview;
	
	public CamOp(CamOpData data, ICommonListener listener)
	{
		super(data, listener);
	}

	/**
	 * Reading the flag also clears it, so each reset request is reported to one caller only.
	 */
	public boolean chkResetPreview()
	{
		boolean result= false;
		if (mResetPreview)
		{
			mResetPreview= false;
			result= true;
		}

		return result;
	}

	public FrameMode getFrameMode()
	{
		return FrameMode.NORMAL;
	}

	public int getInstructionsResId()
	{
		return 0;
	}

	public int getMessageSize()
	{
		return 0;
	}

	public MySize getPreviewSize()
	{
		return null;
	}
	
	public PreviewStatus getPreviewStatus()
	{
		return PreviewStatus.OFF;
	}

	protected String getPreprocessedFilename()
	{
		return null;
	}
	
	/**
	 * A filename recorded in the shared data wins over the subclass default, and null comes back
	 * when neither provides one.
	 */
	protected File getPreprocessedPictureFile()
	{
		String filename= getCamData().getPreprocessedFilename();
		if (filename == null)
		{
			filename= getPreprocessedFilename();
		}
		return filename != null? getApp().getFileHelper().getPrivateFile(filename) : null;
	}
	
	public Bitmap getPicture()
	{
		return null;
	}
	
	public Bitmap getThumbnail()
	{
		return null;
	}
	
	public int getPictureResId()
	{
		return 0;
	}
	
	public int getLowerLeftResImageId()
	{
		return 0;
	}
	
	public int getLowerRightResImageId()
	{
		return 0;
	}

	public int getActionIdUpperRight()
	{
		return 0;
	}
	
	/**
	 * Follows getPicture, so a subclass that overrides getPicture changes this answer too.
	 */
	public boolean hasPicture()
	{
		return getPicture() != null;
	}
	
	public boolean isFlashOkay()
	{
		return true;
	}
	
	public boolean isLocationOkay()
	{
		return true;
	}
	
	public void onLowMemory()
	{
		// do nothing
	}
	
	public void opActionUpperRight()
	{
		// do nothing
	}

	public void opActionLowerLeft()
	{
		// do nothing
	}

	public void opActionLowerRight()
	{
		// do nothing
	}

	public void rebuildBitmap()
	{
		// do nothing
	}
	
	protected CamOpData getCamData()
	{
		return (CamOpData)mData;
	}

	/**
	 * Any status but FAILED advances the frame selector by one, clears cache files and tells the
	 * listener the item was sent. A failure only logs and shows a long toast, and demoMode is not
	 * read here.
	 */
	protected void sendPictureDone(SendHelper.Status status, boolean demoMode)
	{
		MyApplication app= getApp();
		if (status != SendHelper.Status.FAILED)
		{
			app.incFrameSelector(1);
			app.getFileHelper().clearCacheFiles();
			mCommonListener.onSent();
		}
		else
		{
			MyApplication.Err("Failed to send picture");
			Toast.makeText(app, R.string.send_picture_failure, Toast.LENGTH_LONG).show();
		}
	}

	public enum FrameMode
	{
		UNSET,
		NORMAL,
		OVERLAY
	}

	public enum PreviewStatus
	{
		UNSET,
		GONE,
		ON,
		OFF
	}
}

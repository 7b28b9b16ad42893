/*
 * Captures a selfie. snap takes a picture, onPictureTaken decodes it and runs a ProcessPictureTask
 * that saves to internal storage with overlay off, and onPictureProcessed keeps the full result
 * plus a rounded-rectangle copy that getSelfie returns. While the picture is shown the screen
 * offers retake, cancel and OK; cancel and OK both delete the intermediate files before notifying
 * the listener. Unlike the main camera op it keeps its own bitmaps instead of the shared send
 * bitmap and deletes nothing on retake.
 */
package com.fenvitra.callsnap.op;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import java.io.File;

public class CamOpSelfie extends CamOp implements Camera.PictureCallback 
{
	/**
	 * The full processed result shown for review; cleanup recycles it.
	 */
	Bitmap mPicture;
	/**
	 * A rounded copy of mPicture that callers take through getSelfie.
	 */
	Bitmap mSelfie;
	boolean mPictureValid;
	boolean mShowPicture;
	File mTargetFile;
	OnSelfieListener mListener;

	public CamOpSelfie(CamOpData data, ICommonListener listener)
	{
		super(data, listener);

		deleteIntermediateFiles();
	}
	
	@Override
	public void cleanup()
	{
		deleteIntermediateFiles();
		
		// Only mPicture is recycled here; mSelfie is left as is.
		if (mPicture != null)
		{
			mPicture.recycle();
			mPicture= null;
		}
	}
	
	Bitmap createSelfie(Bitmap source)
	{
		return BitmapHelper.getRoundedRectBitmap(source);
	}
	
	@Override
	public int getActionIdUpperRight()
	{
		return 0;
	}

	@Override
	public FrameMode getFrameMode()
	{
		return mShowPicture? FrameMode.NORMAL : FrameMode.OVERLAY;
	}

	@Override
	public int getInstructionsResId()
	{
		// Instructions appear only after a capture has been decoded.
		return mPictureValid? R.string.selfie_add : 0;
	}

	@Override
	public int getLowerLeftResImageId()
	{
		return R.drawable.selfie_cancel;
	}
	
	@Override
	public int getLowerRightResImageId()
	{
		// The OK button shows only in review mode; 0 hides it.
		return mShowPicture? R.drawable.selfie_ok : 0;
	}
	
	@Override
	public Bitmap getPicture()
	{
		return mShowPicture? mPicture : null;
	}

	@Override
	protected String getPreprocessedFilename()
	{
		return "SelfiePre.jpeg";
	}
	
	@Override
	public PreviewStatus getPreviewStatus()
	{
		return mShowPicture? PreviewStatus.GONE : PreviewStatus.ON;
	}

	public Bitmap getSelfie()
	{
		return mSelfie;
	}
	
	@Override
	public int getSnapBtnText()
	{
		return mShowPicture? R.string.note_retake_selfie : R.string.note_snap;
	}

	@Override
	public int getSnapButtonImage()
	{
		return R.drawable.snap;
	}

	@Override
	public boolean hasSendAction()
	{
		return mShowPicture && isSendButtonVisible();
	}

	@Override
	public boolean isFlashOkay()
	{
		return mShowPicture? false : super.isFlashOkay();
	}

	/**
	 * Called by the processing task, or directly with null data and false when decoding fails. On
	 * success the previous mPicture and mSelfie are replaced without being recycled. In every case
	 * the processing flag is cleared and a preview reset is requested before the listener is told.
	 */
	void onPictureProcessed(ProcessPictureData data, boolean success)
	{
		if (success)
		{
			mPicture= data.getResultBitmap();
			mSelfie= createSelfie(mPicture);

			mShowPicture= true;
		}
		else
		{
			getApp().err("onPictureProcessed(): received FAILURE");
		}

		setProcessing(false);

		mResetPreview= true;	// force preview reset

		if (mListener != null)
		{
			mListener.onProcessed(success);
		}
	}

	@Override
	public void onPictureTaken(byte[] imageBytes, Camera camera)
	{
		Bitmap bitmap= BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		if (bitmap != null)
		{
			ProcessPictureTask task= new ProcessPictureTask(getApp(), new ProcessPictureTask.OnPictureListener()
			{
				@Override
				public void onComplete(ProcessPictureData data, boolean success)
				{
					onPictureProcessed(data, success);
				}
			});

			PictureFrame.Rotate rotate=
					getCamData().isUseFrontCamera() ? PictureFrame.Rotate.Rotate90 :
							PictureFrame.Rotate.Rotate270;

			mPictureValid= true;
			getCamData().setPreprocessedFilename(getPreprocessedFilename());

			ProcessPictureData data = new ProcessPictureData();

			data.setLocation(getApp().getLocHelper().getLocationString());
			data.setTopMarginPercent(getCamData().getTopMarginAsPercent());
			data.setRotate(rotate);
			data.setSourceBitmap(bitmap);
			data.setPreviewSize(getCamData().getPreview().getChildComputedSize());
			data.setPreprocessedFilename(getPreprocessedFilename());
			// Unlike the main camera op there is no selfie overlay, overlay is switched off, and
			// the target is the fixed intermediate name saved to internal storage.
			data.setOverlayOkay(false);
			data.setMirror(getCamData().isUseFrontCamera());
			data.setTargetFilename(getIntermediateTargetFilename());
			data.setSaveTargetToInternal(true);

			task.execute(data);
		}
		else
		{
			onPictureProcessed(null, false);
		}
	}

	String getIntermediateTargetFilename()
	{
		return "SelfiePre.jpeg";
	}

	/**
	 * Removes the preprocessed file through the file helper and the intermediate target through
	 * the application's deleteFile, both by fixed name.
	 */
	void deleteIntermediateFiles()
	{
		File f= getApp().getFileHelper().getPrivateFile(getPreprocessedFilename());
		if (f != null)
		{
			f.delete();
		}

		getApp().deleteFile(getIntermediateTargetFilename());
	}
	
	@Override
	public void opActionLowerLeft()
	{
		// Files are removed before the listener runs, so both cancel and accept leave no
		// intermediates behind.
		deleteIntermediateFiles();
		mListener.onLowerLeftAction();
	}

	@Override
	public void opActionLowerRight()
	{
		deleteIntermediateFiles();
		mListener.onLowerRightAction();
	}

	@Override
	public void rebuildBitmap()
	{
		// Reprocesses the saved file after a capture when nothing is processing, again to the
		// internal intermediate name with overlay off.
		if (mPictureValid && !chkProcessing())
		{
			MyApplication app= getApp();

			File file= getPreprocessedPictureFile();
			if (file.exists())
			{
				ProcessPictureTask task = new ProcessPictureTask(app, new ProcessPictureTask.OnPictureListener()
				{
					@Override
					public void onComplete(ProcessPictureData data, boolean success)
					{
						onPictureProcessed(data, success);
					}
				});

				setProcessing(true);

				ProcessPictureData data = new ProcessPictureData();

				data.setLocation(app.getLocHelper().getLocationString());
				data.setPreprocessedFilename(file.getName());
				data.setTargetFilename(getIntermediateTargetFilename());
				data.setSaveTargetToInternal(true);
				data.setOverlayOkay(false);

				task.execute(data);
			}
		}
	}
	
	public void setListener(OnSelfieListener listener)
	{
		mListener= listener;
	}

	public void setPictureValid(boolean valid)
	{
		mPictureValid= valid;
	}

	public void setShowPicture(boolean show)
	{
		mShowPicture= show;
	}

	@Override
	public void snap()
	{
		// A retake returns to the preview and requests a preview reset; the bitmaps stay until the
		// next result or cleanup.
		if (mShowPicture)
		{
			mShowPicture= false;
			mResetPreview= true;
		}
		else
		{
			takePicture();
		}
	}

	/**
	 * Uses the same guard as the main op: no capture while processing or without a camera, and an
	 * exception clears the flag. The return tells whether a capture is pending.
	 */
	boolean takePicture()
	{
		if (!isProcessing())
		{
			if (getCamData().getCamera() != null)
			{
				setProcessing(true);
				try
				{
					getCamData().getCamera().get().takePicture(getApp().getCameraHelper(), null,
							null, this);
				}
				catch (Exception ex)
				{
					MyApplication.Err(ex);
					setProcessing(false);
				}
			}
		}

		return isProcessing();
	}
	

	public interface OnSelfieListener
	{
		void onProcessed(boolean success);
		void onLowerLeftAction();
		void onLowerRightAction();
	}

}

/*
 * Drives the main photo screen. snap asks the camera for a JPEG, onPictureTaken decodes it and
 * hands it to a background ProcessPictureTask, and onPictureProcessed stores the result as the
 * send bitmap and send file before switching to the picture. mShowPicture flips every UI getter
 * between live preview and review, where the lower-right button becomes send. The target filename
 * is made on first use and kept until preserveCurrentSnapshot media-scans the file, drops the name
 * and bumps the counter, so the next capture gets a fresh name.
 */
package com.fenvitra.callsnap.op;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.SendHelper;
import com.fenvitra.tipsupport.common.MediaScanDir;

import java.io.File;

public class CamOpCamera extends CamOp implements Camera.PictureCallback 
{
	/**
	 * Set once a capture has been decoded; rebuildBitmap only reprocesses while this is true.
	 */
	boolean mPictureValid;
	/**
	 * True while a processed picture is on screen instead of the live preview.
	 */
	boolean mShowPicture;
	String mTargetFilename;
	OnCameraListener mListener;
	int mTakenWidth;                // set from onPictureProcessed; used in stats
	int mTakenHeight;               // set from onPictureProcessed; used in stats
	boolean mUseSelfie;

	public CamOpCamera(CamOpData data, ICommonListener listener)
	{
		super(data, listener);
		// Clears files left from an earlier session before any capture starts.
		cleanup();
	}

	@Override
	public void cleanup()
	{
		File f= getApp().getFileHelper().getPrivateFile(getPreprocessedFilename());
		if (f != null)
		{
			f.delete();
		}

		deleteTargetFile();     // delete the target file as well
	}

	void deleteTargetFile()
	{
		File file= getTargetFile();
		if (file.exists())
		{
			file.delete();
		}
	}

	@Override
	public int getActionIdUpperRight()
	{
		MyApplication app= getApp();
		// The flip icon appears only in preview mode and only when the helper reports more than
		// one camera; 0 means no icon.
		return app.getCameraHelper().hasMultipleCameras() && !mShowPicture? 
				R.drawable.flip
				: 0;
	}

	@Override
	public FrameMode getFrameMode()
	{
		return mShowPicture? FrameMode.NORMAL : FrameMode.OVERLAY;
	}

	@Override
	public int getInstructionsResId()
	{
		int res;
		// The send wording wins in review mode; otherwise the text depends on whether the listener
		// currently holds a selfie to overlay.
		if (hasSendAction())
		{
			res= R.string.send_instruction;
		}
		else if (mListener.getSelfie() != null)
		{
			res= R.string.selfie_hide;
		}
		else
		{
			res= R.string.selfie_add;
		}
		
		return res;
	}

	@Override
	public int getLowerLeftResImageId()
	{
		return R.drawable.spin_gallery;
	}
	
	@Override
	public int getLowerRightResImageId()
	{
		return hasSendAction()? R.drawable.send0 : R.drawable.selfie;
	}
	
	@Override
	public Bitmap getPicture()
	{
		return mShowPicture? getCamData().getSendBitmap() : null;
	}

	@Override
	protected String getPreprocessedFilename()
	{
		return "Picture.jpeg";
	}
	
	@Override
	public PreviewStatus getPreviewStatus()
	{
		return mShowPicture? PreviewStatus.GONE : PreviewStatus.ON;
	}

	@Override
	public int getSnapBtnText()
	{
		return mShowPicture? R.string.note_retake : R.string.note_snap;
	}

	@Override
	public int getSnapButtonImage()
	{
		return R.drawable.snap;
	}

	File getTargetFile()
	{
		return new File(getApp().getFileHelper().getFullPathPicture(getTargetFilename()));
	}
 
	/**
	 * Each call reuses the same name until preserveCurrentSnapshot sets it back to null.
	 */
	String getTargetFilename()                  // create on demand
	{
		if (mTargetFilename == null)
		{
			mTargetFilename= getApp().getFileHelper().genNextTakenFilePicture();
		}
		return mTargetFilename;
	}

	@Override
	public boolean hasSendAction()
	{
		return mShowPicture && isSendButtonVisible();
	}

	public boolean hasTargetFilename()
	{
		return mTargetFilename != null;
	}

	@Override
	public boolean isFlashOkay()
	{
		// Flash is refused while a picture is shown, because in review mode snap discards the
		// picture instead of capturing.
		return mShowPicture? false : super.isFlashOkay();
	}
	
	/**
	 * Runs when processing ends, and also with null data and false when decoding fails. On success
	 * the bitmap replaces the shared send bitmap, the target file is recorded as coming from the
	 * camera, and its size is kept for send stats. In every case the processing flag is cleared
	 * and a preview reset is requested before the listener hears the result.
	 */
	void onPictureProcessed(ProcessPictureData data, boolean success)
	{
		if (success)
		{
			Bitmap bitmap= data.getResultBitmap();
			getCamData().setSendBitmap(bitmap);					// wrap it
			mData.setSendFile(getTargetFile(), OpData.FromWhere.FromCamera);        // store it in the generic OpData
			
			mShowPicture= true;
			mTakenWidth= bitmap.getWidth();
			mTakenHeight= bitmap.getHeight();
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
		// decodeByteArray returns null on undecodable data; the capture then ends as a failure, so
		// the processing flag is cleared and the preview restarts.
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

			// The rotation depends on the lens: the front camera gets Rotate90 and is mirrored,
			// the back camera gets Rotate270.
			PictureFrame.Rotate rotate= getCamData().isUseFrontCamera() ? PictureFrame.Rotate.Rotate90 :
					PictureFrame.Rotate.Rotate270;

			mPictureValid= true;
			// Recording the name in the shared data lets getPreprocessedPictureFile find the file
			// for a later rebuildBitmap.
			getCamData().setPreprocessedFilename(getPreprocessedFilename());

			ProcessPictureData data= new ProcessPictureData();

			data.setLocation(getApp().getLocHelper().getLocationString());
			data.setTopMarginPercent(getCamData().getTopMarginAsPercent());
			data.setRotate(rotate);
			data.setSourceBitmap(bitmap);
			data.setPreviewSize(getCamData().getPreview().getChildComputedSize());
			data.setSelfieOverlay(mListener.getSelfie());
			data.setPreprocessedFilename(getPreprocessedFilename());
			data.setMirror(getCamData().isUseFrontCamera());
			data.setTargetFilename(getTargetFilename());
			// The result goes to the picture path from the file helper rather than internal
			// storage, unlike the selfie op.
			data.setSaveTargetToInternal(false);

			task.execute(data);
		}
		else
		{
			onPictureProcessed(null, false);
		}
	}
	
	@Override
	public void opActionLowerLeft()
	{
		mListener.onLowerLeftAction();
	}

	@Override
	public void opActionLowerRight()
	{
		// With a file ready and no send in progress the button starts a send; otherwise the
		// listener's alternative action runs, matching the selfie icon shown in that case.
		if (hasFileToSend() && !isSending())
		{
			sendQuery();
		}
		else
		{
			mListener.onLowerRightAltAction();
		}
	}

	@Override
	public void opActionUpperRight()
	{
		mListener.onSwitchFacing();
	}
	
	/**
	 * Returns false and does nothing unless there is a file to send and a target name has been
	 * generated. When it proceeds, the file goes to a media scan, the name is forgotten, the
	 * counter is advanced so the next generated name differs, and the send file is marked to be
	 * kept.
	 */
	public boolean preserveCurrentSnapshot(Activity act, MediaScanDir.OnScanListener listener)
	{
		boolean doit= hasFileToSend() && (mTargetFilename != null);
		if (doit)
		{
			File f= getTargetFile();
			MediaScanDir mediaScanDir= new MediaScanDir(act, f, listener);
			mediaScanDir.start();
			mTargetFilename= null;                          // we're done with it

			getApp().getFileHelper().incCounter();       // make sure name *is* a new one
			getCamData().setSendFilePreserve(true);        // don't delete it
		}
		return doit;
	}

	@Override
	public void rebuildBitmap()
	{
		// Reprocesses the saved preprocessed file only after a capture and when chkProcessing
		// reports nothing running. Unlike onPictureTaken it passes no source bitmap, rotation or
		// preview size, only location, file names and the selfie overlay.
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

				// Set before the task starts; onPictureProcessed clears it when the task
				// completes.
				setProcessing(true);

				ProcessPictureData data = new ProcessPictureData();

				data.setLocation(app.getLocHelper().getLocationString());
				data.setPreprocessedFilename(file.getName());
				data.setTargetFilename(getTargetFilename());
				data.setSelfieOverlay(mListener.getSelfie());

				task.execute(data);
			}
		}
	}

	@Override
	protected void sendDone(SendHelper.Status status, boolean demoMode)
	{
		super.sendDone(status, demoMode);
		sendPictureDone(status, demoMode);

		if (status != SendHelper.Status.FAILED)
		{
			String tailname= null;
			// Only gallery picks report their file name tail to tracking; camera shots pass null.
			if (getCamData().getFromWhere() == OpData.FromWhere.FromGallery)       // need to use the gallery name?
			{
				File f= getActiveSendFile();
				tailname= FileHelper.getTail(f.getName());
			}

			// Width and height come from the last processed capture, or stay 0 if none was
			// processed.
			getApp().getTrack().onSendPicture(mTakenWidth, mTakenHeight, demoMode, tailname);
		}
	}

	@Override
	protected void sendStart(Activity act)
	{
		// Preserving the snapshot before a send keeps the sent file from deletion and reserves a
		// fresh name for the next capture.
		preserveCurrentSnapshot(act, null);
	}
	
	public void setListener(OnCameraListener listener)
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
		// In review mode the snap button retakes: it returns to the preview, requests a preview
		// reset and discards the pending send file.
		if (mShowPicture)
		{
			mShowPicture= false;
			mResetPreview= true;

			deleteFileToSend();                                     // discard picture
		}
		else
		{
			takePicture();
		}
	}

	/**
	 * Returns whether a capture is now pending. Nothing happens while already processing or when
	 * the data has no camera, and if takePicture throws, the flag is cleared so a later snap can
	 * try again. The helper serves as the shutter callback and this op as the JPEG callback.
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

	public interface OnCameraListener
	{
		void onProcessed(boolean success);
		void onLowerLeftAction();
		void onLowerRightAltAction();
		void onSwitchFacing();
		Bitmap getSelfie();
	}
}

/*
 * Holds the state of one send operation tied to an Activity: the phone number, the file to send
 * and where it came from, flags for processing, sending, sent and demo mode, and a repeating
 * Timer. clearSendInfo reads the sent, sending and preserve flags to decide whether to delete the
 * file from disk, so those flags must be set before it runs. newTimer replaces any running timer,
 * and stopTimer cancels it.
 */
package com.fenvitra.callsnap.op;

import android.app.Activity;

import com.fenvitra.callsnap.MyApplication;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class OpData {

    public enum FromWhere { FromGallery, FromCamera, FromMic }

	protected final Activity mAct;
	protected final MyApplication mApp;
	protected boolean mSent, mSending, mIsProcessing, mDemoMode;
	protected String mPhoneNumber;
	protected File mSendFile;

	protected boolean mSendFilePreserve;  // means don't delete this file

	protected FromWhere mFrom;

	protected Timer mTimer;
	protected long mTimerStart;


	public OpData(Activity a) {
		mAct = a;
		// The cast requires the application context to be a MyApplication, otherwise a
		// ClassCastException is thrown here.
		mApp = (MyApplication) a.getApplicationContext();
	}
	
	public void clearSendInfo() {
		if ((mSendFile != null) && mSendFile.exists()) {
			// the only time I'll NOT delete is when I was successful or sending, OR if I have explicitly said don't delete
			final boolean deletable;
			// A failed or abandoned send (mSent false, mSending false, preserve false) removes the
			// file; any one of the three flags being true keeps it on disk.
			deletable = (!mSent) && (!mSending) && (!mSendFilePreserve);
			if (deletable) mSendFile.delete();
		}
		// The reference and the preserve flag are reset even when the file is kept, so a preserve
		// request covers only the current file.
		mSendFile = null;
		mSendFilePreserve = false;
	}
	
	public Activity getAct() {
		return mAct;
	}
	public MyApplication getApp() {
		return mApp;
	}
	public FromWhere getFromWhere() {
		return mFrom;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public File getSendFile() {
		return mSendFile;
	}

	public long getTimerStartTime() {
		return mTimerStart;
	}

	public boolean isDemoMode() {
		return mDemoMode;
	}

	public boolean isProcessing() {
		return mIsProcessing;
	}

	public boolean isSendFile(File file) {
		// Returns false while no send file is set; File.equals compares path names, not file
		// contents.
		boolean equal = mSendFile != null && mSendFile.equals(file);
		return equal;
	}

	public boolean isSending() {
		return mSending;
	}
	
	/**
	 * Cancels the previous timer first so only one task repeats; the task first runs after 10 ms
	 * and then every interval ms, and Timer.schedule throws IllegalArgumentException if interval
	 * is not positive.
	 */
	public void newTimer(TimerTask task, int interval) {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Wall-clock start returned by getTimerStartTime, so callers can compute elapsed time.
		mTimerStart = System.currentTimeMillis();
		mTimer = new Timer();
		mTimer.schedule(task, 10, interval);		
	}
	
	public void setDemoMode(boolean demoMode) {
		this.mDemoMode = demoMode;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public void setProcessing(boolean processing) {
		this.mIsProcessing = processing;
	}


	/**
	 * Leaves mSendFilePreserve untouched, so a preserve flag set earlier still applies to the new
	 * file.
	 */
	public void setSendFile(File sendFile, FromWhere from) {
		this.mFrom = from;
		this.mSendFile = sendFile;
	}

	public void setSending(boolean sending) {
		this.mSending = sending;
	}

	public void setSent(boolean sent) {
		this.mSent = sent;
	}

	public void setSendFilePreserve(boolean preserve) {
		this.mSendFilePreserve = preserve;
	}
	
	/**
	 * Calling this with no timer running does nothing.
	 */
	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}		
	}

	public boolean wasSent() {
		return mSent;
	}

}

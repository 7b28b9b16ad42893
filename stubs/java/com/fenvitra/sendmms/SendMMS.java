// A plain stand-in for the device's MMS sender (SendMMS): only the members DirectSend calls.
// This machine has no MMS stack, so every send is reported as failed, and the caller falls back
// to sending through a messaging app.
package com.fenvitra.sendmms;

import android.app.Activity;
import android.content.Intent;

import com.fenvitra.mms.data.WorkingMessage;

public class SendMMS {

	final Activity mAct;
	final WorkingMessage.MessageStatusListener mListener;

	public SendMMS(Activity act, WorkingMessage.MessageStatusListener listener) {
		mAct = act;
		mListener = listener;
	}

	/** Reports the outcome once, on the UI thread. */
	public void sendMMS(Intent intent) {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				mListener.onMessageSendFailed();
			}
		});
	}
}

/*
 * Sends a text or media message to a number by building a share-style intent and handing it to
 * SendMMS, instead of starting an activity. isActivated decides whether this path can be used,
 * based on the API level and a reflection check on PduPersister. init prepares the MMS helper
 * classes with a context. The result reaches the caller's ISendListener in one of two ways:
 * through MyMessageStatusListener when SendMMS reports back, or directly as FAILED when building
 * or handing over the intent throws.
 */
package com.fenvitra.callsnap.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduPersister;
import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.SendHelper;
import com.fenvitra.mms.MmsConfig;
import com.fenvitra.mms.data.Contact;
import com.fenvitra.mms.data.Conversation;
import com.fenvitra.mms.data.WorkingMessage;
import com.fenvitra.mms.layout.LayoutManager;
import com.fenvitra.sendmms.SendMMS;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Sends SMS/MMS messages directly through SendMMS, where the
 * device's MMS classes support it.
 *
 * The result of a send is reported to the given ISendListener.
 */
public class DirectSend implements IDirectSend {
	
	static final String TAG = "CallSnap-Send";
	static final Boolean LOG = MyApplication.LOG;
	
	@Override
	public boolean isActivated() {
		
		boolean willActivate = false;
		
		// Direct sending is not used on API 17 and later
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			if (LOG) MyApplication.Log("DirectSend: Cannot send direct on jellybean+ phones ("+android.os.Build.VERSION.SDK_INT+")");
		} else {
		
			// Check that PduPersister has the persist(GenericPdu, Uri)
			// method needed for sending directly
			try {
				Class<PduPersister> clazz = PduPersister.class;
				Class<?>[] parameters = new Class[] { GenericPdu.class, Uri.class };
				// getMethod throws NoSuchMethodException when there is no public
				// persist(GenericPdu, Uri), so the flag is never set and control lands in the
				// catch below.
				clazz.getMethod("persist", parameters);
				willActivate = true;
			}
			catch (Exception err) {
				if (LOG) {
					MyApplication.Log("DirectSend: Could not send direct because PduPersister does not have necessary method. Methods found:");
					Method[] methodList = PduPersister.class.getMethods();
					// Each public method is logged with its parameter type names; for example, a
					// method foo(int, String) prints "  Method: foo(int,java.lang.String)".
					for (Method m : methodList) {
						
						StringBuffer sbuf = new StringBuffer();
						sbuf.append("  Method: ");
						sbuf.append(m.getName());
						sbuf.append("(");
						boolean first = true;
						for (Class<?> param : m.getParameterTypes()) {
							if (first) { first = false; } else { sbuf.append(","); }
							sbuf.append(param.getName());
						}
						sbuf.append(")");
						MyApplication.Log(sbuf.toString());
					}
				}
			}
		} // VERSION check
		
		return willActivate;
	}

	@Override
	public void init(Context context) {
        Contact.init(context);
        LayoutManager.init(context);
        MmsConfig.init(context);
        Conversation.init(context);
	}

	@Override
	public void send(Activity act, String number, File tmpMedia1, File tmpMedia2, ISendListener sendListener) {

		try {
			// ACTION_SEND_MULTIPLE is chosen only when a second file is given, to match the list
			// extra built below.
			Intent sendIntent = new
		    		Intent((tmpMedia2 != null) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			sendIntent.putExtra("address", number);
			// The body is empty, so the message carries only the attachments.
			sendIntent.putExtra("sms_body", "");

			Uri media = Uri.fromFile(tmpMedia1);

            // The send type is derived from the first file alone and set on the whole intent, so a
            // second file shares it.
            int outputFormat = FileHelper.convertFileExtToOutputFormat(tmpMedia1);
            String sendType = FileHelper.convertOutputFormatToSendMimeType(outputFormat);
            
			// A second file makes a multi-send, which carries a list of streams
			if (tmpMedia2 != null) {
				ArrayList<Uri> medias = new ArrayList<Uri>();
				medias.add(media);
				medias.add(Uri.fromFile(tmpMedia2));
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, medias);
			} else
				sendIntent.putExtra(Intent.EXTRA_STREAM, media);

			// Tell the sending app what type of media it is dealing with
			if (sendType!=null)
				sendIntent.setType(sendType);

			if (LOG)
				MyApplication.Log("DirectSend.send("+number+", "+tmpMedia1.toString()+") SENDTYPE="+sendType);

			// Wraps the caller's listener so that SendMMS callbacks become SENT_DIRECT or FAILED
			// statuses.
			MyMessageStatusListener listener = new MyMessageStatusListener(sendListener);
			SendMMS me = new com.fenvitra.sendmms.SendMMS(act, listener);

			me.sendMMS(sendIntent);
            
			
		} catch (Exception ex) {
			MyApplication.Err("DirectSend2.send()", ex);
			// Any exception while building or handing over the intent is reported as FAILED right
			// away, so the caller still hears back even if SendMMS was never reached.
			sendListener.onSent(SendHelper.Status.FAILED);
		} // try
		if (LOG) MyApplication.Log("DirectSend2: SUCCESS");
	}
	
	@Override
	public void send(Activity act, String number, String msg, ISendListener sendListener) {

		try {
			// Text-only variant: it uses the same address and sms_body extras, with no stream or
			// type, and goes through the same SendMMS path.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra("address", number);
   	        sendIntent.putExtra("sms_body", msg);
   	        
			MyMessageStatusListener listener = new MyMessageStatusListener(sendListener);
			SendMMS me = new com.fenvitra.sendmms.SendMMS(act, listener);
			me.sendMMS(sendIntent);
		} catch (Exception ex) {
			MyApplication.Err("DirectSend", ex);
			sendListener.onSent(SendHelper.Status.FAILED);
		} // try
		if (LOG) MyApplication.Log("DirectSend: SUCCESS");
	}
	
	// Passes the message send result on to the ISendListener
	class MyMessageStatusListener implements WorkingMessage.MessageStatusListener
	{
		/**
		 * The caller's listener; only onMessageSent and onMessageSendFailed forward to it, and
		 * every other callback is ignored.
		 */
		ISendListener mSendListener;
		public MyMessageStatusListener(ISendListener listener) {
			mSendListener = listener;
		}
		
		@Override
		public void onAttachmentChanged() {
		}

		@Override
		public void onAttachmentError(int error) {
		}

		@Override
		public void onMaxPendingMessagesReached() {
		}

		@Override
		public void onMessageSent() {
			mSendListener.onSent(SendHelper.Status.SENT_DIRECT);
		}

		@Override
		public void onMessageSendFailed() {
			mSendListener.onSent(SendHelper.Status.FAILED);
		}

		@Override
		public void onPreMessageSent() {
		}

		@Override
		public void onProtocolChanged(boolean mms) {
		}
		
	} // MyMessageStatusListener
} // DirectSend

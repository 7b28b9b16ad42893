// A plain stand-in for the device's MMS stack (WorkingMessage): only the listener type that
// DirectSend implements.
package com.fenvitra.mms.data;

public class WorkingMessage {

	/** Told what happens to a message while it is being sent. */
	public static interface MessageStatusListener {
		void onAttachmentChanged();

		void onAttachmentError(int error);

		void onMaxPendingMessagesReached();

		void onMessageSent();

		void onMessageSendFailed();

		void onPreMessageSent();

		void onProtocolChanged(boolean mms);
	}
}

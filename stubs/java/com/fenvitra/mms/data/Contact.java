// A plain stand-in for the device's MMS stack (Contact): only the member DirectSend calls. This
// machine has no MMS stack, so there is nothing to set up.
package com.fenvitra.mms.data;

import android.content.Context;

public class Contact {

	/** On a device this sets up the contact cache. */
	public static void init(Context context) {
	}
}

// A plain stand-in for the device's MMS stack (MmsConfig): only the member DirectSend calls. This
// machine has no MMS stack, so there is nothing to set up.
package com.fenvitra.mms;

import android.content.Context;

public class MmsConfig {

	/** On a device this loads the MMS limits. */
	public static void init(Context context) {
	}
}

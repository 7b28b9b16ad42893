// A plain stand-in for the device's MMS stack (LayoutManager): only the member DirectSend calls. This
// machine has no MMS stack, so there is nothing to set up.
package com.fenvitra.mms.layout;

import android.content.Context;

public class LayoutManager {

	/** On a device this sets up the slide layout. */
	public static void init(Context context) {
	}
}

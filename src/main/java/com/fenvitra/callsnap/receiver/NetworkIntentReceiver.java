/*
 * Listens for broadcasts and forwards only the "com.fenvitra.CALLSNAP" action to app.doCallSnap,
 * passing the incoming-number extra. Any other action is only logged when logging is on.
 */
package com.fenvitra.callsnap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvitra.callsnap.MyApplication;

public class NetworkIntentReceiver extends BroadcastReceiver {

    static final String TAG = "CallSnap-IntentReceiver"; 
    static final Boolean LOG = MyApplication.LOG; 
    static final String INTENT_ACTION_CALLSNAP = "com.fenvitra.CALLSNAP";

    @Override 
    public void onReceive(Context context, Intent intent) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        String action = intent.getAction();
        // Null when the extra is absent; it is passed on as is.
        String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (LOG) Log.i(TAG, "NetworkReceiver: received intent="+action+", phoneNumber="+phoneNumber);
        if (INTENT_ACTION_CALLSNAP.equals(action)) {
            // ... react to local broadcast message 
            app.doCallSnap(null, phoneNumber, false);
        }
    }
}

/*
 * Mirrors phone state broadcasts into MyApplication's call state. When the phone starts ringing
 * after an idle or off-hook state, it starts a chain of checks 500 ms apart that opens
 * InCallScreenActivity. The chain runs while the application's call-screen-okay flag stays true.
 * Off-hook and idle broadcasts clear that flag, so the next pending check stops the chain. After
 * the first call, checks run on Timer threads, and mTimer holds the newest one.
 */
package com.fenvitra.callsnap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.activity.InCallScreenActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneReceiver extends BroadcastReceiver {

    static final String TAG = "CallSnap.PhoneReceiver";
    static final Boolean LOG = MyApplication.LOG;
    /**
     * The chain runs counts 0 through 60, so polling lasts about 60 x 500 ms = 30 seconds after
     * ringing.
     */
    static final int LIMIT = 60; // number of checks, one every 500 ms
    /**
     * False, so the hasSmartCalls check is skipped and the incoming-call handling always runs.
     */
    final static Boolean DETECT_HAS_SMARTCALLS = false;

    Timer mTimer;
    MyApplication mApp;

    @Override
    public void onReceive(Context context, Intent intent) { 
        mApp = (MyApplication) context.getApplicationContext();
        if (intent == null || intent.getAction() == null) return;

        mApp.log("PhoneReceiver.IncomingCall " + intent.getAction());
        if (DETECT_HAS_SMARTCALLS && mApp.hasSmartCalls()) {
            if (LOG) Log.i(TAG, "SmartCalls installed : not showing incoming call screen selector");
        }
        else {
            if (android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                if (LOG) Log.i(TAG, "STATE=" + state);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    if (mApp.getPrefHelper().getActive()) {
                        int curState = mApp.getCallState();
                        // prevent the case where the phone rings twice on the one call, only react if 
                        // previous call state was idle or disconnect
                        if (curState == TelephonyManager.CALL_STATE_IDLE || curState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            mApp.log("PhoneReceiver: Setting up period check");
                            // Setting RINGING before the chain starts means a second ringing
                            // broadcast for the same call fails the idle/off-hook test above.
                            mApp.setCallState(TelephonyManager.CALL_STATE_RINGING);
                            mApp.setCallScreenOkay(true);

                            mApp.setCallScreenNormalDelay();
                            // Count 0 only schedules the next check, so the first attempt to show
                            // the screen comes about 500 ms after ringing.
                            periodicCheck(context, phoneNumber, 0);
                        }
                        else {
                            if (LOG) Log.i(TAG, "Call state was not previously IDLE, ignoring ringing state");
                        }
                    }
                    else {
                        if (LOG) Log.i(TAG, "preference inactive");
                    }
                }
                else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    // Clearing the okay flag makes the next pending check log "not okay" and stop
                    // rescheduling.
                    mApp.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                    mApp.setCallScreenOkay(false);

                    mApp.setCallScreenNormalDelay();
                }
                else {  // state IDLE or DISCONNECTED
                    mApp.setCallState(TelephonyManager.CALL_STATE_IDLE);
                    mApp.setCallScreenOkay(false);

                    mApp.setCallScreenNormalDelay();
                }
            }
        }
    }

    /**
     * Each call reschedules itself with count + 1 after 500 ms while the okay flag holds and count
     * is below LIMIT. Because it calls itself from a timer thread, each run replaces mTimer.
     */
    void periodicCheck(final Context context, final String phoneNumber, final int count) {
        // The timer of the previous check has run its one task; cancelling it ends its thread.
        if (mTimer != null)
            mTimer.cancel();
        if (mApp.isCallScreenOkay()) {
            // While the ignore flag is set no screen is shown on that tick, but scheduling below
            // still continues.
            if (mApp.getCallScreenIgnoreNext()) {
                mApp.log("Not showing callscreen: ignore was applied");
                mApp.setCallScreenNormalDelay();
            }
            else if (count > 0) {
                // The active check keeps the activity from being restarted on every tick; if the
                // activity closes while the phone still rings, a later tick opens it again.
                if (!mApp.isCallScreenActive()) {
                    showIncomingCallScreen(context, phoneNumber);
                }
            }
            else { 
                mApp.log("PhoneReceiver starting up...waiting a breathe");
            }

            // Count 59 schedules count 60, and count 60 logs the limit and stops.
            if (count < LIMIT) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        periodicCheck(context, phoneNumber, count + 1);
                    }
                }, 500);
            }
            else {
                mApp.log("PhoneReceiver.PeriodicCheck: LIMIT REACHED " + count);
            }
        }
        else {
            mApp.log("PhoneReceiver.PeriodicCheck: CALL SCREEN NOT OKAY");
        }
    }

    void showIncomingCallScreen(Context context, String phoneNumber) {
        // Checked again because an off-hook or idle broadcast may have cleared the flag since the
        // check that called this.
        if (mApp.isCallScreenOkay()) {
            mApp.log("PhoneReceiver: Showing Incoming Call Screen");
            Intent callScreen = new Intent(context, InCallScreenActivity.class);
            // NEW_TASK is required to start an activity from a receiver. NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the screen out of the back stack and the recents list.
            callScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
            callScreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
            callScreen.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); 
            callScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            callScreen.addFlags(Intent.FLAG_FROM_BACKGROUND);
            // The phone number and a close-when-done flag go to the activity as extras under these
            // keys.
            callScreen.putExtra("close_on_when_phone_done", true);
            callScreen.putExtra("phone_number", phoneNumber);
            context.startActivity(callScreen);
        }
        else {
            mApp.log("PhoneReceiver: NOT-OKAY to show incoming Call Screen");
        }
    }
}

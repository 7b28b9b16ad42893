/*
 * Receives promise alarms: promise_alarm refreshes notifications, reschedules and tells status
 * listeners, and any other action goes to the app's listener, with an error logged when it does
 * not handle it.
 */
package com.fenvitra.gcpromise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PromiseAlarmReceiver extends BroadcastReceiver
	{
	public static final String ACTION_PROMISE_ALARM = "promise_alarm";
	public static final String EXTRA_CALLER_ID = "caller_id";

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();

		PromiseApplication app = PromiseApplication.Instance();
	
		if (ACTION_PROMISE_ALARM.equals(action))
			{
			Notifications.promiseUpdate();
			app.mListener.informStatusListeners();
			}
		else
			{
			// onAlarm returns false for an action it does not handle, which is then reported as
			// unknown.
			if (!app.mListener.onAlarm(intent))
				{
				PromiseApplication.error("Unknown promise alarm action: " + action);
				}
			}
		}
	}

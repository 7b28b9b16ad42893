/*
 * Handles the broadcasts from the notification's call, remind and delete actions. It first closes
 * the notification shade, then picks a branch by action: call cancels the notification, clears the
 * promise's notification state and opens the dialer; remind opens the app's activity with the
 * remind extras; dismiss only clears the promise's notification state. Missing long extras read as
 * 0 from the Bundle.
 */
package com.fenvitra.gcpromise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedList;

public class NotifyRespondReceiver extends BroadcastReceiver
	{
	static final String TAG = "GCPromise";

	@Override
	public void onReceive(Context context, Intent intent)
		{
		PromiseApplication app = PromiseApplication.Instance();

		Bundle data = intent.getExtras();

		// Close the notification bar
		Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(closeDialogs);

		if (Notifications.ACTION_CALL.equals(intent.getAction()))
			{
			String phone = data.getString(Notifications.NOTIFY_PHONE_NUM);
			int notification_id = data.getInt(Notifications.NOTIFY_ID);
			long promiseRowId = data.getLong(Notifications.NOTIFY_PROMISE_ID);

			// Cancelled explicitly using the id carried in the intent, since pressing an action
			// button does not auto-cancel the notification.
			app.getNotificationManager().cancel(notification_id);
			dismissPromise(promiseRowId, app.getDB());
			
			Intent callbackIntent = new Intent();
			callbackIntent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in; the call is not placed until
			// the user confirms.
			callbackIntent.setData(Uri.parse("tel:" + phone));
			callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callbackIntent);
			}
		else if (Notifications.ACTION_REMIND.equals(intent.getAction()))
		{
			long contactId = data.getLong(Notifications.NOTIFY_REMIND_CONTACT_ID);

			// CLEAR_TOP brings an existing instance of the activity forward instead of stacking a
			// new one.
			Intent notifyIntent = new Intent(context.getApplicationContext(), app.mInfo.getActivityClass());
			notifyIntent.putExtra(Notifications.NOTIFY_REMIND, true);
			notifyIntent.putExtra(Notifications.NOTIFY_REMIND_CONTACT_ID, contactId);
			notifyIntent.putExtra(Notifications.NOTIFY_PROMISE_ID, data.getLong(Notifications.NOTIFY_PROMISE_ID));
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.getApplicationContext().startActivity(notifyIntent);
		}
		else if (Notifications.ACTION_DISMISS.equals(intent.getAction()))
			{
			long promiseRowId = data.getLong(Notifications.NOTIFY_PROMISE_ID);
			dismissPromise(promiseRowId, app.getDB());
			}
		}

		void dismissPromise(long promiseRowId, SQLiteDatabase db)
			{
			// Only the first match is used; when the row id finds no promise, as with a missing
			// extra read as 0, the error is only logged.
			LinkedList<Promise>proms = Promise.queryRowId(db, promiseRowId);
			if (proms.size() == 0)
				{
				Log.e(TAG, "Could not find promise with id: " + promiseRowId);
				}
			else
				{
				Promise p = proms.get(0);
				p.clearNotification(db);
				}
			}
}

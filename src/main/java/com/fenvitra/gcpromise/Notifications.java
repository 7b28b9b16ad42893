/*
 * Builds and posts the status-bar notification for one promise line, choosing text, icon, sound,
 * lights and vibration from the line, its promise and the app's preferences. Each line is posted
 * under NOTIFICATION_ID plus an offset, and the highest offset seen is kept so cancel can clear
 * every id used. On API 16 and up a callback line with a promise gets call and remind buttons and
 * a delete intent, all broadcasts that NotifyRespondReceiver handles. promiseUpdate recomputes the
 * notification data and schedules the next alarm.
 */
package com.fenvitra.gcpromise;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenvitra.tipsupport.ui.BitmapHelper;

public class Notifications
	{
	public static final String NOTIFY_ID = "id";
	public static final String NOTIFY_PHONE_NUM = "phone";
	public static final String NOTIFY_PROMISE_ID = "notify_promise";
	public static final String NOTIFY_REMIND = "notify_remind";
	public static final String NOTIFY_REMIND_CONTACT_ID = "contact_id";

	/**
	 * Base id; adding the offset gives each line its own notification, so lines at offsets 0 and 2
	 * use ids 34377590 and 34377592.
	 */
	final static int NOTIFICATION_ID = 34377590;

	final static String ACTION_CALL = "com.fenvitra.gcpromise.callback";
	final static String ACTION_REMIND = "com.fenvitra.gcpromise.remind";
	final static String ACTION_DISMISS = "com.fenvitra.gcpromise.dismiss";
	
	/**
	 * Grows as lines are posted and is never lowered, so cancel walks every id from the base up to
	 * the highest offset used.
	 */
	static int mMaxOffset = 0;
	static boolean mFirstTime = true;
	public final static int REASON_PULSE = -1;

	/************************************************************************/

	static void promiseNotify(PromiseNotify.INotifyLine line, int offset)
		{
		if (offset > mMaxOffset) mMaxOffset = offset;

		PromiseApplication promiseApp = PromiseApplication.Instance();
		Context ctx = promiseApp.mCtx;
		// Posting again with the same offset replaces the notification shown under that id.
		int id = NOTIFICATION_ID + offset;

		CharSequence tickerText = line.getMessage();

		CharSequence contentTitle = ctx.getString(R.string.app_name);
		CharSequence contentText = tickerText;

		long sysTime = line.getTime();

		// The PendingIntent to launch our activity if the user selects this notification bring to foreground
		Intent activityIntent = new Intent(ctx, promiseApp.mInfo.getActivityClass());
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is shared by every line, so FLAG_UPDATE_CURRENT reuses one PendingIntent
		// for opening the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,0,activityIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		// Create the Notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		builder.setContentText(contentText)
				.setContentTitle(contentTitle)
				.setWhen(sysTime)
				.setContentIntent(contentIntent)
				.setTicker(tickerText)
				.setNumber(line.getCount());

		PromiseType type = line.getPromiseType();

		if (type.getSmallIconRes() != 0)
			builder.setSmallIcon(type.getSmallIconRes());

		Bitmap icon = null;
		Promise promise = line.getPromise();
		// Icon order: the promise's drawable resource, then its image file made into a rounded
		// rectangle, then the type's large icon; a file that fails to decode falls through to the
		// type icon.
		if (promise != null)
			{
			if (promise.getImageResId() != 0) // set from resource
				{
				icon = BitmapFactory.decodeResource(ctx.getResources(), promise.getImageResId());
				}
			else if (promise.getImageFilename() != null)
				{
				icon = BitmapFactory.decodeFile(promise.getImageFilename());
				if (icon != null)
					{
					icon = BitmapHelper.getRoundedRectBitmap(icon);
					}
				}
			}

		if (icon == null)
			{
			if (type.getLargeIconRes() != 0)
				{
				icon = BitmapFactory.decodeResource(ctx.getResources(), type.getLargeIconRes());
				}
			}

		if (icon != null)
			builder.setLargeIcon(icon);

		Uri sound = promiseApp.getNotificationUri();

		// Falls back to the bundled notification sound when no notification URI is set.
		if (sound == null) sound = promiseApp.getRingtoneRawResId(R.raw.notification_sound);

		if (sound != null)
			{
			// When isCCActive is true the sound is always set; otherwise only a promise that is
			// not silent gets it, so a silent promise or a null promise plays no sound.
			if (promiseApp.mInfo.isCCActive())
				{
				builder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
				}
			else
				{
				if (promise != null && !promise.isSilent())
					{
					builder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
					}
				}
			}

		if (Build.VERSION.SDK_INT >= 16)
			{
			if (line.isCallback() && promise != null)
				{
				// The notification id is the request code, so each line shown has its own
				// PendingIntents, and a line posted again under its id carries its new extras.
				int requestID = id;

				// Each action names this app's package, so only its own receiver gets the number.
				Intent callbackIntent = new Intent(ACTION_CALL);
				callbackIntent.setPackage(ctx.getPackageName());
				callbackIntent.putExtra(NOTIFY_PHONE_NUM, promise.getPhoneNumber());
				callbackIntent.putExtra(NOTIFY_ID, id);
				callbackIntent.putExtra(NOTIFY_PROMISE_ID, promise.getRowId());
				PendingIntent pendingCallbackIntent = PendingIntent.getBroadcast(ctx, requestID, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent remindIntent = new Intent(ACTION_REMIND);
				remindIntent.setPackage(ctx.getPackageName());
				remindIntent.putExtra(NOTIFY_REMIND, true);
				remindIntent.putExtra(NOTIFY_REMIND_CONTACT_ID, promise.getContactId());
				remindIntent.putExtra(NOTIFY_PROMISE_ID, promise.getRowId());
				// The three broadcasts share requestID but have different actions, so they stay
				// separate PendingIntents.
				PendingIntent pendingRemindIntent = PendingIntent.getBroadcast(ctx, requestID, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.addAction(R.drawable.act_call_normal, ctx.getString(R.string.notif_call), pendingCallbackIntent);
				builder.addAction(R.drawable.act_remind_again_normal, ctx.getString(R.string.remind), pendingRemindIntent);


				Intent delIntent = new Intent(ACTION_DISMISS);
				delIntent.setPackage(ctx.getPackageName());
				delIntent.putExtra(NOTIFY_PROMISE_ID, promise.getRowId());

				PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(ctx, requestID, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setDeleteIntent(pendingDeleteIntent);
				builder.setPriority(Notification.PRIORITY_MAX);
				}
			}


		Notification note = builder.build();
		// Assigned after build: auto-cancel removes the notification when tapped, and lights
		// always use the default.
		note.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		note.defaults = Notification.DEFAULT_LIGHTS;

		if (PromiseApplication.HAS_VIBRATE_PREF)
			{
			// The vibrate preference defaults to true when it has never been set.
			if (promiseApp.mInfo.getPref().getPrefBoolean(PromiseApplication.PREF_VIBRATE_ENABLE, true))
				{
				note.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
		else
			{
			note.defaults |= Notification.DEFAULT_VIBRATE;
			}

		note.audioStreamType = AudioManager.STREAM_NOTIFICATION;

		// Default sound is used only when no sound URI was found; otherwise it is cleared, so a
		// silent promise with a URI stays silent.
		if (sound == null)
			{
			note.defaults |= Notification.DEFAULT_SOUND;
			}
		else
			{
			note.defaults &= ~Notification.DEFAULT_SOUND;
			}

		// The noise time is recorded before posting, so it is set even if notify then throws.
		promiseApp.mInfo.setLastNotificationNoise(System.currentTimeMillis());
		try
			{
			PromiseApplication.log("NOTIFY " + note.toString());
			promiseApp.getNotificationManager().notify(id, note);
			}
		catch (Exception ex)
			{
			PromiseApplication.error(ex.getMessage());
			}
		}

	/************************************************************************/

	public static void promiseUpdate()
		{
		PromiseApplication app = PromiseApplication.Instance();

		PromiseNotify info = app.getPromiseInfo();
		// update runs before scheduleAlarm so the alarm is set from the refreshed data.
		info.update();
		info.scheduleAlarm();
		}

	/************************************************************************/

	public static void cancel(PromiseApplication app)
		{
		// Cancels every id from the base up to base plus mMaxOffset.
		for (int offset = 0; offset <= mMaxOffset; offset++)
			{
			app.getNotificationManager().cancel(NOTIFICATION_ID + offset);
			}
		}
	}

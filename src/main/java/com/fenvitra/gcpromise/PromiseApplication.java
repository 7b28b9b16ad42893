/*
 * Holds the shared state of the promise feature and routes promise creation, alarm scheduling and
 * a preference hook through it. The constructor stores a context and an InfoProvider and publishes
 * itself as the static instance that Instance() returns. onCreate must run before the alarm or
 * notification getters are used, because it fills those managers. The creation methods resolve a
 * contact id through the provider, falling back to a phone lookup, then write the promise to the
 * provider's database and report the id back. Alarms are broadcasts to PromiseAlarmReceiver, with
 * one pending intent per action.
 */
package com.fenvitra.gcpromise;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.Log;

import com.fenvitra.gcpromise.Promise.CreationFlag;
import com.fenvitra.tipsupport.common.ContactQueryHelper;
import com.fenvitra.tipsupport.common.PrefSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

public class PromiseApplication
{
  /**
   * While this is false, onPrefCreate adds no preference to the category.
   */
  public static final Boolean HAS_VIBRATE_PREF = false;

  public static final String TAG = "GCPromise";
  /**
   * While false, log() discards its text; error() writes in every case.
   */
  public static final boolean LOG = false;
  public static final String PREF_NOTIFICATION_RINGTONE = "pref_notification_ringtone";
  public static final String PREF_NOTIFICATION_INTERVAL = "pref_notification_interval";
  public static final String PREF_AUTO_DISMISS = "pref_auto_dismiss";
  public static final String PREF_VIBRATE_ENABLE = "pref_vibrate_enable";
  /**
   * Kept as a string so it can also serve as the preference default; getPrefNotificationInterval
   * parses both the same way.
   */
  public static final String DEFAULT_INTERVAL = "30";

  public static void error(String text)
  {
    Log.e(TAG, Thread.currentThread().getName() + ": " + text);
  }

  public static void log(String text)
  {
    if (LOG)
      Log.d(TAG, Thread.currentThread().getName() + ": " + text);
  }

  /**
   * Returns the most recently constructed object, or null if none has been built yet.
   */
  public static PromiseApplication Instance()
  {
    return mInstance;
  }

  /**
   * Each construction overwrites this, so only the newest instance is reachable through
   * Instance().
   */
  static PromiseApplication mInstance;

  public static interface PromiseListener
  {
    boolean onAlarm(Intent intent);

    void usingContact(long contactid);

    void informStatusListeners();
  }

  /**
   * The creation methods treat a negative checkId result as "no contact", and they call usingId
   * only for ids of zero or more.
   */
  public static interface InfoProvider
  {
    SQLiteDatabase getDB();

    Class getActivityClass();

    boolean isCallSnapActive();

    boolean isCCActive();

    long checkId(long real_contactid, String phone);

    void usingId(long contactid);

    String getPrefFilename();

    PrefSupport getPref();

    boolean isDisplayCountOfUnviewedOnly();

    boolean isNotificationNoiseOkay();

    void setLastNotificationNoise(long tsinmillis);
  }

  public PromiseApplication(Context ctx, InfoProvider provider)
  {
    mCtx = ctx;
    mInfo = provider;
    mInstance = this;
  }
  final InfoProvider mInfo;
  /**
   * getType returns the first match, so a type registered twice is shadowed by its earlier entry.
   */
  ArrayList<PromiseType> mTypes = new ArrayList<PromiseType>();
  final Context mCtx;
  NotificationManager mNotificationManager;
  AlarmManager mAlarmManager;
  Uri mRingtone;
  PromiseListener mListener;
  /**
   * Created in onCreate. The vibrate preference listener posts to it, so onCreate must run before
   * that preference can change.
   */
  Handler mHandler;

  /**
   * The no-argument Handler constructor binds to the looper of the thread that calls onCreate.
   * Messages other than MSG_UPDATE_NOTIFICATION are ignored.
   */
  static class MyHandler extends Handler
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case MSG_UPDATE_NOTIFICATION:
        Notifications.promiseUpdate();
        break;
      }
    }
  }

  public Uri getRingtoneRawResId(int res_id)
  {
    return Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + res_id);
  }

  public Promise createPromise(long rawContactId, String phone, PromiseType type)
  {
    long ts = System.currentTimeMillis();

    // Default flags for contact-based creation, stamped with the current time.
    return createPromise(rawContactId, phone, type, ts, EnumSet.of(CreationFlag.SET_REMIND_AGAIN, CreationFlag.NEW_PROMISE, CreationFlag.SET_INITIAL_CREATE));
  }

  public Promise createPromise(long rawContactId, String phone, PromiseType type, EnumSet<CreationFlag> flags)
  {
    long ts = System.currentTimeMillis();

    return createPromise(rawContactId, phone, type, ts, flags);
  }

  public Promise createPromise(long rawContactId, String phone, PromiseType type, long ts, EnumSet<CreationFlag> flags)
  {
    SQLiteDatabase db = mInfo.getDB();

    // Resolution order: the provider first checks the given raw id. If that yields nothing and a
    // phone is present, the best matching contact is looked up and checked again. For example,
    // with rawContactId -1, a lookup that returns 42 leads to checkId(42, phone).
    long id = mInfo.checkId(rawContactId, phone);

    if (!TextUtils.isEmpty(phone) && id < 0)
    {
      id = ContactQueryHelper.GetBestContactIdFromPhoneNumber(mCtx, phone);

      if (id > -1)
      {
        id = mInfo.checkId(id, phone);
      }
    }

    Promise promise = Promise.createPromise(db, id, phone, ts, type.getType(), flags);

    // The contact is reported as used only when a promise came back and a real id was resolved.
    if (promise != null && id >= 0)
    {
      mInfo.usingId(id);
    }

    return promise;
  }

  public Promise createPromise(String phone, long ts, PromiseType type, EnumSet<CreationFlag> flags)
  {
    // A raw id of -1 leaves contact resolution entirely to checkId and the phone lookup.
    return createPromise(-1, phone, type, ts, flags);
  }

  public void createPromise(String phone, PromiseType type)
  {
    // A null phone returns silently here, whereas the Promise-returning overloads pass it on.
    if (phone == null)
      return;

    long ts = System.currentTimeMillis();

    // Phone-only creation sets SET_EXTRA_ALARM where the contact path sets SET_REMIND_AGAIN.
    Promise promise = createPromise(-1, phone, type, ts, EnumSet.of(CreationFlag.SET_EXTRA_ALARM, CreationFlag.NEW_PROMISE, CreationFlag.SET_INITIAL_CREATE));
    // Notifications are refreshed only for a promise with a positive row id.
    if (promise != null && promise.getRowId() > 0)
    {
      Notifications.promiseUpdate();
    }
  }

  public void createPromise(String phone, String event_type)
  {
    // An unregistered event type is logged, and nothing is created.
    PromiseType type = getType(event_type);
    if (type == null)
      Log.e(TAG, "ERROR cannot create promise, unregistered event type=" + event_type);
    else
      createPromise(phone, type);
  }

  /**
   * Inserts through the content provider at TIPPromises.CONTENT_URI instead of writing the
   * database directly. Any exception is logged and swallowed, so callers get no failure signal.
   */
  public void createPromiseThroughProvider(Context ctx, String phone, String event_type)
  {
    if (phone == null)
      return;

    try
    {
      ContentValues values = new ContentValues();
      values.put("phone", phone);
      values.put("post", true);
      values.put("event_type", event_type);
      ctx.getContentResolver().insert(TIPPromises.CONTENT_URI, values);
    } catch (Exception ex)
    {
      // getMessage may be null, which Log.e refuses, so it is logged as "null".
      Log.e(TAG, String.valueOf(ex.getMessage()));
    }
  }

  public void createSnapPromise(Context ctx, String phone, PromiseType type, File image)
  {
    if (phone == null)
      return;

    long ts = System.currentTimeMillis();

    // Snap promises are SILENT and omit SET_INITIAL_CREATE.
    Promise promise = createSnapPromise(-1, phone, type, ts, EnumSet.of(CreationFlag.SET_EXTRA_ALARM, CreationFlag.NEW_PROMISE, CreationFlag.SILENT), image);
    if (promise != null && promise.getRowId() > 0)
    {
      Notifications.promiseUpdate();
    }
  }

  public Promise createSnapPromise(long rawContactId, String phone, PromiseType type, long ts, EnumSet<CreationFlag> flags, File image)
  {
    SQLiteDatabase db = mInfo.getDB();

    long id = mInfo.checkId(rawContactId, phone);

    if (!TextUtils.isEmpty(phone) && id < 0)
    {
      id = ContactQueryHelper.GetBestContactIdFromPhoneNumber(mCtx, phone);

      if (id > -1)
      {
        id = mInfo.checkId(id, phone);
      }
    }

    // Like the usingId check below, the image branch allows for a null promise (neither a phone
    // nor a contact id without NEW_PROMISE).
    Promise promise = Promise.createPromise(db, id, phone, ts, type.getType(), flags);
    if (promise != null && image != null)
    {
      String imageString = image.toString();
      promise.setImage(imageString);
      // gallery snaps map to a bundled drawable of the same base name
      if (imageString.contains("GallerySnap"))
      {
        // Worked example: ".../GallerySnap-sms_beach-promise.png" becomes
        // ".../transparent_beach-promise.png". The substring from "transparent_" up to "-promise"
        // is then "transparent_beach", which is looked up as a drawable name. The path is expected
        // to hold "-promise" after the prefix.
        String fixString = imageString.replace("GallerySnap-sms_", "transparent_");
        int start = fixString.lastIndexOf("transparent_");
        int end = fixString.lastIndexOf("-promise");
        String targetImage = fixString.substring(start, end);
        // getIdentifier returns 0 when no drawable has that name, and that 0 is what gets stored.
        int drawableImageId = mCtx.getResources().getIdentifier(targetImage, "drawable", mCtx.getPackageName());
        promise.setImage(drawableImageId);
      }
      // A single update persists whichever image was set last: the path, or the drawable id for
      // gallery snaps.
      promise.update(mInfo.getDB());
    }

    if (promise != null && id >= 0)
    {
      mInfo.usingId(id);
    }

    return promise;
  }

  public Context getContext()
  {
    return mCtx;
  }

  public AlarmManager getAlarmManager()
  {
    return mAlarmManager;
  }

  public NotificationManager getNotificationManager()
  {
    return mNotificationManager;
  }

  public PromiseNotify getPromiseInfo()
  {
    return new PromiseNotify(this);
  }

  /**
   * Order: clear the shown notifications, mark the page visited, recompute, then reschedule the
   * next alarm from the fresh state.
   */
  public void promisesPageUpdate()
  {
    Notifications.cancel(this);
    PromiseNotify pinfo = getPromiseInfo();
    pinfo.visitedPage();
    pinfo.update();
    pinfo.scheduleAlarm();
  }

  /**
   * Until this runs, getAlarmManager and getNotificationManager return null, and the alarm methods
   * would fail.
   */
  public void onCreate()
  {
    {
      mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
      mAlarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
    }

    mHandler = new MyHandler();
  }

  public void onPrefCreate(PreferenceActivity act, PreferenceCategory prefCat, Context theme)
  {
    if (HAS_VIBRATE_PREF)
    {
      CheckBoxPreference vibratePref = new CheckBoxPreference(theme);
      vibratePref.setKey(PREF_VIBRATE_ENABLE);
      vibratePref.setTitle(R.string.vibrate_enable_title);
      vibratePref.setSummary(R.string.vibrate_enable_summary);
      vibratePref.setDefaultValue(true);
      vibratePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          // The refresh runs after this callback returns true and the preference stores the value,
          // once the handler processes the message.
          mHandler.sendEmptyMessage(MSG_UPDATE_NOTIFICATION);
          return true;
        }
      });
      prefCat.addPreference(vibratePref);
    }
  }

  static final int MSG_UPDATE_NOTIFICATION = 0;

  public PromiseType getType(String type)
  {
    for (PromiseType ptype : mTypes)
      if (ptype.mType.equals(type))
        return ptype;
    return null;
  }

  public boolean hasType(String type)
  {
    for (PromiseType ptype : mTypes)
      if (ptype.mType.equals(type))
        return true;
    return false;
  }

  public void registerType(PromiseType type)
  {
    mTypes.add(type);
  }

  public ArrayList<PromiseType> getTypes()
  {
    return mTypes;
  }

  public int getPrefNotificationInterval()
  {
    String val = DEFAULT_INTERVAL;

    // While CallSnap is active, the stored preference is ignored and 30 is used.
    if (PromiseApplication.Instance().mInfo.isCallSnapActive())
      val = DEFAULT_INTERVAL;
    else
      val = mInfo.getPref().getPrefString(PREF_NOTIFICATION_INTERVAL, val);

    // A stored value of "15" gives 15. A non-numeric stored string makes parseInt throw
    // NumberFormatException.
    int interval = Integer.parseInt(val);

    return interval;
  }

  public PromiseType getPrimaryType(Promise promise)
  {
    return getPrimaryType(promise.mCounts);
  }

  public PromiseType getPrimaryType(ArrayList<Count> counts)
  {
    // Maps the primary count's type string back to a registered type. The result is null when
    // there is no primary count or its type is not registered.
    Count primary = Count.getPrimaryCount(counts);
    if (primary != null)
      return getType(primary.getType());

    return null;
  }

  public void usingContactId(long contactid)
  {
    if (mListener != null)
      mListener.usingContact(contactid);
  }

  public SQLiteDatabase getDB()
  {
    return mInfo.getDB();
  }

  String getPrefFilename()
  {
    return mInfo.getPrefFilename();
  }

  public void setRingtone(Uri uri)
  {
    mRingtone = uri;
  }

  public void setRingtoneRawResId(int res_id)
  {
    setRingtone(getRingtoneRawResId(res_id));
  }

  public void setListener(PromiseListener listener)
  {
    mListener = listener;
  }

  public Uri getNotificationUri()
  {
    return mRingtone;
  }

  public void scheduledPromiseAlarmCancel()
  {
    scheduledAlarmCancel(PromiseAlarmReceiver.ACTION_PROMISE_ALARM);
  }

  public void scheduledAlarmCancel(String action)
  {
    Intent intent = new Intent(mCtx, PromiseAlarmReceiver.class);
    intent.setAction(action);

    // Intent matching ignores extras, so this cancels the alarm that scheduleAlarmAt set for this
    // action whatever caller_id it carried.
    PendingIntent pintent = PendingIntent.getBroadcast(mCtx, 0, intent, 0);
    getAlarmManager().cancel(pintent);
  }

  public void schedulePromiseAlarm()
  {
    PromiseNotify pinfo = getPromiseInfo();
    pinfo.scheduleAlarm();
  }

  public void schedulePromiseAlarm(long when)
  {
    scheduleAlarmAt(PromiseAlarmReceiver.ACTION_PROMISE_ALARM, when, 0);
  }

  public void scheduleAlarmAt(String action, long when, long caller_id)
  {
    Intent intent = new Intent(mCtx, PromiseAlarmReceiver.class);
    intent.setAction(action);
    // A caller_id of 0 means no caller, so no extra is attached.
    if (caller_id != 0)
      intent.putExtra(PromiseAlarmReceiver.EXTRA_CALLER_ID, caller_id);

    // The same action and request code always resolve to one PendingIntent. A new alarm for an
    // action therefore replaces the pending one, and FLAG_UPDATE_CURRENT gives it this call's
    // caller_id, or none.
    PendingIntent pintent = PendingIntent.getBroadcast(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
    getAlarmManager().set(AlarmManager.RTC_WAKEUP, when, pintent);
  }

  public void scheduleAlarmIn(String action, long delay, long caller_id)
  {
    long when = System.currentTimeMillis(); // now
    // For example, a delay of 60000 schedules the alarm one minute after now.
    when = when + delay;

    scheduleAlarmAt(action, when, caller_id);
  }

  public void dbCreate(SQLiteDatabase db)
  {
    // The promise table is created before the count table.
    Promise.create(db);
    Count.create(db);
  }

  public void dbReset(SQLiteDatabase db)
  {
    // Only promises are deleted here; the count table is left as is.
    Promise.deleteAll(db);
  }

  public void dbUpgrade(SQLiteDatabase db)
  {
    Promise.upgrade(db);
  }

}

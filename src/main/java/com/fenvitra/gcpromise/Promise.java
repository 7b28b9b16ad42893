package com.fenvitra.gcpromise;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.fenvitra.tipsupport.common.ContactQueryHelper;
import com.fenvitra.tipsupport.common.PhoneUtils;
import com.fenvitra.tipsupport.common.TimeUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;

@TargetApi(5)
public class Promise {
	/**
	 * Options used when creating or updating a promise
	 *
	 */
	public enum CreationFlag {
		SEPARATE_OUT,
		SET_REMIND_AGAIN,
		SET_EXTRA_ALARM,
		NEW_PROMISE,
		SET_INITIAL_CREATE,
		SILENT
	}
	
	// used to count all the different combinations of things that
	// "counts" against your promises.

	ArrayList<Count> mCounts = new ArrayList<Count>();
	
	// table name
	static final String TABLE_PROMISES = "promises_v4";

	// table fields
	static final String KEY_IMAGE_FILENAME = "image_filename";
	static final String KEY_IMAGE_RES_ID = "image_resid";	
	static final String KEY_CONTACTID = "contactid";
	static final String KEY_ROWID = "_id";			// master key for promises
	static final String KEY_LAST_CREATED_TIME = "created_time";
	static final String KEY_NOTIFICATION_TIME = "notification_time";	// when to annoy
	static final String KEY_FLAGS = "flags";		// see flags for meaning
	static final String KEY_PHONE = "phone";
	
	static final String TABLE_CREATE = "create table " + TABLE_PROMISES + 
			" (" + 
			KEY_ROWID + " integer primary key autoincrement" + 
			", " + KEY_CONTACTID + " integer default -1" + 
			", " + KEY_PHONE + " text not null" +			
			", " + KEY_IMAGE_FILENAME + " text not null" + 
			", " + KEY_IMAGE_RES_ID + " integer default 0" + 
			", " + KEY_LAST_CREATED_TIME + " integer not null" + 
			", " + KEY_NOTIFICATION_TIME + " integer default 0 not null" +
			", " + KEY_FLAGS + " integer default 0" +
			")";

	// flag bitmasks
	static final long FLAG_REMIND_AGAIN = (1 << 0);		/// highlight this guy at some point in the future
	static final long FLAG_INITIAL_CREATE = (1 << 1);	/// this is the initial creation of this time
	static final long FLAG_HAS_EXTRA_NOTIFY = (1 << 2);	/// Extra notification will occur
	static final long FLAG_DID_NOTIFY = (1 << 3);			/// User has been notified from the android message bar.
	static final long FLAG_DID_EXTRA_NOTIFY = (1 << 4);	/// Extra notification has occurred
	static final long FLAG_VIEWED = (1 << 5);				/// This contact has been viewed
	static final long FLAG_SILENT = (1 << 6);				/// This is a silent promise which will not annoy
	
	// logging specific 
	static final boolean LOG = false; 
	static final String TAG = "GCPromise";
	
	/** creates the tables to store the item */
	static void create(SQLiteDatabase db) throws SQLException
	{
		db.execSQL(TABLE_CREATE);
	}

	/**
	 * Creates a promise, if it already exists, will just update the promise
	 * @param db
	 * @param contactId
	 * @param phone
	 * @param timeNow
	 * @param type
	 * @return the created or updated promise, or null if there is neither a contact id nor a phone number
	 */
	static Promise createPromise(SQLiteDatabase db, long contactId, String phone, long timeNow, String type,
			EnumSet<CreationFlag> flags)
	{
		// The phone is trimmed before lookup and storage, so stored numbers and query arguments
		// use the same form.
		phone = PhoneUtils.TrimPhoneNumber(phone);
		
		LinkedList<Promise> promises = null;
		Promise p = null;
		
		// When NEW_PROMISE is set, no lookup is done, so a fresh row is always inserted even if
		// the contact or phone already has promises. Without NEW_PROMISE, a contact id of zero or
		// more takes priority over the phone number, and when neither is present the method
		// returns null.
		if (!flags.contains(CreationFlag.NEW_PROMISE)) {
			if (contactId >= 0)
				promises = query(db, contactId);
			else if (!TextUtils.isEmpty(phone))
				promises = query(db, phone);
			else
				return null;
			
			// With SEPARATE_OUT, only an existing promise that already counts this type gets
			// incremented. Otherwise a new row is created, which keeps each type in its own
			// promise.
			if (flags.contains(CreationFlag.SEPARATE_OUT))
				promises = filterByType(promises, type);
			
			// Only the first match is reused. When a contact or phone has several rows, the rest
			// are left untouched.
			if (promises != null && promises.size() > 0)
				p = promises.get(0);
		}	
		
		// if we have a promise already, then just increment the count
		if (p != null) {
			// The in-memory count is raised first so that updateCount writes the new value. For a
			// type this promise has not had before, inc adds a new Count carrying this promise's
			// row id.
			p.inc(type, timeNow);
			p.updateCount(db);
			// just set the flags
			p.handleNotificationFlag(flags);
			// write the promise back
			p.update(db);
		}
		else {
			p = new Promise(contactId, phone, timeNow, type);
			// The notification fields must be set before insert(), because insert() writes them
			// into the new row.
			p.handleNotificationFlag(flags);
			p.insert(db);
		}

		return p; 	
	}
	
	/**
	 * Delete ALL promises with the given contact ID
	 * @param db
	 * @param contactId
	 * @return number of rows deleted
	 */
	public static int delete(SQLiteDatabase db, long contactId)
	{
		Cursor cursor = db.query(TABLE_PROMISES, null, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) }, null, null, null);
		int col = cursor.getColumnIndex(KEY_ROWID);
		int numdeleted = 0;
		
		// clean out all the counts for all the promises
		while (cursor.moveToNext()) {
			long promiseid = cursor.getLong(col);

			numdeleted += Count.delete(db, promiseid);
		}
		
		cursor.close();
		// Only the promise rows are counted here; their count rows were already added in the loop
		// above.
		numdeleted += db.delete(TABLE_PROMISES, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) });
		return numdeleted;
	}
	
	/**
	 * Delete all promises with the given phone number
	 * @param db
	 * @param phone
	 * @return number of rows deleted
	 */
	public static int delete(SQLiteDatabase db, String phone)
	{
		phone = PhoneUtils.TrimPhoneNumber(phone);		
		
		// The query uses the trimmed number, because stored phones are trimmed when they are
		// created.
		Cursor cursor = db.query(TABLE_PROMISES, null, KEY_PHONE + "=?", new String [] { phone }, null, null, null);
		int col = cursor.getColumnIndex(KEY_ROWID);
		int numdeleted = 0;
		
		// clean out all the counts for all the promises
		while (cursor.moveToNext()) {
			long promiseid = cursor.getLong(col);

			numdeleted += Count.delete(db, promiseid);
		}
		
		cursor.close();
		numdeleted += db.delete(TABLE_PROMISES, KEY_PHONE + "=?", new String [] { phone });
		return numdeleted;
	}

	/**
	 * Delete all promises out of the db
	 * @param db
	 */
	public static void deleteAll(SQLiteDatabase db)
	{
		// Both tables are emptied. setPromises calls this inside its transaction, so a failure
		// there rolls this back as well.
		db.delete(TABLE_PROMISES, null, null);
		Count.deleteAll(db);
	}
	
	static void destroyTable(SQLiteDatabase db)
	{
		// Any exception is reported rather than thrown. If the drop fails, the count table is left
		// as it was.
		try {
			db.delete(Promise.TABLE_PROMISES, null, null);
			db.execSQL("DROP TABLE IF EXISTS " + Promise.TABLE_PROMISES);
			Count.destroyTable(db);
		}
		catch (Exception ex)
		{
			PromiseApplication.error(ex.getMessage());
		}
		
	}
	
	/**
	 * Filters out all promises which have the given type.
	 * @param promises Get these from query()
	 * @param type
	 * @return all promises that don't have the given type
	 */
	public static LinkedList<Promise> filterByNotType(LinkedList<Promise> promises, String type)
	{
		LinkedList<Promise> filtered = new LinkedList<Promise>();
		
		for (Promise promise : promises)
		{
			if (!promise.hasType(type))
				filtered.add(promise);
		}
		return filtered;
	}
	
	/**
	 * Filters out all promises which don't have any the given types.
	 * @param promises Get these from query()
	 * @param types Array of the types you want
	 * @return list of promises that have any of the types specified
	 */
	public static LinkedList<Promise> filterByType(LinkedList<Promise> promises, ArrayList<String> types)
	{
		LinkedList<Promise> filtered = new LinkedList<Promise>();
		
		for (Promise promise : promises)
		{
			if (promise.hasType(types))
				filtered.add(promise);
		}
		
		return filtered;
	}
	
	/**
	 * Filters all the promises that have the given type
	 * @param promises Get these from query();
	 * @param type The type that the promise must have
	 * @return all promises that have the given type
	 */
	public static LinkedList<Promise> filterByType(LinkedList<Promise> promises, String type)
	{
		LinkedList<Promise> filtered = new LinkedList<Promise>();
		
		for (Promise promise : promises)
		{
			if (promise.hasType(type))
				filtered.add(promise);
		}
		
		return filtered;
	}
	
	/**
	 * Checks for a true on a flag given the bool that we want to set
	 * @param set true if trying to set the value, false if want a 0
	 * @param flag the bit to set
	 */
	static long flagIsSet(boolean set, long flag) { return (set ? flag : 0); }
	
	/**
	 * Checks a flag set to see if the given flag is set
	 * @param flags flag set
	 * @param flag the flag to test
	 * @return true if the flag was set, false if not
	 */
	static boolean flagWasSet(long flags, long flag) { return (flags & flag) == flag; }
	
	static long genNextNotificationTime()
	{
		// The interval is measured from the current time, not from the stored notification time.
		return getNextNotificationTime(PromiseApplication.Instance(), System.currentTimeMillis());
	}
		
	/**
	 * Gets the last created promise for a given contact id
	 * @param db
	 * @param contactId
	 * @return last time created or -1 if doesn't exist
	 */
	public static long getLastCreatedForContact(SQLiteDatabase db, long contactId)
	{
		// Rows are sorted newest first, so the first row holds the most recent creation time.
		Cursor cursor = db.query(Promise.TABLE_PROMISES, null, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) }, null, null, KEY_LAST_CREATED_TIME + " DESC");
		long ret = -1;
		
		if (cursor.moveToFirst())
			ret = cursor.getLong(cursor.getColumnIndex(KEY_LAST_CREATED_TIME));
		
		cursor.close();
		return ret;		
	}
	
	static long getNextNotificationTime(PromiseApplication app, long time)
	{
		int delayInMinutes = app.getPrefNotificationInterval();
		// The preference is in minutes and is converted to milliseconds here. For example, 15
		// minutes becomes 15 * 60 * 1000 = 900000 ms.
		long delayInMilli = (delayInMinutes * 60 * 1000);
		long t = time + delayInMilli;
		// Integer division truncates toward zero, so a positive time is rounded down to a whole
		// multiple of 10000 ms. For example, 1234567 ms plus a 5 minute delay (300000 ms) gives
		// 1534567, which becomes 1530000.
		t /= 10000;		// round down to a multiple of 10 seconds
		t *= 10000;
		
		return t;
	}
	
	public static String getNotificationTimeString(Context ctx, long time)
	{
		String format;
		if (DateFormat.is24HourFormat(ctx))
			format = "HH:mm";
		else
			format = "hh:mm a";
		
		SimpleDateFormat fmt = new SimpleDateFormat(format);

		return fmt.format(new Date(time));
	}
		
	public static Cursor getPromisesSorted(SQLiteDatabase db)
	{
		StringBuilder orderBy = new StringBuilder(50);
		orderBy.append(KEY_LAST_CREATED_TIME).append(" DESC");
		
		Cursor all = db.query(Promise.TABLE_PROMISES, null, null, null, null, null, orderBy.toString());
		return all; 
	}
	
	/**
	 * Checks whether there are promises and all of them were created no later than dateCreated
	 * @param db
	 * @param contactId
	 * @param phone
	 * @param dateCreated
	 * @return false if there are no promises or any was created after dateCreated
	 */
	public static boolean hasAllPromisesBefore(SQLiteDatabase db, long contactId, String phone, Date dateCreated)
	{
		// This starts false so that having no rows returns false. The first row created after
		// dateCreated ends the loop with false.
		boolean all = false;
		Cursor cursor;
		String [] cols = { KEY_CONTACTID, KEY_PHONE, KEY_LAST_CREATED_TIME };
		
		// The contact id is used when it is zero or more. Otherwise the phone is matched as given,
		// without trimming.
		if (contactId >= 0)
			cursor = db.query(TABLE_PROMISES, cols, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) }, null, null, KEY_LAST_CREATED_TIME + " DESC");
		else
			cursor = db.query(TABLE_PROMISES, cols, KEY_PHONE + "=?", new String [] { phone }, null, null, KEY_LAST_CREATED_TIME + " DESC");
	
		while (cursor.moveToNext()) {
			long time = cursor.getLong(cursor.getColumnIndex(KEY_LAST_CREATED_TIME));
			if (time > dateCreated.getTime()) {
				all = false;
				break;
			}
			all = true;
		}
		
		cursor.close();
		return all;
	}
	
	/**
	 * Does this contact have a promise in the db?
	 * @param db
	 * @param contactId
	 * @param phone used when contactId can't do any queries (pass -1)
	 * @return true if has promise(s)
	 */
	public static boolean hasPromiseForContact(SQLiteDatabase db, long contactId, String phone)
	{
		Cursor cursor;
		String [] cols = { KEY_ROWID };
		long rowid;
		
		boolean ret = false;
		
		// Only the first matching row's counts are checked. A promise row whose counts are all
		// zero does not count as having a promise.
		if (contactId >= 0) {
			cursor = db.query(TABLE_PROMISES, cols, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) }, null, null, null);
		
			if (cursor.moveToFirst()) {
				rowid = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
				ret = (Count.count(db, rowid) > 0);
			}
			
			cursor.close();
		}
		
		// When the contact id finds no counted promise, the phone number is tried as a fallback. A
		// null phone skips this step.
		if (!ret && phone != null) {
			
			phone = PhoneUtils.TrimPhoneNumber(phone);
			cursor = db.query(TABLE_PROMISES, cols, KEY_PHONE + "=?", new String [] { phone }, null, null, null);
			
			if (cursor.moveToFirst()) {
				rowid = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
				ret = (Count.count(db, rowid) > 0);
			}
			
			cursor.close();
		}
		
		return ret;
	}
	
	/**
	 * Query all promises by most recent first
	 * @return all promises
	 */
	public static LinkedList<Promise> query(SQLiteDatabase db)
	{
		StringBuilder orderBy = new StringBuilder(50);
		orderBy.append(KEY_LAST_CREATED_TIME).append(" DESC");
		Cursor cursor = db.query(Promise.TABLE_PROMISES, null, null, null, null, null, orderBy.toString());
		LinkedList<Promise> query = query(db, cursor);

		cursor.close();
		return query;
	}
	
	static LinkedList<Promise> query(SQLiteDatabase db, Cursor cursor)
	{
		LinkedList<Promise> promises = new LinkedList<Promise>();		
		int colImageFilename = cursor.getColumnIndex(KEY_IMAGE_FILENAME);
		int colImageRes = cursor.getColumnIndex(KEY_IMAGE_RES_ID);
		int colRowId = cursor.getColumnIndex(KEY_ROWID);
		int colContactId = cursor.getColumnIndex(KEY_CONTACTID);
		int colPhone = cursor.getColumnIndex(KEY_PHONE);
		int colLastDate = cursor.getColumnIndex(KEY_LAST_CREATED_TIME);
		int colNotificationTime = cursor.getColumnIndex(KEY_NOTIFICATION_TIME);
		int colFlags = cursor.getColumnIndex(KEY_FLAGS);
		
		while (cursor.moveToNext()) {
			Promise promise = new Promise();
			
			promise.mId = cursor.getLong(colRowId);
			promise.mPhoneNumber = cursor.getString(colPhone);
			promise.mImageFilename = cursor.getString(colImageFilename);
			promise.mImageResId = cursor.getInt(colImageRes);
			promise.mContactId = cursor.getLong(colContactId);
			promise.mLastCreated = cursor.getLong(colLastDate);
			promise.mNotificationTime = cursor.getLong(colNotificationTime);
			promise.flagParse(cursor.getLong(colFlags));
			
			// now load in all the counts
			promise.mCounts = Count.query(db, promise.mId);

			promise.mCountTotal = promise.computeCountTotal();
			promises.add(promise);
		}

		return promises;
	}
	
	/**
	 * Query for the promises for the device id
	 * @param db
	 * @param contactId
	 * @return promises for the contact, empty if there are none
	 */
	public static LinkedList<Promise> query(SQLiteDatabase db, long contactId)
	{
		Cursor cursor;
		cursor = db.query(TABLE_PROMISES, null, KEY_CONTACTID + "=?", new String [] { Long.toString(contactId) }, null, null, null);
		LinkedList<Promise> query = query(db, cursor);
		cursor.close();
		return query;
	}
	
	/**
	 * Query promises by contactid and then phone
	 * @param db
	 * @param contactId use -1 if none
	 * @param phone
	 */
	public static LinkedList<Promise> query(SQLiteDatabase db, long contactId, String phone)
	{
		LinkedList<Promise> promises = null;
		
		if (contactId >= 0)
			promises = query(db, contactId);
		
		// When the contact id finds nothing, or is negative, the lookup falls back to the phone
		// number.
		if (promises == null || promises.size() == 0)
			promises = query(db, phone);
		
		return promises;
	}
	
	/**
	 * Query for the promises for the phone #
	 * @param db
	 * @param phone format is all numbers and no +'s
	 * @return promises for the phone, empty if there are none
	 */
	static LinkedList<Promise> query(SQLiteDatabase db, String phone)
	{
		Cursor cursor = db.query(TABLE_PROMISES, null, KEY_PHONE + "=?", new String [] { phone }, null, null, null);
		LinkedList<Promise> query = query(db, cursor);
		cursor.close();
		return query;
	}
	
	/**
	 * Grab the first promise for the number
	 * @param db
	 * @param phone
	 * @return the first promise or null if there is none
	 */
	static Promise queryForMissedCall(SQLiteDatabase db, String phone)
	{
		Cursor cursor = db.query(TABLE_PROMISES, null, KEY_PHONE + "=?", new String [] { phone }, null, null, null);
		LinkedList<Promise> query = query(db, cursor);
		cursor.close();		
		
		Promise promise = null;
		
		if (query.size() > 0)
			promise = query.get(0);
		
		return promise;
	}
	
	/**
	 * Queries the promise with the given row id
	 * @param db
	 * @param promiseid
	 * @return the matching promises, empty if not found
	 */
	public static LinkedList<Promise> queryRowId(SQLiteDatabase db, long promiseid)
	{
		Cursor cursor = db.query(TABLE_PROMISES, null, KEY_ROWID + "=?", new String [] { Long.toString(promiseid) }, null, null, null);
		LinkedList<Promise> query = query(db, cursor);
		cursor.close();
		return query;
	}
	
	/**
	 * Deletes all current promises and add the given ones in
	 * @param collection
	 */
	public static void setPromises(SQLiteDatabase db, ArrayList<Promise> collection)
	{
		try {
			// The delete and all the inserts run in one transaction. Any exception is reported and
			// the transaction ends without being marked successful, so all changes are rolled
			// back.
			db.beginTransaction();
			deleteAll(db);
			
			for (Promise p : collection) {
				ContentValues values = new ContentValues();
				values.put(KEY_PHONE, p.mPhoneNumber);
				values.put(KEY_IMAGE_FILENAME, p.mImageFilename);
				values.put(KEY_IMAGE_RES_ID, p.mImageResId);
				values.put(KEY_CONTACTID, p.mContactId);
				values.put(KEY_LAST_CREATED_TIME, p.mLastCreated);
				values.put(KEY_NOTIFICATION_TIME, p.mNotificationTime);
				values.put(KEY_FLAGS, p.flagBuild());
				// mId takes the new row id so that the inserted counts belong to this promise.
				p.mId = db.insert(TABLE_PROMISES, null, values);
				
				for (Count c : p.mCounts) {
					c.insert(db, p.mId);
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			PromiseApplication.error(ex.getMessage());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Attempts to upgrade from V3 to V4
	 * @param db
	 * @throws SQLException
	 */
	static void upgrade(SQLiteDatabase db) throws SQLException
	{
		try {
			// The V3 rows are read into memory before the old table is dropped; they are
			// re-inserted into the new table. An error partway through is only logged and is not
			// rethrown.
			LinkedList<PromiseV3> promises = PromiseV3.query(db);

			PromiseV3.destroyTable(db);
			create(db);
			
			Count.deleteAll(db);
			
			for (PromiseV3 p : promises)
				new Promise(p).insert(db);
		}
		catch (Exception ex) {
			Log.e("GCPromise.UPGRADE", ex.getMessage());
		}
	}

	public Promise(){}
	
	/**
	 * Used when inserts a new promise into the database
	 * @param contactId
	 * @param phone
	 * @param dateCreated
	 * @param type
	 */
	Promise(long contactId, String phone, long dateCreated, String type)
	{
		mContactId = contactId;
		mPhoneNumber = phone;
		mLastCreated = dateCreated;
		// A new promise starts with one count of the given type. Its notification time and silent
		// flag keep their default values of zero and false.
		mCountTotal = 1;

		mCounts.add(new Count(type));
		mRemindAgain = false;
		mInitialCreate = false;
		mHasExtraNotify = false;
		mDidNotify = false;
		mDidExtraNotify = false;
		mViewed = false;
	}
	
	/**
	 * Used when building the one from the legacy version (V3)
	 * @param old
	 */
	Promise(PromiseV3 old)
	{
		// The counts list is taken from the old object directly, not copied. The count total is
		// not recomputed.
		mCounts = old.mCounts;
		mContactId = old.mContactId;
		mLastCreated = old.mLastCreated;
		mNotificationTime = old.mNotificationTime;
		mPhoneNumber = old.mPhoneNumber;
		mName = old.mName;

		mRemindAgain = old.mHighlight;
		mInitialCreate = false;
		mHasExtraNotify = old.mHasExtraNotify;
		mDidNotify = old.mDidNotify;
		mDidExtraNotify = old.mDidExtraNotify;
		mViewed = old.mViewed;
	}
	
	/**
	 * Used when inserts a new promise into the database
	 * @param phone
	 * @param dateCreated
	 * @param type
	 */
	Promise(String phone, long dateCreated, String type)
	{
		mContactId = -1;
		mPhoneNumber = phone;
		mLastCreated = dateCreated;
		mCountTotal = 1;
		
		mCounts.add(new Count(type));
		mRemindAgain = false;
		mInitialCreate = false;
		mHasExtraNotify = false;
		mDidNotify = false;
		mDidExtraNotify = false;
		mViewed = false;
	}
	
	public void clearNotification(SQLiteDatabase db)
	{
		// Clearing sets the time to 0, which isNotificationTimeInFuture and getExtraAlarmTime
		// treat as no notification. Only the time and flag columns are written.
		setNotificationTime(0);
		setExtraNotify(false);
		setInitialCreate(false);
		setViewed(true);
		updateNotification(db);
	}
	
	/**
	 * Sums up all the different counts for this promise
	 * @return count total
	 */
	int computeCountTotal()
	{
		int total = 0;
		
		for (Count c : mCounts)
			total += c.getCount();
		
		return total;
	}

	public int delete(SQLiteDatabase db)
	{
		// remove this promise's counts and then its row
		int ret = Count.delete(db, mId);
		ret += db.delete(TABLE_PROMISES, Promise.KEY_ROWID + "=?", new String [] { Long.toString(mId) });
		return ret;
	}
	
	public boolean didExtraNotify() { return mDidExtraNotify; }

	public boolean didNotify() { return mDidNotify; }
	
	void fillName(Context context)
	{
		String [] peopleProjection = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.HAS_PHONE_NUMBER,
		};
		
		try {
			Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, peopleProjection, ContactsContract.Contacts._ID + "=?", new String [] { Long.toString(mContactId) }, null);
			
			if (cursor.moveToNext()) {
				mName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// see if we need to pull the phone number as well
				if (TextUtils.isEmpty(mPhoneNumber)) {
					// HAS_PHONE_NUMBER is read as text and parsed. A parse failure lands in the
					// catch block and leaves mName as already set.
					if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						// get the phone number
						mPhoneNumber = ContactQueryHelper.GetPhoneNumberFromContactId(context, mContactId, true);
					}
				}
			}
			
			cursor.close();			
		}
		catch (Exception ex) {
			PromiseApplication.error("fillName():" + ex.getMessage());
		}
	}
	
	/**
	 * Build a bit set for the flag
	 * @return bit set flag
	 */
	long flagBuild()
	{
		// These bits must stay in step with flagParse and the FLAG_ constants, because the stored
		// flags column depends on them.
		return
				flagIsSet(mRemindAgain, FLAG_REMIND_AGAIN) |
				flagIsSet(mInitialCreate, FLAG_INITIAL_CREATE) |
				flagIsSet(mHasExtraNotify, FLAG_HAS_EXTRA_NOTIFY) |
				flagIsSet(mDidExtraNotify, FLAG_DID_EXTRA_NOTIFY) |
				flagIsSet(mDidNotify, FLAG_DID_NOTIFY) |
				flagIsSet(mViewed, FLAG_VIEWED) |
				flagIsSet(mSilent, FLAG_SILENT)
				;
	}

	/**
	 * Parse a bitset flag into instance vars
	 * @param flag
	 */
	void flagParse(long flag)
	{
		mRemindAgain = flagWasSet(flag, FLAG_REMIND_AGAIN);
		mInitialCreate = flagWasSet(flag, FLAG_INITIAL_CREATE);
		mHasExtraNotify = flagWasSet(flag, FLAG_HAS_EXTRA_NOTIFY);
		mDidExtraNotify = flagWasSet(flag, FLAG_DID_EXTRA_NOTIFY);
		mDidNotify = flagWasSet(flag, FLAG_DID_NOTIFY);
		mViewed = flagWasSet(flag, FLAG_VIEWED);
		mSilent = flagWasSet(flag, FLAG_SILENT);
	}
	
	public long getContactId() { return mContactId; }
	
	/**
	 * Attempts to get the contact id if -1 is set on the intialization
	 * @param ctx
	 * @return contactid or -1 if not found
	 */
	public long getContactId(Context ctx)
	{
		// The result is cached in mContactId, so the lookup runs only while the id is still -1.
		if (mContactId == -1 && !TextUtils.isEmpty(mPhoneNumber))
			mContactId = ContactQueryHelper.GetBestContactIdFromPhoneNumber(ctx,  mPhoneNumber);

		return mContactId;
	}
	
	public int getCount()
	{
		return mCountTotal;
	}
	
	public int getCount(PromiseType type)
	{
		return getCount(type.getType());
	}
	
	public int getCount(String type) {
		int cnt = 0;
		Count c = null;
		
		c = Count.getCount(mCounts, type);

		if (c != null)
			cnt = c.getCount();
		
		return cnt;
	}
	
	public long getExtraAlarmTime(PromiseApplication app)
	{
		long alarmTime = 0;

		// A zero notification time means there is no pending notification, so no extra alarm is
		// set.
		if (mNotificationTime != 0 && hasExtraNotify())
			alarmTime = getNextNotificationTime(app);

		return alarmTime;
	}
	
	public String getImageFilename()
	{
		return mImageFilename;
	}
	
	public int getImageResId()
	{
		return mImageResId;
	}
	
	public long getLastCreated()
	{
		return mLastCreated;
	}
	
	public String getName(Context context)
	{
		if (mName == null) {
			if (mContactId == -1 && !TextUtils.isEmpty(mPhoneNumber))
				mContactId = ContactQueryHelper.GetBestContactIdFromPhoneNumber(context,  mPhoneNumber);
			
			if (mContactId > -1) {
				fillName(context);
				
				// A stored contact id that no longer gives a name is replaced with a fresh lookup
				// by phone number.
				if (mName == null) {
					// the stored contact id gave no name, so look the
					// contact up again by phone number
					mContactId = ContactQueryHelper.GetBestContactIdFromPhoneNumber(context, mPhoneNumber);
					fillName(context);
				}
				
			}
		}
		
		return mName;
	}

	public long getNextNotificationTime(PromiseApplication app)
	{
		return getNextNotificationTime(app, mNotificationTime);
	}
	
	public long getNotificationTime()
	{
		return mNotificationTime;
	}

	public String getNotificationTimeString(Context ctx)
	{
		return getNotificationTimeString(ctx, mNotificationTime);
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	/** get the row id */
	public long getRowId()
	{
		return mId;
	}
	
	/**
	 * Gets a details for the contact, ie name if exists or phone #
	 */
	public String getWhom(Context ctx) {
		String details = getName(ctx);

		if (details == null)
			details = mPhoneNumber;
		
		return details;
	}
	
	/**
	 * Sets the data for notification flags
	 * @param whichFlags
	 */
	void handleNotificationFlag(EnumSet<CreationFlag> whichFlags)
	{
		// Without SET_REMIND_AGAIN, the time is set to now as a placeholder. mDidNotify is always
		// cleared, whichever flags are given.
		if (whichFlags.contains(CreationFlag.SET_REMIND_AGAIN))
			mNotificationTime = genNextNotificationTime();
		else
			// set the time, it will be overwritten later
			mNotificationTime = System.currentTimeMillis();
		
		// reset the "did notify" flag so we'll notify again
		mDidNotify = false;
		
		// reset them
		if (whichFlags.contains(CreationFlag.SET_EXTRA_ALARM)) {
			mHasExtraNotify = true;
			mDidExtraNotify = false;
		}
		
		if (whichFlags.contains(CreationFlag.SET_REMIND_AGAIN))
			mRemindAgain = true;
		
		if (whichFlags.contains(CreationFlag.SET_INITIAL_CREATE))
			mInitialCreate = true;
		
		if (whichFlags.contains(CreationFlag.SILENT))
			mSilent = true;
	}
	
	public boolean hasExtraNotify() { return mHasExtraNotify; }
	
	boolean hasMultipleTypes() { return Count.hasMultipleTypes(mCounts); }
	
	boolean hasName() { return (mName != null && !TextUtils.isEmpty(mName)); }
	
	/**
	 * Does the promise have any of the given types
	 * @param types
	 * @return true if it has any of them
	 */
	boolean hasType(ArrayList<String> types)
	{
		for (String type : types) {
			if (getCount(type) > 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Does the promise have the given type
	 * @param type
	 * @return true if its count for the type is above zero
	 */
	boolean hasType(String type) { return getCount(type) > 0; }
	
	/**
	 * Increment the promise
	 * @param type
	 * @param dateCreated
	 */
	void inc(String type, long dateCreated)
	{
		// The total is raised by one for both new and existing types, so it stays equal to
		// computeCountTotal.
		mCountTotal += 1;
		mLastCreated = dateCreated;
		
		Count c = Count.getCount(mCounts, type);
		
		if (c != null)
			c.inc();
		else
			mCounts.add(new Count(type, mId));
	}

	/**
	 * Adds a new entry to the database
	 */
	public void insert(SQLiteDatabase db)
	{
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_CONTACTID, mContactId);
			
			values.put(KEY_LAST_CREATED_TIME, mLastCreated);	
			values.put(KEY_IMAGE_FILENAME, mImageFilename);		
			values.put(KEY_IMAGE_RES_ID, mImageResId);		
			// The phone column is declared not null, so an empty or null number is stored as "".
			values.put(KEY_PHONE, TextUtils.isEmpty(mPhoneNumber) ? "" : mPhoneNumber);
			values.put(KEY_NOTIFICATION_TIME, mNotificationTime);
			values.put(KEY_FLAGS, flagBuild());
			// The counts are inserted with the row id that was just generated. If the insert
			// returns -1, they are tied to -1.
			mId = db.insert(Promise.TABLE_PROMISES, null, values);

			for (Count c : mCounts)
				c.insert(db, mId);
			
			PromiseApplication.Instance().usingContactId(mContactId);
		}
		catch (Exception ex)
		{
			PromiseApplication.error(ex.getMessage());
		}		
	}
	
	public boolean isInitialCreate() { return mInitialCreate; }
	
	/* Is the notification time set to in the future */
	public boolean isNotificationTimeInFuture() { 
		boolean greaterThanNow = false;
		
		if (mNotificationTime != 0)
			greaterThanNow = (mNotificationTime > System.currentTimeMillis());
		
		return greaterThanNow;
	}
	
	public boolean isRemindAgain() { return mRemindAgain; }
	
	public boolean isSilent() { return mSilent; }
	
	public void setContactId(String contactid)
	{
		try {
			// Text that is not a number resets the id to -1, meaning no contact.
			mContactId = Long.parseLong(contactid);
		}
		catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			
			mContactId = -1;
		}
	}
	
	public void setCount(String type, int cnt)
	{
		Count c = Count.getCount(mCounts, type);

		if (c == null)
			mCounts.add(c = new Count(type, mId));
		c.mCount = cnt;
		
		// recompute
		mCountTotal = computeCountTotal();
	}
	
	public void setCount(String type, String cnt)
	{
		try {
			int cntNum = Integer.parseInt(cnt);
			setCount(type, cntNum);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}
	
	public void setDidExtraNotify(boolean didnotify) { mDidExtraNotify = didnotify; }
	
	public void setDidNotify(boolean didnotify) {
		mDidNotify = didnotify;
	}
	
	public void setExtraNotify(boolean extraNotify) { mHasExtraNotify = extraNotify; }

	public void setImage(int image)
	{
		mImageResId = image;
	}
	
	public void setImage(String image)
	{
		mImageFilename = image;
	}
	
	public void setInitialCreate(boolean initialCreate) { mInitialCreate = initialCreate; }
	
	public void setLastCreated(long time)
	{
		mLastCreated = time;
	}
	
	public void setNotificationTime(long nextTime) { mNotificationTime = nextTime; }
	
	/**
	 * Sets the promise to be notified at the given time
	 * @param db
	 * @param time
	 * @return false if there was an error
	 */
	public boolean setRemindAgain(SQLiteDatabase db, long time)
	{
		mNotificationTime = time;		
		mRemindAgain = true;
		// Clearing the notify and viewed flags makes the promise show again at the new time.
		mDidNotify = false;
		mDidExtraNotify = false;
		mViewed = false;
		return updateNotification(db);
	}
	
	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	public void setViewed(boolean viewed)
	{
		mViewed = viewed;
	}

	/**
	 * Displays all the information about this promise
	 * @return the string representation
	 */
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder(60);		
		
		s.append("Promise[").append("id=").append(mId)
			.append(",phoneNumber=").append(mPhoneNumber)
			.append(",device_idx=").append(mContactId)
			.append(",dateCreated=").append(TimeUtils.GetDateString(mLastCreated))
			.append(",count=").append(mCountTotal)
			.append(",remindAgain=").append(mRemindAgain)
			.append(",extranotify=").append(mHasExtraNotify)
			.append(",didnotify=").append(mDidNotify)
			.append(",didextranotify=").append(mDidExtraNotify)
			.append(",notifytime=").append(TimeUtils.GetDateString(mNotificationTime))
			.append(",viewed=").append(mViewed)
			.append(",Image=").append(mImageFilename)
			.append(",ImageR=").append(mImageResId)
			.append("]");
			
		return s.toString();
	}
	
	/**
	 * Update this promise in the DB
	 * @param db
	 * @return true if successfully updated
	 */
	boolean update(SQLiteDatabase db)
	{
		int ret = 0;
		
		try {
			String where = KEY_ROWID + "=?";
			String [] whereArgs = { Long.toString(mId) };

			ContentValues values = new ContentValues();
			values.put(KEY_CONTACTID, mContactId);		
			values.put(KEY_LAST_CREATED_TIME, mLastCreated);
			values.put(KEY_PHONE, TextUtils.isEmpty(mPhoneNumber) ? "" : mPhoneNumber);
			values.put(KEY_NOTIFICATION_TIME, mNotificationTime);
			values.put(KEY_FLAGS, flagBuild());
			values.put(KEY_IMAGE_FILENAME, mImageFilename);		
			values.put(KEY_IMAGE_RES_ID, mImageResId);		
			
			ret = db.update(TABLE_PROMISES, values, where, whereArgs);
		}
		catch (Exception ex)
		{
			PromiseApplication.error(ex.getMessage());
		}
		
		return ret > 0;
	}
	
	/**
	 * Update all the count items
	 * @param db
	 * @return true if any were updated
	 */
	boolean updateCount(SQLiteDatabase db)
	{
		boolean result = false;
		
		try {
			// All count updates are committed together. An exception rolls every one of them back,
			// and the method then returns false.
			db.beginTransaction();
			
			// now update each count
			
			for (Count c : mCounts) {
				if (c.update(db))
					result = true;
			}

			db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			PromiseApplication.error(ex.getMessage());
		}
		finally
		{
			db.endTransaction();
		}
		
		return result;
	}
	
	/*
	 * Updates the notification time and the flags
	 */
	boolean updateNotification(SQLiteDatabase db)
	{
		int ret;
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_NOTIFICATION_TIME, mNotificationTime);
		values.put(KEY_FLAGS, flagBuild());
		
		// Only the notification time and the flags are written; the other columns are left
		// unchanged.
		ret = db.update(TABLE_PROMISES, values, KEY_ROWID + "=?", new String [] { Long.toString(mId) });
		return ret > 0;
	}
	
	public boolean wasViewed() { return mViewed; }
	
	long mNotificationTime;		// when to warn people about
	
	int mImageResId;			// where the image is from the resource file
	String mImageFilename = "";		// the filename of the image
	
	long mId;
	
	long mContactId;		
	String mName;
	String mPhoneNumber = "";		// phone number associated with the promise
	int mCountTotal;			
	long mLastCreated;			// Last date created for the promise
	
	boolean mRemindAgain;		// flagged to notify later on
	boolean mInitialCreate;		// this is the initial creation of this promise
	boolean mHasExtraNotify;	// it is flagged for an extra notification
	boolean mDidNotify;			// has the user been notified for the flagged notification
	boolean mDidExtraNotify;	// has the user been notified for the extra notification
	boolean mViewed;			// has the promise been viewed
	boolean mSilent;			// should we not print verbose message to a user

}

package com.fenvitra.callsnap.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.util.Log;

import com.fenvitra.tipsupport.common.ContactQueryHelper;
import com.fenvitra.tipsupport.common.PhoneUtils;

//////////////////////////////////////////////////
//////////////////////////////////////////////////
@TargetApi(5)
public class ContactId extends Table
{
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	static final String TAG = "CallSnap.ContactId";
	/**
	 * Logging is compiled in but off; every Log.d below sits behind this flag, while Log.e calls
	 * always run.
	 */
	static final Boolean LOG = false;
	/**
	 * One row per tracked contact: contactid holds the first id seen, match_value the trimmed
	 * phone, real_id the latest id reported for it.
	 */
	static final String TABLE_CONTACT_ID = "tip_contact_id";
    static final String SIM_ACCOUNT_TYPE = "SIM";
    static final String KEY_ROWID  = "_id";				// primary key
	static final String KEY_CONTACT_ID  = "contactid";	// android contact id
	static final String KEY_MATCH_VALUE  = "match_value";
	/**
	 * Zero in this column means no newer id has been recorded; getRealId relies on that.
	 */
	static final String KEY_REAL_ID = "real_id";
	//------------------------------------------------
	static final String TABLE_LOOKUP_KEY_CREATE =
		"create table " + TABLE_CONTACT_ID + "(" +
		KEY_ROWID + " integer primary key autoincrement, " +
		KEY_CONTACT_ID + " integer not null, " +
		KEY_MATCH_VALUE + " text default null, " +
		KEY_REAL_ID + " integer default 0" +
		")";

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static long checkId(Context context, SQLiteDatabase db, long contactid)
	{
		// Get the phone and check, we don't know the phone right away
		String phone = ContactQueryHelper.GetPhoneNumberFromContactId(context,contactid,true);
		// The phone is looked up first because rows are matched by phone, not by id.
		return checkId(context,db,phone,contactid);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	// Checks to see if the id used to identify a contact may have been
	// an older id.  For example, there is a SIM contact that has an id
	// of 5, which is in the SIM account.  Then the SIM card is removed,
	// and CallSnap uses it.  Now the contact has a much higher number
	// for the id, which is odd, but worse than that, each time the
	// SIM card is removed, the id appears to keep increasing.  Thus,
	// we standardize on the 1st used id for safety sake.
	public static long checkId(Context context, SQLiteDatabase db, String phone, long contactid)
	{
		// True only when one of the contact's raw contacts has an account type starting with
		// "SIM".
		boolean trackId;
		long realid = contactid;

		if(LOG)
			Log.d(TAG, "checkId(" + phone + ", " + contactid + ")");

		// If we have a special contact Id to start, just return it
		if(contactid < 0)
		{
			if(LOG)
				Log.d(TAG, "SPECIAL CONTACT ID");
			// Negative ids are passed through untouched, with no lookup in the contacts provider
			// or this table.
			return realid;
		}

		// See if the contact id in question represents the SIM card
		trackId = trackId(context,contactid);

		// Some contact do not need attention.  SIM contacts are a problem
		// because given the 2nd time you insert a set of contacts, the id
		// is higher.  So we store the 1st and standardize to that.
		if(trackId == false)
		{
			if(LOG)
				Log.d(TAG, "NORMAL CONTACT ID");
			// Contacts with no SIM raw contact are never stored or remapped, so their id comes
			// back as given.
			return realid;
		}

		// else if(trackId == true) do the above check
		String matchValue = getMatchValue(phone);

		// Matching on the trimmed phone lets a renumbered SIM contact, e.g. id 5 later seen as
		// 212, find its first row.
		Cursor cursor = db.query(TABLE_CONTACT_ID,null,  // table, which columns to return
				 KEY_MATCH_VALUE + "=?",
				 new String[] { matchValue },
				 null,null,				// group by, having
				 null);					// order by

		if(cursor.moveToFirst())
		{
			// What we have, and what we were called with differ
			// so the stored one wins; the new id is recorded as the real id.
			long res;
			// The first stored id wins over the one passed in, so callers keep keying data by the
			// original id.
			res = cursor.getLong(cursor.getColumnIndex(KEY_CONTACT_ID));
			if(res != realid)
			{
				// The cursor is closed before the update so no read cursor stays open during the
				// write.
				cursor.close();
				try {
					ContentValues initialValues = new ContentValues();
					// Only real_id is overwritten; contactid keeps the first id, so for stored 5
					// and new 212 the row becomes (5, phone, 212).
					initialValues.put(KEY_REAL_ID, realid);
					if(db.update(TABLE_CONTACT_ID, initialValues, KEY_MATCH_VALUE + "=?" , new String[] { matchValue }) == 0)
						Log.e(TAG,"Could not update " + matchValue + " to new value");
				}
				catch(Exception ex) { Log.e(TAG,ex.getMessage()); }

				if(LOG)
					Log.d(TAG, "RETURNING NEW VALUE " + res + ", instead of " + realid);
				// The stored id is returned even if the update failed or threw, since only the
				// error is logged.
				realid = res;
			}
			else
			{
				cursor.close();
				if(LOG)
					Log.d(TAG, "NO CHANGE");
			}
		}
		else
		{
			cursor.close();
			if(LOG)
				Log.d(TAG, "NO ENTRY for phone " + phone);
		}

		// With no matching row the given id comes back unchanged; nothing is inserted here,
		// usingContactId does that.
		return realid;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	// Helper method to create the table
	public static void create(SQLiteDatabase db) throws SQLException {
		db.execSQL(TABLE_LOOKUP_KEY_CREATE);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static void deleteAll(SQLiteDatabase db) {
		// Clears every row, which drops every SIM id mapping.
		db.delete(TABLE_CONTACT_ID, null, null);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	static String getMatchValue(String phone)
	{
		return PhoneUtils.TrimPhoneNumber(phone);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static long getRealId(SQLiteDatabase db, long id)
	{
		// Looks up by the first-seen id, the reverse of checkId, which looks up by phone.
		Cursor cursor = db.query(TABLE_CONTACT_ID,null,  // table, which columns to return
				 KEY_CONTACT_ID + "=?",  // where clasue
			 new String[] { Long.valueOf(id).toString() },	// where args
			 null,null,					// group by, having
			 null);						// order by

		if(cursor.moveToFirst() == false)
			cursor.close();
		else
		{
			long realId = cursor.getLong(cursor.getColumnIndex(KEY_REAL_ID));
			cursor.close();
			// Zero means no real id was recorded, keep the given id
			if(realId != 0)
				id = realId;
		}
		// Returns the given id when no row exists or real_id is still 0, e.g. row (5, phone, 0)
		// gives 5 and (5, phone, 212) gives 212.
		return id;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	// Check to see if that contact id has the given account type
	static boolean hasAccountType(Context context, long contactid, String accountType)
	{
		boolean res = false;
		// Reads every raw contact behind the aggregated contact, because only one of them may
		// belong to the SIM account.
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,			// uri for all raw contacts
				new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE },	// account type field only
				ContactsContract.RawContacts.CONTACT_ID + "=?",		// where claus
				new String[] { String.valueOf(contactid) },	// where args
				null /* sort order */);

		int cIndexRawAcctType = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
		while(cursor.moveToNext())
		{
			// Is it the one we are looking for?
			String cAccountType = cursor.getString(cIndexRawAcctType);
			// A prefix match, so any account type beginning with the given text counts, and null
			// types are skipped.
			if(cAccountType != null && cAccountType.startsWith(accountType))
			{
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return res;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	static boolean trackId(Context context, long contactid)
	{
		return hasAccountType(context,contactid,SIM_ACCOUNT_TYPE);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static void usingContactId(Context context, SQLiteDatabase db, long contactid)
	{
		// Some contact do not need attention.  Only: SIM
		// Check the state to see if we need to save / track it.
		if(trackId(context,contactid) == false)
			return;

		// contact id IS the SIM account but is tracked against another id
		Cursor cursor = db.query(TABLE_CONTACT_ID,null,  // table, which columns to return
				 KEY_CONTACT_ID + "=?",						// where clause
			 new String[] { Long.valueOf(contactid).toString() },	// where args
			 null,null,							// group by, having
			 null);								// order by
		// An existing row for this id means the first id is already recorded, so it is never
		// overwritten.
		boolean already = (cursor.getCount() > 0);
		cursor.close();

		// Now we need to write to the database, but only once.
		if(already == true)
		{
			if(LOG)
				Log.d(TAG, "Already have an entry for " + contactid);

			return;
		}

		// Without a phone number no row can be written, since matching in checkId is by phone.
		String phone = ContactQueryHelper.GetPhoneNumberFromContactId(context,contactid,true);
		if(phone == null)
			Log.e(TAG,"Could not find phone number for " + contactid);
		else
		{
			String matchValue = getMatchValue(phone);
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_CONTACT_ID, contactid);
				// real_id is left out so it takes its default of 0, meaning no newer id yet.
				initialValues.put(KEY_MATCH_VALUE, matchValue);
				db.insert(TABLE_CONTACT_ID, null, initialValues);
				if(LOG)
					Log.d(TAG, "Created new entry for " + contactid + " against " + matchValue);
			} catch (Exception ex) { Log.e(TAG,ex.getMessage()); }
		}
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public ContactId() { }
};

/*
 * Stores per-promise tallies in the promises_count table, one row per type string with a running
 * count, and turns those rows into Count objects. The static methods create, query, count and
 * delete rows for a promise id, while instances carry one row's values and write themselves back
 * with insert or update. Code that loads a promise's counts calls query, adjusts objects with inc,
 * then calls update, which inserts the row when no row with the object's id exists. The list
 * helpers pick out a type, the largest positive count, or whether more than one type has a
 * positive count.
 */
package com.fenvitra.gcpromise;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class Count
	{
	// Database definition
	static final String TABLE_COUNT = "promises_count";

	static final String KEY_ROWID = "_id";
	static final String KEY_PROMISE_ID = "promise_id";
	static final String KEY_COUNT = "count";
	static final String KEY_TYPE = "type";

	/**
	 * Rows are linked to a promise only by promise_id; type may be null, and the static helpers
	 * treat a null type as a type of its own.
	 */
	static final String TABLE_CREATE = "create table " + TABLE_COUNT + " ("+ KEY_ROWID + " integer primary key autoincrement, " +
			KEY_PROMISE_ID + " integer not null, " +
			KEY_COUNT + " integer not null, " +
			KEY_TYPE + " text)";

	/**
	 * Stays -1 until insert stores the database row id, so update can tell a row that was never
	 * saved.
	 */
	long mId = -1;
	long mPromiseId;
	final String mType;
	int mCount;

	/**
	 * With LOG false the PromiseApplication.log calls in this class are skipped.
	 */
	static final boolean LOG = false;
	static final String TAG = "GCPromise";

	/************************************************************************/

	static int count(SQLiteDatabase db, long promiseId)
		{
		// Returns the number of count rows for the promise, or 0 when the query throws, so a
		// failure looks the same as a promise with no rows.
		int ret = 0;
		Cursor cursor = null;
		try
			{
			cursor = db.query(TABLE_COUNT, null, KEY_PROMISE_ID + "=?", new String[] {Long.valueOf(promiseId).toString()}, null, null, null);
			ret = cursor.getCount();
			cursor.close();
			}
		catch (Exception ex)
			{
			Log.e(TAG, ex.getMessage());
			}

		return(ret);
		}

	/************************************************************************/

	static void create(SQLiteDatabase db) throws SQLException
		{
		if (LOG) PromiseApplication.log("Promises count table sql: " + TABLE_CREATE);

		db.execSQL(TABLE_CREATE);
		
		if (LOG) PromiseApplication.log("Promises count table created ... ");
		}

	/************************************************************************/

	static int delete(SQLiteDatabase db, long promiseId)
		{
		return(db.delete(TABLE_COUNT, KEY_PROMISE_ID + "=?", new String[] {Long.toString(promiseId)}));
		}

	/************************************************************************/

	static void deleteAll(SQLiteDatabase db)
		{
		db.delete(TABLE_COUNT, null, null);
		}

	/************************************************************************/

	static void destroyTable(SQLiteDatabase db)
		{
		// Rows are deleted before the table is dropped; any exception is passed to
		// PromiseApplication.error rather than thrown.
		try
			{
			db.delete(TABLE_COUNT, null, null);

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNT);
			}
		catch (Exception ex)
			{
			PromiseApplication.error(ex.getMessage());
			}
		}

	/************************************************************************/

	public static Count getCount(ArrayList<Count> counts, String type)
		{
		// Returns the first entry whose type equals the argument; a null argument matches only an
		// entry with a null type, so a null type never matches a named one.
		for (Count count : counts)
			{
			if (type == null)
				{
				if (count.getType() == null) return(count);
				}
			else
				{
				if (type.equals(count.getType())) return(count);
				}
			}

		return(null);
		}

	/************************************************************************/

	public static boolean hasMultipleTypes(ArrayList<Count> counts)
		{
		// True once a second entry with a positive count is found; zero and negative counts are
		// ignored, so counts 3, 0, 1 give true and 0, 2 give false.
		Count primary = null;
		for (Count count : counts)
			{
			if (count.getCount() <= 0) continue;

			if (primary != null) return(true);

			primary = count;
			}

		return(false);
		}

	/************************************************************************/

	public static Count getPrimaryCount(ArrayList<Count> counts)
		{
		Count primary = null;
		for (Count count : counts)
			{
			if (count.getCount() <= 0) continue;

			// The strict less-than keeps the earlier of two equal counts: for 2, 5, 5 the first 5
			// wins; null comes back when no count is above zero.
			if (primary == null || primary.getCount() < count.getCount())
				{
				primary = count;
				}
			}

		return(primary);
		}

	/************************************************************************/

	static ArrayList<Count> query(SQLiteDatabase db, long promiseRowId)
		{
		// The list starts empty and is returned as built so far if the query throws, so callers
		// always get a list, never null.
		ArrayList<Count> counts = new ArrayList<Count>();
		Cursor cursor = null;
		try
			{
			cursor = db.query(Count.TABLE_COUNT, null, Count.KEY_PROMISE_ID + "=?", new String[]{Long.valueOf(promiseRowId).toString()}, null, null, null);
	
			int colRowId = cursor.getColumnIndex(Count.KEY_ROWID);
			int colType = cursor.getColumnIndex(Count.KEY_TYPE);
			int colCnt = cursor.getColumnIndex(Count.KEY_COUNT);
	
			while (cursor.moveToNext())
				{
				long id = cursor.getLong(colRowId);
				int cnt = cursor.getInt(colCnt);
				String type = cursor.getString(colType);
				
				// The promise id passed in is stored rather than read from the row, since the
				// query already filtered on it.
				Count p = new Count(id, promiseRowId, type, cnt);
	
				counts.add(p);
				}
			cursor.close();
			}
		catch (Exception ex)
			{
			Log.e(TAG, ex.getMessage());
			}

		return(counts);
		}

	/************************************************************************/

	public Count(long id, long promiseRowId, String type, int count)
		{
		mId = id;
		mPromiseId = promiseRowId;
		mType = type;
		mCount = count;
		}

	/************************************************************************/

	public Count(Count initFrom)
		{
		// Only type and count are copied, so the copy has id -1 and promise id 0 and a later
		// update inserts it as a new row.
		mType = initFrom.mType;
		mCount = initFrom.mCount;
		}

	/************************************************************************/
	
	public Count(String type)
		{
		mType = type;
		mPromiseId = -1;
		// A new tally starts at 1, counting the occurrence that created it; inc adds each further
		// one.
		mCount = 1;
		}

	/************************************************************************/

	public Count(String type, long promiseId)
		{
		mType = type;
		mPromiseId = promiseId;
		mCount = 1;
		}
	/************************************************************************/

	public int getCount()
		{
		return(mCount);
		}

	/************************************************************************/

	public String getType()
		{
		return(mType);
		}

	/************************************************************************/

	public void inc()
		{
		mCount++;
		}

	/************************************************************************/

	public boolean insert(SQLiteDatabase db)
	{
	ContentValues initialValues = new ContentValues();
	initialValues.put(Count.KEY_PROMISE_ID, Long.valueOf(mPromiseId));
	initialValues.put(Count.KEY_TYPE, mType);
	initialValues.put(Count.KEY_COUNT, Integer.valueOf(mCount));

	// SQLiteDatabase.insert returns -1 on failure, so mId becomes -1 again and the method returns
	// false.
	mId = db.insert(Count.TABLE_COUNT, null, initialValues);

	if (LOG) PromiseApplication.log("Count inserted: " + toString());

	boolean success = mId >= 0;

	return(success);
	}

	/************************************************************************/

	public void insert(SQLiteDatabase db, long promiseRowId)
		{
		// Sets the owning promise before writing, for objects built without one, such as those
		// from the one-argument constructor.
		mPromiseId = promiseRowId;
		insert(db);
		}

	/************************************************************************/

	@Override
	public String toString()
		{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("[").append(mId).append(", ").append(mPromiseId).append(", ").append(mType).append(", ").append(mCount).append("]");
		return(sbuf.toString());
		}

	/************************************************************************/

	boolean update(SQLiteDatabase db)
		{
		ContentValues args = new ContentValues();
		args.put(KEY_COUNT, Integer.valueOf(mCount));
		// Only the count column is written, matched on the row id; an id of -1 matches no row.
		int cnt = db.update(Count.TABLE_COUNT, args, KEY_ROWID + "=?", new String[] {Long.valueOf(mId).toString()});
		boolean ret = true;
		if (cnt <= 0)
			{
			// When no row was changed the object is inserted as a new row under its current
			// promise id, and the result of that insert is returned.
			ret = insert(db);
			}

		return(ret);
		}
}

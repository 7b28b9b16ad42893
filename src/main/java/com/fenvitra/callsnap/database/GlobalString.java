/*
 * Keeps named string values in a SQLite table, following the same pattern as the integer store.
 * Each typed getter passes a key and a default to query, and each setter passes a key and a value
 * to set. query returns the value column of the first row whose name matches, or the given default
 * when no row exists or the read throws. set updates the row for that name and inserts one when no
 * row was changed, committing both steps as one transaction. Most getters default to null, while
 * the last-caller, MMS package and class, and timed-event getters take their default from the
 * caller.
 */
package com.fenvitra.callsnap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GlobalString extends Table
{
	static final String TABLE_GLOBALS_STRING = "globals_string";

	static final String KEY_ROWID = "_id";
	static final String KEY_NAME  = "name";
    static final String KEY_VALUE = "value";

	/**
	 * name is declared not null but has no unique constraint, so keeping one row per name depends
	 * on set updating before it inserts.
	 */
	static final String TABLE_GLOBALS_STRING_CREATE =
		"create table " + TABLE_GLOBALS_STRING + " (_id integer primary key autoincrement, "
			+ "name text not null, value text);";

	//-------------------------------------------------------------------------
	// register the db tables
	//-------------------------------------------------------------------------
	public static void create(SQLiteDatabase db)
		throws SQLException
	{
		// The statement has no "if not exists" clause, so running it where the table already
		// exists throws SQLException to the caller.
		db.execSQL(TABLE_GLOBALS_STRING_CREATE);
	}

	//-------------------------------------------------------------------------
	// Server phone number
	//-------------------------------------------------------------------------
    static final String NAME_SERVER_PHONE_NUMBER = "server_phone_number";
	public static String getServerPhoneNumber(SQLiteDatabase db)
	{
		// The null default means this returns null until a number has been stored, so callers must
		// handle null.
		return query(db, NAME_SERVER_PHONE_NUMBER, null);
	}
	public static void setServerPhoneNumber(SQLiteDatabase db, String phoneNumber)
	{
		set(db, NAME_SERVER_PHONE_NUMBER, phoneNumber);
	}

	//-------------------------------------------------------------------------
	// Phone app version
	//-------------------------------------------------------------------------
    static final String NAME_PHONE_APP_VERSION = "phone_app_version";
	public static String getPhoneAppVersion(SQLiteDatabase db)
	{
		return query(db, NAME_PHONE_APP_VERSION, null);
	}
	public static void setPhoneAppVersion(SQLiteDatabase db, String version)
	{
		set(db, NAME_PHONE_APP_VERSION, version);
	}
	
	//-------------------------------------------------------------------------
	// Latest phone number rung
	//-------------------------------------------------------------------------
    static final String NAME_LAST_RINGING_PHONE_NUMBER = "last_ringing_phone_number";
	public static String getLastRingingPhoneNumber(SQLiteDatabase db)
	{
		return query(db, NAME_LAST_RINGING_PHONE_NUMBER, null);
	}
	/**
	 * Stores the string as given. Passing null still writes a row, which later reads return
	 * instead of the null default.
	 */
	public static void setLastRingingPhoneNumber(SQLiteDatabase db, String phoneNumber)
	{
		set(db, NAME_LAST_RINGING_PHONE_NUMBER, phoneNumber);
	}
	
	//-------------------------------------------------------------------------
	// Latest phone number on hold
	//-------------------------------------------------------------------------
    static final String NAME_LAST_HELD_PHONE_NUMBER = "last_held_phone_number";
	public static String getLastHeldPhoneNumber(SQLiteDatabase db)
	{
		return query(db, NAME_LAST_HELD_PHONE_NUMBER, null);
	}
	public static void setLastHeldPhoneNumber(SQLiteDatabase db, String phoneNumber)
	{
		set(db, NAME_LAST_HELD_PHONE_NUMBER, phoneNumber);
	}
	
	//-------------------------------------------------------------------------
	// Track registration ID
	//-------------------------------------------------------------------------
    static final String NAME_TRACK_REG_ID = "track_reg_id";
	public static String getTrackRegId(SQLiteDatabase db)
	{
		return query(db, NAME_TRACK_REG_ID, null);
	}
	public static void setTrackRegId(SQLiteDatabase db, String trackRegId)
	{
		set(db, NAME_TRACK_REG_ID, trackRegId);
	}

	//-------------------------------------------------------------------------
	// Outgoing screen
	//-------------------------------------------------------------------------
    static final String NAME_OUTGOING_SCREEN = "outgoing_screen";
	public static String getOutgoingScreen(SQLiteDatabase db)
	{
		return query(db, NAME_OUTGOING_SCREEN, null);
	}
	public static void setOutgoingScreen(SQLiteDatabase db, String outgoingScreen)
	{
		set(db, NAME_OUTGOING_SCREEN, outgoingScreen);
	}

	//-------------------------------------------------------------------------
	// Source of the most recent hangup
	//-------------------------------------------------------------------------
    static final String NAME_HANGUP_SOURCE = "hangup_source";
	public static String getHangupSource(SQLiteDatabase db)
	{
		return query(db, NAME_HANGUP_SOURCE, null);
	}
	public static void setHangupSource(SQLiteDatabase db, String source)
	{
		set(db, NAME_HANGUP_SOURCE, source);
	}
    
    //-------------------------------------------------------------------------
	// Hold heartbeat
	//-------------------------------------------------------------------------
    static final String NAME_HOLD_HEARTBEAT = "hold_heartbeat";
	public static String getHoldHeartbeat(SQLiteDatabase db)
	{
		// The heartbeat is kept as text here, separate from the numeric heartbeat settings in the
		// integer table.
		return query(db, NAME_HOLD_HEARTBEAT, null);
	}
	public static void setHoldHeartbeat(SQLiteDatabase db, String heartbeat)
	{
		set(db, NAME_HOLD_HEARTBEAT, heartbeat);
	}
    
    //-------------------------------------------------------------------------
	// Last caller
	//-------------------------------------------------------------------------
    static final String NAME_LAST_CALLER = "LastCaller";

	public static void setLastCaller(SQLiteDatabase db, String value)
	{
		set(db, NAME_LAST_CALLER, value);
	}
    
	/**
	 * dflt is returned when no LastCaller row exists or when the read fails.
	 */
	public static String getLastCaller(SQLiteDatabase db, String dflt)
	{
		return query(db, NAME_LAST_CALLER, dflt);
	}


    //--------------------------------------------------------------------------------------
    // NAME_MMS_INFO_PKGNAME (Default MMS package name)
    //--------------------------------------------------------------------------------------
    static final String NAME_MMS_INFO_PKGNAME = "mms_info_pkgname";

    public static void setMmsInfoPackageName(SQLiteDatabase db, String value)
    {
        set(db, NAME_MMS_INFO_PKGNAME, value);
    }

    public static String getMmsInfoPackageName(SQLiteDatabase db, String defaultPkgName)
    {
        // The caller's package name serves as the fallback until a package name has been stored.
        return query(db, NAME_MMS_INFO_PKGNAME, defaultPkgName);
    }


    //--------------------------------------------------------------------------------------
    // NAME_MMS_INFO_PKGCLASS (Default MMS client class name)
    //--------------------------------------------------------------------------------------
    static final String NAME_MMS_INFO_PKGCLASS = "mms_info_pkgclass";

    public static void setMmsInfoPackageClass(SQLiteDatabase db, String value)
    {
        set(db, NAME_MMS_INFO_PKGCLASS, value);
    }

    public static String getMmsInfoPackageClass(SQLiteDatabase db, String defaultClassName)
    {
        // The caller's class name serves as the fallback until one has been stored, as with the
        // package name above.
        return query(db, NAME_MMS_INFO_PKGCLASS, defaultClassName);
    }

    //--------------------------------------------------------------------------------------
    // Timed Event Name
    //--------------------------------------------------------------------------------------
    static final String NAME_TIMED_EVENT_NAME = "TimedEventName";

    public static void setTimedEventName(SQLiteDatabase db, String value)
    {
        set(db, NAME_TIMED_EVENT_NAME, value);
    }

    public static String getTimedEventName(SQLiteDatabase db, String defaultName)
    {
        // Returns defaultName until a timed event name has been stored.
        return query(db, NAME_TIMED_EVENT_NAME, defaultName);
    }

    //--------------------------------------------------------------------------------------
    // Bluebridge Last Device Address
    //--------------------------------------------------------------------------------------
    static final String NAME_BLUEBRIDGE_LAST_DEVICE_ADDRESS = "bluebridge_last_device_address";

	public static void setBluetoothLastDeviceAddress(SQLiteDatabase db, String value)
	{
		set(db, NAME_BLUEBRIDGE_LAST_DEVICE_ADDRESS, value);
	}

	public static String getBluetoothLastDeviceAddress(SQLiteDatabase db)
	{
		// Returns null until a device address has been stored.
		return query(db, NAME_BLUEBRIDGE_LAST_DEVICE_ADDRESS, null);
	}

    //--------------------------------------------------------------------------------------
    // Current Snap or Gallery view.
    //--------------------------------------------------------------------------------------
    static final String NAME_SNAP_OR_GALLERY = "snap_or_gallery";
    
    public static void setSnapOrGalMode(SQLiteDatabase db, String mode)
    {
        set(db, NAME_SNAP_OR_GALLERY, mode);
    }

    public static String getSnapOrGalMode(SQLiteDatabase db)
    {
        // Returns null until a mode string has been stored.
        return query(db, NAME_SNAP_OR_GALLERY, null);
    }

    /**
	 * accessor
	 */
	static String query(SQLiteDatabase db, String name, String defValue)
	{
		// Starting from the default means that both "no matching row" and any exception below
		// return defValue.
		String	value = defValue;
		Cursor	cursor = null;
		try
		{
		    // The name is bound as a selection argument rather than spliced into the SQL. Only the
		    // value column is fetched, so the read below uses column 0.
		    cursor = db.query(TABLE_GLOBALS_STRING,
		    		          new String[] { KEY_VALUE },
		    		          KEY_NAME + "=?",
		    		          new String[] { name },
		    		          null,
		    		          null,
		    		          null);

		    // moveToFirst returns false for an empty result, which leaves the default in place.
		    // When several rows match, only the first one returned is read.
		    if (cursor.moveToFirst())
		    	value = cursor.getString(0);
		}
		catch (Exception exc)
		{
			// The exception is logged and swallowed, so callers cannot tell a failed read from a
			// value that was never set.
			Log.e("CallSnap", exc.getMessage());
		}
		finally
		{
			// Also reached when reading the row throws, so the cursor is never left open.
			if (cursor != null)
				cursor.close();
		}

		return value;
	}

	/**
	 * mutator
	 */
	static void set(SQLiteDatabase db, String name, String value)
	{
		// The transaction makes the update and any follow-up insert a single unit.
		db.beginTransaction();
		try
		{
		    ContentValues cv = new ContentValues();
		    // A null value is put as a null column. The row exists after the write either way, so
		    // later reads take the stored column instead of defValue.
		    cv.put(KEY_VALUE, value);
		    // update returns the number of rows it changed. A result of 0 means there is no row
		    // with this name yet, so one is inserted.
		    if (db.update(TABLE_GLOBALS_STRING, cv, KEY_NAME + "=?", new String[] { name }) == 0)
		    {
		    	// The name is added only for the insert, because the update matches rows by name
		    	// and changes only the value.
		    	cv.put(KEY_NAME, name);
		    	db.insert(TABLE_GLOBALS_STRING, null, cv);
		    }
		    // This line is reached only if no exception was thrown. Without this call,
		    // endTransaction rolls the write back.
		    db.setTransactionSuccessful();
		}
		catch (Exception exc)
		{
			// Failures are logged, not rethrown, so a setter returns normally even when nothing
			// was stored.
			Log.e("CallSnap", exc.getMessage());
		}
		finally
		{
			// Runs on every path, ending the transaction begun above whether or not it was marked
			// successful.
			db.endTransaction();
		}
	}

}

/*
 * Keeps named long values in one SQLite table, one row per name, so settings, flags and counters
 * persist across restarts. Every typed getter hands a key and a default to query, which returns
 * the value of the first row with that name, or the default when no row exists or the read fails.
 * Every setter hands a key and a value to set, which updates the existing row or inserts a new one
 * inside a transaction. Boolean flags are written as 1 or 0 and read back as non-zero tests.
 * create must have run on the database first; until then reads return defaults and writes only log
 * an error.
 */
package com.fenvitra.callsnap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

//-----------------------------------------------------------------------------
// the "globals_int" table
//-----------------------------------------------------------------------------

public class GlobalInt extends Table
{
	public static final String TABLE_GLOBALS_INT = "globals_int";

	static final String KEY_ROWID = "_id";
	static final String KEY_NAME  = "name";
	static final String KEY_VALUE = "value";

	/**
	 * The name column has no unique constraint, so one row per name is kept only by set updating
	 * before it inserts. If duplicate rows ever exist, query reads whichever row the cursor
	 * returns first, and set's update overwrites all of them.
	 */
	static final String TABLE_GLOBALS_INT_CREATE =
		"create table " + TABLE_GLOBALS_INT + " (_id integer primary key autoincrement, "
			+ "name text, value integer);";

    /**
	 * Default heartbeat delay, in seconds.
	 */
	static final int HEARTBEAT_DELAY_DEFAULT_SEC = 1800; // 30 minutes.

	//-------------------------------------------------------------------------
	// register db tables
	//-------------------------------------------------------------------------
	public static void create(SQLiteDatabase db)
		throws SQLException
	{
		// The statement has no "if not exists" clause, so running it on a database that already
		// has the table throws SQLException to the caller.
		db.execSQL(TABLE_GLOBALS_INT_CREATE);
	}

	public static void deleteAll(SQLiteDatabase db)
	{
	    // A null where clause removes every row, after which every getter returns its default
	    // until a setter stores a value again.
	    db.delete(TABLE_GLOBALS_INT, null, null);
	}

	//-------------------------------------------------------------------------
	// Device ID
	//-------------------------------------------------------------------------
    static final String NAME_HANDSET_ID = "handset_id";
	/**
	 * Returns -1 when no handset id has been stored, so a missing id is not confused with a stored
	 * 0.
	 */
	public static long getHandsetId(SQLiteDatabase db)
	{
		return query(db, NAME_HANDSET_ID, (long)-1);
	}
	public static void setHandsetId(SQLiteDatabase db, long handsetId)
	{
		set(db, NAME_HANDSET_ID, handsetId);
	}

	//-------------------------------------------------------------------------
	// Session ID
	//-------------------------------------------------------------------------
	static final String NAME_SESSION_ID = "session_id";
	public static long getSessionId(SQLiteDatabase db)
	{
		// With no stored row the session id reads as 0.
		return query(db, NAME_SESSION_ID, 0L);
	}
	public static void setSessionId(SQLiteDatabase db, long sessionId)
	{
		set(db, NAME_SESSION_ID, sessionId);
	}
    
	//-------------------------------------------------------------------------
	// Number of boots
	//-------------------------------------------------------------------------
    static final String NAME_NUM_BOOTS = "num_boots";
	public static long getNumBoots(SQLiteDatabase db)
	{
		return query(db, NAME_NUM_BOOTS, (long)0);
	}
    /**
     * Reads the current count, which is 0 when no row exists, and then writes count + 1 through
     * set. The first call therefore stores 1, and a stored 3 becomes 4. The read takes place
     * before the transaction that set opens.
     */
    public static void incNumBoots(SQLiteDatabase db)
    {
        long	num = getNumBoots(db);
		set(db, NAME_NUM_BOOTS, num + 1);
    }
    
	//-------------------------------------------------------------------------
	// Last Data Send
	//-------------------------------------------------------------------------
    static final String NAME_LAST_DATA_SEND = "last_data_send";
	public static long getLastDataSend(SQLiteDatabase db)
	{
		return query(db, NAME_LAST_DATA_SEND, (long)0);
	}
	public static void setLastDataSend(SQLiteDatabase db, long lastDataSend)
	{
		set(db, NAME_LAST_DATA_SEND, lastDataSend);
	}

	//-------------------------------------------------------------------------
	// Last Full Syncup
	//-------------------------------------------------------------------------
    static final String NAME_LAST_FULL_SYNCUP = "last_full_syncup";
	public static long getLastFullSyncUp(SQLiteDatabase db)
	{
		return query(db, NAME_LAST_FULL_SYNCUP, (long)0);
	}
	public static void setLastFullSyncUp(SQLiteDatabase db, long lastFullSyncUp)
	{
		set(db, NAME_LAST_FULL_SYNCUP, lastFullSyncUp);
	}
    
	//-------------------------------------------------------------------------
	// Is GC Enabled
	//-------------------------------------------------------------------------
    static final String NAME_GC_ENABLED = "gc_enabled";
	public static boolean isGCEnabled(SQLiteDatabase db)
	{
		// The stored long is narrowed to int before the test. setGCEnabled writes only 1 or 0, and
		// when there is no row the default 1 makes GC count as enabled.
		return query(db, NAME_GC_ENABLED, (long)1).intValue() != 0;
	}
	public static void setGCEnabled(SQLiteDatabase db, boolean isEnabled)
	{
		set(db, NAME_GC_ENABLED, isEnabled ? 1L : 0L);
	}

	//-------------------------------------------------------------------------
	// Is Music Enabled
	//-------------------------------------------------------------------------
    static final String NAME_MUSIC_ENABLED = "music_enabled";
	public static boolean isMusicEnabled(SQLiteDatabase db)
	{
		// The unboxed Long is compared directly with 0. When there is no row the default 1 reports
		// music as enabled.
		return query(db, NAME_MUSIC_ENABLED, 1L) != 0;
	}
	public static void setMusicEnabled(SQLiteDatabase db, boolean isEnabled)
	{
		set(db, NAME_MUSIC_ENABLED, isEnabled ? 1L : 0L);
	}

	//-------------------------------------------------------------------------
	// Instruction count
	//-------------------------------------------------------------------------
    static final String NAME_INSTRUCTION_COUNT = "instruction_count";
		
	public static long getInstructionCount(SQLiteDatabase db)
	{
		return query(db, NAME_INSTRUCTION_COUNT, (long)0);
	}
	/**
	 * The int argument is widened to long when passed to set, and the getter returns it as a long.
	 */
	public static void setInstructionCount(SQLiteDatabase db, int instructionCount)
	{
		set(db, NAME_INSTRUCTION_COUNT, instructionCount);
	}

    /**
     * Flag that tells whether a bluetooth connection already exists.
     */
    static final String NAME_BLUEBRIDGE_IS_CONNECTED = "bluebridge_connected";

    public static boolean isBlueBridgeConnected(SQLiteDatabase db)
    {
        // The default 0 means a missing row reads as not connected. setBlueBridgeConnected writes
        // only 1 or 0, so the int narrowing does not change the result for values it stores.
        return query(db, NAME_BLUEBRIDGE_IS_CONNECTED, 0L).intValue() != 0;
    }

    public static void setBlueBridgeConnected(SQLiteDatabase db,  boolean isConnected)
    {
        set(db, NAME_BLUEBRIDGE_IS_CONNECTED, isConnected ? 1L : 0L);
    }
    
    /**
     * Whether the bluetooth bridge should be connected.
     */
    static final String NAME_BLUEBRIDGE_SHOULD_BE_CONNECTED = "bluebridge_should_be_connected";

    public static boolean isBlueBridgeShouldBeConnected(SQLiteDatabase db)
    {
        // This defaults to false when no row exists. It is a separate key from
        // bluebridge_connected, so the desired state and the current state are stored
        // independently.
        return query(db, NAME_BLUEBRIDGE_SHOULD_BE_CONNECTED, 0L).intValue() != 0;
    }

    public static void setBlueBridgeShouldBeConnected(SQLiteDatabase db, boolean isShouldBeConnected)
    {
        set(db, NAME_BLUEBRIDGE_SHOULD_BE_CONNECTED, isShouldBeConnected ? 1L : 0L);
    }

	//-------------------------------------------------------------------------
	// Last time we made a noise when the notification displayed.
	//-------------------------------------------------------------------------
    static final String NAME_LAST_NOTIFICATION_NOISE = "last_notification_noise";
	public static long getLastNotificationNoise(SQLiteDatabase db)
	{
		return query(db, NAME_LAST_NOTIFICATION_NOISE, (long)0);
	}
	public static void setLastNotificationNoise(SQLiteDatabase db, long lastNotificationNoise)
	{
		set(db, NAME_LAST_NOTIFICATION_NOISE, lastNotificationNoise);
	}
	
	/**
	 * Current contact change counter
	 */
    static final String NAME_CONTACT_DB_CHANGE = "contact_db_change";
	
	public static long getContactDbChange(SQLiteDatabase db)
	{
		return query(db, NAME_CONTACT_DB_CHANGE, (long)0);
	}
	public static void setContactDbChange(SQLiteDatabase db, long value)
	{
		set(db, NAME_CONTACT_DB_CHANGE, value);
	}

   /**
	 * Whether or not the phone is off hook
	 */
    static final String NAME_IS_OFFHOOK = "offhook";
	
	public static boolean isOffhook(SQLiteDatabase db)
	{
		// With no row the phone reads as not off hook. setPhoneOffhook stores 1 or 0.
		return query(db, NAME_IS_OFFHOOK, (long)0) != 0;
	}
	public static void setPhoneOffhook(SQLiteDatabase db, boolean isOffhook)
	{
		set(db, NAME_IS_OFFHOOK, isOffhook ? 1L : 0L);
	}

	/**
	 * Which contact is ringing
	 */
	static final String NAME_CURRENTLY_RINGING_CONTACT_ID = "current_contact_id";
	public static long getCurrentlyRingingContactId(SQLiteDatabase db)
	{
		// Returns 0 until a contact id has been stored.
		return query(db, NAME_CURRENTLY_RINGING_CONTACT_ID, (long)0);
	}
	public static void setCurrentlyRingingContactId(SQLiteDatabase db, long currentlyRingingContactId)
	{
		set(db, NAME_CURRENTLY_RINGING_CONTACT_ID, currentlyRingingContactId);
	}

   /**
	 * Default bottom margin of handle overlay
	 */
    static final String NAME_BOTTOM_MARGIN_DEFAULT = "bottom_margin_default";
	public static long getBottomMarginDefault(SQLiteDatabase db)
	{
		// The default, max and min margins are three separate keys, and each reads 0 until set.
		// This class does not check that min is at most the default, or that the default is at
		// most max.
		return query(db, NAME_BOTTOM_MARGIN_DEFAULT, (long)0);
	}
	public static void setBottomMarginDefault(SQLiteDatabase db, long value)
	{
		set(db, NAME_BOTTOM_MARGIN_DEFAULT, value);
	}

   /**
	 * Bottom margin of handle overlay (upper limit of range for adjustment)
	 */
    static final String NAME_BOTTOM_MARGIN_MAX = "bottom_margin_max";
	public static long getBottomMarginMax(SQLiteDatabase db)
	{
		return query(db, NAME_BOTTOM_MARGIN_MAX, (long)0);
	}
	public static void setBottomMarginMax(SQLiteDatabase db, int value)
	{
		set(db, NAME_BOTTOM_MARGIN_MAX, value);
	}

   /**
	 * Bottom margin of handle overlay (lower limit of range for adjustment)
	 */
    static final String NAME_BOTTOM_MARGIN_MIN = "bottom_margin_min";
	public static long getBottomMarginMin(SQLiteDatabase db)
	{
		return query(db, NAME_BOTTOM_MARGIN_MIN, (long)0);
	}
	public static void setBottomMarginMin(SQLiteDatabase db, int value)
	{
		set(db, NAME_BOTTOM_MARGIN_MIN, value);
	}
	
	
   /**
	 * Which call state are we in
	 */
    static final String NAME_CALL_STATE = "call_state";
	public static long getCallState(SQLiteDatabase db)
	{
		return query(db, NAME_CALL_STATE, (long)0);
	}
	public static void setCallState(SQLiteDatabase db, int value)
	{
		set(db, NAME_CALL_STATE, value);
	}

   /**
	 * Hold-on volume
	 */
    static final String NAME_HOLD_ON_VOLUME = "hold_on_volume";
	public static long getHoldOnVolume(SQLiteDatabase db)
	{
		// With no stored row the hold-on volume reads as 20.
		return query(db, NAME_HOLD_ON_VOLUME, (long)20);
	}
	public static void setHoldOnVolume(SQLiteDatabase db, long value)
	{
		set(db, NAME_HOLD_ON_VOLUME, value);
	}

    /**
	 * Unlocked state
	 */
    static final String NAME_UNLOCKED = "unlocked";
	/**
	 * Returns the raw stored long rather than a boolean, so callers compare it themselves. It is 0
	 * when nothing has been stored. Several other is-prefixed getters below follow the same
	 * pattern.
	 */
	public static long isUnlocked(SQLiteDatabase db)
	{
		return query(db, NAME_UNLOCKED, (long)0);
	}
	public static void setUnlocked(SQLiteDatabase db, int value)
	{
		set(db, NAME_UNLOCKED, value);
	}

   /**
	 * Whether or not to display the lockscreen warning
	 */
    static final String NAME_LOCKSCREEN_WARNING = "lockscreen_warning";
	public static long getLockScreenWarning(SQLiteDatabase db)
	{
		return query(db, NAME_LOCKSCREEN_WARNING, (long)0);
	}
	public static void setLockScreenWarning(SQLiteDatabase db, int value)
	{
		set(db, NAME_LOCKSCREEN_WARNING, value);
	}

   /**
	 * Last value of counter
	 */
    static final String NAME_COUNTER_VALUE = "counter_value";
	public static long getCounterValue(SQLiteDatabase db)
	{
		return query(db, NAME_COUNTER_VALUE, (long)0);
	}
	public static void setCounterValue(SQLiteDatabase db, long value)
	{
		set(db, NAME_COUNTER_VALUE, value);
	}

   /**
	 * Whether or not to display voice snap overlay
	 */
    static final String NAME_SHOW_HELP_VOICESNAP = "show_voicesnap_overlay";
	public static long isShowHelpVoiceSnap(SQLiteDatabase db)
	{
		// Defaults to 1, so this help overlay reads as pending until a 0 is stored through
		// setShowVoiceSnap.
		return query(db, NAME_SHOW_HELP_VOICESNAP, (long)1);
	}
	public static void setShowVoiceSnap(SQLiteDatabase db, int value)
	{
		set(db, NAME_SHOW_HELP_VOICESNAP, value);
	}

   /**
	 * Call screen delay
	 */
    static final String NAME_CALLSCREEN_DELAY = "callscreen_delay";
	public static long getCallScreenDelay(SQLiteDatabase db)
	{
		return query(db, NAME_CALLSCREEN_DELAY, (long)0);
	}
	public static void setCallScreenDelay(SQLiteDatabase db, int value)
	{
		set(db, NAME_CALLSCREEN_DELAY, value);
	}

   /**
	 * Time of the first call
	 */
    static final String NAME_FIRST_CALL_TIME = "first_call_time";
	public static long getFirstCallTime(SQLiteDatabase db)
	{
		// Reads 0 when no first-call time has been recorded.
		return query(db, NAME_FIRST_CALL_TIME, (long)0);
	}
	public static void setFirstCallTime(SQLiteDatabase db, long firstCallTime)
	{
		set(db, NAME_FIRST_CALL_TIME, firstCallTime);
	}

   /**
	 * Whether a call screen is currently displayed
	 */
    static final String NAME_CALLSCREEN_ACTIVE = "callscreen_active";
	public static long isCallScreenDisplayed(SQLiteDatabase db)
	{
		// Returns the stored number. Writes go through setCallScreenDisplayed, which takes an int.
		return query(db, NAME_CALLSCREEN_ACTIVE, (long)0);
	}
	public static void setCallScreenDisplayed(SQLiteDatabase db, int value)
	{
		set(db, NAME_CALLSCREEN_ACTIVE, value);
	}

       
   /**
	 * Whether an initialization has occurred
	 */
    static final String NAME_INITIALIZE_ONCE = "initialize_once";
	public static long getInitializeOnce(SQLiteDatabase db)
	{
		// A value of 0 from this getter means either that nothing was stored or that 0 was stored
		// explicitly. The two cases cannot be told apart.
		return query(db, NAME_INITIALIZE_ONCE, (long)0);
	}
	public static void setInitializeOnce(SQLiteDatabase db, int value)
	{
		set(db, NAME_INITIALIZE_ONCE, value);
	}
    
   /**
	 * Whether an alarm is already set
	 */
    static final String NAME_ALARM_ALREADY_SET = "alarm_already_set";

	public static void setAlarmAlreadySet(SQLiteDatabase db, int value)
	{
		set(db, NAME_ALARM_ALREADY_SET, value);
	}

	public static long isAlarmAlreadySet(SQLiteDatabase db)
	{
		// Reads 0 until setAlarmAlreadySet stores a value.
		return query(db, NAME_ALARM_ALREADY_SET, (long)0);
	}
	
	/**
	 * Maximum Y position of the handle
	 */
    static final String NAME_HANDLE_MAXY = "handle_max_y";

	public static long getHandleMaxY(SQLiteDatabase db)
	{
		return query(db, NAME_HANDLE_MAXY, (long)0);
	}
	public static void setHandleMaxY(SQLiteDatabase db, int value)
	{
		set(db, NAME_HANDLE_MAXY, value);
	}
	
	/**
	 * Counter time
	 */
    static final String NAME_COUNTER_TIME = "counter_time";

	public static long getCounterTime(SQLiteDatabase db)
	{
		return query(db, NAME_COUNTER_TIME, (long)0);
	}
	public static void setCounterTime(SQLiteDatabase db, long value)
	{
		set(db, NAME_COUNTER_TIME, value);
	}
	
	/**
	 * Developer mode flag
	 */
    static final String NAME_DEVELOPER_MODE = "developer_mode";

	public static long isDeveloperMode(SQLiteDatabase db)
	{
		return query(db, NAME_DEVELOPER_MODE, (long)0);
	}
	public static void setDeveloperMode(SQLiteDatabase db, int value)
	{
		set(db, NAME_DEVELOPER_MODE, value);
	}
	
	/**
	 * Image file counter
	 */
    public static final String NAME_IMAGE_COUNTER = "image_counter";

	public static long getImageFileCount(SQLiteDatabase db)
	{
		// Reads 0 when no count has been stored. The key constant is public, unlike most keys
		// here.
		return query(db, NAME_IMAGE_COUNTER, (long)0);
	}
	public static void setImageFileCount(SQLiteDatabase db, int value)
	{
		set(db, NAME_IMAGE_COUNTER, value);
	}
	
	
	/**
	 * Which frame overlay is currently selected
	 */
    static final String NAME_FRAME_SELECTOR = "frame_selector";

	public static long getFrameOverlaySelector(SQLiteDatabase db)
	{
		return query(db, NAME_FRAME_SELECTOR, (long)0);
	}
	public static void setFrameOverlaySelector(SQLiteDatabase db, int value)
	{
		set(db, NAME_FRAME_SELECTOR, value);
	}
    
	/**
	 * Number of clip uses left
	 */
    static final String NAME_CLIP_USES_LEFT ="clip_uses_left";
	public static long getClipUsesLeft(SQLiteDatabase db, int limit)
	{
		// limit serves as the default, so a caller that has never stored a count gets its full
		// limit. For example, limit 5 with no row returns 5. After setClipUsesLeft(db, 2) the
		// method returns 2, whatever limit is passed.
		return query(db, NAME_CLIP_USES_LEFT, (long)limit);
	}
	public static void setClipUsesLeft(SQLiteDatabase db, int value)
	{
		set(db, NAME_CLIP_USES_LEFT, value);
	}
	
	/**
	 * Login values
	 */
    static final String NAME_PROVIDER_PREFIX ="provider_login_";
	/**
	 * Builds the per-provider key by appending providerId to the prefix, so "abc" gives
	 * "provider_login_abc". A null providerId is appended as the text "null".
	 */
	static String getProviderDbKey(String providerId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(NAME_PROVIDER_PREFIX).append(providerId);
		return sb.toString();
	}
	public static long isProviderLoggedIn(SQLiteDatabase db, String providerId)
	{
		// Reads 0 until a value is stored under the same derived key.
		return query(db, getProviderDbKey(providerId), (long)0);
	}
	/**
	 * The key is written exactly as given, not derived from a provider id. A value set here is
	 * read back by isProviderLoggedIn only if the caller built key with getProviderDbKey.
	 */
	public static void setProviderLogin(SQLiteDatabase db, String key, long isProviderLoggedIn)
	{
		set(db, key, isProviderLoggedIn);
	}

	/**
	 * Whether or not to show demo help
	 */
    static final String NAME_SHOW_HELP_DEMO = "show_demo_help";
	public static long isShowDemoHelp(SQLiteDatabase db)
	{
		// Like the other show_* help flags below, this one defaults to 1. The help therefore
		// counts as pending until a caller stores 0.
		return query(db, NAME_SHOW_HELP_DEMO, (long)1);
	}
	public static void setShowDemoHelp(SQLiteDatabase db, int value)
	{
		set(db, NAME_SHOW_HELP_DEMO, value);
	}

    /**
	 * Whether or not to display demo overlay
	 */
    static final String NAME_SHOW_HELP_DEMO_OVERLAY = "show_demo_overlay";
	public static long isShowDemoOverlay(SQLiteDatabase db)
	{
		return query(db, NAME_SHOW_HELP_DEMO_OVERLAY, (long)1);
	}
	public static void setShowDemoOverlay(SQLiteDatabase db, int value)
	{
		set(db, NAME_SHOW_HELP_DEMO_OVERLAY, value);
	}

    /**
	 * Whether or not to display preview overlay
	 */
    static final String NAME_SHOW_HELP_PREVIEW = "show_preview_overlay";
	public static long isShowHelpPreview(SQLiteDatabase db)
	{
		return query(db, NAME_SHOW_HELP_PREVIEW, (long)1);
	}
	public static void setShowPreview(SQLiteDatabase db, int value)
	{
		set(db, NAME_SHOW_HELP_PREVIEW, value);
	}

	/**
	 * Whether or not to display first-time help screen
	 */
    static final String NAME_SHOW_HELP_MAIN = "show_initial_help";
	public static long isShowInitialHelp(SQLiteDatabase db)
	{
		return query(db, NAME_SHOW_HELP_MAIN, (long)1);
	}
	public static void setShowInitialHelp(SQLiteDatabase db, int value)
	{
		set(db, NAME_SHOW_HELP_MAIN, value);
	}

	/**
	 * Maximum duration of recordings, in seconds
	 */
    static final String NAME_MAX_RECORD_SECS = "max_record_secs";
	public static long getMaxRecordSecs(SQLiteDatabase db)
	{
		// Reads 0 when no maximum recording length has been stored.
		return query(db, NAME_MAX_RECORD_SECS, (long)0);
	}
	public static void setMaxRecordSecs(SQLiteDatabase db, int value)
	{
		set(db, NAME_MAX_RECORD_SECS, value);
	}
	
	/**
	 * whether or not to ignore the next call screen
	 */
    static final String NAME_CALLSCREEN_IGNORE_NEXT = "callscreen_ignore_next";
	public static long isCallScreenIgnoreNext(SQLiteDatabase db)
	{
		// Returns 0 until a value is stored, so a missing row is treated like 0.
		return query(db, NAME_CALLSCREEN_IGNORE_NEXT, (long)0);
	}
	public static void setCallScreenIgnoreNext(SQLiteDatabase db, int value)
	{
		set(db, NAME_CALLSCREEN_IGNORE_NEXT, value);
	}
	
	/**
	 * Call screen okay flag
	 */
    static final String NAME_CALLSCREEN_OKAY = "callscreen_okay";
	public static long isCallScreenOkay(SQLiteDatabase db)
	{
		return query(db, NAME_CALLSCREEN_OKAY, (long)0);
	}
	public static void setCallScreenOkay(SQLiteDatabase db, int value)
	{
		set(db, NAME_CALLSCREEN_OKAY, value);
	}
	
	/**
	 * Preamble size keys
	 */
    static final String NAME_SIZE_PREAMBLE_GOTCALL = "preamble_gotcall";
    static final String NAME_SIZE_PREAMBLE_CARMODE = "preamble_carmode";
    static final String NAME_SIZE_PREAMBLE_HOLDON = "preamble_holdon";

	/**
	 * Phone operation key
	 */
    static final String NAME_PHONE_OP = "phone_op";

	/**
	 * Debug counter
	 */
    static final String NAME_DEBUG_COUNTER = "debug_counter";
	public static long getDebugCounter(SQLiteDatabase db)
	{
		// Reads 0 when the counter has never been stored.
		return query(db, NAME_DEBUG_COUNTER, (long)0);
	}
	public static void setDebugCounter(SQLiteDatabase db, long value)
	{
		set(db, NAME_DEBUG_COUNTER, value);
	}

	/**
	 * Snap mode
	 */
    static final String NAME_SNAP_MODE = "snap_mode";
	public static long getSnapMode(SQLiteDatabase db, long val)
	{
		// The caller supplies the default, so the mode returned when no row exists depends on the
		// call site.
		return query(db, NAME_SNAP_MODE, val);
	}
	public static void setSnapMode(SQLiteDatabase db, int value)
	{
		set(db, NAME_SNAP_MODE, value);
	}
	
    /**
	 * The next position in the music stream
	 */
    static final String NAME_NEXT_MUSIC_POS = "next_music_pos";

    public static long getNextMusicPos(SQLiteDatabase db)
	{
		// Reads 0 when no music position has been stored.
		return query(db, NAME_NEXT_MUSIC_POS, 0L);
	}
	public static void setNextMusicPos(SQLiteDatabase db, long value)
	{
		set(db, NAME_NEXT_MUSIC_POS, value);
	}

    /**
     * How often we send out a heartbeat, in seconds.
     */
    static final String NAME_HEARTBEAT_DELAY = "heartbeat_delay";

    /**
     * Override value for heartbeat delay.
     */
    static final String NAME_HEARTBEAT_DELAY_OVERRIDE = "heartbeat_delay_override";

	/**
	 * Return the heart beat interval in seconds. First check for override value
	 * in db, and if it does not exist, the normal database value, and finally
	 * the hard coded HEARTBEAT_DELAY_DEFAULT_SEC value.
	 * 
	 * @param db
	 *            the database
	 * @return the heart beat interval in seconds
	 */
	public static long getHeartbeatDelay(SQLiteDatabase db) {
		// The override is checked first. A value of 0, whether stored or resulting from a missing
		// row, means that no override is in effect.
		long delay = query(db, NAME_HEARTBEAT_DELAY_OVERRIDE, 0L);
		if (delay == 0) {
			// With no rows at all the result is 1800. With only heartbeat_delay = 600 stored it is
			// 600, and an override of 60 wins over both. A stored normal delay of 0 is returned as
			// 0; only a missing row yields the built-in default.
			delay = query(db, NAME_HEARTBEAT_DELAY, (long)HEARTBEAT_DELAY_DEFAULT_SEC);
		}
		return delay;
	};
    public static void setHeartbeatDelay(SQLiteDatabase db, long value) {
		set(db, NAME_HEARTBEAT_DELAY, value);
	};
	/**
	 * Storing 0 here makes getHeartbeatDelay ignore the override again.
	 */
	public static void setHeartbeatDelayOverride(SQLiteDatabase db, long value) {
		set(db, NAME_HEARTBEAT_DELAY_OVERRIDE, value);
	};
	
	/**
	 * accessor
	 */
	static Long query(SQLiteDatabase db, String name, Long defValue)
	{
		// Starting from the default means that both "no matching row" and any exception below
		// return defValue.
		Long	value = defValue;
		Cursor	cursor = null;
		try
		{
		    // The name is bound as a selection argument, so it is compared as a value rather than
		    // spliced into the SQL. Only the value column is fetched, which is why the read below
		    // uses column 0.
		    cursor = db.query(TABLE_GLOBALS_INT,
		    		          new String[] { KEY_VALUE },
		    		          KEY_NAME + "=?",
		    		          new String[] { name },
		    		          null,
		    		          null,
		    		          null);

		    // moveToFirst returns false for an empty result. When several rows match, only the
		    // first one returned is read.
		    if (cursor.moveToFirst())
		    	value = cursor.getLong(0);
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
	static void set(SQLiteDatabase db, String name, long value)
	{
		// The transaction makes the update and any follow-up insert a single unit.
		db.beginTransaction();
		try
		{
		    ContentValues cv = new ContentValues();
		    cv.put(KEY_VALUE, value);
		    // update returns the number of rows it changed. A result of 0 means there is no row
		    // with this name yet, so one is inserted.
		    if (db.update(TABLE_GLOBALS_INT, cv, KEY_NAME + "=?", new String[] { name }) == 0)
		    {
		    	// The name is added only for the insert, because the update matches rows by name
		    	// and changes only the value.
		    	cv.put(KEY_NAME, name);
		    	db.insert(TABLE_GLOBALS_INT, null, cv);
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

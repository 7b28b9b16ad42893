/*
 * Keeps one SQLite database open for the app and turns typed getter and setter calls into calls on
 * the GlobalInt, GlobalString, Contact, ContactId and Promise helpers, each given the shared mDb
 * handle. open() must run before any accessor, because every accessor reads mDb, which stays null
 * until open() builds a DatabaseHelper and asks it for a writable database. On first open the
 * helper creates the tables, and on a version change it adds the promise tables. Boolean settings
 * are written as 1 or 0 and read back as true for any nonzero value. Contact lookups first pass
 * the Android contact id through ContactId.checkId, so SIM contacts whose id keeps growing still
 * map to the first id recorded for their phone number.
 */
package com.fenvitra.callsnap.database;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.gcpromise.Promise;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

////////////////////////////////////////////////////
////////////////////////////////////////////////////
public class DatabaseManager
{
	static final String TAG = "CallSnap.DM";
	static final String DATABASE_NAME = "callsnap.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when they differ; onUpgrade below acts only on the step from 1 to 2.
	 */
	static final int DATABASE_VERSION = 2;
	static final String KEY_ROWID = "_id";
	static final String KEY_NAME = "name";
	static final String KEY_VALUE = "value";

	public static final String KEY_CONTACTID = "contactid";
	public static final String KEY_TYPE = "type";
	public static final String KEY_URL = "url";

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void close()
	{
		// Dropping the helper makes the next open() build a fresh helper and database even though
		// mDb still holds the closed handle.
		if(mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getBottomMarginMax()
	{
		// GlobalInt hands back a long; the cast keeps only the low 32 bits, and the other int
		// getters here narrow their values the same way.
		return (int)GlobalInt.getBottomMarginMax(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getBottomMarginMin()
	{
		return (int)GlobalInt.getBottomMarginMin(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getBottomMarginDefault() {
		return (int)GlobalInt.getBottomMarginDefault(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getCallScreenDelay() {
		return GlobalInt.getCallScreenDelay(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getCallState() {
		return (int)GlobalInt.getCallState(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getClipUsesLeft(int defaultCount) {
		return (int)GlobalInt.getClipUsesLeft(mDb,defaultCount);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getCounterTime() {
		return GlobalInt.getCounterTime(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getCounterValue() {
		return GlobalInt.getCounterValue(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getFrameOverlaySelector()
	{
		return (int)GlobalInt.getFrameOverlaySelector(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getHandleMaxY()
	{
		return (int)GlobalInt.getHandleMaxY(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getInitializeOnce()
	{
		return (int)GlobalInt.getInitializeOnce(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getInstructionCount() {
		return (int)GlobalInt.getInstructionCount(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public String getLastCaller() {
		return GlobalString.getLastCaller(mDb, null);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getLockScreenWarning()
	{
		return (int)GlobalInt.getLockScreenWarning(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int getMaxRecordSecs()
	{
		return (int)GlobalInt.getMaxRecordSecs(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public MmsInfo getMmsInfo() {
		MmsInfo info = null;

		String pkgName = GlobalString.getMmsInfoPackageName(mDb, null);
		String className = GlobalString.getMmsInfoPackageClass(mDb, null);

		// Both names are needed to rebuild an MmsInfo, so if either was never stored the result is
		// null; a rebuilt one has no icon or label because only the two names are saved.
		if(pkgName == null || className == null)
			info = null;
		else
			info = new MmsInfo(pkgName,className);
		return info;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public SnapMode getSnapMode()
	{
		// The mode is stored as its enum ordinal, with ModeNormal's ordinal (1) passed as the
		// fallback; a stored 3 comes back as ModeMeeting, and an ordinal no constant has, such as
		// 42, comes back as ModeNone.
		long snapMode = GlobalInt.getSnapMode(mDb, SnapMode.ModeNormal.ordinal());
		return SnapMode.from(snapMode);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public String getTimedEventName() {
		return GlobalString.getTimedEventName(mDb, null);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void incFrameOverlaySelector(int amt, int max)
	{
		// Only a result below zero wraps, and it wraps to max: with a stored 0, amt -1 and max 4
		// the new value is 4, while a stored 4 with amt +1 is written as 5.
		int newValue = getFrameOverlaySelector() + amt;
		if(newValue < 0)
			newValue = max;
		setFrameOverlaySelector(newValue);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void incInstructionCount() {
		setInstructionCount(getInstructionCount()+1);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isCallScreenDisplayed() {
		// Flags come back as numbers, and any nonzero value counts as true, so a stored 2 reads
		// the same as 1.
		return GlobalInt.isCallScreenDisplayed(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isCallScreenIgnoreNext() {
		return GlobalInt.isCallScreenIgnoreNext(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isCallScreenOkay() {
		return GlobalInt.isCallScreenOkay(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isDeveloperMode()
	{
		return GlobalInt.isDeveloperMode(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isProviderLoggedIn(String providerName)
	{
		return GlobalInt.isProviderLoggedIn(mDb,providerName) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isShowDemoHelp()
	{
		return GlobalInt.isShowDemoHelp(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isShowDemoOverlay()
	{
		return GlobalInt.isShowDemoOverlay(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isShowHelpPreview()
	{
		return GlobalInt.isShowHelpPreview(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isShowHelpVoiceSnap()
	{
		return GlobalInt.isShowHelpVoiceSnap(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isShowInitialHelp() {
		return GlobalInt.isShowInitialHelp(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isUnlocked() {
		return GlobalInt.isUnlocked(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public DatabaseManager open() throws SQLException
	{
		// A new helper and database are built only when one of the three is missing or the
		// database reports it is closed; otherwise the existing handle is kept, and returning this
		// lets a call chain straight into an accessor.
		if(mDbHelper == null || mDb == null || (mDb.isOpen() == false))
		{
			mDbHelper = new DatabaseHelper(mApp);
			// The first getWritableDatabase on a new file runs DatabaseHelper.onCreate, and on an
			// older file it runs onUpgrade, before returning.
			mDb = mDbHelper.getWritableDatabase();
			// Only when the handle just returned reports itself closed are the stored tables
			// cleared through resetDatabase.
			if(mDb.isOpen()==false)
				resetDatabase();
		}
		return this;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	void resetDatabase()
	{
		// Clears the contact, integer-setting and contact-id tables, then lets the promise
		// application clear its own tables on the same handle.
		Contact.deleteAll(mDb);
		GlobalInt.deleteAll(mDb);
		ContactId.deleteAll(mDb);
		mApp.getPromiseApp().dbReset(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setBottomMarginMax(int y)
	{
		GlobalInt.setBottomMarginMax(mDb,y);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setBottomMarginMin(int y)
	{
		GlobalInt.setBottomMarginMin(mDb,y);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setBottomMarginDefault(int val) {
		GlobalInt.setBottomMarginDefault(mDb,val);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCallScreenDelay(long val) {
		// The delay is narrowed to int before storing, while getCallScreenDelay returns a long, so
		// only values within int range read back unchanged.
		GlobalInt.setCallScreenDelay(mDb, (int)val);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCallScreenDisplayed(boolean flag) {
		// Booleans are saved as 1 or 0 so they fit the integer settings table, matching the
		// nonzero test in the getters.
		GlobalInt.setCallScreenDisplayed(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCallScreenIgnoreNext(boolean flag) {
		GlobalInt.setCallScreenIgnoreNext(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCallScreenOkay(boolean flag) {
		GlobalInt.setCallScreenOkay(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCallState(int state) {
		GlobalInt.setCallState(mDb,state);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setClipUsesLeft(int left)
	{
		GlobalInt.setClipUsesLeft(mDb,left);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCounterTime(long time) {
		GlobalInt.setCounterTime(mDb, time);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setCounterValue(long value) {
		GlobalInt.setCounterValue(mDb, value);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setDeveloperMode(boolean flag)
	{
		GlobalInt.setDeveloperMode(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setFrameOverlaySelector(int value)
	{
		GlobalInt.setFrameOverlaySelector(mDb,value);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setHandleMaxY(int y)
	{
		GlobalInt.setHandleMaxY(mDb,y);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setInitializeOnce(int value)
	{
		GlobalInt.setInitializeOnce(mDb, value);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setInstructionCount(int count) {
		GlobalInt.setInstructionCount(mDb, count);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setLastCaller(String name) {
		GlobalString.setLastCaller(mDb, name);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setLockScreenWarning(int value)
	{
		GlobalInt.setLockScreenWarning(mDb,value);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setMaxRecordSecs(int secs)
	{
		GlobalInt.setMaxRecordSecs(mDb,secs);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setMmsInfo(MmsInfo info)
	{
		// Passing null writes null for both names, which makes getMmsInfo return null afterwards.
		if(info == null)
		{
			GlobalString.setMmsInfoPackageName(mDb, null);
			GlobalString.setMmsInfoPackageClass(mDb, null);
		}
		else
		{
			GlobalString.setMmsInfoPackageName(mDb, info.mPkgName);
			GlobalString.setMmsInfoPackageClass(mDb, info.mClassName);
		}
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setProviderLogin(String providerName, boolean flag)
	{
		// The provider name is turned into a key with getProviderDbKey before it is written,
		// whereas isProviderLoggedIn passes the plain name to GlobalInt.
		GlobalInt.setProviderLogin(mDb, GlobalInt.getProviderDbKey(providerName), flag?1L:0L);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setShowDemoHelp(boolean flag)
	{
		GlobalInt.setShowDemoHelp(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setShowDemoOverlay(boolean flag)
	{
		GlobalInt.setShowDemoOverlay(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setShowInitialHelp(boolean flag) {
		GlobalInt.setShowInitialHelp(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setShowPreview(boolean flag) {
		GlobalInt.setShowPreview(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setShowVoiceSnap(boolean flag) {
		GlobalInt.setShowVoiceSnap(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setSnapMode(SnapMode mode)
	{
		// Stores the ordinal, so inserting or reordering SnapMode constants changes which mode an
		// already stored number reads back as.
		GlobalInt.setSnapMode(mDb, mode.ordinal());
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setTimedEventName(String name) {
		GlobalString.setTimedEventName(mDb, name);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setUnlocked(boolean flag)
	{
		GlobalInt.setUnlocked(mDb,flag?1:0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void incImageFileCounter() {
		// The counter goes up by reading the stored count and writing it back plus one, through
		// two separate calls.
		GlobalInt.setImageFileCount(mDb, getImageFileCount()+1);
	}
	public int getImageFileCount() {
		return (int)GlobalInt.getImageFileCount(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	///// P R O M I S E S
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void clearPromises() {
		Promise.deleteAll(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void dismissAllPromises(List<Promise> list)
	{
		// All the deletes share one transaction: it is marked successful only after every item is
		// deleted, and endTransaction in the finally block commits then, or rolls back every
		// delete if any one threw.
		try
		{
			getDB().beginTransaction();
			for(Promise listitem : list)
				listitem.delete(getDB());
			getDB().setTransactionSuccessful();
		}
		catch(Exception ex) { Log.e(TAG,ex.getMessage()); }
		finally
		{ getDB().endTransaction(); }
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean dismissPromisesForContact(long contactId, String phone) {
		boolean result = true;
		int ret = 0;
		// Negative contact ids are skipped here, in keeping with ContactId.checkId, which returns
		// negative ids unchanged as special ids.
		if(contactId >= 0)
			ret = Promise.delete(mDb,contactId);
		// If nothing deleted, try the phone number
		if(ret == 0)
		{
			// Only do this for a valid phone number
			if(phone != null)
			{
				ret = Promise.delete(mDb,phone);
				if(ret == 0)
					result = false;
			}
			else
				result = false;
		}
		return result;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean dismissPromisesForPhone(String phone) {
		// True only when at least one row was deleted for that phone.
		return Promise.delete(mDb,phone) > 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void fill(Contact contact)
	{
		contact.fill(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public LinkedList<Promise> filterByNotType(LinkedList<Promise> promises, String type) {
		return Promise.filterByNotType(promises, type);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public LinkedList<Promise> filterByType(LinkedList<Promise> promises, String type) {
		return Promise.filterByType(promises, type);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public ArrayList<Long> getAutoGotCallContacts() {
		return Contact.getCallCheckContacts(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public Contact getContact(long realContactId) {
		// Get the correct Id, because it can change, esp. SIM card
		long useId = ContactId.checkId(mApp, mDb, realContactId);
		// checkId returns the id unchanged for negative or non-SIM contacts; for a SIM contact it
		// looks up the phone and may return the first id recorded for that trimmed number, and the
		// contact is filled under that id.
		Contact contact = new Contact(useId);
		contact.fill(mDb);
		return contact;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public Contact getContact(long realId, String name, String phoneNumber) {
		// Get the correct Id, because it can change, esp. SIM card
		long id = realId;
		// Unlike the one-argument overload, this uses the caller's phone number instead of looking
		// it up, and skips the check entirely for negative ids.
		if(realId >= 0)
			id = ContactId.checkId(mApp, mDb,phoneNumber,realId);
		Contact contact = new Contact(id,name,phoneNumber);
		contact.fill(mDb);
		return contact;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public Contact getContactInternalId(long id) {
		// Takes the id as already corrected and skips ContactId.checkId, for callers holding an id
		// that has already been through getContact.
		Contact contact = new Contact(id);
		contact.fill(mDb);
		return contact;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public SQLiteDatabase getDB() {
		return mDb;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getLastCreatedForContact(long contactId) {
		return Promise.getLastCreatedForContact(mDb, contactId);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getLastNotificationNoise() {
		return GlobalInt.getLastNotificationNoise(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public Promise getPromise(long contactId, String phoneNumber) {
		Promise result = null;
		LinkedList<Promise> promises = Promise.query(mDb,contactId,phoneNumber);
		// Returns the first promise of the query result, or null when the result is null or empty.
		if(promises != null && promises.size() > 0)
			result = promises.get(0);
		return result;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public LinkedList<Promise> getPromises() {
		LinkedList<Promise> promises = Promise.query(mDb);
		// Caps the list at 300 by cutting from the tail, so which promises are dropped depends on
		// the order Promise.query returns them; a list of 305 loses its last 5.
		while(promises.size() > 300)
			promises.removeLast();
		return promises;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public List<Promise> getPromises(long contactId, String phoneNumber) {
		return Promise.query(mDb, contactId, phoneNumber);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public Cursor getPromisesCursor() {
		return Promise.getPromisesSorted(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public long getRealContactId(long id) {
		// Maps a stored id back to the latest Android id recorded by checkId, or returns the id
		// itself when it has no row or its real_id is still 0.
		return ContactId.getRealId(mDb, id);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean hasAllPromisesBefore(long contactId, String phoneNumber, Date date)
	{
		return Promise.hasAllPromisesBefore(mDb, contactId, phoneNumber, date);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean hasPromiseForContact(long contactId, String phoneNumber) {
		return Promise.hasPromiseForContact(mDb, contactId, phoneNumber);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void insertPromise(Promise promise) {
		promise.insert(mDb);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isNotificationNoiseOkay()
	{
		List<Promise> promises = Promise.query(mDb);
		long lastNoise = getLastNotificationNoise();
		long curTime = System.currentTimeMillis();
		// True as soon as one promise's notification time is due and later than the last noise;
		// with lastNoise 1000 and now 5000, a time of 3000 qualifies, while 900 was already
		// covered and 6000 is not yet due.
		for(Promise promise : promises)
		{
			long time = promise.getNotificationTime();
			if(time <= curTime && time > lastNoise)
			{
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setRemindAgain(Promise promise, long time) {
		promise.setRemindAgain(mDb, time);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setOutgoingScreen(String screen) {
		GlobalString.setOutgoingScreen(mDb, screen);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setAlarmCCAlreadySet(boolean flag) {
		// Stored as 1 or 0 in the integer settings, read back by isAlarmCCAlreadySet as nonzero.
		GlobalInt.setAlarmAlreadySet(mDb, flag ? 1 : 0);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public boolean isAlarmCCAlreadySet() {
		return GlobalInt.isAlarmAlreadySet(mDb) != 0;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public void setPromises(ArrayList<Promise> list) {
		Promise.setPromises(mDb, list);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public int updateContactAGC(Long ccId, boolean isEnabled) {
		return Contact.updateCC(mDb,ccId,isEnabled);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Kept so onCreate and onUpgrade can reach the promise application that creates its own
		 * tables.
		 */
		MyApplication mApp = null;

		DatabaseHelper(MyApplication app) {
			// A null cursor factory makes SQLite use its default cursors; the name and version
			// decide which file is opened and whether onUpgrade runs.
			super(app, DATABASE_NAME, null, DATABASE_VERSION);
			mApp = app;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Every table is created on the fresh file; an exception goes to MyApplication.Err
			// instead of being thrown, so getWritableDatabase still returns a handle.
			try {
				Contact.create(db);
				GlobalInt.create(db);
				GlobalString.create(db);
				ContactId.create(db);
				mApp.getPromiseApp().dbCreate(db);
			} catch(Exception ex) { MyApplication.Err("DatabaseManager.onCreate()",ex); }
		}

		/**
		 * Only the step from 1 to 2 does anything, and it adds the promise tables without touching
		 * existing ones; every other pair of versions leaves the schema as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Upgrading from simple to promises?
			if(newVersion == 2 && oldVersion == 1)
			{
				// They key here is that there are new tables, NOT
				// existing tables upgraded.  Otherwise we might
				// lose all of the existing data.
				mApp.getPromiseApp().dbCreate(db);
			}
		}
	}
	/**
	 * Both are set together by open(); close() clears only mDbHelper, which is enough for open()
	 * to rebuild both.
	 */
	DatabaseHelper mDbHelper;
	SQLiteDatabase mDb;
	/**
	 * Used as the Context for the helper and for ContactId.checkId, which queries the contacts
	 * provider.
	 */
	final MyApplication mApp;

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	static final boolean LOG = MyApplication.LOG;
	static final String NAME_LAST_CALLER = "LastCaller";
	static final String NAME_TIMED_EVENT_NAME = "TimedEventName";
	public static final String NAME_IMAGE_COUNTER = "image_counter";

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static enum NoteFlag {
		ErrIfNoPhone,
		FirstEvent,
		SoloEvent,
		NoPreviousEventOkay,
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static enum SnapMode {
		/**
		 * Ordinals are what gets persisted, so each constant's position is part of the stored
		 * data; ModeNone comes first and is the fallback of from.
		 */
		ModeNone,
		ModeNormal,
		ModeDriving,
		ModeMeeting,
		ModeMovie,
		ModeEating,
		ModeFamily,
		ModeWorking,
		ModeExercising,
		ModeOut,
		ModeStudy;

		/**
		 * Scans every constant for a matching ordinal and returns ModeNone when none matches,
		 * including for negative values.
		 */
		public static SnapMode from(long ord) {
			for(SnapMode op : values())
				if(op.ordinal() == ord)
					return op;
			return ModeNone;
		}
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public static class MmsInfo
	{
		/**
		 * Only this constructor loads the icon and label, both through the package manager of the
		 * given context.
		 */
		public MmsInfo(Context context, ResolveInfo info) {
			mClassName = info.activityInfo.name;
			mPkgName = info.activityInfo.packageName;
			mIcon = info.activityInfo.applicationInfo.loadIcon(context.getPackageManager());
			mLabel = info.activityInfo.applicationInfo.loadLabel(context.getPackageManager());
		}
		/**
		 * Builds an info from stored names alone, as getMmsInfo does; icon and label stay null.
		 */
		public MmsInfo(String pkgName, String className) {
			mPkgName = pkgName;
			mClassName = className;
			mIcon = null;
			mLabel = null;
		}

		/**
		 * When both sides have labels, equality is label plus package, so two entries of one
		 * package with the same label but different classes count as equal; otherwise package and
		 * class must both match.
		 */
		public boolean equals(MmsInfo info) {

			boolean result;
			if(mLabel != null && info.mLabel != null)
			{
				result = mLabel.equals(info.mLabel) && mPkgName.equals(info.mPkgName);
			}
			else
			{
				result = mPkgName.equals(info.mPkgName) && mClassName.equals(info.mClassName);
			}
			return result;
		}
		public String getClassName() { return mClassName; }
		public Drawable getIcon() { return mIcon; }
		public CharSequence getLabel() { return mLabel; }
		public String getPkgName() { return mPkgName; }
		/**
		 * Shows only package and class, the two values the database keeps.
		 */
		public String toString() {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("[pkgName="); sbuf.append(mPkgName);
			sbuf.append(", className="); sbuf.append(mClassName);
			sbuf.append("]");
			return sbuf.toString();
		}

		final String mPkgName;
		final String mClassName;
		final Drawable	 mIcon;
		final CharSequence   mLabel;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	public DatabaseManager(MyApplication ctx) {
		// Only stores the application; open() must be called before any accessor can use mDb.
		mApp = ctx;
	}
}

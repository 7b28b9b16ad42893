/*
 * MyApplication sets up, in onCreate, the promise engine, the database and the helpers, and keeps
 * one instance of each for the rest of the app to reach through getters. It acts as both
 * InfoProvider and PromiseListener for its own PromiseApplication. As provider it hands the engine
 * the shared SQLiteDatabase, the preference file, the activity class and contact-id checks. As
 * listener it passes the engine's status events on to the registered OnStatusUpdate listeners.
 * Persistent state such as call-screen flags, counters, the frame selector and the instruction
 * count is read and written straight through DatabaseManager, while mLaunchedPreview and
 * mIsGallery live only in memory. The getters return null until onCreate has run.
 */
package com.fenvitra.callsnap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telecom.TelecomManager;
import android.util.Log;

import com.fenvitra.callsnap.activity.PreviewActivity;
import com.fenvitra.callsnap.activity.PromisesActivity;
import com.fenvitra.callsnap.config.CameraSupportHoney;
import com.fenvitra.callsnap.config.CameraSupportICS;
import com.fenvitra.callsnap.config.DirectSend;
import com.fenvitra.callsnap.config.ICameraSupport;
import com.fenvitra.callsnap.config.IDirectSend;
import com.fenvitra.callsnap.database.ContactId;
import com.fenvitra.callsnap.database.DatabaseManager;
import com.fenvitra.callsnap.database.GlobalInt;
import com.fenvitra.callsnap.op.CameraHelper;
import com.fenvitra.callsnap.op.CameraHelperDual;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.LocationHelper;
import com.fenvitra.callsnap.support.LogHelper;
import com.fenvitra.callsnap.support.PrefHelper;
import com.fenvitra.callsnap.support.SendHelper;
import com.fenvitra.callsnap.support.SocialHelper;
import com.fenvitra.callsnap.support.SoundHelper;
import com.fenvitra.gcpromise.PromiseApplication;
import com.fenvitra.gcpromise.PromiseType;
import com.fenvitra.tipsupport.common.Font;
import com.fenvitra.tipsupport.common.PhoneUtils;
import com.fenvitra.tipsupport.common.PrefSupport;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: builds the promise engine, the database and the helpers once, and hands the
 * screens on to them.
 */
public class MyApplication extends Application implements PromiseApplication.InfoProvider, PromiseApplication.PromiseListener
{
	/**
	 * These flags are compile-time constants; with LOG false, the body of showId's if is dead code
	 * and nothing is logged.
	 */
	public static final boolean LOG = false;
	public static final boolean PROFILE = false;
	public static final boolean DISPLAY_PICTURE_SIZES = false;
	public static final boolean DISPLAY_MEMORY_USAGE = false;
	public static final boolean CC_PER_CONTACT_DEFAULT = false;

	public static final String TAG = "CallSnap";
	public static final String PROMISE_TYPE = "type_callsnap";
	static final String FONT_THIN = "fonts/Thin.ttf";
	static final String FONT_FORMAL = "fonts/Formal.ttf";
	/** showInstructions() answers true until the instructions have been shown this often. */
	static final int INSTRUCTION_SHOW_MAX = 3;

	public interface OnStatusUpdate {
		void onActivity(int what);
	}

	public interface OnConnectivityUpdate {
		void onConnectivity(int what);
	}

	protected MyTrack mTrack;

	PromiseApplication mPromiseApp;
	DatabaseManager mDb;
	PrefHelper mPrefHelper;
	FileHelper mFileHelper;
	LogHelper mLog;
	SendHelper mSendHelper;
	SoundHelper mSoundHelper;
	LocationHelper mLocHelper;
	SocialHelper mSocialHelper;
	CameraHelper mCameraHelper;
	ICameraSupport mCameraSupport;
	IDirectSend mDirectSend;
	PrefSupport mPref;
	Font mFontThin;
	Font mFontFormal;
	boolean mLaunchedPreview;
	boolean mIsGallery;
	/**
	 * Screens add and remove themselves here; informStatusListeners walks a copy so a listener may
	 * unregister during its own callback.
	 */
	final ArrayList<OnStatusUpdate> mStatusListeners = new ArrayList<OnStatusUpdate>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// mLog must exist before log() or err() is called, since both append to it.
		mLog = new LogHelper(this);
		mLog.init();

		// The engine comes first: opening the database creates its tables through it.
		mPromiseApp = new PromiseApplication(this, this);
		mPromiseApp.setListener(this);
		mPromiseApp.onCreate();
		mPromiseApp.registerType(new PromiseType(PROMISE_TYPE, R.string.type_callsnap_description,
				R.drawable.notification_small_icon, R.drawable.notification_large_icon));

		mDb = new DatabaseManager(this).open();
		// The stored flag is 0 only in a new database; setting it to 1 afterwards means later
		// launches keep whatever unlocked value is stored.
		if (mDb.getInitializeOnce() == 0) {
			mDb.setUnlocked(isUnlockedOnInitialization());
			mDb.setInitializeOnce(1);
		}

		mPrefHelper = new PrefHelper(this);
		mFileHelper = new FileHelper(this);
		mFileHelper.initStockFiles();
		mSendHelper = new SendHelper(this);
		mSoundHelper = new SoundHelper(this);
		mLocHelper = new LocationHelper(this);
		mSocialHelper = new SocialHelper(this);
		// API level 14 is Ice Cream Sandwich; older devices get the Honeycomb support class.
		mCameraSupport = Build.VERSION.SDK_INT >= 14 ? new CameraSupportICS() : new CameraSupportHoney();
		mDirectSend = new DirectSend();
		mDirectSend.init(this);
		mPref = new PrefSupport(this);
		mFontThin = new Font(this, FONT_THIN);
		mFontFormal = new Font(this, FONT_FORMAL);
	}

	// ---- logging

	public static void Log(String msg) {
		Log.d(TAG, msg);
	}

	public static void Err(String msg) {
		Log.e(TAG, msg);
	}

	public static void Err(Exception ex) {
		Log.e(TAG, String.valueOf(ex), ex);
	}

	public static void Err(String msg, Exception ex) {
		Log.e(TAG, msg, ex);
	}

	/**
	 * Writes to logcat through the static Log and also appends the message to LogHelper's own log.
	 */
	public void log(String msg) {
		Log(msg);
		mLog.appendLog(msg);
	}

	/**
	 * Same as log, but it goes to logcat at error level and the appended text is prefixed with
	 * "ERROR: ".
	 */
	public void err(String msg) {
		Err(msg);
		mLog.appendLog("ERROR: " + msg);
	}

	public static boolean isValidPhoneNumber(String phone) {
		// Null is rejected here before PhoneUtils sees the number.
		return phone != null && PhoneUtils.isValidPhoneNumber(phone);
	}

	// ---- licence-like flags, kept as they are

	public boolean isUnlocked() {
		return getDb().isUnlocked();
	}

	/**
	 * Read only once, when a new database is first initialised in onCreate, so new installs start
	 * locked.
	 */
	public boolean isUnlockedOnInitialization() {
		return false;
	}

	public boolean featureAllowQuality() {
		return isUnlocked();
	}

	// ---- helpers

	public MyTrack getTrack() {
		return mTrack;
	}

	public DatabaseManager getDb() {
		return mDb;
	}

	/**
	 * Same object as getDb; both names return mDb.
	 */
	public DatabaseManager getDatabaseManager() {
		return mDb;
	}

	public PromiseApplication getPromiseApp() {
		return mPromiseApp;
	}

	public PrefHelper getPrefHelper() {
		return mPrefHelper;
	}

	public FileHelper getFileHelper() {
		return mFileHelper;
	}

	public SendHelper getSendHelper() {
		return mSendHelper;
	}

	public SoundHelper getSoundHelper() {
		return mSoundHelper;
	}

	public LocationHelper getLocHelper() {
		return mLocHelper;
	}

	public SocialHelper getSocialHelper() {
		return mSocialHelper;
	}

	public LogHelper getLog() {
		return mLog;
	}

	/** Created on first use, since it opens the camera. */
	public CameraHelper getCameraHelper() {
		// Built lazily and then reused; API level 9 and above gets CameraHelperDual, older devices
		// the plain CameraHelper.
		if (mCameraHelper == null)
			mCameraHelper = Build.VERSION.SDK_INT >= 9 ? new CameraHelperDual(this) : new CameraHelper(this);
		return mCameraHelper;
	}

	public ICameraSupport getCameraSupport() {
		return mCameraSupport;
	}

	public IDirectSend getDirectSend() {
		return mDirectSend;
	}

	public Typeface getFontThin() {
		return mFontThin.getFont();
	}

	public Typeface getFontFormal() {
		return mFontFormal.getFont();
	}

	// ---- state kept in the database

	public int getCallState() {
		return mDb.getCallState();
	}

	public void setCallState(int state) {
		mDb.setCallState(state);
	}

	public boolean isCallScreenOkay() {
		return mDb.isCallScreenOkay();
	}

	public void setCallScreenOkay(boolean flag) {
		mDb.setCallScreenOkay(flag);
	}

	public boolean isCallScreenActive() {
		return mDb.isCallScreenDisplayed();
	}

	public void setCallScreenActive(boolean flag) {
		mDb.setCallScreenDisplayed(flag);
	}

	public boolean getCallScreenIgnoreNext() {
		return mDb.isCallScreenIgnoreNext();
	}

	public void setCallScreenExtendedDelay() {
		mDb.setCallScreenIgnoreNext(true);
	}

	public void setCallScreenNormalDelay() {
		mDb.setCallScreenIgnoreNext(false);
	}

	public long getCounterTime() {
		return mDb.getCounterTime();
	}

	public void setCounterTime(long time) {
		mDb.setCounterTime(time);
	}

	public long getCounterValue() {
		return mDb.getCounterValue();
	}

	public void setCounterValue(long value) {
		mDb.setCounterValue(value);
	}

	public int getFrameOverlaySelector() {
		return mDb.getFrameOverlaySelector();
	}

	public void setFrameSelector(int value) {
		mDb.setFrameOverlaySelector(value);
	}

	public void incFrameSelector(int amt) {
		// Passes the highest valid overlay index as the limit, e.g. 4 when FileHelper reports 5
		// overlays.
		mDb.incFrameOverlaySelector(amt, FileHelper.getNumOverlays() - 1);
	}

	/** Each call hands out the next number. */
	public int getImageCounter() {
		// The counter is incremented before it is read, so a stored count of 0 makes this call
		// return 1 and leaves 1 stored.
		mDb.incImageFileCounter();
		return mDb.getImageFileCount();
	}

	public boolean isDeveloperMode() {
		return mDb.isDeveloperMode();
	}

	public void setDeveloperMode(boolean flag) {
		mDb.setDeveloperMode(flag);
	}

	/** True for the first few times that the instructions are asked for. */
	public boolean showInstructions() {
		// With the limit 3, stored counts 0, 1 and 2 return true and are incremented; from 3 on it
		// returns false without incrementing.
		if (mDb.getInstructionCount() >= INSTRUCTION_SHOW_MAX)
			return false;
		mDb.incInstructionCount();
		return true;
	}

	// ---- in-memory flags

	public void setLaunchedPreview(boolean flag) {
		mLaunchedPreview = flag;
	}

	public boolean hasLaunchedPreview() {
		return mLaunchedPreview;
	}

	public void setIsGallery(boolean flag) {
		mIsGallery = flag;
	}

	// ---- actions

	public String getPackageVersion() {
		try {
			// Gives the app name, a space and the package's versionName; if the own package cannot
			// be found, only the app name is returned.
			return getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			return getString(R.string.app_name);
		}
	}

	/** Shows the dialog as a fragment, or straight from the fragment's builder for a plain Activity. */
	public void dialogShow(Activity act, int id, MyDialogFragment.OnDialogResult onResult) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.set(act, id, onResult);
		// A FragmentActivity gets a fragment tagged "dialog" plus the id, e.g. "dialog7"; any
		// other Activity gets the dialog built by onCreateDialog and shown at once.
		if (act instanceof FragmentActivity)
			frag.show(((FragmentActivity) act).getSupportFragmentManager(), "dialog" + id);
		else
			frag.onCreateDialog(frag, id).show();
	}

	public void setPromiseAlarm(Activity act, File file, String phone) {
		// The picture file and phone number go to the engine under this app's registered promise
		// type.
		mPromiseApp.createSnapPromise(act, phone, mPromiseApp.getType(PROMISE_TYPE), file);
	}

	public boolean saveToExternal(Bitmap bm, String filename) {
		return BitmapHelper.saveToExternal(bm, new File(mFileHelper.getFullPathPicture(filename)));
	}

	public void doCallSnap(Activity act, String phone, boolean demoMode) {
		// With no activity the application context starts the screen, which needs
		// FLAG_ACTIVITY_NEW_TASK, added below.
		Context ctx = act != null ? act : this;
		Intent intent = new Intent(ctx, PreviewActivity.class);
		// These keys match PreviewActivity's EXTRA_PHONE_NUMBER and EXTRA_DEMO_MODE.
		intent.putExtra("phone_number", phone);
		intent.putExtra("demo_mode", demoMode);
		if (act == null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/** Ends the ringing call through the telecom service. */
	@SuppressWarnings("deprecation")
	public void hangup() {
		// TelecomManager.endCall exists from API level 28; on older versions this method does
		// nothing. Without the needed permission it throws SecurityException, which is logged and
		// not rethrown.
		if (Build.VERSION.SDK_INT >= 28) {
			try {
				((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
			} catch (SecurityException ex) {
				Err("hangup", ex);
			}
		}
	}

	public void showId() {
		if (LOG) Log("app " + getPackageName() + " " + getPackageVersion());
	}

	/** Whether the SmartCalls app is installed. */
	public boolean hasSmartCalls() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which the
			// catch turns into false.
			getPackageManager().getPackageInfo("com.fenvitra.smartcalls", 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	// ---- status listeners

	public void addStatusListener(OnStatusUpdate listener) {
		mStatusListeners.add(listener);
	}

	public void removeStatusListener(OnStatusUpdate listener) {
		mStatusListeners.remove(listener);
	}

	// ---- PromiseApplication.InfoProvider

	@Override
	public SQLiteDatabase getDB() {
		// The engine works on the same database handle that DatabaseManager opened.
		return mDb.getDB();
	}

	@Override
	public Class getActivityClass() {
		// The class handed to the engine is PromisesActivity.
		return PromisesActivity.class;
	}

	@Override
	public boolean isCallSnapActive() {
		return true;
	}

	@Override
	public boolean isCCActive() {
		return false;
	}

	@Override
	public long checkId(long id, String phone) {
		// The contact id and phone number go to ContactId together with the shared database, and
		// its result is returned unchanged.
		return ContactId.checkId(this, getDB(), phone, id);
	}

	@Override
	public void usingId(long id) {
		ContactId.usingContactId(this, getDB(), id);
	}

	@Override
	public String getPrefFilename() {
		return mPrefHelper.getFile();
	}

	@Override
	public PrefSupport getPref() {
		return mPref;
	}

	@Override
	public boolean isDisplayCountOfUnviewedOnly() {
		return false;
	}

	@Override
	public boolean isNotificationNoiseOkay() {
		return mDb.isNotificationNoiseOkay();
	}

	@Override
	public void setLastNotificationNoise(long ts) {
		// The timestamp is stored in the shared database through GlobalInt.
		GlobalInt.setLastNotificationNoise(getDB(), ts);
	}

	// ---- PromiseApplication.PromiseListener

	@Override
	public boolean onAlarm(Intent intent) {
		return false;
	}

	@Override
	public void usingContact(long contactid) {
		// The engine's contact callback is routed to usingId, so both paths record the id the same
		// way through ContactId.
		usingId(contactid);
	}

	@Override
	public void informStatusListeners() {
		// Each listener is called with 0 in turn; the loop runs over a copy, so a listener that
		// removes itself does not break it.
		for (OnStatusUpdate listener : new ArrayList<OnStatusUpdate>(mStatusListeners))
			listener.onActivity(0);
	}
}

/*
 * Reads and writes two groups of preferences for a Context. The typed get/set pairs use the app's
 * default preferences file, while isEnabled and setEnabled keep boolean flags in a separate
 * TIPPrefs file. Each call opens its preferences again, except getSettings, which caches the
 * TIPPrefs handle in mSettings.
 */
package com.fenvitra.tipsupport.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefSupport {
	Context mCtx;
	
	static public final String PREFERENCES_NAME = "TIPPrefs";
	SharedPreferences mSettings;
	
	public PrefSupport(Context ctx) {
		mCtx = ctx;
	}
	
	public boolean getPrefBoolean(String prefName, boolean defaultValue) {
		SharedPreferences prefs = mCtx.getSharedPreferences(getPrefFile(), 0);
		Boolean value = prefs.getBoolean(prefName, defaultValue);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Builds the package name plus "_preferences", the name Android gives the default preferences
	 * file, so these getters read the file that the PreferenceManager-based setters write.
	 */
	public String getPrefFile() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(mCtx.getPackageName());
		sbuf.append("_preferences");
		return sbuf.toString();
	}
	
	public String getPrefString(String prefName, String defaultValue) {
		SharedPreferences prefs = mCtx.getSharedPreferences(getPrefFile(), 0);
		String value = prefs.getString(prefName, defaultValue);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Opens TIPPrefs in private mode (0) on first use and keeps the handle for later setEnabled
	 * calls.
	 */
	public SharedPreferences getSettings() {
		if (mSettings == null) {
			mSettings = mCtx.getSharedPreferences(PREFERENCES_NAME, 0);
		}
		return mSettings;
	}
	
	/**
	 * Opens TIPPrefs directly rather than through getSettings; a flag that was never set reads as
	 * false.
	 */
	public Boolean isEnabled(String name) {
		SharedPreferences settings = mCtx.getSharedPreferences(PREFERENCES_NAME, 0);
		Boolean ret = settings.getBoolean(name, false);
        if (ret == null) ret = false;
		return ret;
	}
	
	public void setEnabled(String name, boolean enable) {
		if (getSettings() != null) {
			SharedPreferences.Editor editor = getSettings().edit();
        	editor.putBoolean(name, enable);
        	// commit writes synchronously, so the flag is stored before the method returns.
        	editor.commit();
		}
	}
	
	public void setPrefBoolean(String prefName, boolean newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefName, newValue);
		editor.commit();
	}
	
	public void setPrefString(String prefName, String newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, newValue);
		editor.commit();
	}
	
}

/*
 * Reads and writes the app's settings in one private SharedPreferences file, whose name getFile()
 * builds from the package name. Each getter opens that file again on every call. Numeric settings
 * are stored as strings and parsed with Integer.parseInt, so a stored value that is not a number
 * throws NumberFormatException. The bottom margin combines a default cached through the database
 * manager, a user value clamped to bounds from mApp.getDb(), and one optional PrefListener that is
 * told of changes. Camera quality codes map to the Quality enum, and getProfiles supplies
 * CamcorderProfile constants with labels that depend on the SDK level.
 */
package com.fenvitra.callsnap.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.CamcorderProfile;
import android.os.Build;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

public class PrefHelper
{
    /**
     * Application object used for every preferences lookup and for resources, logging and database
     * calls.
     */
    MyApplication mApp;
	public static final String PREF_ACTIVATED = "activated";
	public static final String PREF_KEEP_FILE_DAYS = "keepfiles";
	public static final String PREF_BOTTOM_MARGIN = "bottom_margin";
	public static final String PREF_MEMORY_USAGE = "memory_usage";
    public static final String PREF_VIDEO_PROFILE = "video_profile";
    public static final String PREF_AUTOSEND = "autosend";


    public static final String PREF_SCOUTMSG_ACTIVATED = "scoutmsg";

    public static final String CAT_DEVELOPER_GENERAL = "developer_general";
    public static final String CAT_DEVELOPER_CLIP = "developer_clip";
    public static final String CAT_DEVELOPER_SNAP = "developer_snap";

    
	public static final String PREF_CAMERA_QUALITY = "camera_quality";

	public static final String PREF_MAX_VIDEO_LENGTH = "max_video_length";

	public static final String PREF_MAX_VIDEO_FILE_SIZE = "max_video_file_size";

	public static final String PREF_SIMULATE_CALLSCREEN = "simulate_callscreen";

	public static final String PREF_TUTORIAL_SHOWN = "tutorial_shown";

    public static final String PREF_SEND_WITH_CHOOSER = "send_with_chooser";

    public enum Quality
	{
		LOW,
		MEDIUM,
		HIGH
	};
	
	/**
	 * Called by setBottomMargin only when the stored margin actually changes, with the value read
	 * back after the write.
	 */
	public interface PrefListener
	{
		public void onBottomMarginAdjusted(int marginValue);
	}

	/**
	 * Holds one listener; setPrefListener replaces any earlier one, and null means nobody is
	 * notified.
	 */
	PrefListener mListener;

	public PrefHelper(MyApplication app)
	{
		mApp = app;
	}

	/**
	 * Defaults to true when the key was never written, so the feature starts switched on.
	 */
	public Boolean getActive() {
		return mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE)
				.getBoolean(PREF_ACTIVATED, true);
	}
	/**
	 * Also defaults to true when the key is unset.
	 */
	public boolean isDirectSendOkay() {
		return mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE)
				.getBoolean(PREF_AUTOSEND, true);
	}
    public boolean isSendWithChooser() {
        return mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE)
                .getBoolean(PREF_SEND_WITH_CHOOSER, false);
    }
	public int getMaxVideoLength()
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		// Stored as a string with a default of "5", so the result goes through parseInt on both
		// paths.
		String value = prefs.getString(PREF_MAX_VIDEO_LENGTH, "5");
		return Integer.parseInt(value);
	}

	public int getMaxVideoFileSize()
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		// The resource default is turned into a string so that the missing-key path parses the
		// same way as a stored value.
		String value = prefs.getString(PREF_MAX_VIDEO_FILE_SIZE, Integer.toString(mApp.getResources().getInteger(R.integer.max_file_size)));
		return Integer.parseInt(value);
	}

	public int getMemoryUsagePercentage()
	{
		return getInt(PREF_MEMORY_USAGE, 40);
	}

	public void setPrefListener(PrefListener listener)
	{
		mListener = listener;
	}

	/**
	 * commit() writes synchronously, so a read right after this call sees the new value.
	 */
	public void setValue(String key, boolean value)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public void setValue(String key,  int value)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void setValue(String key,  String value)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public boolean getBoolean(String key, boolean defaultVal)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultVal);		
	}
	
	public int getInt(String key, int defaultVal)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		// Expects the value as a string, as setBottomMargin and setVideoProfile write it; for
		// example, default 40 becomes "40" and parses back to 40.
		return Integer.parseInt(prefs.getString(key, Integer.toString(defaultVal)));
	}

	public String getString(String key, String defaultVal)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		return prefs.getString(key, defaultVal);
	}

	public String getString(String key, int resIdDefaultVal)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		// The string resource is resolved on every call but is used only when the key is absent.
		return prefs.getString(key, mApp.getString(resIdDefaultVal));
	}

	public void setActive(boolean active)
	{
		SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_ACTIVATED, active);
		edit.commit();
	}

	/**
	 * A cached default of 0 counts as not yet computed, so it is calculated once and stored; a
	 * user-set PREF_BOTTOM_MARGIN still overrides it.
	 */
	public int getBottomMargin()
	{
        int bmDefault = mApp.getDatabaseManager().getBottomMarginDefault();
        if (bmDefault == 0)
        {
            bmDefault = calcBottomMarginDefault();
            mApp.getDatabaseManager().setBottomMarginDefault(bmDefault);
        }

        return getInt(PREF_BOTTOM_MARGIN, bmDefault);
	}

	/**
	 * Picks a per-device pixel offset by Build.DEVICE and falls back to the generic dimension for
	 * any other device.
	 */
	public int calcBottomMarginDefault()
	{
		int bottomMargin;
		Resources res = mApp.getResources();

		// device-specific offsets, generic dimension otherwise
		if (android.os.Build.DEVICE.equals("maguro"))
		{
			bottomMargin = res.getDimensionPixelOffset(R.dimen.slider_ring_bottom_offset_maguro);
		}
        else if (android.os.Build.DEVICE.equals("hammerhead"))
        {
            bottomMargin = res.getDimensionPixelOffset(R.dimen.slider_ring_bottom_offset_hammerhead);
        }
		else
		{
			bottomMargin = res.getDimensionPixelOffset(R.dimen.slider_ring_bottom_offset_default);
		}
		return bottomMargin;
	}

	/**
	 * Relative change: with a current margin of 120 and adjustValue -10, it requests 110, which
	 * setBottomMargin then clamps.
	 */
	public boolean adjustBottomMargin(int adjustValue)
	{
		int bottomMargin = getBottomMargin();
			
		return setBottomMargin(bottomMargin + adjustValue);
	}
	
	public boolean setBottomMargin(int bottomMargin)
	{
		boolean changed = false;
        int minY = mApp.getDb().getBottomMarginMin();
        int maxY = mApp.getDb().getBottomMarginMax();
        int useValue = bottomMargin;

        // Clamps to the bounds; with min 50 and max 300, a request of 400 becomes 300.
        if (bottomMargin < minY)
			useValue = minY;
		else if (bottomMargin > maxY)
			useValue = maxY;

		// When the clamped value equals the current effective margin, nothing is written, the
		// listener is not called, and false is returned.
		if (useValue != getBottomMargin())
		{
			setValue(PREF_BOTTOM_MARGIN, String.valueOf(useValue));
			changed = true;
			if (mListener != null)
			{
				mListener.onBottomMarginAdjusted(getBottomMargin());
			}
		}
		return changed;
	}

    /**
     * The "<package>_preferences" name is the file Android's default shared preferences use, so
     * preference screens and this class read the same store.
     */
    public String getFile()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(mApp.getPackageName());
        sbuf.append("_preferences");
        return sbuf.toString();
    }
    
    /**
     * Defaults to true when unset; if reading fails, logs the error and returns true.
     */
    public Boolean getScoutMsgActive() {
    	Boolean scoutFlag= true;
    	try{
    	return  scoutFlag =  mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE).getBoolean(PREF_SCOUTMSG_ACTIVATED,true);
    
    			}

    	catch (Exception ex)
    	{
    		mApp.err("getScoutMsgActive() : " + ex.getMessage());
    		return scoutFlag;
    	}
    	
       
}
 /**
  * Reads the flag rather than writing it, defaulting to false when unset; if reading fails, the
  * catch returns the initial true.
  */
 public Boolean SetScoutMsgActive() {
    	Boolean scoutFlag= true;
    	try{
    	return  scoutFlag =  mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE).getBoolean(PREF_SCOUTMSG_ACTIVATED,false);
    
    			}

    	catch (Exception ex)
    	{
    		mApp.err("getScoutMsgActive() : " + ex.getMessage());
    		return scoutFlag;
    	}}

	
public Quality getCameraQuality()
	{ 
		return getQuality(PREF_CAMERA_QUALITY);
	}
	
	// stored values: 0 = low, 2 = high, anything else = medium
	Quality getQuality(Integer value)
	{
		Quality q;
		// A null code is treated as MEDIUM, the same as a missing key in the String overload.
		if (value == null)
		{
			q = Quality.MEDIUM;
		}
		else if (value == 0)
		{
			q = Quality.LOW;
		}
		else if (value == 2)
		{
			q = Quality.HIGH;
		}
		else
		{
			q = Quality.MEDIUM;
		}
		return q;
	}

	Quality getQuality(String pref)
	{
		// A null default marks a missing key, which gives MEDIUM; a stored "2" gives HIGH; a
		// non-numeric string throws from parseInt.
		String valueStr = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE).getString(pref, null);
		Quality q;
		if (valueStr == null)
		{
			q = Quality.MEDIUM;
		}
		else
		{
			Integer value = Integer.parseInt(valueStr);
			q = getQuality(value);
		}
		return q;
	}

    public int getDefaultVideoProfile()
    {
        // 0 equals CamcorderProfile.QUALITY_LOW, the first entry returned by getProfiles.
        return 0;
    }
    
    public int getVideoProfile()
    {
        SharedPreferences prefs = mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE);
        // Read as a string and parsed; setVideoProfile writes it in the same string form.
        String value = prefs.getString(PREF_VIDEO_PROFILE, Integer.toString(getDefaultVideoProfile()));
        return Integer.parseInt(value);
    }
    
    public void setVideoProfile(int profile)
    {
        setValue(PREF_VIDEO_PROFILE, Integer.toString(profile));
    }

    /**
     * Pairs a CamcorderProfile quality constant with the label shown for it.
     */
    public static class ProfileDesc {
        int quality;
        String desc;

        ProfileDesc(int quality, String desc)
        {
            this.quality = quality;
            this.desc = desc;
        }

        public String getDesc()
        {
            return desc;
        }
        public int getQuality()
        {
            return quality;
        }
    }
    
    @TargetApi(11)
    public static ProfileDesc[] getProfiles()
    {
        ProfileDesc[] profiles;
        // Resolution-specific constants are listed only from API 11 on, matching @TargetApi(11);
        // older releases get only Low and High, and each call builds a new array.
        if (Build.VERSION.SDK_INT >= 11) {
            profiles = new ProfileDesc[]{
                new ProfileDesc(CamcorderProfile.QUALITY_LOW, "Low"),
                new ProfileDesc(CamcorderProfile.QUALITY_480P, "480P"),
                new ProfileDesc(CamcorderProfile.QUALITY_720P, "720P"),
                new ProfileDesc(CamcorderProfile.QUALITY_1080P, "1080P"),
                new ProfileDesc(CamcorderProfile.QUALITY_HIGH, "High"),
                new ProfileDesc(CamcorderProfile.QUALITY_QCIF, "QCIF"),
                new ProfileDesc(CamcorderProfile.QUALITY_CIF, "CIF"),
            };
        }
        else
        {
            profiles = new ProfileDesc[]{
                    new ProfileDesc(CamcorderProfile.QUALITY_LOW, "Low"),
                    new ProfileDesc(CamcorderProfile.QUALITY_HIGH, "High"),
            };
        }
        return profiles;
    }

	public boolean getSimulateCallScreen() {
		// Defaults to false, so the simulated call screen is off unless it is enabled.
		return mApp.getSharedPreferences(getFile(), Context.MODE_PRIVATE).getBoolean(PREF_SIMULATE_CALLSCREEN, false);
	}

	public boolean getTutorialShown() {
		return getBoolean(PREF_TUTORIAL_SHOWN, false);

	}

	public void setTutorialShown(boolean active)
	{
		// Written with putBoolean, which matches the getBoolean read in getTutorialShown.
		setValue(PREF_TUTORIAL_SHOWN, active);
	}

}

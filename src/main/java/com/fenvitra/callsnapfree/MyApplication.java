/*
 * Free-edition application that always counts as unlocked. onCreate runs the base setup, chooses a
 * tracking backend, and wraps it in MyTrack, which is stored in mTrack.
 */
package com.fenvitra.callsnapfree;

import android.os.Build;

import com.fenvitra.callsnap.MyTrack;
import com.fenvitra.callsnap.MyTrackFlurry;
import com.fenvitra.callsnap.MyTrackNone;
import com.fenvitra.tipsupport.track.ITrack;

public class MyApplication extends com.fenvitra.callsnap.MyApplication
{
	static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	static final String FLURRY_ID_MAIN = FLURRY_ID;
	// unlock immediately
	static final Boolean UNLOCKED = true;

	static Boolean USE_FLURRY = true;
	
	public static final Boolean SOCIAL_LOGGED_IN = false;
	
	@Override
	public boolean featureAllowQuality()
	{
		// Quality features are allowed whenever the app counts as unlocked.
		return isUnlockedFree();
	}
	
	boolean isUnlockedFree() {
		// Because UNLOCKED is true, the || short-circuits and isUnlocked() is never called.
		return
				UNLOCKED ||				// free, no difference
				isUnlocked();			// buy unlock
	}
	
	@Override
	public boolean isUnlockedOnInitialization()
	{
		return UNLOCKED;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Flurry tracking is disabled on every API level
		if (Build.VERSION.SDK_INT < 16) {
			USE_FLURRY = false;
		} else {
			USE_FLURRY = false;
		}
		
		ITrack track;
		
		if (USE_FLURRY)
			track = new MyTrackFlurry(FLURRY_ID);
		else
			track = new MyTrackNone();
		
		mTrack = new MyTrack(this, track);

		// Because UNLOCKED is true, this block is skipped.
		if (!UNLOCKED)
		{
			isUnlockedFree();
		}
		
	}

}

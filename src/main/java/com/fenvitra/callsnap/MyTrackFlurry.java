/*
 * Implements the tracking interface with methods that only write debug log lines, and only while
 * `LOG` is true. Because `LOG` is false, the one log output left is the error line written when
 * `onStartSession` can't look up the package's version. The continue-session setting is stored but
 * not read anywhere else in this class.
 */
package com.fenvitra.callsnap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.fenvitra.tipsupport.track.ITrack;

import java.util.HashMap;

public class MyTrackFlurry implements ITrack {
  /**
   * This is the switch for the debug log lines in every method.
   */
  static final Boolean LOG = false;

  static final String TAG = "CallSnap";
  final String mFlurryId;
  /**
   * The default is 10 seconds. `MyTrack.sessionStart` replaces it before each session.
   */
  long mContinueSessionMillis = 10 * DateUtils.SECOND_IN_MILLIS;

  // ==========================================================================================
  // Methods
  // ==========================================================================================

  public MyTrackFlurry(String flurryId) {
    mFlurryId = flurryId;
  }

  public void endTimedEvent(String timedEventName) {
    if (LOG) {
      Log.d(TAG, "FLURRY endTimedEvent(" + timedEventName + ")");
    }
  }

  @Override
  public void logEvent(String eventType, boolean timed) {
    if (LOG) {
      Log.d(TAG, "FLURRY logEvent(" + eventType + ", " + timed + ")");
    }
  }

  @Override
  public void logEvent(String eventType, HashMap<String, String> map, boolean timed) {
    if (LOG) {
      Log.d(TAG, "FLURRY logEvent(" + eventType + ", " + timed + ")");
      // Each key and its value go on their own line. `map` must be non-null when logging is on.
      for (String key : map.keySet()) {
        Log.d(TAG, "  KEY=" + key + ", VALUE=" + map.get(key));
      }
    }
  }

  @Override
  public void onEndSession(Context ctx) {
    if (LOG) {
      Log.d(TAG, "FLURRY onEndSession()");
    }
  }

  @Override
  public void onPageView() {
    // This is not currently logging.
  }

  @Override
  public void onStartSession(Context ctx) {
    if (LOG) {
      Log.d(TAG, "FLURRY onStartSession()");
    }
    String productVersion = "";
    // Reads the installed package's `versionName`. Any failure is logged at error level instead of
    // being thrown back to the caller.
    try {
      PackageManager manager = ctx.getPackageManager();
      PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
      productVersion = info.versionName;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  public void setContinueSessionMillis(long continueSessionMillis) {
    mContinueSessionMillis = continueSessionMillis;
  }

}

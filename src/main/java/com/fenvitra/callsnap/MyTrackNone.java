/*
 * Implements the tracking interface with methods that do nothing, so `MyTrack` can run with
 * analytics fully turned off while every caller keeps the same calls and call order.
 */
package com.fenvitra.callsnap;

import android.content.Context;

import com.fenvitra.tipsupport.track.ITrack;

import java.util.HashMap;

public class MyTrackNone implements ITrack {

  public MyTrackNone() {
  }

  @Override
  public void logEvent(String eventType, boolean timed) {
  }

  @Override
  public void logEvent(String eventType, HashMap<String, String> map, boolean timed) {
  }

  @Override
  public void endTimedEvent(String timedEventName) {
  }

  @Override
  public void onEndSession(Context ctx) {
  }

  @Override
  public void onPageView() {
  }

  @Override
  public void onStartSession(Context ctx) {
  }

  @Override
  public void setContinueSessionMillis(long millis) {
  }
}

/*
 * Declares an event-tracking contract: named events with optional string parameters, timed events
 * closed by endTimedEvent, per-Context sessions, page views and session continuation time.
 */
package com.fenvitra.tipsupport.track;

import android.content.Context;

import java.util.HashMap;

public interface ITrack {
    public void logEvent(String event, HashMap<String, String> param, boolean timed);
    public void endTimedEvent(String event);
    public void logEvent(String event, boolean timed);
    public void onStartSession(Context context);
    public void onEndSession(Context context);
    public void onPageView();
    public void setContinueSessionMillis(long cont);
}

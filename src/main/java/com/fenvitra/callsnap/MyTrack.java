/*
 * Turns user actions into named analytics events and sends them to whichever `ITrack` backend it
 * is given. Most one-shot actions open a session with a per-action continue window in seconds, log
 * a single untimed event and close the session. The gallery, history and preview screens split
 * this across enter and exit calls, so the session stays open between them. Camera events are
 * timed: their name is stored through `DatabaseManager`, and `onPreviewExit` later ends that event
 * by name and clears it. Events with details carry string maps, such as a resolution like
 * "1280x720" or a from-demo flag of "true" or "false".
 */
package com.fenvitra.callsnap;

import android.content.Context;

import com.fenvitra.callsnap.database.DatabaseManager;
import com.fenvitra.tipsupport.track.ITrack;

import java.util.HashMap;

public class MyTrack {

  final static String VERSION = "1";

  final static String EVENT_CAMERA_PICTURE = "CameraPicture";
  final static String EVENT_CAMERA_VIDEO = "CameraVideo";
  final static String EVENT_CAMERA_AUDIO = "CameraAudio";
  final static String EVENT_MOVED_HANDLE = "MovedHandle";

  final static String EVENT_SEND_PICTURE = "SendPicture";
  final static String EVENT_SEND_VIDEO = "SendVideo";
  final static String EVENT_SEND_AUDIO = "SendAudio";
  final static String EVENT_SEND_GALLERY = "SendGallery";

  final static String EVENT_SUPPORT = "Support";
  final static String EVENT_FACEBOOK = "Facebook";
  final static String EVENT_TWITTER = "Twitter";
  final static String EVENT_RATE = "Rate";
  final static String EVENT_TIP_SOLUTIONS = "FenviTra";
  final static String EVENT_FAQ = "FAQ";
  final static String EVENT_DEMO = "Demo";
  final static String EVENT_GALLERY = "Gallery";
  final static String EVENT_HISTORY = "History";
  final static String EVENT_CONFIG = "Config";

  final static String EVENT_ADD_PICTURE = "AddPicture";
  final static String EVENT_SHARE_EMAIL = "ShareEmail";
  final static String EVENT_SHARE_FACEBOOK = "ShareFacebook";
  final static String EVENT_SHARE_TEXT = "ShareText";
  final static String EVENT_BUY = "Buy";

  final static String PARAM_ACTION = "Action";
  final static String PARAM_PHOTO_QUALITY = "PhotoQuality";
  final static String PARAM_RESOLUTION = "Resolution";
  final static String PARAM_KEEP_PICTURES = "KeepPictures";
  final static String PARAM_POSITION = "Position";
  final static String PARAM_FROM_DEMO = "FromDemo";
  final static String PARAM_FILENAME = "Filename";

  static final String TAG = "CallSnap-Flurry";

  final MyApplication mApp;
  final ITrack mAccess;
  final DatabaseManager mDb;

  /**
   * `mDb` is fetched once here, so `app.getDb()` must be ready when the tracker is built.
   */
  public MyTrack(MyApplication app, ITrack track) {
    this.mApp = app;
    this.mAccess = track;
    this.mDb = app.getDb();
  }

  /**
   * This joins the two ints with an "x". For example, (1280, 720) gives "1280x720".
   */
  String getResolution(int x, int y) {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(x);
    sbuf.append("x");
    sbuf.append(y);
    return sbuf.toString();
  }

  /**
   * This and the other `onAction` methods share one pattern: a 30-second continue window, one
   * untimed event, then the session ends straight away.
   */
  public void onActionFacebook(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_FACEBOOK, false);
    sessionStop(ctx);
  }

  public void onActionFAQ(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_FAQ, false);
    sessionStop(ctx);
  }

  public void onActionRate(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_RATE, false);
    sessionStop(ctx);
  }

  public void onActionShareEmail(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_SHARE_EMAIL, false);
    sessionStop(ctx);
  }

  public void onActionShareFacebook(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_SHARE_FACEBOOK, false);
    sessionStop(ctx);
  }

  public void onActionShareText(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_SHARE_TEXT, false);
    sessionStop(ctx);
  }

  public void onActionSupport(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_SUPPORT, false);
    sessionStop(ctx);
  }

  public void onActionFenviTra(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_TIP_SOLUTIONS, false);
    sessionStop(ctx);
  }

  public void onActionTwitter(Context ctx) {
    sessionStart(ctx, 30);
    mAccess.logEvent(EVENT_TWITTER, false);
    sessionStop(ctx);
  }

  /**
   * This opens no session of its own. The event is logged inside whatever session the caller has
   * open.
   */
  public void onAddPicture(Context ctx, int x, int y) {
    HashMap<String, String> oParams = new HashMap<String, String>();
    oParams.put(PARAM_RESOLUTION, getResolution(x, y));
    mAccess.logEvent(EVENT_ADD_PICTURE, oParams, false);
  }


  /**
   * The event is logged as timed with a 20-second window. Its name is stored so that
   * `onPreviewExit` can end it after the session here has been stopped.
   */
  public void onCameraViaPicture(Context ctx) {
    sessionStart(ctx, 20);
    mAccess.logEvent(EVENT_CAMERA_PICTURE, true);
    mDb.setTimedEventName(EVENT_CAMERA_PICTURE);
    sessionStop(ctx);
  }


  public void onCameraViaVideo(Context ctx) {
    sessionStart(ctx, 20);
    mAccess.logEvent(EVENT_CAMERA_VIDEO, true);
    mDb.setTimedEventName(EVENT_CAMERA_VIDEO);
    sessionStop(ctx);
  }


  public void onCameraViaAudio(Context ctx) {
    sessionStart(ctx, 20);
    mAccess.logEvent(EVENT_CAMERA_AUDIO, true);
    mDb.setTimedEventName(EVENT_CAMERA_AUDIO);
    sessionStop(ctx);
  }


  /**
   * The map is empty, so the event carries no parameters.
   */
  public void onDemo() {
    HashMap<String, String> oParams = new HashMap<String, String>();
    mAccess.logEvent(EVENT_DEMO, oParams, false);
  }


  /**
   * This starts a 100-second session and leaves it open. `onGalleryExit` is the call that stops
   * it.
   */
  public void onGalleryEnter(Context ctx) {
    sessionStart(ctx, 100);
    mAccess.logEvent(EVENT_GALLERY, false);
  }


  public void onGalleryExit(Context ctx) {
    sessionStop(ctx);
  }


  /**
   * This is the same pattern as the gallery: the session stays open until `onHistoryExit`.
   */
  public void onHistoryEnter(Context ctx) {
    sessionStart(ctx, 100);
    mAccess.logEvent(EVENT_HISTORY, false);
  }


  public void onHistoryExit(Context ctx) {
    sessionStop(ctx);
  }


  /**
   * The position is the bottom margin from the preferences, as a decimal string. The 70-second
   * session opened here isn't stopped in this method.
   */
  public void onMovedHandle(Context ctx) {
    sessionStart(ctx, 70);
    HashMap<String, String> oParams = new HashMap<String, String>();
    oParams.put(PARAM_POSITION, Integer.toString(mApp.getPrefHelper().getBottomMargin()));
    mAccess.logEvent(EVENT_MOVED_HANDLE, oParams, false);
  }


  /**
   * This only opens a 120-second session. The camera events and `onPreviewExit` run inside it.
   */
  public void onPreviewEnter(Context ctx) {
    sessionStart(ctx, 120);
  }


  public void onPreviewExit(Context ctx) {

    // This ends whichever camera event name was stored last. The name is then cleared so a later
    // exit doesn't end the same event again.
    mAccess.endTimedEvent(mDb.getTimedEventName());
    mDb.setTimedEventName(null);
    sessionStop(ctx);
  }


  public void onSendAudio(boolean fromDemo) {
    HashMap<String, String> oParams = new HashMap<String, String>();
    oParams.put(PARAM_FROM_DEMO, Boolean.toString(fromDemo));
    mAccess.logEvent(EVENT_SEND_AUDIO, oParams, false);
  }


  /**
   * A non-null `galleryFilename` switches the event to `SendGallery` and adds the filename.
   * Otherwise `SendPicture` is logged with only the resolution and the demo flag.
   */
  public void onSendPicture(int x, int y, boolean fromDemo, String galleryFilename) {
    HashMap<String, String> oParams = new HashMap<String, String>();
    oParams.put(PARAM_RESOLUTION, getResolution(x, y));
    oParams.put(PARAM_FROM_DEMO, Boolean.toString(fromDemo));
    if (galleryFilename != null) {
      oParams.put(PARAM_FILENAME, galleryFilename);
      mAccess.logEvent(EVENT_SEND_GALLERY, oParams, false);
    } else {
      mAccess.logEvent(EVENT_SEND_PICTURE, oParams, false);
    }
  }


  public void onSendVideo(int x, int y, boolean fromDemo) {
    HashMap<String, String> oParams = new HashMap<String, String>();
    oParams.put(PARAM_RESOLUTION, getResolution(x, y));
    oParams.put(PARAM_FROM_DEMO, Boolean.toString(fromDemo));
    mAccess.logEvent(EVENT_SEND_VIDEO, oParams, false);
  }


  void sessionStart(Context act, int secs) {
    // The seconds are turned into milliseconds, so 30 becomes 30000. The window is set before the
    // session starts.
    mAccess.setContinueSessionMillis(secs * 1000);
    mAccess.onStartSession(act);
  }


  void sessionStop(Context act) {
    mAccess.onEndSession(act);
  }

}

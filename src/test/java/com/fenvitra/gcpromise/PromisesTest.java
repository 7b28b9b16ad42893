/*
 * Tests the promise screen and the promise machinery around it. A snap sent to a number stores a
 * promise and sets an alarm. The tests open PromisesActivity and work its rows, dialogs, drawer
 * and menu. They fire alarms through the shadow AlarmManager, send the notification's pending
 * intents, and call the provider and database directly. setUp makes AsyncTasks run inline, so
 * background work ends within the calling step, and idle or later then runs what it posted to the
 * main looper. Tests call sendSnap before start when rows must be there on opening. fireDueAlarm
 * needs a pending promise alarm.
 */
package com.fenvitra.gcpromise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.activity.PromisesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.imageio.ImageIO;

/** The promises screen, its drawer, the promise alarm and notification, the provider and the CallCheck notice. */
@RunWith(RobolectricTestRunner.class)
public class PromisesTest {
    /**
     * Two numbers to tell rows apart; when both are snapped, B second, the tests expect B in row
     * 0.
     */
    static final String PHONE_A = "5551234";
    static final String PHONE_B = "5559876";

    MyApplication app;
    AlarmManager am;
    NotificationManager nm;

    @Before
    public void setUp() {
        // Application, alarm manager and notification manager are fetched again before each test;
        // the helpers use all three.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Marks the tutorial as already shown before any screen opens.
        app.getPrefHelper().setTutorialShown(true);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs every AsyncTask on the calling thread at once, so database and image work is done
        // by the time the calling code returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- helpers

    static void idle() {
        // Runs every main-looper task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(Duration d) {
        // Moves the paused main-looper clock forward by d and runs the tasks that fall due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** A snap sent to the number, as the gallery and the camera do it. */
    void sendSnap(String phone) throws Exception {
        // The file name carries the number; the content is a 32 by 32 JPEG written through
        // ImageIO.
        File file = new File(app.getCacheDir(), "CallSnap-" + phone + ".jpeg");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Creates the promise and its alarm for this number, with null as the first argument.
        app.setPromiseAlarm(null, file, phone);
        // Keeps consecutive snaps in one test at least 5 ms apart on the wall clock.
        Thread.sleep(5);
    }

    /**
     * Holds the last activity built by start or by a test, so tests can pause it, destroy it or
     * send it new intents.
     */
    ActivityController<PromisesActivity> controller;

    PromisesActivity start() {
        // setup takes the activity through create, start, resume and visible; idle then runs
        // whatever it posted.
        controller = Robolectric.buildActivity(PromisesActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * ListView makes child views only when laid out, so the list is measured and laid out at
     * exactly 320 by 400. getChildAt counts from the first visible row, hence the subtraction; a
     * row outside the visible area gives null.
     */
    static View row(PromisesActivity act, int position) {
        idle();
        ListView list = act.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * The row is fetched again after the click, because the relayout inside row may bind the
     * position to a different child view.
     */
    static View expand(PromisesActivity act, int position) {
        ListView list = act.getListView();
        list.performItemClick(row(act, position), position, position);
        return row(act, position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Adapter count after the main looper has run, so it includes refreshes that were posted.
     */
    int rows(PromisesActivity act) {
        idle();
        return act.getListAdapter().getCount();
    }

    /**
     * Scans all scheduled alarms and keeps the last one whose pending intent targets the given
     * receiver class. It returns null when none does. When several match, the later one in the
     * shadow's list wins.
     */
    ScheduledAlarm alarmFor(Class<?> receiver) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            ComponentName cn = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (cn != null && cn.getClassName().equals(receiver.getName()))
                found = alarm;
        }
        return found;
    }

    /** Lets the promise alarm come due, by moving the stored times back past it, and fire. */
    Notification fireDueAlarm() {
        nm.cancelAll();
        ScheduledAlarm alarm = alarmFor(PromiseAlarmReceiver.class);
        assertNotNull(alarm);
        // Example: an alarm due in 60 000 ms gives a shift of 71 000 ms, so the stored times end
        // up 11 s in the past.
        long shift = alarm.triggerAtTime - System.currentTimeMillis() + 11000; // past the 10 s rounding
        // Only rows with a pending notification time are moved; the others keep their stored
        // times.
        app.getDB().execSQL("UPDATE promises_v4 SET notification_time = notification_time - ?, created_time = created_time - ?"
                + " WHERE notification_time > 0", new Object[]{shift, shift});
        // The shadow delivers the alarm at once, whatever its trigger time; idle then runs the
        // receiver's posted work.
        shadowOf(am).fireAlarm(alarm);
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * Some actions start a chooser; this checks the chooser action and returns the wrapped intent.
     */
    static Intent startedFrom(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- jobs

    @Test
    public void snapsToTwoNumbersShowAsTwoRowsWithNumberAgeAndPicture() throws Exception {
        // B is snapped second and must appear in row 0, with A below it, each showing the
        // formatted number.
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        PromisesActivity act = start();

        assertEquals(2, rows(act));
        View first = row(act, 0);
        assertEquals(PhoneNumberUtils.formatNumber(PHONE_B), text(first, R.id.name));
        assertEquals(PhoneNumberUtils.formatNumber(PHONE_A), text(row(act, 1), R.id.name));
        assertFalse(text(first, R.id.date).isEmpty());
        // A second idle before the check, so the picture set on the row has been loaded by then.
        idle();
        assertNotNull(((ImageView) first.findViewById(R.id.snap)).getDrawable());
    }

    @Test
    public void expandedRowCallsTextsAndMails() throws Exception {
        sendSnap(PHONE_A);
        PromisesActivity act = start();
        // Expanding the row shows its actions panel.
        View row = expand(act, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.actions).getVisibility());

        // Call starts a dial intent with a tel URI of the raw number.
        row.findViewById(R.id.call).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:" + PHONE_A), call.getData());

        // Text and mail each open through a chooser; SMS carries the mms-sms type and the number
        // in the address extra.
        row.findViewById(R.id.sms_text).performClick();
        Intent sms = startedFrom(shadowOf(act).getNextStartedActivity());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(PHONE_A, sms.getStringExtra("address"));

        row.findViewById(R.id.email).performClick();
        Intent mail = startedFrom(shadowOf(act).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void remindAgainSetsTheBellAndTheAlarm() throws Exception {
        sendSnap(PHONE_A);
        PromisesActivity act = start();
        expand(act, 0).findViewById(R.id.remind_again).performClick();
        // The expected time is taken before the click, so the trigger time has to fall within 2 s
        // of it.
        long at = System.currentTimeMillis() + 30 * 60000L;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 30 minutes

        TextView bell = (TextView) row(act, 0).findViewById(R.id.icon_promise);
        assertEquals(View.VISIBLE, bell.getVisibility());
        // Shows 29 or 30 minutes depending on how much time passes between the click and the bind.
        assertTrue(bell.getText().toString().matches("(29|30) mins"));
        assertTrue(Math.abs(alarmFor(PromiseAlarmReceiver.class).triggerAtTime - at) < 2000);
    }

    @Test
    public void alarmPostsTheNotificationAndRefreshesTheShownList() throws Exception {
        // The screen opens empty, and the snap is made while it is showing.
        PromisesActivity act = start();
        assertEquals(0, rows(act));
        sendSnap(PHONE_A);

        Notification note = fireDueAlarm();
        // Two actions, call at index 0 and remind at index 1, plus a delete intent; the text names
        // the number.
        assertEquals(2, note.actions.length);
        assertNotNull(note.deleteIntent);
        assertTrue(shadowOf(note).getContentText().toString().contains(PHONE_A));
        // The list picks up the new promise without being reopened.
        assertEquals(1, rows(act));
    }

    @Test
    public void notificationCallDialsAndClearsIt() throws Exception {
        sendSnap(PHONE_A);
        Notification note = fireDueAlarm();
        // Sending the call action dials from the application context, removes every notification
        // and marks the promise viewed.
        note.actions[0].actionIntent.send();
        idle();

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + PHONE_A), dial.getData());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(app.getDb().getPromises().get(0).wasViewed());
    }

    /** The Remind action of the notification, first with the list closed, then with it shown. */
    @Test
    public void notificationRemindOpensTheReminderChoiceWithTheListClosedOrShown() throws Exception {
        sendSnap(PHONE_A);
        Notification note = fireDueAlarm();
        // Remind starts PromisesActivity; building the activity from that intent shows the
        // six-choice reminder dialog.
        note.actions[1].actionIntent.send();
        idle();
        Intent remind = shadowOf(app).getNextStartedActivity();
        assertEquals(PromisesActivity.class.getName(), remind.getComponent().getClassName());
        controller = Robolectric.buildActivity(PromisesActivity.class, remind).setup();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(6, shadowOf(dialog).getItems().length);
        long at = System.currentTimeMillis() + 5 * 60000L;
        shadowOf(dialog).clickOnItem(0); // 5 minutes
        assertTrue(Math.abs(alarmFor(PromiseAlarmReceiver.class).triggerAtTime - at) < 2000);
        // Choosing a time sets the alarm about 5 minutes ahead and shows the bell on the row.
        assertEquals(View.VISIBLE, row(controller.get(), 0).findViewById(R.id.icon_promise).getVisibility());

        // A second Remind goes to the running activity through newIntent and opens a new dialog
        // rather than reusing the old one.
        note.actions[1].actionIntent.send();
        idle();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Remind on the notice of a number without a contact reminds that promise, not a newer one. */
    @Test
    public void notificationRemindActsOnItsOwnPromise() throws Exception {
        // After B's notice is dismissed, the notice fired next belongs to A. A's promise is second
        // in the list, and its row 1 must get the bell, not B's newer row 0.
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        idle();
        shadowOf(nm).getAllNotifications().get(0).deleteIntent.send(); // B's notice dismissed
        idle();
        Notification note = fireDueAlarm();
        note.actions[1].actionIntent.send();
        idle();
        controller = Robolectric.buildActivity(PromisesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 5 minutes
        assertEquals(View.VISIBLE, row(controller.get(), 1).findViewById(R.id.icon_promise).getVisibility());
        assertEquals(PHONE_A, app.getDb().getPromises().get(1).getPhoneNumber());
    }

    @Test
    public void notificationDismissClearsThePromiseNotice() throws Exception {
        // Dismissing the notification sets the promise's notification time to 0 and marks it
        // viewed.
        sendSnap(PHONE_A);
        Notification note = fireDueAlarm();
        assertTrue(app.getDb().getPromises().get(0).getNotificationTime() != 0);
        note.deleteIntent.send();
        idle();

        Promise promise = app.getDb().getPromises().get(0);
        assertEquals(0, promise.getNotificationTime());
        assertTrue(promise.wasViewed());
    }

    @Test
    public void dismissButtonRemovesTheRow() throws Exception {
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        PromisesActivity act = start();
        // Dismissing the expanded row 0 removes B, so only A's row is left.
        expand(act, 0).findViewById(R.id.dismiss).performClick();

        assertEquals(1, rows(act));
        assertEquals(PhoneNumberUtils.formatNumber(PHONE_A), text(row(act, 0), R.id.name));
    }

    @Test
    public void swipeRemovesTheRowAndUndoBringsItBack() throws Exception {
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        PromisesActivity act = start();
        // Pausing the choreographer means frames run only as the looper clock moves, so the
        // animation advances in 1 ms steps.
        ShadowChoreographer.setPaused(true);
        View first = row(act, 0);
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        float y = at[1] + first.getHeight() / 2f;
        ListView list = act.getListView();
        long t = SystemClock.uptimeMillis();
        // A drag from x 10 to x 400 goes past the 320 px width of the laid-out list and ends in a
        // swipe-away.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 400, y, 0));
        // frames only as the clock moves, so the undo offer (a 2 s fade) is still there
        for (int i = 0; i < 1000 && app.getDb().getPromises().size() > 1; i++)
            later(Duration.ofMillis(1));
        // The loop stops as soon as the promise is removed from the database, so the undo frame of
        // the same row is still visible.
        assertEquals(1, app.getDb().getPromises().size());
        View undoRow = row(act, 0);
        assertEquals(View.VISIBLE, undoRow.findViewById(R.id.undo_frame).getVisibility());
        // Undo puts the promise back both in the list and in the database.
        undoRow.findViewById(R.id.undo).performClick();

        assertEquals(2, rows(act));
        assertEquals(2, app.getDb().getPromises().size());
    }

    @Test
    public void aSwipeLetGoShortOrCancelledPutsTheRowBackWithoutOpeningIt() throws Exception {
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        PromisesActivity act = start();
        ListView list = act.getListView();
        // The same short drag ends once with UP and once with CANCEL.
        for (int action : new int[] { MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL }) {
            View first = row(act, 0);
            int[] at = new int[2];
            first.getLocationOnScreen(at);
            float y = at[1] + first.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, y, 0));
            list.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, y, 0));
            // The row follows the finger: 100 minus the down x of 10 gives a translation of 90.
            assertEquals(90f, first.getTranslationX(), 0.5f);
            list.onTouchEvent(MotionEvent.obtain(t, t + 1000, action, 100, y, 0));
            // One second is enough for the row to slide back to 0 and full alpha, with no row
            // expanded (-1) and both rows kept.
            later(Duration.ofSeconds(1));

            assertEquals(0f, first.getTranslationX(), 0f);
            assertEquals(1f, first.getAlpha(), 0f);
            assertEquals(-1, ((PromisesActivity.PromisesAdapter) act.getListAdapter()).getExpandedPosition());
            assertEquals(2, rows(act));
        }
    }

    @Test
    public void dismissAllEmptiesTheList() throws Exception {
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        PromisesActivity act = start();
        // Dismiss all empties the adapter, hides the list view and shows the dismiss toast.
        shadowOf(act).clickMenuItem(R.id.menu_dismiss_all);
        idle();

        assertEquals(0, rows(act));
        assertEquals(View.GONE, act.getListView().getVisibility());
        assertEquals(act.getString(R.string.promise_dismiss), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        PromisesActivity act = start();
        ListView drawer = (ListView) act.findViewById(R.id.left_drawer_list);
        // Order matters: drawer position i must start the activity in entry i, and the drawer
        // holds exactly six items.
        String[] screens = {"callsnap.activity.SettingsActivity", "callsnap.activity.TutorialActivity",
                "callsnap.activity.MoreActivity", "gallery.activities.ImageGallery",
                "callsnap.activity.SocialSelectDialog", "callsnap.activity.DemoActivity"};
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // performItemClick is given a null view, so only the position and id decide what
            // starts.
            drawer.performItemClick(null, i, i);
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals("com.fenvitra." + screens[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void providerInsertWithRegisteredTypeAddsARowThatQueryReturns() {
        ContentValues values = new ContentValues();
        // Example: the provider stores "+1 (555) 000-1111" as "15550001111", with the plus,
        // spaces, brackets and dashes all dropped.
        values.put("phone", "+1 (555) 000-1111");
        values.put("event_type", MyApplication.PROMISE_TYPE);
        // The insert is accepted only because event_type is the registered promise type; the test
        // below uses an unregistered one.
        Uri uri = app.getContentResolver().insert(TIPPromises.CONTENT_URI, values);
        assertNotNull(uri);

        Cursor cursor = app.getContentResolver().query(TIPPromises.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The id at the end of the returned URI matches the row id the query returns.
        assertEquals(ContentUris.parseId(uri), cursor.getLong(cursor.getColumnIndex(Promise.KEY_ROWID)));
        assertEquals("15550001111", cursor.getString(cursor.getColumnIndex(Promise.KEY_PHONE)));
        cursor.close();
    }

    @Test
    public void callCheckAlarmPostsItsNoticeOnce() {
        // Opening the screen schedules the CallCheck alarm; firing it posts a notification under a
        // fixed id.
        start();
        ScheduledAlarm alarm = alarmFor(com.fenvitra.callsnap.receiver.InstallCallCheckReceiver.class);
        assertNotNull(alarm);
        shadowOf(am).fireAlarm(alarm);
        idle();

        Notification note = shadowOf(nm).getNotification(1234556);
        assertNotNull(note);
        assertEquals(Uri.parse("market://details?id=com.fenvitra.callcheck"), shadowOf(note.contentIntent).getSavedIntent().getData());

        // a later screen does not set it again
        later(Duration.ofHours(1));
        controller.pause().stop().destroy();
        start();
        ScheduledAlarm again = alarmFor(com.fenvitra.callsnap.receiver.InstallCallCheckReceiver.class);
        assertTrue(again == null || again.triggerAtTime == alarm.triggerAtTime);
    }

    // ---- rules the jobs rest on

    @Test
    public void aReminderUnderAnHourCountsInMinutesOfSixtySeconds() throws Exception {
        sendSnap(PHONE_A);
        Promise promise = app.getDb().getPromises().get(0);
        // 59 × 60 000 + 40 000 = 3 580 000 ms, or 59.67 minutes, shown as "59 mins". Only whole
        // 60-second minutes count.
        app.getDb().setRemindAgain(promise, System.currentTimeMillis() + 59 * 60000L + 40000L);
        PromisesActivity act = start();

        assertEquals("59 mins", text(row(act, 0), R.id.icon_promise));
    }

    @Test
    public void dismissingOneOfTwoPromisesOfANumberAsksAndNoKeepsTheOther() throws Exception {
        sendSnap(PHONE_A);
        // Two snaps to the same number make two separate rows.
        sendSnap(PHONE_A);
        PromisesActivity act = start();
        assertEquals(2, rows(act));
        expand(act, 0).findViewById(R.id.dismiss).performClick();

        AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(query.isShowing());
        // The dismiss asks first; No keeps the other promise, and the dismissed row is still
        // removed.
        query.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, rows(act));

        // after a status listener is removed on pause, the alarm no longer reaches the screen
        controller.pause();
        // The alarm fires while paused; the row count stays 1 because the list is not refreshed.
        sendSnap(PHONE_B);
        fireDueAlarm();
        assertEquals(1, rows(act));
    }

    @Test
    public void setCountStoresTheCountForANewType() {
        Promise promise = new Promise();
        // Setting the count for a type the promise did not have also sets its plain count.
        promise.setCount("type_other", 5);
        assertEquals(5, promise.getCount());
        assertEquals(5, promise.getCount("type_other"));
    }

    @Test(expected = SQLException.class)
    public void providerRefusesAnUnregisteredType() {
        ContentValues values = new ContentValues();
        values.put("phone", PHONE_A);
        // The provider refuses an event type that was never registered by throwing SQLException.
        values.put("event_type", "type_unknown");
        app.getContentResolver().insert(TIPPromises.CONTENT_URI, values);
    }

    @Test
    public void notificationActionsGoOnlyToThisApp() throws Exception {
        sendSnap(PHONE_A);
        Notification note = fireDueAlarm();
        // The saved intents behind both actions and the delete intent name this app's package.
        assertEquals(app.getPackageName(), shadowOf(note.actions[0].actionIntent).getSavedIntent().getPackage());
        assertEquals(app.getPackageName(), shadowOf(note.actions[1].actionIntent).getSavedIntent().getPackage());
        assertEquals(app.getPackageName(), shadowOf(note.deleteIntent).getSavedIntent().getPackage());
    }

    @Test
    public void snapPromiseWithNeitherNumberNorContactGivesNoPromise() throws Exception {
        File file = new File(app.getCacheDir(), "CallSnap-none.jpeg");
        PromiseApplication promiseApp = app.getPromiseApp();
        // No contact id (-1) and no number, so createSnapPromise returns null; the file is never
        // written.
        assertNull(promiseApp.createSnapPromise(-1, "", promiseApp.getType(MyApplication.PROMISE_TYPE),
                System.currentTimeMillis(), EnumSet.of(Promise.CreationFlag.SET_EXTRA_ALARM), file));
    }

    @Test
    public void setPromisesKeepsTheCountsOfTheStoredPromises() throws Exception {
        sendSnap(PHONE_A);
        sendSnap(PHONE_B);
        // Writing the queried promises back keeps both rows and leaves each count at 1.
        Promise.setPromises(app.getDB(), new ArrayList<Promise>(Promise.query(app.getDB())));

        assertEquals(2, Promise.query(app.getDB()).size());
        for (Promise promise : Promise.query(app.getDB()))
            assertEquals(1, promise.getCount());
    }

    @Test
    public void aRescheduledAlarmCarriesItsNewCallerId() {
        PromiseApplication promiseApp = app.getPromiseApp();
        // The same alarm name is scheduled twice; the alarm alarmFor finds carries the caller id
        // from the second call, 7.
        promiseApp.scheduleAlarmIn("other_alarm", 60000, 5);
        promiseApp.scheduleAlarmIn("other_alarm", 60000, 7);
        assertEquals(7, shadowOf(alarmFor(PromiseAlarmReceiver.class).operation).getSavedIntent().getLongExtra(PromiseAlarmReceiver.EXTRA_CALLER_ID, 0));
    }
}

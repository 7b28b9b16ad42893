/*
 * Drives the incoming-call flow: phone-state broadcasts make the app open its call screen, the arc
 * menu's items hang up and open other screens, and the demo screen moves the control handle and
 * simulates the call screen. Before each test the call state is set to ringing and a
 * TelecomManager shadow's static hang-up counter is reset. Some flows run on real timer threads,
 * so tests poll with sleeps and sometimes sleep at the end to let a timer stop before the next
 * test. Started activities are read from the application shadow's queue.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvitra.callsnap.activity.DemoActivity;
import com.fenvitra.callsnap.activity.GalleryActivity;
import com.fenvitra.callsnap.activity.InCallScreenActivity;
import com.fenvitra.callsnap.activity.PreviewActivity;
import com.fenvitra.tipsupport.ui.ArcMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallScreenTest.EndCallCounter.class)
public class CallScreenTest {

    /**
     * Set as the ringing caller and expected back in each started intent's phone_number extra and
     * as the stored last caller.
     */
    static final String NUMBER = "5551234567";

    /** Counts the calls ended through the telecom service. */
    @Implements(TelecomManager.class)
    public static class EndCallCounter extends ShadowTelecomManager {
        /**
         * Static so tests can read it without reaching the shadow instance; ringing() resets it to
         * zero before each test.
         */
        static int sEnded;

        @Implementation
        @Override
        public boolean endCall() {
            sEnded++;
            // Reports the hang-up as successful.
            return true;
        }
    }

    MyApplication app;

    @Before
    public void ringing() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        EndCallCounter.sEnded = 0;
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
    }

    static Intent phoneState(String state, String number) {
        // A null number still adds the incoming-number extra, with a null value, as the off-hook
        // broadcast does.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    void broadcast(String state, String number) {
        app.sendBroadcast(phoneState(state, number));
        // Idling the main looper delivers the broadcast and runs whatever the receivers post, so
        // assertions after broadcast() see its effects; work on other threads is not awaited.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call screen as PhoneReceiver starts it. */
    InCallScreenActivity callScreen() {
        // Builds the intent by hand, so a test can open the screen without waiting for the
        // receiver's timer.
        Intent intent = new Intent(app, InCallScreenActivity.class);
        intent.putExtra("close_on_when_phone_done", true);
        intent.putExtra("phone_number", NUMBER);
        return Robolectric.buildActivity(InCallScreenActivity.class, intent).setup().get();
    }

    /**
     * Drains the queue of started activities; each is inserted at index 0, so the list is newest
     * first and get(0) is the last one started. Calling it also clears earlier starts.
     */
    List<Intent> started() {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            list.add(0, i);
        return list;
    }

    /** Waits for a timer thread (a real one, 500 ms a step) to start an activity. */
    Intent waitForStartedActivity() throws InterruptedException {
        Intent shown = null;
        // Polls up to 100 times at 50 ms, about 5 s in all; peek leaves the intent queued, so
        // started() can still see it.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shown = shadowOf(app).peekNextStartedActivity();
        }
        assertNotNull(shown);
        return shown;
    }

    static void tap(View target) {
        // A down and an up at (1,1), inside the view, make a complete tap for views that act on
        // presses.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the arc menu's control icon, which opens the items, and then the given item. */
    static void pick(InCallScreenActivity act, int itemId) {
        ArcMenu menu = (ArcMenu) act.findViewById(R.id.arc_menu);
        View icon = menu.findViewById(R.id.arcmenu_control_icon);
        View item = menu.findViewById(itemId);
        // The items start hidden; the icon's centre comes from its layout bounds, which setup()
        // has given it, so the touch lands on the control icon.
        assertEquals(View.INVISIBLE, item.getVisibility());
        float x = (icon.getLeft() + icon.getRight()) / 2f, y = (icon.getTop() + icon.getBottom()) / 2f;
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, item.getVisibility());
        // Clicking an item closes the menu again, as the next assertion checks.
        item.performClick();
        assertEquals(View.INVISIBLE, item.getVisibility());
    }

    @Test
    public void ringingShowsCallScreenStoresCallerAndOffhookClosesIt() throws Exception {
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // PhoneReceiver's timer brings the screen up on its second check, 500 ms after the first
        Intent shown = waitForStartedActivity();
        assertEquals(InCallScreenActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(NUMBER, shown.getStringExtra("phone_number"));

        InCallScreenActivity act = Robolectric.buildActivity(InCallScreenActivity.class, shown).setup().get();
        assertTrue(act.findViewById(R.id.arc_menu) instanceof ArcMenu);
        // Opening the screen stores the caller in the database and marks the screen as active.
        assertEquals(NUMBER, app.getDb().getLastCaller());
        assertTrue(app.isCallScreenActive());

        // Going off-hook, with no number, finishes the screen and clears the okay flag.
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(act.isFinishing());
        assertFalse(app.isCallScreenOkay());
        // the receiver's timer stops at its next check
        Thread.sleep(600);
    }

    @Test
    public void galleryItemHangsUpAndOpensGalleryWithNumber() {
        pick(callScreen(), R.id.arcmenu_gallery);
        // The gallery item ends the call once through TelecomManager.
        assertEquals(1, EndCallCounter.sEnded);
        // get(0) is the most recently started activity.
        Intent gallery = started().get(0);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(NUMBER, gallery.getStringExtra("phone_number"));
    }

    @Test
    public void cameraItemHangsUpAndOpensCaptureScreenWithNumber() {
        InCallScreenActivity act = callScreen();
        pick(act, R.id.arcmenu_camera);
        assertEquals(1, EndCallCounter.sEnded);
        Intent preview = started().get(0);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(NUMBER, preview.getStringExtra("phone_number"));
        // The default is true, so the assertion fails if the extra is missing instead of passing
        // by default.
        assertFalse(preview.getBooleanExtra("demo_mode", true));
        assertTrue(act.isFinishing());
        assertFalse(app.isCallScreenOkay());
    }

    @Test
    public void callScreenClosesAtOnceWhenTheCallHasAlreadyEnded() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call already idle, the screen finishes during setup.
        assertTrue(callScreen().isFinishing());
    }

    @Test
    public void demoMovesHandleWithinLimits() {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        View up = demo.findViewById(R.id.move_up), down = demo.findViewById(R.id.move_down);
        View container = demo.findViewById(R.id.control_container);
        int max = app.getDb().getBottomMarginMax();
        int start = app.getPrefHelper().getBottomMargin();
        // Start must lie strictly between 0 and max so a step in each direction can change it.
        assertTrue(start > 0 && start < max);

        tap(up);
        // Each tap is a 10-unit step: one up gives start + 10, two downs then give start + 10 - 20
        // = start - 10, and the container's layout margin follows the stored value.
        assertEquals(start + 10, app.getPrefHelper().getBottomMargin());
        assertEquals(start + 10, ((FrameLayout.LayoutParams) container.getLayoutParams()).bottomMargin);
        tap(down);
        tap(down);
        assertEquals(start - 10, app.getPrefHelper().getBottomMargin());

        // max / 10 + 2 taps always reach the limit; e.g. max 200 gives 22 taps, 2 more than 20
        // steps of 10, so the extras check the margin is clamped at max and the up button hides
        // there.
        for (int i = 0; i < max / 10 + 2; i++)
            tap(up);
        assertEquals(max, app.getPrefHelper().getBottomMargin());
        assertEquals(View.INVISIBLE, up.getVisibility());
        for (int i = 0; i < max / 10 + 2; i++)
            tap(down);
        // Clamped at 0 the down button hides, and the up button shows again.
        assertEquals(0, app.getPrefHelper().getBottomMargin());
        assertEquals(View.INVISIBLE, down.getVisibility());
        assertEquals(View.VISIBLE, up.getVisibility());
    }

    @Test
    public void demoNewPressStartsWithTheBaseStepAfterALongHold() throws Exception {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        View up = demo.findViewById(R.id.move_up);
        // Starting from 0, the polling below waits up to 60 × 50 ms = 3 s.
        app.getPrefHelper().setBottomMargin(0);

        // held until the repeat has grown the step past the base amount
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // 10 + 11 + 12 = 33 is more than three base steps of 10 (30), so reaching it shows the
        // step has grown.
        for (int i = 0; i < 60 && app.getPrefHelper().getBottomMargin() < 10 + 11 + 12; i++)
            Thread.sleep(50);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        int held = app.getPrefHelper().getBottomMargin();
        assertTrue(held >= 10 + 11 + 12);

        tap(up);
        // A fresh tap must add the base 10 again, not the grown step.
        assertEquals(held + 10, app.getPrefHelper().getBottomMargin());
    }

    @Test
    public void simulatedCallScreenCameraOpensCaptureScreenInDemoModeOnce() throws Exception {
        app.getPrefHelper().setValue("simulate_callscreen", true);
        // the simulated screen comes up once the demo has left the front
        ActivityController<DemoActivity> demo = Robolectric.buildActivity(DemoActivity.class).setup().pause();
        Intent shown = waitForStartedActivity();
        assertEquals(InCallScreenActivity.class.getName(), shown.getComponent().getClassName());
        // Default false, so a missing extra fails the check.
        assertTrue(shown.getBooleanExtra("demo_mode", false));

        InCallScreenActivity act = Robolectric.buildActivity(InCallScreenActivity.class, shown).setup().get();
        // Empties the queue, so the later get(0) is the capture screen and the final emptiness
        // check sees only starts after the pick.
        started();
        pick(act, R.id.arcmenu_camera);
        // In demo mode no call is ended.
        assertEquals(0, EndCallCounter.sEnded);
        assertTrue(act.isFinishing());
        Intent preview = started().get(0);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("demo_mode", false));
        // the demo's timer stops at its next check instead of bringing the call screen back
        Thread.sleep(1100);
        assertTrue(started().isEmpty());
        // Resuming the demo after its simulated call screen has closed finishes it.
        assertTrue(demo.resume().get().isFinishing());
    }

    @Test
    public void demoShowsOverlayHelpOnlyOnce() {
        Robolectric.buildActivity(DemoActivity.class).setup();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // Tapping the overlay dismisses it.
        overlay.findViewById(R.id.demo_overlay).performClick();
        assertFalse(overlay.isShowing());

        Robolectric.buildActivity(DemoActivity.class).setup();
        // A second demo shows no new dialog: the latest dialog is still the first one, so the
        // shown-once state outlives the activity instance.
        assertEquals(overlay, ShadowDialog.getLatestDialog());
    }
}

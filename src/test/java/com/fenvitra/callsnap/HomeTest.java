/*
 * Robolectric tests of the application start and the home screen. Each screen test builds
 * MainActivity through start(), which also drains the main looper, so work posted during setup has
 * already run before any assertion. This covers the tutorial launch and the help dialog. The tests
 * check four things: that the application object holds its promise type, database file and
 * tracker; that a first run opens the tutorial and each home button starts its screen; that the
 * help dialog stays away once told to stop; and that a drag around the logo's border toggles
 * developer mode. The static drag and touch helpers build those gestures from raw motion events.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenvitra.callsnap.activity.DemoActivity;
import com.fenvitra.callsnap.activity.MainActivity;
import com.fenvitra.callsnap.activity.MoreActivity;
import com.fenvitra.callsnap.activity.SocialSelectDialog;
import com.fenvitra.callsnap.activity.TutorialActivity;
import com.fenvitra.gallery.activities.ImageGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    MyApplication app() {
        // The cast throws, and so fails the test, if the running application is not a
        // MyApplication.
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    MainActivity start() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle, work posted during setup (the tutorial start and the help dialog) may
        // not yet have happened when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void appStartWiresTheEngineDatabaseAndTracker() {
        MyApplication app = app();
        assertTrue(app instanceof com.fenvitra.callsnapfree.MyApplication);
        assertNotNull(app.getPromiseApp().getType(MyApplication.PROMISE_TYPE));
        assertTrue(app.getDatabasePath("callsnap.db").exists());
        assertNotNull(app.getTrack());
        // the free build starts unlocked through the first-run initialisation
        assertTrue(app.isUnlocked());
    }

    @Test
    public void firstRunOpensTutorialAndButtonsStartTheirScreens() {
        MainActivity act = start();
        // The tutorial intent must be consumed here, or the loop's first read would return it
        // instead of the history button's intent.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // ids and screens are paired by index: the button at ids[i] must start screens[i].
        int[] ids = { R.id.history, R.id.demo, R.id.more, R.id.socialicon };
        Class<?>[] screens = { ImageGallery.class, DemoActivity.class, MoreActivity.class, SocialSelectDialog.class };
        for (int i = 0; i < ids.length; i++) {
            act.findViewById(ids[i]).performClick();
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void initialHelpShowsUntilStopAsking() {
        start();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dlg);
        assertTrue(dlg.isShowing());
        // The neutral button is the one that stops the help; the idle lets its stored setting be
        // written before the database is read.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().getDb().isShowInitialHelp());

        // Reset forgets the dialog already seen, so a null after the second start shows that no
        // new dialog appeared.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cornerToCornerDragOnLogoTogglesDeveloperMode() {
        MainActivity act = start();
        View logo = act.findViewById(R.id.logo_with_text);
        assertFalse(app().isDeveloperMode());
        drag(logo);
        assertTrue(app().isDeveloperMode());
        assertEquals(act.getString(R.string.developer_mode_on), ShadowToast.getTextOfLatestToast());
        drag(logo);
        assertFalse(app().isDeveloperMode());

        // a drag that leaves the edge band does nothing
        touch(logo, MotionEvent.ACTION_DOWN, 1, 1);
        touch(logo, MotionEvent.ACTION_MOVE, logo.getWidth() / 2f, logo.getHeight() / 2f);
        touch(logo, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(app().isDeveloperMode());
    }

    /**
     * Traces the view's border one pixel inside each edge: down the left side, along the bottom,
     * up the right side and back along the top. For a 200 by 100 view, w is 199 and h is 99, so
     * the corners visited are (1,1), (1,99), (199,99), (199,1) and (1,1) again.
     */
    static void drag(View v) {
        float w = v.getWidth() - 1, h = v.getHeight() - 1;
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_MOVE, 1, h);
        touch(v, MotionEvent.ACTION_MOVE, w, h);
        touch(v, MotionEvent.ACTION_MOVE, w, 1);
        touch(v, MotionEvent.ACTION_MOVE, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0; recycle hands the
        // event back to the pool once the view has handled it.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }
}

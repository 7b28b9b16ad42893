package com.fenvitra.tipsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenvitra.tipsupport.common.Duration;
import com.fenvitra.tipsupport.common.HelpBalloon;
import com.fenvitra.tipsupport.common.NumberPickerPreference;
import com.fenvitra.tipsupport.common.PhoneUtils;
import com.fenvitra.tipsupport.common.ProfileHelper;
import com.fenvitra.tipsupport.common.StringUtils;
import com.fenvitra.tipsupport.common.SyncDatabase;
import com.fenvitra.tipsupport.common.ToastManager;
import com.fenvitra.tipsupport.security.AESObfuscator;
import com.fenvitra.tipsupport.security.ValidationException;
import com.fenvitra.tipsupport.ui.AlphabetIndexView;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies working Android framework classes so that views, dialogs, preferences and
 * SQLite run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TipSupportTest {

    /** Test double of the contacts provider: contacts with phones (sorted by name) and the owner's profile. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Kept in name order. Each name's array index is its cursor row, and its _id is that index
         * plus 1. The alphabet test's expected rows (0, 2, 4) come from these positions.
         */
        static String[] names = { "7eleven", "Adam", "Bill", "Bob", "Zed" };
        /**
         * Read on every query, so replacing the array changes what the next profile query returns.
         */
        static String[] profile = { "Pat Owner" };

        public boolean onCreate() { return true; }

        /**
         * Projection, selection, arguments and sort order are all ignored; the cursor depends only
         * on the URI path.
         */
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c;
            // Profile URIs have a path beginning with "/profile"; every other URI under the
            // authority gets the contact list.
            if (uri.getPath().startsWith("/profile")) {
                c = new MatrixCursor(new String[] { ContactsContract.Profile.DISPLAY_NAME });
                for (String n : profile) c.addRow(new Object[] { n });
            } else {
                c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
                // Every contact is marked as having a phone number.
                for (int i = 0; i < names.length; i++) c.addRow(new Object[] { i + 1, names[i], 1 });
            }
            return c;
        }

        /**
         * The provider is read-only: inserts give null, deletes and updates report 0 rows.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String sel, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /**
     * Each call builds a new activity, driven through create, start and resume by setup().
     */
    Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * In paused looper mode, posted runnables stay queued until this runs them.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- HelpBalloon

    List<View> windows(Activity act) {
        // The shadow window manager keeps every view added as a window, so popups can be counted.
        return ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
    }

    @Test
    public void helpBalloonShowsNextToItsTargetAndCancels() {
        Activity act = activity();
        TextView target = new TextView(act);
        act.setContentView(target, new ViewGroup.LayoutParams(100, 50));
        // Lets the target be attached and laid out before the balloon is placed against it.
        idle();
        HelpBalloon balloon = new HelpBalloon(act);
        balloon.setText("Tap here to snap");
        balloon.setTarget(target);
        // A one-element array lets the anonymous listener record the click, since captured locals
        // cannot be reassigned.
        final boolean[] cancelled = { false };
        balloon.setOnCancelListener(new View.OnClickListener() {
            public void onClick(View v) { cancelled[0] = true; }
        });
        balloon.show();
        // Drains whatever show() posted, so that its windows exist before they are counted.
        idle();
        List<View> windows = windows(act);
        // the activity's own window, the arrow and the balloon
        assertEquals(3, windows.size());
        View shown = windows.get(2);
        assertEquals("Tap here to snap", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
        // Only text and a cancel listener were set, so the balloon's menu view is expected to be
        // hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.menu).getVisibility());

        // Cancelling both notifies the listener and removes the arrow and balloon windows, taking
        // the count from 3 to 1.
        balloon.getCancelButton().performClick();
        assertTrue(cancelled[0]);
        assertEquals(1, windows(act).size());
    }

    // ---- AlphabetIndexView

    @Test
    public void alphabetIndexBuildsEveryLetterAndReportsTappedSection() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        // Runs AsyncTask background work inline on the calling thread. idle() then runs whatever
        // the task posted back to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) { r.run(); }
        });
        Activity act = activity();
        AlphabetIndexView view = new AlphabetIndexView(act);
        final ArrayList<Integer> selected = new ArrayList<Integer>();
        view.setOnSelection(new AlphabetIndexView.OnSelection() {
            public void onSelected(int index) { selected.add(index); }
            public void onSelectedLast() { selected.add(-1); }
        });
        idle();
        String letters = act.getString(R.string.alphabet);
        // One child per character of R.string.alphabet, in order, with '#' first and 'Z' last.
        assertEquals(letters.length(), view.getChildCount());
        assertEquals("#", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals("Z", ((TextView) view.getChildAt(letters.length() - 1)).getText().toString());

        view.getChildAt(letters.indexOf('#')).performClick();   // "7eleven", row 0
        view.getChildAt(letters.indexOf('B')).performClick();   // "Bill", row 2
        view.getChildAt(letters.indexOf('C')).performClick();   // no C: the next letter present, Z, row 4
        // onSelectedLast would have added -1; none of these clicks reach it.
        assertEquals(Arrays.asList(0, 2, 4), selected);
    }

    // ---- NumberPickerPreference

    /** Opens the preference's picker dialog and returns its picker. */
    NumberPicker openPicker(NumberPickerPreference pref, PreferenceScreen screen) {
        // The preference must already be on the screen (added before each call) for the click to
        // open its dialog.
        pref.performClick(screen);
        idle();
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        assertEquals("Set", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The picker sits inside the dialog's layout, so the decor view tree is searched for it.
        return findPicker(dialog.getWindow().getDecorView());
    }

    /**
     * Pressing the positive button stores the picked value; idle() lets the dialog's posted work
     * finish.
     */
    void pressSet(NumberPickerPreference pref) {
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void numberPickerPreferenceStoresThePickedValueWithOrWithoutAnInterval() {
        Activity act = activity();
        PreferenceManager pm = new PreferenceManager(act, 100);
        PreferenceScreen screen = pm.createPreferenceScreen(act);
        NumberPickerPreference pref = new NumberPickerPreference(act);
        pref.setKey("snooze_minutes");
        pref.setMinValue(0);
        pref.setMaxValue(30);
        screen.addPreference(pref);
        openPicker(pref, screen).setValue(12);
        pressSet(pref);
        // The value is stored as a string, not an int.
        assertEquals("12", pm.getSharedPreferences().getString("snooze_minutes", null));

        NumberPickerPreference stepped = new NumberPickerPreference(act);
        stepped.setKey("delay_seconds");
        stepped.setMinValue(0);
        stepped.setMaxValue(20);
        stepped.setInterval(5);
        screen.addPreference(stepped);
        NumberPicker picker = openPicker(stepped, screen);
        // With interval 5 over 0..20, the picker shows 0 to 4 one by one and then 5, 10, 15, 20.
        // The picker's value is an index into this list.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "10", "15", "20"), Arrays.asList(picker.getDisplayedValues()));
        // indexOf("15") is 7, so the picker is set to index 7, not to 15.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf("15"));
        pressSet(stepped);
        assertEquals("15", pm.getSharedPreferences().getString("delay_seconds", null));
        // Reopening maps the stored "15" back to its index, so the picker starts on it.
        picker = openPicker(stepped, screen);
        assertEquals("15", picker.getDisplayedValues()[picker.getValue()]);
    }

    /**
     * Depth-first search returning the first NumberPicker found, or null when the tree holds none.
     */
    NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    // ---- ToastManager

    @Test
    public void toastManagerShowsItsToastAndCancelsOnPause() {
        ToastManager toasts = new ToastManager(activity());
        toasts.displayToast("Picture sent", false);
        assertEquals("Picture sent", ShadowToast.getTextOfLatestToast());
        toasts.onPause();
        // onPause must cancel the toast that is still showing.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    // ---- AESObfuscator

    @Test
    public void obfuscatorRoundTripsAndRejectsOtherKeysAndBadText() throws Exception {
        // Android's BouncyCastle provider holds the key algorithm; a plain JVM has none
        Security.addProvider(new BouncyCastleProvider());
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
        AESObfuscator mine = new AESObfuscator(salt, "com.fenvitra.callsnapfree", "device-1");
        String hidden = mine.obfuscate("snaps sent=3");
        assertTrue(!hidden.contains("snaps"));
        assertEquals("snaps sent=3", mine.unobfuscate(hidden));
        // A null input comes back as null instead of throwing.
        assertNull(mine.unobfuscate(null));

        AESObfuscator other = new AESObfuscator(salt, "com.fenvitra.callsnapfree", "device-2");
        // Text from another key and text that is not base64 must both raise ValidationException
        // rather than return garbage.
        for (String bad : new String[] { hidden, "not base64 at all!" }) {
            try {
                other.unobfuscate(bad);
                fail("read " + bad);
            } catch (ValidationException expected) {
            }
        }
    }

    // ---- Duration

    @Test
    public void durationCountsMinutesAndRollsEndTimeToTomorrow() {
        Duration ninety = new Duration(90);
        assertEquals("01:30", ninety.getText(true, true));
        assertEquals("1:30 hour", Duration.DurationToLongText(90));
        // 90 minutes is 5,400,000 ms, so from a start of 1000 the clock time is 5,401,000.
        assertEquals(1000L + 90 * 60000L, ninety.getClockTime(1000L));

        Time lateEvening = new Time();
        // Time.set takes second, minute, hour, day, month, year, which puts the start at 23:00
        // local time.
        lateEvening.set(0, 0, 23, 1, 5, 2020);
        long start = lateEvening.toMillis(false);
        Duration oneAm = new Duration().setEndTime(1, 0);
        // An end time of 01:00 is earlier than the 23:00 start, so it rolls to the next day: 2
        // hours, or 7,200,000 ms, later.
        assertEquals(2 * 3600 * 1000L, oneAm.getClockTime(start) - start);
    }

    // ---- StringUtils

    @Test
    public void stringUtilsShortenNamesOnlyAsFarAsTheyStayDistinct() {
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(
                "Ann Lee", "Ann Moss", "Bob Ray", "Cy Long", "Cy Lund"));
        // Surnames shrink only as far as needed to tell names apart. Ann Lee and Ann Moss differ
        // by initial, so they become "Ann L." and "Ann M.". Bob is the only Bob, so his surname
        // goes. Cy Long and Cy Lund share the initial L, so both stay whole.
        assertEquals(Arrays.asList("Ann L.", "Ann M.", "Bob", "Cy Long", "Cy Lund"), StringUtils.ReduceNames(names));
        assertEquals("Ann L., Bob", StringUtils.GetCommaSeparated(new ArrayList<String>(Arrays.asList("Ann L.", "Bob"))));
        // The text is wrapped in double quotes, and the apostrophe inside is left as it is.
        assertEquals("\"it's\"", StringUtils.getQuoted("it's"));
        assertEquals("Word", StringUtils.CapitalizeFirstLetter("word"));
    }

    // ---- SyncDatabase

    @Test
    public void syncDatabaseInsertsUpdatesAndDeletesRows() {
        // A null path gives an in-memory database that is discarded on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE snaps (_id INTEGER PRIMARY KEY, phone TEXT)");
        ContentValues row = new ContentValues();
        row.put("phone", "5551234");
        long id = SyncDatabase.insert(db, "snaps", row);
        // The first row in an empty table gets rowid 1, which the update and deletes then target.
        assertEquals(1L, id);
        row.put("phone", "5559999");
        assertEquals(1, SyncDatabase.update(db, "snaps", row, "_id=?", new String[] { "1" }));
        Cursor c = db.rawQuery("SELECT phone FROM snaps", null);
        assertTrue(c.moveToFirst());
        assertEquals("5559999", c.getString(0));
        c.close();
        assertEquals(1, SyncDatabase.delete(db, "snaps", "_id=?", new String[] { "1" }));
        // The row is already gone, so a second delete matches nothing and reports 0.
        assertEquals(0, SyncDatabase.delete(db, "snaps", "_id=?", new String[] { "1" }));
        db.close();
    }

    // ---- PhoneUtils

    @Test
    public void phoneUtilsTakesDigitsAndDashesButNotTrailingLetters() {
        // A leading plus and dashes between digit groups are accepted; trailing letters, with or
        // without a space, are not.
        assertTrue(PhoneUtils.isValidPhoneNumber("+1555-123-4567"));
        assertFalse(PhoneUtils.isValidPhoneNumber("5551234abc"));
        assertFalse(PhoneUtils.isValidPhoneNumber("555-1234 ext"));
    }

    // ---- BitmapHelper

    @Test
    public void scaleDrawableDrawsAtTheTargetWidthKeepingTheAspect() {
        Activity act = activity();
        // A 100 by 50 bitmap, so every scaled height should be half its width.
        Drawable picture = new BitmapDrawable(act.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // Checks both enlarging (200 wide, 100 high) and shrinking (40 wide, 20 high).
        for (int width : new int[] { 200, 40 }) {
            Drawable scaled = BitmapHelper.scaleDrawable(picture, width);
            assertEquals(width, scaled.getIntrinsicWidth());
            assertEquals(width / 2, scaled.getIntrinsicHeight());
            // Bounds set on the scaled drawable must reach the original picture, which is then
            // drawn at that size.
            scaled.setBounds(0, 0, width, width / 2);
            assertEquals(width, picture.getBounds().width());
            assertEquals(width / 2, picture.getBounds().height());
        }
    }

    // ---- ProfileHelper

    @Test
    public void profileHelperGivesTheOwnersNameOnlyForOneProfile() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        Activity act = activity();
        // Set before each helper is made, since the fake provider reads the array at query time.
        FakeContacts.profile = new String[] { "Pat Owner" };
        assertEquals("Pat Owner", new ProfileHelper(act).getName());
        FakeContacts.profile = new String[] { "Pat Owner", "Sam Other" };
        // With two profile rows no single owner can be chosen, so the name is null.
        assertNull(new ProfileHelper(act).getName());
    }
}

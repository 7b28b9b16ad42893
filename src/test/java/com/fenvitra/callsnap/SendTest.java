/*
 * Robolectric tests of sending a picture to a caller's number. Pictures come two ways: from the
 * capture path, where capturedPicture wraps a copied stock image in an Op, or from a tap on a
 * GalleryActivity tile. A good send ends in an ACTION_SEND intent to a messaging app registered
 * with the shadow package manager, checked by assertStarted, and in a promise stored under the
 * number's digits. Further tests cover the number dialog and its completion from an in-memory
 * contacts provider, the choice among several messaging apps, the lock screen warning, failed
 * sends, and the install referrer broadcast that refills the stock picture folder.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvitra.callsnap.activity.GalleryActivity;
import com.fenvitra.callsnap.database.DatabaseManager.MmsInfo;
import com.fenvitra.callsnap.op.Op;
import com.fenvitra.callsnap.op.OpData;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.SendHelper;
import com.fenvitra.gcpromise.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sending a picture to the caller: from the capture screen (Op), from the stock gallery, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Plain digits, so the number in the intent and the one promises are stored under are the same
     * string.
     */
    static final String PHONE = "5551234567";

    MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A messaging app the package manager knows, taking pictures by ACTION_SEND. */
    ComponentName addMessagingApp(String pkg) throws Exception {
        // The compose activity's class name is the package name plus .Compose.
        ComponentName cn = new ComponentName(pkg, pkg + ".Compose");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    GalleryActivity gallery(String phone) {
        Intent intent = new Intent(app(), GalleryActivity.class);
        // Leaving the extra out when phone is null makes a tile tap ask for the number.
        if (phone != null)
            intent.putExtra("phone_number", phone);
        GalleryActivity act = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return act;
    }

    void tapTile(GalleryActivity act, int position) {
        GridView grid = (GridView) act.findViewById(R.id.grid);
        View tile = grid.getAdapter().getView(position, null, grid);
        // The item id passed to the click listener is the position itself.
        grid.performItemClick(tile, position, position);
        idle();
    }

    /**
     * Types into the number field. The suggestion filter is kept out here: Robolectric's synchronous Filter hands
     * it the field's Editable where a device's Filter hands on a String copy.
     */
    void typeInto(AlertDialog dlg, String text) {
        AutoCompleteTextView input = (AutoCompleteTextView) shadowOf(dlg).getView();
        // No text can reach a threshold of Integer.MAX_VALUE, so setText never starts the dropdown
        // filter.
        input.setThreshold(Integer.MAX_VALUE);
        input.setText(text);
    }

    List<Promise> promises(String phone) {
        return Promise.query(app().getDB(), -1, phone);
    }

    /** Asserts that the messaging app was started with the picture for the number; returns the picture. */
    File assertStarted(Activity act, ComponentName app, String phone) {
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app, sent.getComponent());
        // The number travels in the address extra, and the picture is always sent as image/jpeg.
        assertEquals(phone, sent.getStringExtra("address"));
        assertEquals("image/jpeg", sent.getType());
        // The stream extra is a file URI; its path must name a picture that exists on disk when
        // the messaging app starts.
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.exists());
        return file;
    }

    Op capturedPicture(Activity act, String phone, final boolean[] cancelled) throws Exception {
        FileHelper files = app().getFileHelper();
        // Reserves the next capture file name and fills it with a stock picture, so the Op sends a
        // real file as if from the camera.
        File file = new File(files.getFullPathPicture(files.genNextTakenFilePicture()));
        files.fileCopy(new File(files.getStockCameraDir(), "sms_stop.jpg"), file);
        OpData data = new OpData(act);
        data.setPhoneNumber(phone);
        data.setSendFile(file, OpData.FromWhere.FromCamera);
        // Only cancellation is recorded. cancelled is a one-element array so the anonymous
        // listener can write back to the test.
        return new Op(data, new Op.ICommonListener() {
            public void onSendCancelled() {
                cancelled[0] = true;
            }

            public void onSent() {
            }
        });
    }

    /** In the graphics mode that the start uses, where the promise's notification decodes the picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSendStartsTheMessagingAppAndCreatesThePromise() throws Exception {
        ComponentName messaging = addMessagingApp("com.example.messaging");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A known number lets sendQuery go straight to sending without asking for one.
        capturedPicture(act, PHONE, new boolean[1]).sendQuery();
        idle();

        File file = assertStarted(act, messaging, PHONE);
        // No second intent and no toast: the single matching app took the picture directly, with
        // no chooser and no failure message.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // After one send the app that took the picture is remembered for the next send.
        assertEquals(messaging.getPackageName(), app().getDb().getMmsInfo().getPkgName());
        List<Promise> promises = promises(PHONE);
        assertEquals(1, promises.size());
        // The promise points at the very file that was sent.
        assertEquals(file.toString(), promises.get(0).getImageFilename());
    }

    @Test
    public void galleryTapCopiesTheStockPictureAndSendsIt() throws Exception {
        ComponentName messaging = addMessagingApp("com.example.messaging");
        File stock = new File(app().getFileHelper().getStockCameraDir(), "sms_meeting.jpg");
        assertTrue(stock.exists());

        GalleryActivity act = gallery(PHONE);
        // The stock folder fills 24 tiles; tile 0 holds the sms_meeting picture.
        assertEquals(24, ((GridView) act.findViewById(R.id.grid)).getAdapter().getCount());
        tapTile(act, 0);

        File file = assertStarted(act, messaging, PHONE);
        // The sent file is a copy named from the stock picture's base name, with the same length
        // as the original.
        assertTrue(file.getName(), file.getName().startsWith("GallerySnap-sms_meeting-promise-"));
        assertEquals(stock.length(), file.length());
        assertEquals(messaging.getClassName(), app().getDb().getMmsInfo().getClassName());
        assertEquals(1, promises(PHONE).size());
        // the promise shows the bundled picture of the same name
        assertEquals(R.drawable.transparent_meeting, promises(PHONE).get(0).getImageResId());
    }

    @Test
    public void withoutANumberTheDialogAsksAndAnEmptyEntryCancels() throws Exception {
        addMessagingApp("com.example.messaging");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] cancelled = new boolean[1];
        capturedPicture(act, null, cancelled).sendQuery();
        idle();

        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(app().getString(R.string.enter_phone_title), shadowOf(dlg).getTitle().toString());
        AutoCompleteTextView input = (AutoCompleteTextView) shadowOf(dlg).getView();
        // With no number given and none sent before, the field starts empty.
        assertEquals("", input.getText().toString());
        // Confirming an empty entry counts as cancelling: the listener hears it, nothing starts
        // and no promise is stored.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(cancelled[0]);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(Promise.query(app().getDB()).isEmpty());
    }

    @Test
    public void backingOutOfTheNumberDialogCancels() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] cancelled = new boolean[1];
        capturedPicture(act, null, cancelled).sendQuery();
        idle();
        // Backing out of the dialog reports cancellation just as an empty entry does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void aFailedSendReachesTheCaller() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<SendHelper.Status> sms = new ArrayList<>();
        // The SMS send waits for a SENT result; here the test delivers that broadcast itself with
        // RESULT_ERROR_NO_SERVICE as its result code.
        app().getSendHelper().sendSmsText(act, PHONE, "Call you back", sms::add);
        act.sendOrderedBroadcast(new Intent("SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        idle();
        // The failure is reported exactly once, as FAILED.
        assertEquals(Arrays.asList(SendHelper.Status.FAILED), sms);
        // After the failure no receiver for DELIVERED is still registered.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("DELIVERED")));

        // the remembered messaging app is gone and no other takes the picture
        app().getDb().setMmsInfo(new MmsInfo("com.example.gone", "com.example.gone.Compose"));
        // checkActivities(true) makes starting an unresolvable activity throw, as a device would.
        // The remembered component does not exist, so the picture send fails and shows the failure
        // toast.
        shadowOf(app()).checkActivities(true);
        List<SendHelper.Status> mms = new ArrayList<>();
        app().getSendHelper().send(act, PHONE, new File(app().getFileHelper().getStockCameraDir(), "sms_stop.jpg"), mms::add);
        idle();
        assertEquals(Arrays.asList(SendHelper.Status.FAILED), mms);
        assertEquals(app().getString(R.string.send_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTypedNumberIsSentAndOfferedNextTimeWhileANameAloneFails() throws Exception {
        ComponentName messaging = addMessagingApp("com.example.messaging");
        GalleryActivity act = gallery(null);
        // Tile 1 in a gallery opened without a number brings up the number dialog.
        tapTile(act, 1);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        typeInto(dlg, "555-765-4321");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(act, messaging, "555-765-4321");
        // The typed number keeps its hyphens in the intent, but the promise is stored under its
        // digits only.
        assertEquals(1, promises("5557654321").size());

        // the next prompt offers the last number; a name that is no number fails, and the op may send again
        Activity capture = Robolectric.buildActivity(Activity.class).setup().get();
        Op op = capturedPicture(capture, null, new boolean[1]);
        op.sendQuery();
        idle();
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is prefilled with the last number that was sent.
        assertEquals("555-765-4321", ((AutoCompleteTextView) shadowOf(dlg).getView()).getText().toString());
        typeInto(dlg, "Ann");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A name with no digits starts nothing.
        assertNull(shadowOf(capture).getNextStartedActivity());
        // Sending again with an explicit number still works after the failed attempt.
        op.send(capture, PHONE, false);
        assertStarted(capture, messaging, PHONE);
    }

    /** Contacts as the contacts provider answers them: display name and number, filtered by the given selection. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Created with a null path, so the database lives only in memory.
         */
        SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // The column names match those of the contacts data table for a display name and a
            // phone number.
            mDb.execSQL("create table data (_id integer primary key, display_name text, data1 text)");
            mDb.execSQL("insert into data (display_name, data1) values ('Ann Example', '555-123-4567')");
            mDb.execSQL("insert into data (display_name, data1) values ('Bob Example', '555-999-0000')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored. The caller's projection, selection and order run against the one
            // table, so SQLite does whatever filtering the dialog asks for.
            return mDb.query("data", projection, selection, args, null, null, order);
        }

        /**
         * The provider only answers queries; the other operations change nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theNumberDialogCompletesFromContacts() throws Exception {
        // Registering under the contacts authority sends the dialog's contact queries to this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        GalleryActivity act = gallery(null);
        tapTile(act, 2);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();

        // a number without its hyphens still finds the contact, whose name the dialog shows
        typeInto(dlg, "5551234567");
        // A typed number matching a contact's digits shows that contact's name as the message.
        // Text that is no number brings back the default message.
        assertEquals("Ann Example", shadowOf(dlg).getMessage().toString());
        typeInto(dlg, "Example");
        assertEquals(app().getString(R.string.enter_phone_message), shadowOf(dlg).getMessage().toString());

        ListAdapter suggestions = ((AutoCompleteTextView) shadowOf(dlg).getView()).getAdapter();
        ((Filterable) suggestions).getFilter().filter("Bob");
        idle();
        assertEquals(1, suggestions.getCount());
        View row = suggestions.getView(0, null, null);
        assertEquals("Bob Example", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("555-999-0000", ((TextView) row.findViewById(R.id.phone)).getText().toString());
        // The suggestion item is the number string, with its hyphens as stored.
        assertEquals("555-999-0000", suggestions.getItem(0));
    }

    @Test
    public void severalAppsAreOfferedOnceAndThePickIsRemembered() throws Exception {
        addMessagingApp("com.example.first");
        ComponentName second = addMessagingApp("com.example.second");
        GalleryActivity act = gallery(PHONE);

        // cancelling the choice sends nothing
        tapTile(act, 0);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Both registered apps are listed, each once.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.cancel();
        // Cancelling the choice starts nothing and stores no promise.
        idle();
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(promises(PHONE).isEmpty());

        tapTile(act, 0);
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        View row = chooser.getListView().getAdapter().getView(1, null, chooser.getListView());
        assertNotNull(((TextView) row.findViewById(R.id.text)).getText());
        // Picking the second row sends through that app.
        shadowOf(chooser).clickOnItem(1);
        idle();
        assertStarted(act, second, PHONE);

        ShadowAlertDialog.reset();
        // After the reset, a tap on another tile shows no chooser and goes straight to the app
        // picked before, giving the second promise for the number.
        tapTile(act, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStarted(act, second, PHONE);
        assertEquals(2, promises(PHONE).size());
    }

    @Test
    public void onTheLockScreenTheWarningComesFirstUntilStopped() throws Exception {
        ComponentName messaging = addMessagingApp("com.example.messaging");
        KeyguardManager km = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode is how the keyguard reports the lock screen, which triggers the
        // warning before any send.
        shadowOf(km).setinRestrictedInputMode(true);
        GalleryActivity act = gallery(PHONE);
        tapTile(act, 0);

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dialog_lockscreen_warning_title), shadowOf(warning).getTitle().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        // The negative button both sends and stores 1 as the warning setting; with that stored,
        // the next send skips the warning.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertStarted(act, messaging, PHONE);
        assertEquals(1, app().getDb().getLockScreenWarning());

        ShadowAlertDialog.reset();
        GalleryActivity again = gallery(PHONE);
        tapTile(again, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStarted(again, messaging, PHONE);
    }

    @Test
    public void anAppcowGalleryReferrerRefillsTheStockFolder() throws Exception {
        File dir = app().getFileHelper().getStockCameraDir();
        File out = new File(dir, "sms_out.jpg");
        File date = new File(dir, "sms_date.jpg");
        // The original size is kept so the rewrite of this damaged file can be checked afterwards.
        long size = date.length();
        // One stock picture is removed and another is cut to a single byte, so both kinds of
        // repair are visible.
        assertTrue(out.delete());
        try (FileOutputStream w = new FileOutputStream(date)) {
            w.write(1);
        }

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // A referrer from another source shows one toast and restores nothing.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=newsletter"));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(out.exists());

        // The gallery referrer adds two more toasts, three in all. It restores the deleted
        // picture, rewrites the damaged one to its original size, and leaves 24 files in the
        // folder.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=appcow&utm_content=gallery"));
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(out.exists());
        assertEquals(size, date.length());
        assertEquals(24, dir.list().length);
    }
}

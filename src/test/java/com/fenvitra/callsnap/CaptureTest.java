/*
 * Exercises the capture screen that the CALLSNAP broadcast opens: live preview, snapping a square
 * picture with a banner on top, retaking, adding a front-camera selfie in a corner, flash, flip,
 * tap to focus and a place name from location updates stamped on the picture. Tests open the
 * screen through the broadcast, tap views with click(), which also idles the main looper, and
 * check picture files in the app's picture folder. Colours are compared per channel within a
 * tolerance, since JPEG compression shifts them. AsyncTask background work runs inline, so its
 * results land on the next idle.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvitra.callsnap.activity.PreviewActivity;
import com.fenvitra.callsnap.op.CamOpCamera;
import com.fenvitra.callsnap.op.CameraPreview2;
import com.fenvitra.callsnap.op.CameraWrapper;
import com.fenvitra.callsnap.shadows.ShadowCameraDevice;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The capture screen, opened as the CALLSNAP broadcast opens it, with the camera
 * stand-in ShadowCameraDevice (back camera sees SCENE_COLORS[0], front camera SCENE_COLORS[1]).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    static final String NUMBER = "5551234567";
    /**
     * Only files matching this name count as pictures, so other files in the folder are ignored.
     */
    static final Pattern PICTURE_NAME = Pattern.compile("CallSnap-\\d{4}_\\d{2}_\\d{2}-\\d{2}\\.jpeg");
    static final int BACK = ShadowCameraDevice.SCENE_COLORS[0];
    static final int FRONT = ShadowCameraDevice.SCENE_COLORS[1];
    static final int BANNER = 0xFF0D47A1;      // colour of the top_banner_cs placeholder

    MyApplication app;
    Activity act;
    /**
     * Kept so a test can drive the later lifecycle stages, as the location test does to check that
     * listeners are removed.
     */
    ActivityController<PreviewActivity> controller;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // ProcessPictureTask's background part runs at once; its result comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Sends the CALLSNAP broadcast and starts the activity that it asks for. */
    void openByBroadcast() {
        Intent request = new Intent("com.fenvitra.CALLSNAP");
        // The number goes in as the incoming-number extra and is expected back as phone_number on
        // the started activity.
        request.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER);
        app.sendBroadcast(request);
        idle();
        // getNextStartedActivity removes the intent from the queue; a null here fails at the next
        // line.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(PreviewActivity.class, started).setup();
        act = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        return act.findViewById(id);
    }

    void click(int id) {
        // Checking isShown first keeps a test from clicking a hidden view, which performClick
        // would still act on; idling then runs posted work and AsyncTask results.
        assertTrue(view(id).isShown());
        view(id).performClick();
        idle();
    }

    CameraPreview2 preview() {
        // The camera preview must be the first child of preview_root, or the cast fails.
        return (CameraPreview2) ((ViewGroup) view(R.id.preview_root)).getChildAt(0);
    }

    Camera camera() {
        return preview().getCamera().get();
    }

    boolean shows(int buttonId, int drawableId) {
        ImageButton button = (ImageButton) view(buttonId);
        // Drawables inflated from the same resource share a constant state, so this compares which
        // icon the button shows.
        return button.isShown()
                && button.getDrawable().getConstantState() == act.getDrawable(drawableId).getConstantState();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    File[] pictures() {
        File[] files = app.getFileHelper().getDirPicture().listFiles((dir, name) -> PICTURE_NAME.matcher(name).matches());
        // listFiles gives null when the folder is missing or cannot be listed; an empty array lets
        // tests count zero.
        return files != null ? files : new File[0];
    }

    static boolean near(int expected, int actual) {
        // Each channel must differ by under 40 of 255 and alpha is ignored; e.g. red 200 against
        // 230 passes, 200 against 240 fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual), near(expected, actual));
    }

    Bitmap onlyPicture() throws IOException {
        File[] files = pictures();
        // Fails unless exactly one picture is saved; a null bitmap below means the file is not a
        // decodable image.
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(bm);
        return bm;
    }

    @Test
    public void broadcastOpensCaptureScreenWithTheNumber() {
        openByBroadcast();
        assertEquals(NUMBER, act.getIntent().getStringExtra("phone_number"));
        assertTrue(app.hasLaunchedPreview());
        assertTrue(preview().isShown());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(app.getString(R.string.note_snap), text(R.id.snap));
        // Before any snap the lower right button offers a selfie and the upper right a flip.
        assertTrue(shows(R.id.lower_right, R.drawable.selfie));
        assertTrue(shows(R.id.upper_right, R.drawable.flip));
    }

    @Test
    public void snapSavesFramedPictureAndShowsItWithSend() throws IOException {
        openByBroadcast();
        click(R.id.snap);

        Bitmap bm = onlyPicture();
        int s = bm.getWidth();
        assertEquals(s, bm.getHeight());                       // cropped square
        assertColor(BACK, bm.getPixel(s / 2, s / 2));           // the scene
        // E.g. for s = 1000 the banner pixel is at (900, 62), s / 16 being rounded down by integer
        // division.
        assertColor(BANNER, bm.getPixel(s * 9 / 10, s / 16));    // the banner on top
        assertTrue(view(R.id.picture).isShown());
        assertFalse(preview().isShown());
        assertTrue(shows(R.id.lower_right, R.drawable.send0));
        assertEquals(app.getString(R.string.send_instruction), text(R.id.instructions));
        assertEquals(app.getString(R.string.note_retake), text(R.id.snap));
    }

    @Test
    public void retakeDiscardsPictureAndRestartsPreview() {
        openByBroadcast();
        click(R.id.snap);
        assertFalse(shadowOf(camera()).isPreviewing());       // the capture stopped it

        // A second snap is the retake: the saved picture is deleted and the same preview restarts.
        click(R.id.snap);
        assertEquals(0, pictures().length);
        assertFalse(view(R.id.picture).isShown());
        assertTrue(preview().isShown());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(shows(R.id.lower_right, R.drawable.selfie));
        assertEquals(app.getString(R.string.note_snap), text(R.id.snap));
    }

    @Test
    public void selfieIsCarriedInTheCornerOfTheNextPicture() throws IOException {
        openByBroadcast();
        // lower_right first switches the preview to the front camera for the selfie.
        click(R.id.lower_right);
        assertTrue(preview().isUseFrontCamera());
        click(R.id.snap);
        assertTrue(view(R.id.picture).isShown());
        assertEquals(app.getString(R.string.note_retake_selfie), text(R.id.snap));
        click(R.id.lower_right);                                  // selfie_ok

        // Accepting the selfie returns to the running back camera, so the next snap takes the main
        // picture.
        assertFalse(preview().isUseFrontCamera());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(app.getString(R.string.selfie_hide), text(R.id.instructions));
        click(R.id.snap);
        Bitmap bm = onlyPicture();
        int s = bm.getWidth();
        // E.g. s = 1000: 0.135 × 1000 = 135, so corner = 1000 - 1 - 135 = 864.
        int corner = s - 1 - (int) (0.135f * s);                   // centre of the selfie's square
        assertColor(FRONT, bm.getPixel(corner, corner));
        assertColor(BACK, bm.getPixel(s / 2, s / 2));
    }

    @Test
    public void cancelledSelfieIsLeftOut() throws IOException {
        openByBroadcast();
        click(R.id.lower_right);
        click(R.id.snap);
        // With a selfie taken, lower_left offers to cancel it.
        assertTrue(shows(R.id.lower_left, R.drawable.selfie_cancel));
        click(R.id.lower_left);

        assertFalse(preview().isUseFrontCamera());
        assertEquals(app.getString(R.string.selfie_add), text(R.id.instructions));
        click(R.id.snap);
        Bitmap bm = onlyPicture();
        int s = bm.getWidth();
        int corner = s - 1 - (int) (0.135f * s);
        // The corner shows the back scene, so no selfie was drawn in.
        assertColor(BACK, bm.getPixel(corner, corner));
    }

    @Test
    public void undecodableCaptureLeavesTheSnapUsable() {
        openByBroadcast();
        // Read by field name, so renaming mCamOp breaks this test only at run time.
        CamOpCamera op = ReflectionHelpers.getField(act, "mCamOp");
        op.setProcessing(true);                                 // as the snap leaves it until the picture comes
        // Three bytes cannot decode as an image; processing must still be cleared, the snap
        // re-enabled and the preview restarted, so a later snap saves a picture.
        op.onPictureTaken(new byte[] { 1, 2, 3 }, camera());
        assertFalse(op.isProcessing());
        assertTrue(view(R.id.snap).isEnabled());
        assertTrue(shadowOf(camera()).isPreviewing());

        click(R.id.snap);
        assertEquals(1, pictures().length);
    }

    @Test
    public void switchingToACameraWithAWiderPreviewLaysItOutAnew() {
        openByBroadcast();
        CameraPreview2 preview = preview();
        CameraWrapper front = app.getCameraHelper().getFrontCamera();
        Camera.Parameters params = front.get().getParameters();
        // A 640 × 360 preview is wider than the back camera's, so switching must lay the preview
        // out again.
        params.setPreviewSize(640, 360);
        front.get().setParameters(params);
        preview.switchCamera(front);
        idle();
        // Expected child height is width × 640 / 360; e.g. a 360 px wide preview gives a 640 px
        // tall child, within 2 px for rounding.
        assertEquals(preview.getWidth() * 640f / 360, preview.getChildAt(0).getHeight(), 2);
    }

    @Test
    public void aCameraHeldByAnotherAppLeavesTheScreenOpen() {
        CameraWrapper held = new CameraWrapper(0, null) {
            @Override
            public Camera get() {
                return null;                                    // as when opening it fails
            }
        };
        // Sizes and focus are set on it before it replaces the helper's back camera.
        held.initSizes(app);
        held.setFocus(false);
        // Swapped in by field name before the screen opens, so the preview starts with it.
        ReflectionHelpers.setField(app.getCameraHelper(), "mBackCamera", held);
        openByBroadcast();
        assertTrue(preview().isShown());
        // The preview view shows but does not run, and snapping saves nothing.
        assertFalse(preview().isPreviewOn());
        click(R.id.snap);
        assertEquals(0, pictures().length);
    }

    @Test
    public void flipSwitchesToFrontCameraAndBack() {
        openByBroadcast();
        // upper_right flips to the front camera, and a second tap flips back, with the preview
        // running each time.
        click(R.id.upper_right);
        assertTrue(preview().getCamera().isFrontCamera());
        assertTrue(shadowOf(camera()).isPreviewing());

        click(R.id.upper_right);
        assertFalse(preview().getCamera().isFrontCamera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void flashTogglesOnTheCamera() {
        openByBroadcast();
        ToggleButton flash = (ToggleButton) view(R.id.flash);
        assertFalse(flash.isChecked());

        click(R.id.flash);
        assertTrue(flash.isChecked());
        // The toggle's state is written to the camera's flash mode.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());

        click(R.id.flash);
        assertFalse(flash.isChecked());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void tapOnPreviewFocusesThere() {
        openByBroadcast();
        CameraPreview2 preview = preview();
        long now = SystemClock.uptimeMillis();
        // Event times come from uptimeMillis; the touch is at the preview's centre.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        idle();

        // The tap requests auto-focus from the camera and shows the focus indicator.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertTrue(view(R.id.focus_indicator).isShown());
    }

    @Test
    public void thePlaceFoundIsShownStampedOnThePictureAndSteppedByATap() throws IOException {
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        address.setThoroughfare("Main St");
        Geocoder geocoder = ReflectionHelpers.getField(app.getLocHelper(), "mGeocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers are enabled so the screen's location updates can be requested.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openByBroadcast();
        // With no place found yet the label is hidden, and the first picture has no place on it.
        assertFalse(view(R.id.location).isShown());
        click(R.id.snap);
        Bitmap without = onlyPicture();
        click(R.id.snap);                                       // retake

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.65);
        fix.setAccuracy(500);                                   // not close enough: the updates go on
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The locality is shown first; a tap on the label then steps to the thoroughfare.
        assertEquals("Springfield", text(R.id.location));
        click(R.id.snap);
        // The picture taken with a place differs from the one without, so the place is drawn on
        // it.
        assertFalse(without.sameAs(onlyPicture()));
        click(R.id.location);
        assertEquals("Main St", text(R.id.location));

        // Destroying the screen must remove every location listener that is still registered.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLaterFixWithoutAnAddressKeepsThePlaceFound() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(1, "Springfield");
        LocationHelper loc = app.getLocHelper();
        shadowOf((Geocoder) ReflectionHelpers.getField(loc, "mGeocoder")).setFromLocation(Collections.singletonList(address));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The callback does nothing; only the helper's stored string is checked.
        loc.requestLocationUpdate(place -> { });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(500);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("Springfield", loc.getLocationString());

        // the next fix's lookup finds nothing (the address task's result is null)
        Object task = ReflectionHelpers.callConstructor(Class.forName(LocationHelper.class.getName() + "$GetAddressTask"),
                ClassParameter.from(LocationHelper.class, loc));
        ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(Address.class, null));
        assertEquals("Springfield", loc.getLocationString());
        // Stops the updates so the listener does not outlive this test.
        loc.cancelLocationUpdate();
    }

    @Test
    public void noPicturesAreTakenWhereThePictureFolderCannotBeListed() throws IOException {
        FileHelper files = app.getFileHelper();
        File dir = files.getDirPicture();
        // Emptying the folder first lets delete() remove it, since File.delete fails on a
        // non-empty directory.
        for (File f : dir.listFiles())
            f.delete();
        assertTrue(dir.delete() && dir.createNewFile());       // there, but no folder to list
        // With a plain file at the folder's path listFiles has no folder to list, and
        // getFilesTaken must still give an empty list.
        assertTrue(files.getFilesTaken().isEmpty());
    }
}

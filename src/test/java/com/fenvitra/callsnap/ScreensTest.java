/*
 * Robolectric tests of the secondary screens: the history gallery, the tutorial, About, privacy,
 * FAQ and settings. The history tests take their intent from the home screen's history button,
 * whose data URI names the picture folder. They write real image files there, then build the
 * gallery from that intent and check its header text, item order and where Up leads. The remaining
 * tests build one activity each and check its title, loaded web content, which preference
 * categories developer mode shows, and that switching on the chooser forgets the remembered
 * messaging app.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvitra.callsnap.activity.AboutActivity;
import com.fenvitra.callsnap.activity.FAQActivity;
import com.fenvitra.callsnap.activity.MainActivity;
import com.fenvitra.callsnap.activity.PrivacyStatementActivity;
import com.fenvitra.callsnap.activity.PromisesActivity;
import com.fenvitra.callsnap.activity.SettingsActivity;
import com.fenvitra.callsnap.activity.TutorialActivity;
import com.fenvitra.callsnap.database.DatabaseManager;
import com.fenvitra.gallery.activities.ImageGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** The intent that the home screen's history button starts. */
	Intent historyIntent() {
		// The home screen starts other activities during setup, such as the tutorial; the empty
		// loop drains them so the next read is the history click's intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		main.findViewById(R.id.history).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageGallery.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static Intent up(Activity act) {
		// Presses the action bar home item; the intent it started shows where Up leads.
		shadowOf(act).clickMenuItem(android.R.id.home);
		return shadowOf(act).getNextStartedActivity();
	}

	/** In the graphics mode that the start uses, as a device decodes the pictures. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void historyShowsThePicturesAndUpReturnsHome() throws Exception {
		Intent intent = historyIntent();
		File dir = new File(intent.getData().getPath());
		// Two JPEGs and a PNG with differing prefixes; all three must appear, so neither prefix
		// nor type filters them out.
		String[] names = { "CallSnap-a-01.jpeg", "GallerySnap-b-02.jpeg", "CallSnap-c-03.png" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), i < 2 ? "jpg" : "png", f);
			// Modification times are one minute apart and rise with the index, and the grid lists
			// newest first. Position 0 therefore holds names[2] and position 2 holds names[0].
			f.setLastModified(1000000000000L + i * 60000L);
		}

		ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
		// The content view's first child is the gallery layout: the header text sits at index 0
		// and the grid at index 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app().getString(R.string.title_history), gallery.getTitle().toString());
		assertEquals(app().getString(R.string.history_some_pictures), ((TextView) root.getChildAt(0)).getText().toString());
		GridView grid = (GridView) root.getChildAt(1);
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(names[2 - i], ((File) grid.getAdapter().getItem(i)).getName());
			// Index 1 of the compound drawables (left, top, right, bottom) is the top one, where
			// the thumbnail sits.
			assertNotNull(((TextView) grid.getAdapter().getView(i, null, grid)).getCompoundDrawables()[1]);
		}
		assertEquals(MainActivity.class.getName(), up(gallery).getComponent().getClassName());
	}

	@Test
	public void historyWithoutPicturesShowsEmptyTextAndUpReturnsToPromises() {
		Intent intent = historyIntent();
		// The folder is emptied so the gallery shows its no-pictures text and an empty grid.
		for (File f : new File(intent.getData().getPath()).listFiles())
			f.delete();
		// The promises screen is built before the gallery; in this case Up from the gallery leads
		// to it rather than to the home screen.
		Robolectric.buildActivity(PromisesActivity.class).setup();

		ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app().getString(R.string.history_no_pictures), ((TextView) root.getChildAt(0)).getText().toString());
		assertEquals(0, ((GridView) root.getChildAt(1)).getAdapter().getCount());
		assertEquals(PromisesActivity.class.getName(), up(gallery).getComponent().getClassName());
	}

	@Test
	public void tutorialIndicatorFollowsThePagesAndTheLastSwipeOpensPromises() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpager);
		View indicator = tutorial.findViewById(R.id.indicator);
		// Seven pages. The loop jumps without smooth scrolling to pages 1 through 6 and reads the
		// indicator's private mCurrentPage after each jump.
		assertEquals(7, pager.getAdapter().getCount());
		for (int page = 1; page < 7; page++) {
			pager.setCurrentItem(page, false);
			assertEquals(page, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
		}
		long now = SystemClock.uptimeMillis();
		// A fling from x 200 to x 20 within 50 ms swipes left on the last page, past the end. That
		// starts the promises screen and finishes the tutorial.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 100, 0));
		assertEquals(PromisesActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aboutTitleCarriesTheVersionInTheFormalFont() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(app().getPackageVersion(), about.getTitle().toString());
		// The title is the package version alone, which ends with 1.0 in this build.
		assertTrue(about.getTitle().toString().endsWith("1.0"));
		assertNotNull(app().getFontFormal());
		// The About tip uses the very same formal Typeface object the application holds, not a
		// copy loaded again.
		assertSame(app().getFontFormal(), ((TextView) about.findViewById(R.id.about_tip)).getTypeface());
	}

	@Test
	public void privacyPageLoadsTheAssetHtml() throws Exception {
		PrivacyStatementActivity act = Robolectric.buildActivity(PrivacyStatementActivity.class).setup().get();
		WebView web = (WebView) act.findViewById(R.id.contents);
		assertEquals("file:///android_asset/CallSnapPrivacyStatement.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws if the file is absent, so this proves the loaded page is
		// actually bundled.
		app().getAssets().open("CallSnapPrivacyStatement.html").close();
	}

	@Test
	public void faqPageHoldsAllEightQuestions() {
		FAQActivity act = Robolectric.buildActivity(FAQActivity.class).setup().get();
		// The FAQ page is loaded as an HTML string, not from a URL, and each question must appear
		// inside its own h4 element.
		String html = shadowOf((WebView) act.findViewById(R.id.contents)).getLastLoadData().data;
		int[] questions = { R.string.faq_q1, R.string.faq_q2, R.string.faq_q3, R.string.faq_q4, R.string.faq_q5,
				R.string.faq_q6, R.string.faq_q7, R.string.faq_q8 };
		for (int q : questions)
			assertTrue(html.contains("<h4>" + app().getString(q) + "</h4>"));
	}

	@Test
	public void settingsHideTheDeveloperCategoriesUntilDeveloperMode() {
		SettingsActivity plain = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(plain.findPreference("activated"));
		// The cast fails the test if video_profile is not a list preference.
		assertNotNull((ListPreference) plain.findPreference("video_profile"));
		assertNull(plain.findPreference("developer_general"));
		assertNull(plain.findPreference("developer_snap"));

		app().setDeveloperMode(true);
		SettingsActivity dev = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(dev.findPreference("developer_general"));
		assertNotNull(dev.findPreference("developer_snap"));
		// Developer mode adds the general and snap categories, but the clip category stays hidden.
		assertNull(dev.findPreference("developer_clip"));
	}

	@Test
	public void chooserSwitchForgetsTheRememberedMessagingApp() {
		app().getDb().setMmsInfo(new DatabaseManager.MmsInfo("com.example.mms", "com.example.mms.Compose"));
		SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference chooser = (CheckBoxPreference) act.findPreference("send_with_chooser");
		// The change listener is called directly with true. It must accept the change, clear the
		// stored messaging app and show the cleared toast.
		assertTrue(chooser.getOnPreferenceChangeListener().onPreferenceChange(chooser, Boolean.TRUE));
		assertNull(app().getDb().getMmsInfo());
		assertEquals(app().getString(R.string.chooser_cleared), ShadowToast.getTextOfLatestToast());
	}
}

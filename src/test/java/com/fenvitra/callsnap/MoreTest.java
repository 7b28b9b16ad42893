/*
 * Robolectric tests of the More screen and the social sign-in list. Button clicks are judged by
 * the next started intent, and chosen() checks for a chooser and unwraps the intent inside it. The
 * sign-in tests read each provider row's status text from a freshly built adapter view, and check
 * that the flag kept in the database follows it, also across activity recreation. The last test
 * holds the upload's background work in a captured executor, runs it only after the listeners are
 * removed, then waits for the timer thread that dismisses the progress dialog.
 */
package com.fenvitra.callsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitra.callsnap.activity.FAQActivity;
import com.fenvitra.callsnap.activity.MoreActivity;
import com.fenvitra.callsnap.activity.SocialSelectDialog;
import com.fenvitra.callsnap.support.SocialHelper;

import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	MoreActivity more() {
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	/**
	 * Each call consumes one started intent; it returns null when the click started nothing.
	 */
	Intent click(MoreActivity act, int id) {
		act.findViewById(id).performClick();
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * Fails unless the intent is a chooser, then returns the wrapped intent that the user would
	 * pick a target for.
	 */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareButtonsStartTheChooser() {
		MoreActivity act = more();
		Intent text = chosen(click(act, R.id.share_text));
		assertEquals("text/plain", text.getType());
		// The plain text share must end with the app's link, set off by a space; the email share
		// is sent as HTML instead.
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(" app.example"));
		assertEquals("text/html", chosen(click(act, R.id.share_email)).getType());
	}

	@Test
	public void linksOpenTheBrowserAndRateOpensTheStore() {
		MoreActivity act = more();
		Intent web = click(act, R.id.link_twitter);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.twitter.com/example-app", web.getDataString());
		Intent rate = click(act, R.id.rate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The store link is built from this package's own name, so it follows whatever package the
		// build has.
		assertEquals("http://market.android.com/details?id=" + app().getPackageName(), rate.getDataString());
	}

	@Test
	public void faqButtonOpensTheFaqScreen() {
		Intent faq = click(more(), R.id.faq);
		assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
	}

	@Test
	public void supportMailCarriesTheLoggedLines() throws Exception {
		// The lines are logged before the screen exists, so they are already in the log that the
		// support mail collects.
		app().log("support test line one");
		app().err("support test line two");
		MoreActivity act = more();
		act.findViewById(R.id.support).performClick();
		Intent sent = null;
		// The support intent can arrive only after later looper passes. The loop therefore polls
		// at most 200 times with a 20 ms sleep, about four seconds in all, idling between sleeps.
		// If sent is still null afterwards, chosen() fails the test.
		for (int i = 0; i < 200 && sent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			sent = shadowOf(act).getNextStartedActivity();
		}
		Intent mail = chosen(sent);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The version line stands on its own line of the body, between newlines.
		assertTrue(body, body.contains("\nVersion: " + app().getPackageVersion() + "\n"));
		assertTrue(body, body.contains("support test line one\n"));
		// Lines from err carry the ERROR: prefix, while lines from log appear as written.
		assertTrue(body, body.contains("ERROR: support test line two\n"));
	}

	@Test
	public void facebookShareEndsNotSignedInAndTheScreenStaysUsable() {
		MoreActivity act = more();
		act.findViewById(R.id.share_facebook).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// With no signed-in account the share ends in a dialog titled with the cancelled string;
		// after dismissing it the screen must neither finish nor stop answering clicks.
		assertEquals(act.getString(R.string.cancelled), shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		assertFalse(act.isFinishing());
		assertEquals(Intent.ACTION_CHOOSER, click(act, R.id.share_text).getAction());
	}

	static String signText(ListView list, int pos) {
		// A new row is built through the adapter each time, so the text reflects the adapter's
		// current state rather than a view built earlier.
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(R.id.signstatus)).getText().toString();
	}

	@Test
	public void socialSignInFlipsTheRowAndSurvivesRecreation() {
		ActivityController<SocialSelectDialog> ctl = Robolectric.buildActivity(SocialSelectDialog.class).setup();
		ListView list = (ListView) ctl.get().findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		// Exactly two providers, in the order Facebook then Twitter.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals("Facebook", ((TextView) row.findViewById(R.id.providerText)).getText().toString());
		assertEquals("Twitter", ((TextView) adapter.getView(1, null, list).findViewById(R.id.providerText)).getText().toString());
		assertEquals("sign in", signText(list, 0));

		row.performClick();
		// the row is highlighted in the colour itself, not in its resource id
		assertEquals(0xFF33B5E5, ((ColorDrawable) row.getBackground()).getColor());
		// Signing in completes through posted work, so the row reads sign out only after the
		// looper has run it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sign out", signText(list, 0));

		// recreate() rebuilds the activity; the list must be fetched from the new instance, and it
		// still reads sign out because the state is kept in the database.
		list = (ListView) ctl.recreate().get().findViewById(R.id.listview);
		assertEquals("sign out", signText(list, 0));
		assertTrue(app().getDb().isProviderLoggedIn("facebook"));

		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sign in", signText(list, 0));
		assertFalse(app().getDb().isProviderLoggedIn("facebook"));
	}

	@Test
	public void rememberedSignInSignsOutThroughAFreshAuthorization() {
		// Storing the login before the screen is built makes the Twitter row start as sign out
		// without any click.
		app().getDb().setProviderLogin("twitter", true);
		ListView list = (ListView) Robolectric.buildActivity(SocialSelectDialog.class).setup().get()
				.findViewById(R.id.listview);
		assertEquals("sign out", signText(list, 1));
		list.getAdapter().getView(1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sign in", signText(list, 1));
		assertFalse(app().getDb().isProviderLoggedIn("twitter"));
	}

	@Test
	public void anUploadEndingAfterTheScreenLeftIsQuietAndLeavesNoTimer() throws Exception {
		List<Runnable> background = new ArrayList<Runnable>();
		// The AsyncTask's background runnable is collected instead of run, so the test decides
		// when the upload's work happens.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] heard = new int[1];
		SocialHelper social = app().getSocialHelper();
		social.uploadImage(act, Provider.TWITTER, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "Call you back",
				new SocialHelper.SocialUpLoadListener() {
					public void onError() { heard[0]++; }
					public void onUploadFailed(SocialHelper.SocialData item) { heard[0]++; }
					public void onUploadedFinished(SocialHelper.SocialData item) { heard[0]++; }
				});
		shadowOf(Looper.getMainLooper()).idle();
		// While the work is held back, the progress dialog is showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Removing the listeners before the work runs stands for the screen having left; none of
		// the three callbacks may fire, so heard stays 0.
		social.removeListeners();
		// The snapshot of live threads lets the loop below count only threads created after this
		// point.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		background.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, heard[0]);

		// the progress dialog goes after a second, and its timer thread with it
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				timers.add(t);
		// Exactly one new thread named Timer-; the join waits up to three seconds for it to end
		// before its dialog is checked.
		assertEquals(1, timers.size());
		timers.get(0).join(3000);
		assertFalse(timers.get(0).isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

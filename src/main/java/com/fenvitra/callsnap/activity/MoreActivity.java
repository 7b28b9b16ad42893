/*
 * Shows a screen of share, rate, support, FAQ and social-link buttons. onCreate wires each button
 * to a helper method and, for all but the support button, to a matching call on the object from
 * mApp.getTrack(). The share helpers build ACTION_SEND intents shown through a chooser, while
 * showHTML and invokeRate open ACTION_VIEW URLs. A FacebookHelper is created in onCreate and
 * receives the lifecycle callbacks and activity results after the superclass has handled them, so
 * it must exist before any of those run. The support button runs SendLogTask, which builds the
 * report in the background and hands it to SendLog on the UI thread.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.FacebookHelper;
import com.fenvitra.tipsupport.common.NavigationUtil;
import com.fenvitra.tipsupport.common.SendLog;

public class MoreActivity extends FragmentActivity {

	static final String HTML_FACEBOOK = "www.facebook.com/example-company";
	static final String HTML_TIP = "www.company.example";
	static final String HTML_TWITTER = "www.twitter.com/example-app";
	MyApplication mApp;

	FacebookHelper mFacebookHelper;

	/**
	 * Lets anonymous listeners and SendLogTask pass the activity itself, where a bare this would
	 * refer to the inner object.
	 */
	Activity getContext() {
		return this;
	}

	/**
	 * Builds the share text as HTML, ending with a link anchor labelled with the app name, and
	 * parses it into a Spanned. shareHTML then puts a styled link into EXTRA_TEXT rather than raw
	 * tags.
	 */
	Spanned getShareLinkLong() {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(getString(R.string.share_text_long));
		sbuf.append(" <a href=\"");
		sbuf.append("https://play.google.com/store/apps/details?id=com.fenvitra.callsnapfree");
		sbuf.append("\">");
		sbuf.append(getString(R.string.app_name));
		sbuf.append("</a>");
		return Html.fromHtml(sbuf.toString());
	}

	String getShareTextShort() {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(getString(R.string.share_text_short));
		sbuf.append(" ");
		sbuf.append("app.example");
		return sbuf.toString();
	}

	String getShareTextShortNew() {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(getString(R.string.callsnap_marketing_text));
		sbuf.append(" ");
		sbuf.append("https://play.google.com/store/apps/details?id=com.fenvitra.callsnapfree");
		return sbuf.toString();
	}
	
	/**
	 * Builds the market details URL from the application's own package name, so the store page
	 * opened matches the installed package.
	 */
	public String getRateLink() {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append("http://market.android.com/details?id=");
		sbuf.append(mApp.getPackageName());
		return sbuf.toString();
	}

	void invokeRate() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRateLink()));
		// FLAG_ACTIVITY_NEW_TASK opens the store viewer in its own task rather than on this
		// activity's back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also passed to mFacebookHelper, with no filtering by requestCode here.
		mFacebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.more);

		// Created after setContentView and given the saved state, which pairs with the forwarding
		// in onSaveInstanceState.
		mFacebookHelper = new FacebookHelper(this);
		mFacebookHelper.onCreate(savedInstanceState);

		{
			Button bu = (Button) findViewById(R.id.share_text);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareText();
					mApp.getTrack().onActionShareText(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.share_facebook);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareFacebook();
					mApp.getTrack().onActionFacebook(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.share_email);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareHTML();
					mApp.getTrack().onActionShareEmail(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.link_facebook);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHTML(HTML_FACEBOOK);
					mApp.getTrack().onActionShareFacebook(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.rate);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					invokeRate();
					mApp.getTrack().onActionRate(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.support);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unlike the other buttons, support reports nothing through getTrack().
					sendLog();
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.faq);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showFAQ();
					mApp.getTrack().onActionFAQ(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.link_twitter);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHTML(HTML_TWITTER);
					mApp.getTrack().onActionTwitter(getContext());
				}
			});
		}
		{
			Button bu = (Button) findViewById(R.id.link_tip);
			bu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHTML(HTML_TIP);
					mApp.getTrack().onActionFenviTra(getContext());
				}
			});
		}
		{
			// The custom title view is inflated with a null parent, so its size comes from the
			// explicit LayoutParams. setDisplayOptions replaces the whole flag set, leaving only
			// home, home-as-up and the custom view shown.
			ActionBar bar = getActionBar();

			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);

			View customView = getLayoutInflater().inflate(R.layout.custom_title_more, null);
			bar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT));
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the options menu has nothing to list.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFacebookHelper.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// The home button navigates up to PromisesActivity. Any failure is logged, and the press
		// is still reported as handled.
		if (item.getItemId() == android.R.id.home) {
			try {
				NavigationUtil.navigateUp(this, PromisesActivity.class);
			} catch (Exception ex) {
				MyApplication.Err(ex);
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFacebookHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFacebookHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFacebookHelper.onSaveInstanceState(outState);
	}

	void sendLog() {

		SendLogTask task = new SendLogTask();
		// doInBackground ignores its arguments; execute only needs a String to match the task's
		// parameter type.
		task.execute("");
	}

	void shareFacebook() {

		mFacebookHelper.performShare("app.example");
	}

	/**
	 * Sends the HTML share text through a chooser titled share_title, with the same title filling
	 * both the subject and title extras. Failures are logged by MyApplication.Err instead of
	 * propagating.
	 */
	void shareHTML() {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/html");

			final String title = getString(R.string.share_title);

			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareLinkLong());

			startActivity(Intent.createChooser(shareIntent, title));
		} catch (Exception ex) {
			MyApplication.Err(ex);
		}
	}

	/**
	 * Same flow as shareHTML, but sends the short plain-text message from getShareTextShort.
	 */
	void shareText() {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");

			final String title = getString(R.string.share_title);

			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareTextShort());

			startActivity(Intent.createChooser(shareIntent, title));
		} catch (Exception ex) {
			MyApplication.Err(ex);
		}
	}

	/**
	 * The application context only names the component; startActivity is called on the activity,
	 * so no new-task flag is needed.
	 */
	void showFAQ() {
		Intent intent = new Intent(getApplicationContext(), FAQActivity.class);
		startActivity(intent);
	}

	void showHTML(String address) {
		try {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("http://");
			sbuf.append(address);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sbuf.toString()));
			startActivity(intent);
		} catch (Exception ex) {
			MyApplication.Err(ex);
		}
	}

	/**
	 * Builds the report in doInBackground, off the UI thread, so reading logs and device info does
	 * not block the screen. It then sends from onPostExecute on the UI thread.
	 */
	class SendLogTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// The report sections run in this order: the support header with the package version,
			// then device info, then mApp's log string, then a marker line followed by
			// SendLog.getLog().
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(getString(R.string.support_header));
			sbuf.append(mApp.getPackageVersion());
			sbuf.append("\n");
			sbuf.append(SendLog.GetDeviceInfo());
			sbuf.append(mApp.getLog().getLogString());
			sbuf.append("--- LOG FILE ---\n");
			sbuf.append(SendLog.getLog());
			return sbuf.toString();
		}

		@Override
		protected void onPostExecute(String data) {

			// The subject carries SendLog's device id, and the report goes to the support address
			// through SendLog.Send.
			String subject = "Support Request from " + SendLog.GetDeviceId(getContext());

			SendLog.Send(getContext(), data, subject, "support@app.example");
		}
	}
}

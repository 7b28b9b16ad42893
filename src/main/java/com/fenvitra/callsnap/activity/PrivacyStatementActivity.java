/*
 * Displays the bundled privacy statement. onCreate enables the up arrow on Honeycomb and later,
 * loads the HTML asset into the layout's WebView and sets the title, and the home button navigates
 * up to MainActivity.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.tipsupport.common.NavigationUtil;

public class PrivacyStatementActivity extends Activity {
	static final String PRIVACY_STATEMENT = "CallSnapPrivacyStatement.html";

	MyApplication mApp;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.html);

		WebView contents = (WebView) findViewById(R.id.contents);

		StringBuffer sbuf = new StringBuffer();
		sbuf.append("file:///android_asset/");
		sbuf.append(PRIVACY_STATEMENT);

		contents.loadUrl(sbuf.toString());

		setTitle(R.string.privacy_statement_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? NavigationUtil.navigateUp(this, MainActivity.class) : super
				.onOptionsItemSelected(item);
	}
}

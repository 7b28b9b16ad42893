package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.PrefHelper;
import com.fenvitra.tipsupport.common.NavigationUtil;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 */
	static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener;

	/**
	 * The initial call passes the stored string (or "" when unset), so preferences that are not
	 * strings, such as checkboxes, would throw a ClassCastException here.
	 */
	static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	/**
	 * Profiles can only be checked from API 11 on; older versions treat every profile as available.
	 */
	@TargetApi(11)
	public static boolean hasProfile(int quality) {
		return (Build.VERSION.SDK_INT >= 11) ? CamcorderProfile.hasProfile(quality) : true;
	}

	/**
	 * The listener is created once and shared by all instances; later calls do nothing. Called
	 * from the constructor, so it exists before any binding.
	 */
	static void Init() {
		// A preference value change listener that updates the preference's summary
		if (sBindPreferenceSummaryToValueListener == null) {
			sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					String stringValue = value.toString();

					if (preference instanceof ListPreference) {
						// For list preferences, look up the correct display value in
						// the preference's 'entries' list.
						ListPreference listPreference = (ListPreference) preference;
						// A value missing from the entries gives -1, and the summary is then
						// cleared instead of indexing out of range.
						int index = listPreference.findIndexOfValue(stringValue);

						// Set the summary to reflect the new value.
						preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

					} else {
						// For all other preferences, set the summary to the value's
						// simple string representation.
						preference.setSummary(stringValue);
					}
					return true;
				}
			};
		}
	}

	MyApplication mApp;

	boolean mHadDeveloperMode;

	public SettingsActivity() {
		Init();
	}

	Context getContext() {
		return this;
	}

	/**
	 * Category removal depends on the flag as read now; onResume compares against this snapshot.
	 * Outside developer mode all three developer categories are hidden, while developer_clip is
	 * always hidden.
	 */
	void initDeveloperMode() {
		PreferenceScreen root = getPreferenceScreen();

		mHadDeveloperMode = mApp.isDeveloperMode();

		if (mHadDeveloperMode == false) {
			PreferenceCategory pref = (PreferenceCategory) findPreference("developer_general");
			root.removePreference(pref);
			pref = (PreferenceCategory) findPreference("developer_snap");
			root.removePreference(pref);
			pref = (PreferenceCategory) findPreference("developer_clip");
			root.removePreference(pref);
		} else {
			PreferenceCategory pref = (PreferenceCategory) findPreference("developer_clip");
			root.removePreference(pref);
		}
	}

	/**
	 * The screen must be loaded from XML first, since each init step looks up and removes
	 * preferences from it. Each step assumes its key exists and fails on null otherwise.
	 */
	void initPreferenceScreens() {
		addPreferencesFromResource(R.xml.pref_main);

		initVideoProfile();
		initDeveloperMode();
		initAutoSend();
		initSendWithChooser();
	}

	/**
	 * Hides the auto send option on Jelly Bean and later.
	 */
	void initAutoSend() {
		if (Build.VERSION.SDK_INT >= 16) {
			PreferenceScreen root = getPreferenceScreen();

			CheckBoxPreference pref = (CheckBoxPreference) findPreference("autosend");
			root.removePreference(pref);
		}
	}

	void initSendWithChooser() {
		CheckBoxPreference pref = (CheckBoxPreference) findPreference("send_with_chooser");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the chooser option on or off in either direction clears any stored MMS
				// info so it is chosen again. The toast appears only if something was cleared.
				if (mApp.getDb().getMmsInfo() != null) {
					mApp.getDb().setMmsInfo(null);

					Toast.makeText(getContext(), R.string.chooser_cleared, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
	}

	void initVideoProfile() {
		PrefHelper.ProfileDesc[] qualities = PrefHelper.getProfiles();

		ListPreference pref = (ListPreference) findPreference("video_profile");

		ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();

		// Several descriptions can map to one quality value; only the first is kept, so titles and
		// values stay parallel and unique.
		for (PrefHelper.ProfileDesc q : qualities) {

			// Only offer profiles the device supports, each once.

			String value = Integer.toString(q.getQuality());

			if (hasProfile(q.getQuality()) && !values.contains(value)) {
				values.add(value);
				titles.add(q.getDesc());
			}
		}

		CharSequence[] titlesArray = new CharSequence[titles.size()];
		CharSequence[] valuesArray = new CharSequence[values.size()];

		pref.setEntries(titles.toArray(titlesArray));
		pref.setEntryValues(values.toArray(valuesArray));
		// The default is the app's chosen profile as a string, to match the entry value format; it
		// might not be among the offered entries.
		pref.setDefaultValue(Integer.toString(mApp.getPrefHelper().getDefaultVideoProfile()));
		pref.setPersistent(true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplicationContext();

		{
			ActionBar bar = getActionBar();

			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);

			View customView = getLayoutInflater().inflate(R.layout.custom_title_settings, null);
			bar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT));
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		// This repeats the up setting from the block above, which already ran without a version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? NavigationUtil.navigateUp(this, PromisesActivity.class) : super
				.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Screens are built in onPostCreate, after onCreate has set mApp, which the init steps
		// read.
		initPreferenceScreens();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_reset_call_clip);

		if (item != null) {
			item.setVisible(mApp.isDeveloperMode());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Developer mode was toggled since the screens were built.

		if (mHadDeveloperMode != mApp.isDeveloperMode()) {

			// Easiest to just start the activity over again.
			finish();
			startActivity(getIntent());
		}
	}

	/**
	 * This fragment shows the main preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_main);
		}
	}
}

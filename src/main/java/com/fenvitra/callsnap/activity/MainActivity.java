/*
 * Home screen of the app: it opens the tutorial on the first visit, wires the history, demo, more
 * and social buttons to their screens, and routes options-menu picks to activities. History opens
 * the image gallery on the app's picture folder, with extras that set its title, texts, font and
 * orientation. onResume points the gallery's home at this activity's class and offers the initial
 * help dialog. That dialog is shown at most once per activity instance, and a stored flag can turn
 * it off for good.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.MyDialogFragment;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.ui.DeveloperGestureDetect;
import com.fenvitra.gallery.activities.ImageGallery;

public class MainActivity extends FragmentActivity {

    static final String TAG = "CallSnap";

    MyApplication mApp;

	Button mBtnSocial;

	DeveloperGestureDetect mDetect;

	BroadcastReceiver mGoogleReciever;

	Activity getContext() {
		return this;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (MyApplication) getApplicationContext();

		// show the tutorial on first visit
		if (!mApp.getPrefHelper().getTutorialShown()) {
			showTutorialActivity();
		}

		setContentView(R.layout.main);
		ImageView logo = (ImageView) findViewById(R.id.logo_with_text);

		mDetect = new DeveloperGestureDetect(this, logo);

		Button historyBtn = (Button) findViewById(R.id.history);
		historyBtn.setTypeface(mApp.getFontThin());
		historyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGalleryHistory();
			}
		});

		Button demoBtn = (Button) findViewById(R.id.demo);
		demoBtn.setTypeface(mApp.getFontThin());
		demoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDemo();
			}
		});

		Button moreBtn = (Button) findViewById(R.id.more);
		moreBtn.setTypeface(mApp.getFontThin());
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMore();
			}
		});

		mBtnSocial = (Button) findViewById(R.id.socialicon);
		mBtnSocial.setTypeface(mApp.getFontThin());
		// The social button starts SocialSelectDialog as a separate activity.
		mBtnSocial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SocialSelectDialog.class);
				MainActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// voice snap is hidden
		menu.findItem(R.id.menu_voicesnap).setVisible(false);

		return true;
	}

	/**
	 * Returns true for each handled id and passes unknown ids to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.menu_about) {
			showAbout();
		} else if (id == R.id.menu_preferences) {
			showSettings();
		} else if (id == R.id.menu_privacy_statement) {
			showPrivacyStatement();
		} else if (id == R.id.menu_tutorial) {
			showTutorialActivity();
		} else if (id == R.id.menu_voicesnap) {
			showVoiceSnapActivity();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	void showAbout() {
		Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(intent);
	}

	void showDemo() {
		Intent intent = new Intent(getApplicationContext(), DemoActivity.class);
		startActivity(intent);
	}

	void showGalleryHistory() {
		mApp.setIsGallery(false);

		// open the gallery on the picture directory
		Intent intent = new Intent(MainActivity.this, ImageGallery.class);

		// The gallery receives a file URI of the picture directory as its data.
		Uri uri = Uri.fromFile(mApp.getFileHelper().getDirPicture());

		intent.setData(uri);

		intent.putExtra("horizontal", false);
		
		intent.putExtra("internal_data", true);
		
		// edit the title of the gallery activity
		intent.putExtra("title", getString(R.string.title_history));
		intent.putExtra("empty_text", getString(R.string.history_no_pictures));
		intent.putExtra("instruction_text", getString(R.string.history_some_pictures));
		intent.putExtra("instruction_count", 3);
		
		// use the Springtime font
		intent.putExtra("alt_font", "fonts/Springtime.ttf");
		//Set text size for all items to 30
		intent.putExtra("alt_font_size", 30);
				
		// portrait orientation
		intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		startActivity(intent);
	}

	/**
	 * Guards against repeat dialogs within one instance, because showInitialHelpDialog runs on
	 * every resume; a new instance checks again.
	 */
	boolean mInitialHelpSeen;
	
	void showInitialHelpDialog() {
		if (!mInitialHelpSeen) {
			mInitialHelpSeen = true;
			// The stored flag decides across instances. Choice 1 opens the demo, -1 turns the
			// dialog off for good, and any other result leaves the flag on, so a later instance
			// shows the dialog again.
			if (mApp.getDb().isShowInitialHelp()) {
				mApp.dialogShow(this, MyDialogFragment.DIALOG_INITIAL_HELP,
						new MyDialogFragment.OnDialogResult() {
							@Override
							public void onDone(int which) {
								if (which == 1) {
									showDemo();
								} else if (which == -1) {
									// simply remember not to show again
									mApp.getDb().setShowInitialHelp(false);
								}
							}
						});
			}
		}
	}
	
	void showMore() {
		Intent intent = new Intent(getApplicationContext(), MoreActivity.class);
		startActivity(intent);
	}

	void showPrivacyStatement() {
		Intent intent = new Intent(getApplicationContext(),
				PrivacyStatementActivity.class);
		startActivity(intent);
	}

	// voice snap is not available
	void showVoiceSnapActivity() {
	}

	
	void showTutorialActivity() {
		Intent intent = new Intent(getApplicationContext(),
				TutorialActivity.class);
		startActivity(intent);
	}
	
	void showSettings() {
		Intent intent = new Intent(getApplicationContext(),
				SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume, so the gallery's home class is the runtime class of this instance,
		// including a subclass.
		ImageGallery.SetHome(getClass());
		
		showInitialHelpDialog();
	}

}

/*
 * Shows a floating arc-menu control over the ringing-call screen and turns a menu pick into
 * hanging up and opening the capture or gallery screen. onCreate sets window flags so the screen
 * shows over the lock screen and passes outside touches through. It then picks a layout by API
 * level and calls init, which reads the intent, finds the arc menu and computes the touch limits.
 * onResume and onPause work as a pair: they switch the active flag, the phone-state receiver and
 * the preference listener on and off together. Margin changes from preferences flow through
 * updateUI into placeUI, and with close-on-done set the screen finishes once the call is answered
 * or ends.
 */
package com.fenvitra.callsnap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.PrefHelper;
import com.fenvitra.tipsupport.ui.ArcMenu;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import java.util.Timer;

public class InCallScreenActivity extends FragmentActivity {

	static final Boolean LOG = MyApplication.LOG;
	static final int PING_DELAY = 1400;
	
	/**
	 * True on API 11 and up, which selects the ping layout, the extra touch flags, and
	 * margin-based placement instead of padding.
	 */
	protected static final Boolean BAR_STYLE = Build.VERSION.SDK_INT >= 11;

	protected MyApplication mApp;

	/**
	 * When true, onCreate stops after the superclass call, so the window flags, the content view
	 * and init() are all skipped.
	 */
	protected boolean mInherited;
	/**
	 * mCloseWhenDone and mDemoMode come from the launching intent. mRegistered tracks whether
	 * mPhoneReceiver is currently registered, so it is never registered or unregistered twice.
	 */
	protected boolean mCloseWhenDone, mRegistered, mDemoMode;
	protected BroadcastReceiver mPhoneReceiver;
	/**
	 * True while the icon is not shaking. init starts the shake only when this is true, and each
	 * tap on the icon flips it.
	 */
	protected boolean mShouldAnimate = true;
	protected Timer mTimer;
	protected String mPhoneNumber;
	/**
	 * mTop falls back to mControlContainer in init unless it was already set, and updateUI
	 * requests layout on both.
	 */
	protected ViewGroup mControlContainer, mTop;
	protected ArcMenu mIncomingCallControl;
	/**
	 * Set by updateUI after a margin change, then reported to tracking once in onPause and
	 * cleared.
	 */
	protected boolean mMovedHandle;
	/**
	 * Screen Y below the arc menu, widget bottom plus abort_padding; zero until the arc menu has
	 * been laid out.
	 */
	protected int mAbortY;

	void abort() {
		if (LOG) {
			MyApplication.Log("InCallScreenActivity-ABORT");
		}
		mApp.setCallScreenExtendedDelay();
		finish();
	}

	/**
	 * Dispatches on the id of the tapped arc-menu child. Outside demo mode, the camera and gallery
	 * items hang up the live call first, and ids matching no branch are ignored.
	 */
	void arcMenuExec(int id) {
		if (id == R.id.arcmenu_camera) {
			if (!mDemoMode) {
				// the hangup here will cause the CallScreen to be destroyed
				// later because of the phone call state change finish invocation
				mApp.hangup();
			}

			// In both modes: opens the capture screen with the number (and the demo flag) and
			// finishes this activity.
			doCallPreview();
		} else if (id == R.id.arcmenu_transparent) {
			// nothing to do for the transparent item
		} else if (id == R.id.arcmenu_gallery) {
			if (!mDemoMode) {
				// the hangup here will cause the CallScreen to be destroyed
				// later because of the phone call state change finish invocation
				mApp.hangup();
			}

			// Sets PromisesActivity as the gallery's home class before launching it. Unlike the
			// camera item, this branch does not finish this activity.
			GalleryActivity.SetHome(PromisesActivity.class);
			Intent galleryIntent = new Intent(this, GalleryActivity.class);
			galleryIntent.putExtra("phone_number", mPhoneNumber);
			startActivity(galleryIntent);
		}
	}

	protected void doCallPreview() {
		mApp.setCallScreenOkay(false);

		// call the call preview screen
		mApp.doCallSnap(this, mPhoneNumber, mDemoMode);

		mApp.setLaunchedPreview(true);

		// get rid of this activity
		finish();
	}

	protected Context getContext() {
		return this;
	}

	protected int getWidgetHeight() {
		return mIncomingCallControl.getHeight();
	}

	/**
	 * Index 1 of the pair filled by getLocationOnScreen is the screen Y of the arc menu's top
	 * edge.
	 */
	protected int getWidgetLoc() {
		int[] loc = new int[2];
		mIncomingCallControl.getLocationOnScreen(loc);
		return loc[1];
	}

	/**
	 * Called from both init and onNewIntent, so a new intent overwrites the number and both flags.
	 * Missing boolean extras default to false, and a missing number leaves mPhoneNumber null.
	 */
	protected void handleIntent(Intent intent) {
		// retrieve the phone number
		mPhoneNumber = intent.getStringExtra("phone_number");
		mCloseWhenDone = intent.getBooleanExtra(
				"close_on_when_phone_done", false);
		mDemoMode = intent.getBooleanExtra("demo_mode", false);

		if (LOG) {
			mApp.log("handleIntent phone=" + mPhoneNumber + ", closeWhenDone="
					+ mCloseWhenDone);
		}
		// Demo runs and calls without a number never touch the stored last caller.
		if (!mDemoMode) {
			if (mPhoneNumber != null) {
				if (LOG)
					mApp.log("SET LAST CALLER TO " + mPhoneNumber);
				mApp.getDb().setLastCaller(mPhoneNumber);
			}
		}
	}

	/**
	 * Order matters here: mApp must exist before handleIntent uses it, the arc menu must be found
	 * before setLimits posts to it, and the content view must already be set because every view is
	 * looked up here.
	 */
	protected void init() {
		if (mApp == null) {
			mApp = (MyApplication) getApplicationContext();
		}

		mApp.showId();

		handleIntent(getIntent());

		// determine which container we are using
		mControlContainer = (ViewGroup) findViewById(R.id.control_container);
		// A non-null mTop set before init is kept; otherwise the control container is the root
		// searched for the arc menu.
		if (mTop == null) {
			mTop = mControlContainer;
		}

		final Animation shakeAnim = AnimationUtils.loadAnimation(this,
				R.anim.shake);

		mIncomingCallControl = (ArcMenu) mTop.findViewById(R.id.arc_menu);

		setLimits();

		final ImageView callSnapIcon = (ImageView) mIncomingCallControl
				.findViewById(R.id.arcmenu_control_icon);

		// start up the shake
		if (mShouldAnimate) {
			callSnapIcon.startAnimation(shakeAnim);
			mShouldAnimate = false;
		}

		// set an event to respond to presses to the menu items
		mIncomingCallControl
				.setChildClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						arcMenuExec(v.getId());
					}
				});

		// set another event to enable stopping the repeat of the shake
		callSnapIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the state: a shaking icon is stopped, and a still one starts
				// shaking again.
				if (!mShouldAnimate) {
					callSnapIcon.clearAnimation();
					mShouldAnimate = true;
				} else if (mShouldAnimate) {
					callSnapIcon.startAnimation(shakeAnim);
					mShouldAnimate = false;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mApp.setCallScreenOkay(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mInherited) {
			// let touches outside the window pass to the windows behind it
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			// set window level options
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// TYPE_PHONE makes this a system-level window drawn above normal application windows.
			getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);

			// Outside touches are watched only on API 11 and up; FLAG_NOT_TOUCH_MODAL is added a
			// second time here although it was already set above.
			if (BAR_STYLE) {
				getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
				getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				setContentView(R.layout.callscreen_rings_ping);
			} else {
				setContentView(R.layout.callscreen_rings_noping);
			}

			// init depends on the content view set just above.
			init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIncomingCallControl.destroyDrawingCache();
		BitmapHelper.unbindDrawables(findViewById(R.id.arcmenu_control_icon));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		if (MyApplication.LOG) {
			MyApplication.Log("InCallScreenActivity-PAUSE");
		}
		super.onPause();

		// The icon's drawables are unbound on every pause, not only on destroy.
		BitmapHelper.unbindDrawables(findViewById(R.id.arcmenu_control_icon));

		// Each step here undoes one taken in onResume: the active flag, the receiver registration
		// and the preference listener.
		mApp.setCallScreenActive(false);
		mApp.setCallScreenExtendedDelay();
		registerOff();

		// Reports a handle move at most once per pause, however many margin changes happened while
		// the screen was resumed.
		if (mMovedHandle) {
			mApp.getTrack().onMovedHandle(this);
			mMovedHandle = false;
		}

		// stop listening for preference changes
		mApp.getPrefHelper().setPrefListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApp.setCallScreenActive(true);

		registerOn();

		placeUI();
		
		// The listener may be called on any thread, so runOnUiThread moves updateUI, which touches
		// views, onto the UI thread.
		mApp.getPrefHelper().setPrefListener(new PrefHelper.PrefListener() {
			@Override
			public void onBottomMarginAdjusted(int newVal) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only while ringing. Touches below the stored handle limit, or below mAbortY, are
		// logged; both checks are skipped while their limit is zero.
		if (TelephonyManager.CALL_STATE_RINGING == mApp.getCallState()) {
			// Raw Y is in screen coordinates, the same space as getWidgetLoc, so it compares
			// directly with mAbortY and the stored handle limit.
			int rawY = (int) event.getRawY();
			int maxY = mApp.getDb().getHandleMaxY();
			if (maxY > 0 && rawY > maxY) {
				mApp.log("Callscreen abort because of detected touch far below area [MAX "
						+ maxY + ", " + rawY + "]");
			} else if (mAbortY > 0 && rawY > mAbortY) {
				mApp.log("Callscreen abort because of detected touch far below area ["
						+ mAbortY + ", " + rawY + "]");
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Runs on every resume and again after each margin change.
	 */
	protected void placeUI() {
		// If the call is already answered or over while close-on-done is set, finish() is
		// requested. The margin below is still applied, because finish does not return from this
		// method.
		if (mCloseWhenDone) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int callState = tm.getCallState();
			if (callState == TelephonyManager.CALL_STATE_IDLE
					|| callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				finish();
			}
		}

		// set padding applied to the arc menu
		int bottomMargin = mApp.getPrefHelper().getBottomMargin();

		// On API 11 and up the margin is written into the container's existing params, so the cast
		// requires them to be FrameLayout params. Older versions use bottom padding instead.
		if (BAR_STYLE) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mControlContainer
					.getLayoutParams();
			params.bottomMargin = bottomMargin;
		} else {
			mControlContainer.setPadding(0, 0, 0, bottomMargin);
		}
	}

	protected void registerOff() {
		// Unregisters only what this instance registered, so a pause without a prior registration
		// does nothing.
		if (mPhoneReceiver != null && mRegistered) {
			mApp.log("InCallScreen: PhoneReceiver UNREGISTERED");
			unregisterReceiver(mPhoneReceiver);
			mRegistered = false;
		}
	}

	protected void registerOn() {
		// The receiver is built once and reused across resumes.
		if (mPhoneReceiver == null)
			mPhoneReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null && intent.getAction() != null) {
						if (TelephonyManager.ACTION_PHONE_STATE_CHANGED
								.equals(intent.getAction())) {
							String state = intent.getExtras().getString(
									TelephonyManager.EXTRA_STATE);
							// OFFHOOK means the call was answered and IDLE means it ended, and
							// either one finishes the screen; any other state is only logged.
							if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
									|| TelephonyManager.EXTRA_STATE_OFFHOOK
											.equals(state)) {
								mApp.log("InCallScreen.PhoneReceiver detected phone call complete -- finishing - "
										+ state);
								finish();
							} else {
								mApp.log("InCallScreen.PhoneReceiver: state="
										+ state);
							}
						} else {
							mApp.log("InCallScreen.PhoneReceiver: action="
									+ intent.getAction());
						}
					}
				}
			};

		// Without close-on-done the receiver is created but never registered.
		if (mCloseWhenDone) {
			if (mRegistered) {
				mApp.log("InCallScreen already registered receiver.");
			} else {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter
						.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
				mApp.log("InCallScreen: PhoneReceiver REGISTERED");
				registerReceiver(mPhoneReceiver, intentFilter);
				mRegistered = true;
			}
		} else {
			mApp.log("InCallScreen DO NOT CLOSE WHEN DONE");
		}
		
	}

	/**
	 * Stores two limits in the db and posts the computation of mAbortY. Example: with a height of
	 * 1920 px and density 3.0, integer division gives 1920/6 = 320 and 1920/8 = 240, so (80 × 3) +
	 * 120 = 360 px margin max and a handle max Y of 960. The two named devices add 100 instead of
	 * 120, giving 340.
	 */
	protected void setLimits() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		
		int bottomMarginMax;
		
		// per-device offsets for the maximum bottom margin
		if (Build.DEVICE.equals("maguro")) {
			bottomMarginMax = (int) ((height / 6 - height / 8) * metrics.density + 100f);
		} else if (Build.DEVICE.equals("hammerhead")) {
			bottomMarginMax = (int) ((height / 6 - height / 8) * metrics.density + 100f);
		} else {
			bottomMarginMax = (int) ((height / 6 - height / 8) * metrics.density + 120f);
		}

		mApp.getDb().setBottomMarginMax(bottomMarginMax);
		mApp.getDb().setHandleMaxY(height / 2);

		final int padding = (int) getResources().getDimension(R.dimen.abort_padding);
		// Read once the arc menu has been laid out; before that its position and height are zero.
		mIncomingCallControl.post(new Runnable() {
			@Override
			public void run() {
				int winY = getWidgetLoc();
				int winH = getWidgetHeight();

				// Example: a top at 1500 px, a height of 300 and a padding of 40 give an mAbortY
				// of 1840.
				mAbortY = winY + winH + padding;
			}
		});
	}

	/**
	 * Requests layout on the arc menu and both containers so that the new margin from placeUI is
	 * laid out.
	 */
	synchronized void updateUI() {
		placeUI();

		mIncomingCallControl.requestLayout();
		mControlContainer.requestLayout();
		mTop.requestLayout();

		// track statistic
		mMovedHandle = true;
	}
}

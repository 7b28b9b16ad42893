/*
 * A demo screen, built on InCallScreenActivity, where the user moves the bottom margin with up and
 * down buttons. Holding a button makes one step at once, then repeats after 400 ms and every 100
 * ms, with the step growing, until release or until the preference helper refuses a change. If the
 * simulate-call-screen preference is off, a rings layout is inflated into the top frame; if it is
 * on, the screen polls every 500 ms and launches InCallScreenActivity in demo mode. Timer fields
 * and the step counter are shared with timer threads, so the methods that touch them synchronize
 * on the activity.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.MyDialogFragment;
import com.fenvitra.callsnap.R;
import com.fenvitra.tipsupport.ui.BitmapHelper;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(11)
public class DemoActivity extends InCallScreenActivity {
    static final String TAG = "CallSnap";
    static final Boolean LOG = MyApplication.LOG;

    /**
     * Milliseconds between repeated steps while a button is held.
     */
    static final long HANDLE_ADJUST_TIME = 100;
    /**
     * Milliseconds a button must be held before repeating starts.
     */
    static final long HANDLE_START_AUTO_ADJUST = 400;
    /**
     * Base margin step; each repeat adds a tenth of this to the step.
     */
    static final int HANDLE_ADJUST_AMOUNT = 10;
    /**
     * Highest count periodicCheck reaches, so polling makes at most 61 checks, about 30 seconds at
     * 500 ms apart.
     */
    static final int LIMIT = 60;

    ImageButton mUp;
    ImageButton mDown;

    /**
     * Timer of the current press, or null when none runs; its identity tells a live task from a
     * stale one.
     */
    Timer mTimerMoveHandle;
    boolean mSimulationCallScreen;
    Timer mTimerCallScreen;

    /**
     * Repeats done in the current press; it sizes each step.
     */
    int mCount;
    /**
     * Set by moveHandleCancel so that a step already waiting does nothing.
     */
    boolean mAbort;

    public DemoActivity() {
        mInherited = true;

    }

    @Override
    protected void handleIntent(Intent intent) {
        // The base handling runs first, so mDemoMode ends up true whatever it did.
        super.handleIntent(intent);
        mDemoMode = true;
    }

    synchronized void moveHandleAdjust(int dir) {
        if (mAbort)
            return;
        // Integer math grows the step linearly: mCount 0 gives 10, mCount 5 gives 5*10/10+10 = 15,
        // mCount 25 gives 35; dir gives the sign, 1 for up and -1 for down.
        int amt = mCount * HANDLE_ADJUST_AMOUNT / 10 + HANDLE_ADJUST_AMOUNT;
        boolean write = mApp.getPrefHelper().adjustBottomMargin(amt * dir);
        // A true result means the margin changed, so button visibility is refreshed on the UI
        // thread, since timer steps run off it; false stops the repeating.
        if (write)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setEnabled();
                }
            });
        else
            moveHandleCancel();
    }

    synchronized void moveHandleAutoAdjust(final int dir) {
        // Ends any previous press first; that sets mAbort, which must be cleared next or the first
        // step would be skipped.
        moveHandleCancel();
        mAbort = false;
        // Reset before the first step so that step always uses the base amount.
        mCount = 0;
        moveHandleAdjust(dir);
        // The task captures this local timer to check that it still belongs to the current press.
        final Timer timer = new Timer();
        mTimerMoveHandle = timer;
        // First repeat after 400 ms, then one every 100 ms with a fixed delay between them.
        mTimerMoveHandle.schedule(new TimerTask() {
            public void run() {
                synchronized (DemoActivity.this) {
                    // A task of an earlier press that was waiting for the lock makes no step.
                    if (mTimerMoveHandle != timer)
                        return;
                    mCount++;
                    moveHandleAdjust(dir);
                }
            }
        }, HANDLE_START_AUTO_ADJUST, HANDLE_ADJUST_TIME);
    }

    /**
     * Works with no timer running; mAbort is set in both cases.
     */
    synchronized void moveHandleCancel() {
        if (mTimerMoveHandle != null) {
            mTimerMoveHandle.cancel();
            mTimerMoveHandle = null;

        }
        mAbort = true;
    }

    /**
     * Down starts the repeat, while up and cancel stop it; moves are ignored. The listeners
     * consume every event, so the pressed state is set here by hand.
     */
    void moveHandleEvent(View v, int dir, MotionEvent ev) {
        int act = ev.getAction();
        if (act == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            moveHandleAutoAdjust(dir);
        }
        else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            moveHandleCancel();
            v.setPressed(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MyApplication) getApplicationContext();

        // requestWindowFeature has to come before setContentView, or Android throws; the flags let
        // the screen show over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.demo);

        mUp = (ImageButton) findViewById(R.id.move_up);
        mUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                moveHandleEvent(v, 1, event);
                return true;
            }
        });

        mDown = (ImageButton) findViewById(R.id.move_down);
        mDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                moveHandleEvent(v, -1, event);
                return true;
            }
        });

        // Read once; onResume compares it with the current preference and finishes on a
        // difference.
        mSimulationCallScreen = mApp.getPrefHelper().getSimulateCallScreen();

        if (!mSimulationCallScreen) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTop = (FrameLayout) findViewById(R.id.top);

            // The ping rings layout is used on API 11 and above, the no-ping one below.
            if (Build.VERSION.SDK_INT >= 11)
                inflater.inflate(R.layout.callscreen_rings_ping, mTop);
            else
                inflater.inflate(R.layout.callscreen_rings_noping, mTop);
            mTop.bringToFront();
        }

        init();

        if (!mApp.showInstructions())
            findViewById(R.id.move_instruction).setVisibility(View.GONE);

        // The launched-preview flag is cleared here, so onResume only finishes for a preview
        // launched after this point.
        mApp.getTrack().onDemo();
        mApp.setLaunchedPreview(false);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Frees the incoming call control's drawing cache while paused.
        mIncomingCallControl.destroyDrawingCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any repeat left from a press whose up event never arrived.
        moveHandleCancel();

        if (mSimulationCallScreen != mApp.getPrefHelper().getSimulateCallScreen()) {
            mApp.log("DemoActivity: Shutting down because the simulate callscreen preference was changed.");
            finish();
            return;
        }

        if (mApp.hasLaunchedPreview()) {
            mApp.log("DemoActivity: Shutting down because we have launched the preview at least once");
            finish();
            return;
        }
        if (mSimulationCallScreen) {
            showIncomingCallIcon();
        } else {

            // The overlay shows once, because the stored flag is cleared right after.
            if (mApp.getDb().isShowDemoOverlay()) {
                showOverlayHelpImage();
                mApp.getDb().setShowDemoOverlay(false);
            }

        }
    }

    /**
     * Each call first cancels the pending timer, so only one chain runs. Count 0 marks the call
     * screen okay and resets the delay without launching anything. Later counts launch the call
     * screen when it is not active, unless ignore-next is set, in which case the normal delay is
     * restored instead. When isCallScreenOkay is false the chain ends without rescheduling.
     */
    void periodicCheck(final int count) {
        if (mTimerCallScreen != null) {
            mTimerCallScreen.cancel();
            mTimerCallScreen = null;
        }
        if (mSimulationCallScreen == false)
            return;

        if (count == 0) {
            mApp.setCallScreenOkay(true);
            mApp.setCallScreenNormalDelay();
        }
        if (!mApp.isCallScreenOkay())
            return;
        if (mApp.getCallScreenIgnoreNext()) {
            mApp.setCallScreenNormalDelay();
        } else {
            if (count > 0 && !mApp.isCallScreenActive())
                showCallScreen();
        }
        // Reschedules with count + 1 until count reaches 60, which is the last check.
        if (count < LIMIT) {
            mTimerCallScreen = new Timer();
            mTimerCallScreen.schedule(new TimerTask() {
                public void run() {
                    // Runs on the Timer thread, so later checks and launches start from there.
                    periodicCheck(count + 1);
                }
            }, 500);
        }
    }

    /**
     * Up shows while the margin is below max, or whenever max is 0; down shows while it is above
     * min. For example, min 0, max 200 and margin 200 hide only up.
     */
    synchronized void setEnabled() {
        int bottom = mApp.getPrefHelper().getBottomMargin();
        int min = mApp.getDb().getBottomMarginMin();
        int max = mApp.getDb().getBottomMarginMax();

        setEnabled(mUp, bottom < max || max == 0);
        setEnabled(mDown, bottom > min);
    }

    /**
     * INVISIBLE, not GONE, so the hidden button keeps its space in the layout.
     */
    void setEnabled(ImageButton btn, boolean enabled) {
        if (enabled)
            btn.setVisibility(View.VISIBLE);
        else
            btn.setVisibility(View.INVISIBLE);
    }

    /**
     * REORDER_TO_FRONT brings an existing InCallScreenActivity forward instead of stacking a new
     * one; any exception is passed to Err.
     */
    void showCallScreen() {
        try {
            if (LOG)
                mApp.log("DEMO showing CallScreen");
            Intent returnIntent = new Intent(getApplicationContext(), InCallScreenActivity.class);
            returnIntent.putExtra("demo_mode", true);
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(returnIntent);
        } catch (Exception ex) {
            MyApplication.Err(ex);
        }

    }

    void showIncomingCallIcon() {
        periodicCheck(0);
        setEnabled();
    }

    void showInitialHelpDialog() {
        mApp.dialogShow(this, MyDialogFragment.DIALOG_DEMO_HELP, new MyDialogFragment.OnDialogResult() {
            @Override
            public void onDone(int which) {
                // A result of 0 clears the show-demo-help setting; with simulation on, closing the
                // dialog starts polling.
                if (which == 0)
                    mApp.getDb().setShowDemoHelp(false);
                if (mSimulationCallScreen)
                    showIncomingCallIcon();
            }
        });
    }

    View mOverlayView;
    BitmapHelper.OurBitmap mReducedDemoOverlay;
    Dialog mDialogOverlay;

    @SuppressWarnings("deprecation")
    public static void setAlpha(View view, float alpha) {
        // View.setAlpha is missing before API 11, so a zero-length AlphaAnimation with fillAfter
        // holds the view at that alpha.
        if (Build.VERSION.SDK_INT < 11) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Shows the demo help image in a full-screen translucent dialog; tapping the image dismisses
     * it, and that or cancelling the dialog recycles the loaded bitmap.
     */
    public void showOverlayHelpImage() {
        mReducedDemoOverlay = BitmapHelper.loadOurBitmap(this, R.drawable.demooverlay);

        mDialogOverlay = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialogOverlay.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mDialogOverlay.setContentView(R.layout.demooverlay);

        TextView gallery = (TextView) mDialogOverlay.findViewById(R.id.gallery);
        TextView snap = (TextView) mDialogOverlay.findViewById(R.id.photo);
        TextView pushArrows = (TextView) mDialogOverlay.findViewById(R.id.push_arrow);
        TextView nextTime = (TextView) mDialogOverlay.findViewById(R.id.next_time);

        gallery.setTypeface(mApp.getFontThin());
        snap.setTypeface(mApp.getFontThin());
        pushArrows.setTypeface(mApp.getFontThin());
        nextTime.setTypeface(mApp.getFontThin());

        mDialogOverlay.setCanceledOnTouchOutside(true);
        mOverlayView = mDialogOverlay.findViewById(R.id.demo_overlay);
        // At 0.79 alpha the activity behind the overlay stays partly visible.
        setAlpha(mOverlayView, .79f);

        mOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogOverlay.dismiss();
                mReducedDemoOverlay.recycle();
            }
        });
        // The back key and a touch outside cancel the dialog without the click above.
        mDialogOverlay.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mReducedDemoOverlay.recycle();
            }
        });

        mDialogOverlay.show();
    }
}

/*
 * Builds the app's alert dialogs from an integer id for a host activity and reports which button
 * was pressed through a callback. `set` must run before the fragment creates its dialog, because
 * `onCreateDialog` reads `mId` and every dialog gets its context from `mAct`. The framework's
 * `onCreateDialog(Bundle)` hands off to the id-based overload and falls back to the base
 * `DialogFragment` dialog when that returns null. Each button listener passes a small integer
 * result to `OnDialogResult` if one was given. Only the lock screen warning also finishes the host
 * activity.
 */
package com.fenvitra.callsnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * One fragment class serves every dialog id. Which dialog is shown depends only on the id given to
 * `set`.
 */
public class MyDialogFragment extends DialogFragment {

// ------------------------------------ Classes ----------------------------------

  public interface OnDialogResult {
    /**
     * The result value depends on the dialog: 1 for the positive button, 0 for the negative one,
     * -1 for the stop or "stop asking" button, and -2 for the back key in the demo help.
     */
    void onDone(int result);
  }

// ------------------------------------ Constants ----------------------------------

  public static final int DIALOG_LICENSE_DENIED_OVERRIDE = 1;
  /**
   * These are the ids passed to `set`. Ids 1, 5, 6 and 7 make the id-based `onCreateDialog` return
   * null, and only 9 through 12 build a dialog.
   */
  public static final int DIALOG_DETECTED_FREE = 5;
  public static final int DIALOG_DETECTED_OTHER = 6;
  public static final int DIALOG_DETECTED_PAID = 7;
  public static final int DIALOG_LOCKSCREEN_WARNING = 9;
  public static final int DIALOG_INITIAL_HELP = 10;
  public static final int DIALOG_DEMO_HELP = 11;
  public static final int DIALOG_BACKBUTTON_WARNING = 12;

  // ------------------------------------ Members --------------------------------

  int mId;
  /**
   * This is the host activity set in `set`. It supplies the context for `AlertDialog.Builder` and
   * is the target of `finish()`.
   */
  Activity mAct;
  MyApplication mApp;
  /**
   * This may be null. Every button listener checks it before calling `onDone`.
   */
  OnDialogResult mOnResult;

// ------------------------------------ Initialization --------------------------

  public MyDialogFragment() {
  }

  /**
   * This closes the whole host activity, not just the dialog, so it needs `set` to have supplied
   * `mAct` first.
   */
  void finish() {
    getAct().finish();
  }

  Activity getAct() {
    return mAct;
  }

  Context getContext() {
    return getAct();
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The id-based overload builds the dialog. This method only adds the fallback.
    Dialog dlg = onCreateDialog(this, mId);

    // For example, `mId` 5 gives null here, so the fragment shows the default dialog from the
    // superclass.
    if (dlg == null) {
      dlg = super.onCreateDialog(savedInstanceState);
    }
    
    return dlg;
  }


  /**
   * The switch has no default branch, so an id it doesn't handle leaves `dlg` null, just like ids
   * 1, 5, 6 and 7. The `oDialogFragment` argument isn't read; the listeners use this instance's
   * fields.
   */
  public Dialog onCreateDialog(final MyDialogFragment oDialogFragment, int id) {
    AlertDialog dlg = null;

    switch (id) {
      case DIALOG_DETECTED_FREE:
        dlg = null;
        break;
      case DIALOG_DETECTED_OTHER:
        dlg = null;
        break;
      case DIALOG_DETECTED_PAID:
        dlg = null;
        break;
      case DIALOG_LICENSE_DENIED_OVERRIDE:
        dlg = null;
        break;

      // Both buttons report a result and then finish the host activity: dismiss reports 1 and
      // "stop warning" reports -1.
      case DIALOG_LOCKSCREEN_WARNING:
        dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_lockscreen_warning_title).setMessage(
            R.string.dialog_lockscreen_warning_body).setPositiveButton(R.string.dialog_dismiss,
                new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(1);
            }
            finish();
          }
        }).setNegativeButton(R.string.dialog_stop_warning, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(-1);
            }
            finish();
          }
        }).create();
        break;

      // This dialog has three answers, yes (1), stop asking (-1) and no (0). None of them finishes
      // the activity.
      case DIALOG_INITIAL_HELP:
        dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_initial_help_title).setMessage(
            R.string.dialog_initial_help_body).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(1);
            }
          }
        }).setNeutralButton(R.string.dialog_initial_help_stop_asking, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(-1);
            }
          }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(0);
            }
          }
        }).create();
        break;

      case DIALOG_DEMO_HELP:
        dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_demo_help_title).setMessage(
            R.string.dialog_demo_help_body).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(1);
            }
          }
        }).setNegativeButton(R.string.dialog_demo_dismiss, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (mOnResult != null) {
              mOnResult.onDone(0);
            }
          }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
           
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The back key reports -2 on top of any button result.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              if (mOnResult != null) {
                mOnResult.onDone(-2);
              }
            }
            // Returning false leaves the key unconsumed, so the dialog still handles back in the
            // usual way.
            return false;
          }
        }).create();
        break;

      // Yes reports 1 and no reports 0, and the host activity stays open.
      case DIALOG_BACKBUTTON_WARNING:
        dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_backbutton_title).setMessage(R.string.dialog_backbutton_body).setPositiveButton(R.string.yes,
    		    new DialogInterface.OnClickListener() {
    		      public void onClick(DialogInterface dialog, int whichButton) {
    		        if (mOnResult != null) {
    		          mOnResult.onDone(1);
    		        }
    		      }
    		    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		      public void onClick(DialogInterface dialog, int whichButton) {
    		        if (mOnResult != null) {
    		          mOnResult.onDone(0);
    		        }
    		      }
    		    }).create();
    		break;
    }
    return dlg;
  }


  public void set(Activity act, int id, OnDialogResult onResult) {
    mAct = act;
    mId = id;
    // The cast throws `ClassCastException` if the application object is not a `MyApplication`.
    mApp = (MyApplication) mAct.getApplicationContext();
    mOnResult = onResult;
  }
}

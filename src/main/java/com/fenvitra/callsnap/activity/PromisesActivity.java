/*
 * Shows the stored promises as a swipeable list where a tapped row expands to offer call, text,
 * email, a new reminder or dismissal, and a swiped row turns into a short-lived undo row. Data
 * comes from the database manager through fillPromises into PromisesAdapter, which maps list
 * positions onto the promise list around up to three extra rows: a custom top row, a welcome row
 * and the undo row. Taps travel through a handler message to doItemClick, while swipes cancel that
 * message and go to doDismiss. The adapter's expanded and just-deleted positions are shared with
 * ViewHolder, and onResume resets both before refilling. Application status and connectivity
 * callbacks also trigger a refill.
 */
package com.fenvitra.callsnap.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.database.DatabaseManager;
import com.fenvitra.callsnap.receiver.InstallCallCheckReceiver;
import com.fenvitra.gallery.activities.ImageGallery;
import com.fenvitra.gcpromise.Promise;
import com.fenvitra.tipsupport.ui.BitmapHelper;
import com.fenvitra.tipsupport.ui.NavDrawer;
import com.fenvitra.tipsupport.ui.NavDrawer.NavItem;
import com.fenvitra.tipsupport.ui.NavDrawer.NavListener;
import com.fenvitra.tipsupport.ui.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Adds itself as a status listener in onResume and removes itself in onPause, so onActivity
 * refills the list from status updates only between those two calls.
 */
public class PromisesActivity extends ListActivity implements MyApplication.OnStatusUpdate, MyApplication.OnConnectivityUpdate {

    /**
     * Copied from the application's flag; in this activity it only gates the log line in
     * onConnectivity.
     */
    static final boolean LOG = MyApplication.LOG;

    /**
     * Adapter positions run in this order: the custom top row at 0 if visible, then the welcome
     * row if visible, then the promises, with the undo row inserted at mJustDeletedPosition. With
     * both top rows visible and no pending undo, position 2 is the first promise.
     */
    public class PromisesAdapter extends BaseAdapter {
        /**
         * Holds an adapter position, not a list index; -1 means no row is expanded.
         */
        int mExpandedPosition = -1;
        /**
         * Null until the first fillPromises, and getCount reports 0 while it is null.
         */
        LinkedList<Promise> mItems;
        /**
         * Top rows are only counted while their view is VISIBLE, so hiding one shifts every
         * promise row up by one.
         */
        View mCustomTopRow;
        View mWelcomeTopRow;

        public PromisesAdapter(LinkedList<Promise> items) {
            mItems = items;
        }

        /**
         * Runs on the DismissAllTask worker thread and passes the list currently held by the
         * adapter.
         */
        public void deleteAll() {
            mDb.dismissAllPromises(mItems);
        }

        @Override
        public int getCount() {
            // After a swipe the database no longer holds the deleted promise, so the extra undo
            // row takes its slot. Example: 3 promises, one swiped away, custom row visible gives 2
            // + 1 + 1 = 4 rows.
            int count;
            if (mItems == null) {
                count = 0;
            } else {
                count = mItems.size();
                if (mJustDeletedPosition >= 0) {
                    count++;
                }
                if (hasCustomRow()) {
                    count++;
                }
                if (hasWelcomeRow()) {
                    count++;
                }
            }
            return count;
        }

        public View getCustomTopRow() {
            return mCustomTopRow;
        }

        public int getExpandedPosition() {
            return mExpandedPosition;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the top rows, the undo row, positions past the list and when the
            // list is null or empty.
            Object item = null;
            if (mItems != null && mItems.size() != 0) {
                // adjustedPosition is the position with the top rows removed, while
                // mJustDeletedPosition below is compared with the raw adapter position.
                int adjustedPosition = position;
                if (hasCustomRow()){
                    if (adjustedPosition == 0) {
                        return item;
                    }
                    adjustedPosition--;
                }
                if (hasWelcomeRow()) {
                    if (adjustedPosition == 0) {
                        return item;
                    }
                    adjustedPosition--;
                }
                // Rows after the undo row sit one further along, hence the extra -1. Example with
                // no top rows, undo at 1 and items [A, B]: position 0 gives A, 1 gives null, 2
                // gives mItems[1] = B.
                if (mJustDeletedPosition >= 0) {
                    if (position >= mJustDeletedPosition) {
                        if (position == mJustDeletedPosition) {
                            // this is the undo row, no data
                        } else {
                            item = mItems.get(adjustedPosition - 1);
                        }
                    } else {
                        // Positions before the undo row map straight onto the list; the bounds
                        // check turns out-of-range positions into null.
                        if (adjustedPosition < mItems.size()) {
                            item = mItems.get(adjustedPosition);
                        }
                    }
                } else {
                    if (adjustedPosition < mItems.size()) {
                        item = mItems.get(adjustedPosition);
                    }
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The id handed back to the list is the adapter position itself.
            Promise promise = (Promise) getItem(position);
            if (promise != null) {
                promise.getRowId();
            }
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in order, so an expanded position is type 1 even if it is also
            // position 0. The five values 0 to 4 must match getViewTypeCount, since the list only
            // recycles a view into a row of the same type.
            int type = 0;
            if (position == mExpandedPosition) {
                type = 1;
            } else if (position == mJustDeletedPosition){
                type = 2;
            } else if (position == 0 && hasCustomRow()) {
                type = 3;
            } else if (position == 0 && hasWelcomeRow()) {
                type = 4;
            }

            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both top rows return their stored view whatever convertView was passed in.
            View row = convertView;
            if (isCustomRow(position)) {
                row = mCustomTopRow;
            } else if (isWelcomeRow(position)) {
                row = mWelcomeTopRow;
            } else {
                ViewHolder holder;
                // A view with no ViewHolder tag is inflated afresh instead of being reused.
                if (row == null || row.getTag() == null) {
                    LayoutInflater vi = getLayoutInflater();
                    row = vi.inflate(R.layout.promises_row, null);

                    holder = new ViewHolder(row);
                    row.setTag(holder);
                    setFont(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                // getPromise goes back through getItem, so the undo row and any position without
                // data both land in the undo branch.
                final Promise item = getPromise(position);
                if (position == mJustDeletedPosition || item == null) {
                    holder.setUndoShow(true);
                    Button undo = holder.getUndo();
                    undo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            undo();
                        }
                    });
                    // mAnimateUndo is set by setJustDeletedPosition and cleared here, so only the
                    // first bind after a swipe starts the fade; later rebinds show the undo frame
                    // without restarting it.
                    if (mAnimateUndo) {
                        mAnimateUndo = false;
                        holder.eventualUndo();
                    }

                } else {
                    // Hides the undo frame and shows the normal content, which matters when a view
                    // that last showed an undo row is recycled.
                    holder.setUndoShow(false);
                    holder.setItem(item);

                    if (position == mExpandedPosition) {
                        holder.setExpandOn(position);
                    } else {
                        holder.setExpandOff();
                    }
                }
            }
            return row;
        }

        public View getWelcomeTopRow() {
            return mWelcomeTopRow;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * INVISIBLE and GONE both count as no custom row.
         */
        boolean hasCustomRow() {
            boolean has = false;
            if (mCustomTopRow != null && mCustomTopRow.getVisibility() == View.VISIBLE) {
                has = true;
            }
            return has;
        }

        boolean hasWelcomeRow() {
            boolean has = false;
            if (mWelcomeTopRow != null && mWelcomeTopRow.getVisibility() == View.VISIBLE) {
                has = true;
            }
            return has;
        }

        boolean isCustomRow(int position) {
            return position == 0 && hasCustomRow();
        }

        boolean isJustDeleted(int position) {
            return position == mJustDeletedPosition;
        }

        /**
         * The welcome row is at 1 when the custom row is shown and at 0 otherwise.
         */
        boolean isWelcomeRow(int position) {
            if (hasCustomRow()) {
                position--;
            }
            return position == 0 && hasWelcomeRow();
        }

        public void setCustomTopRow(View row) {
            mCustomTopRow = row;
        }

        /**
         * Expanding or collapsing a row also drops any pending undo; onResume calls this with -1
         * to start with nothing expanded.
         */
        public void setExpandedPosition(int position) {
            mJustDeletedPosition = -1;
            mJustDeletedPromise = null;
            mExpandedPosition = position;
        }

        /**
         * Marking a deleted row collapses any expanded row and arms the undo fade for the next
         * getView.
         */
        public void setJustDeletedPosition(int position, Promise deletedPromise) {
            mJustDeletedPosition = position;
            mJustDeletedPromise = deletedPromise;
            mExpandedPosition = -1;
            mAnimateUndo = true;
        }

        /**
         * Applied once when a row is inflated; a recycled row keeps the typefaces set here.
         */
        void setFont(ViewHolder holder) {
            holder.getRemindIcon().setTypeface(mApp.getFontThin());
            holder.getName().setTypeface(mApp.getFontThin());
            holder.getDate().setTypeface(mApp.getFontThin());
            holder.getCall().setTypeface(mApp.getFontThin());
            holder.getSmsText().setTypeface(mApp.getFontThin());
            holder.getEmail().setTypeface(mApp.getFontThin());
            holder.getRemindAgain().setTypeface(mApp.getFontThin());
            holder.getDismiss().setTypeface(mApp.getFontThin());
        }

        public void setPromisesList(LinkedList<Promise> items) {
            mItems = items;
        }

        public void setWelcomeTopRow(View row) {
            mWelcomeTopRow = row;
        }

        boolean mAnimateUndo;
        Promise mJustDeletedPromise;

        int mJustDeletedPosition = -1;

        /**
         * Only resets state; callers must call notifyDataSetChanged themselves to remove the undo
         * row from the screen.
         */
        public void clearJustDeleted() {
            mJustDeletedPosition = -1;
            mJustDeletedPromise = null;
            mAnimateUndo = false;
        }

        /**
         * Reinserts the saved promise and reloads the whole list, so the restored promise appears
         * wherever the database query places it.
         */
        void undo() {
            mDb.insertPromise(mJustDeletedPromise);
            mJustDeletedPromise = null;
            mJustDeletedPosition = -1;
            fillPromises();
        }
    }

    /**
     * One instance per inflated promise row, stored as the row's tag; each getter finds its view
     * on first use and keeps it for later calls.
     */
    class ViewHolder {
        /**
         * Both maps are created fresh in setItem each time the bound promise has an existing image
         * file, and the background tasks write into them.
         */
        HashMap<String, Integer> drawableList;
        HashMap<String, Bitmap> bitmapList;
        View mActionsContainer;
        Button mCall;
        TextView mCountBubble;
        View mCountContainer;
        TextView mCountLine;
        TextView mDate;
        Button mDismiss;
        Button mDissmiss;
        Button mEmail;
        ImageView mImage;
        TextView mMsg;
        TextView mName;
        TextView mRemindIcon;
        TextView mPhone;
        Button mRemind;
        Button mSmsText;
        ImageView mSnapImage;
        View mRow;
        /**
         * The promise last bound to this row; the action button listeners read it at click time,
         * and setItem skips all work when given the same object again.
         */
        Promise mItem;
        Button mUndo;

        public ViewHolder(View row) {
            mRow = row;
        }

        /**
         * Returns null unless the notification time is still ahead. Minutes and hours are
         * truncated: a 90-minute gap (5,400,000 ms) gives minutes = 90, which is over 59, so hour
         * = 1 and, since 90 < 120, the singular hour string; 45 minutes uses the plural minutes
         * string; 1.5 minutes truncates to 1 and uses the singular.
         */
        String computeTimeDifference(long notificationTime, long currentTime) {
            long diff = notificationTime - currentTime;
            String mins = null;
            if (diff > 0L) {
                int minutes = (int) (diff / 1000L / 60L);
                if (minutes < 2) {
                    mins = String.format(getString(R.string.promise_min), minutes);
                } else {
                    mins = String.format(getString(R.string.promise_mins), minutes);
                }
                if (minutes > 59) {
                    int hour = (int) (diff / 1000L / 60L / 60L);
                    if (minutes < 120) {
                        mins = String.format(getString(R.string.promise_hour), hour);
                    } else {
                        mins = String.format(getString(R.string.promise_hours), hour);
                    }
                }
            }
            return mins;
        }

        /**
         * Works on the activity-wide mUndoFrame, which setUndoShow has just pointed at this row's
         * frame before getView calls this.
         */
        public void eventualUndo() {
            mUndoFrame.setVisibility(View.VISIBLE);
            mUndoFrame.setAlpha(1.0f);
            // After fading to 40% over 2000 ms the undo state is cleared and the list refreshed,
            // which removes the undo row and closes the gap.
            mUndoFrame.animate().alpha(0.4f).setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mUndoFrame.setVisibility(View.GONE);
                    mAdapter.clearJustDeleted();
                    mAdapter.notifyDataSetChanged();
                }
            }).start();

        }

        /**
         * The action buttons are looked up inside this container rather than the whole row.
         */
        public View getActionsContainer() {
            if (mActionsContainer == null) {
                mActionsContainer = mRow.findViewById(R.id.actions);
            }
            return mActionsContainer;
        }

        public Button getCall() {
            if (mCall == null) {
                mCall = (Button) getActionsContainer().findViewById(R.id.call);
            }
            return mCall;
        }

        public TextView getDate() {
            if (mDate == null) {
                mDate = (TextView) mRow.findViewById(R.id.date);
            }
            return mDate;
        }

        public Button getDismiss() {
            if (mDismiss == null) {
                mDismiss = (Button) getActionsContainer().findViewById(R.id.dismiss);
            }
            return mDismiss;
        }

        public Button getEmail() {
            if (mEmail == null) {
                mEmail = (Button) getActionsContainer().findViewById(R.id.email);
            }
            return mEmail;
        }

        public TextView getName() {
            if (mName == null) {
                mName = (TextView) mRow.findViewById(R.id.name);
            }
            return mName;
        }

        public Button getRemindAgain() {
            if (mRemind == null) {
                mRemind = (Button) getActionsContainer().findViewById(R.id.remind_again);
            }
            return mRemind;
        }

        public TextView getRemindIcon() {
            if (mRemindIcon == null) {
                mRemindIcon = (TextView) mRow.findViewById(R.id.icon_promise);
            }
            return mRemindIcon;
        }

        public View getRow() {
            return mRow;
        }

        public Button getSmsText() {
            if (mSmsText == null) {
                mSmsText = (Button) getActionsContainer().findViewById(R.id.sms_text);
            }
            return mSmsText;
        }

        public ImageView getSnap() {
            if (mSnapImage == null) {
                mSnapImage = (ImageView) mRow.findViewById(R.id.snap);
            }
            return mSnapImage;
        }

        public Button getUndo() {
            if (mUndo == null) {
                mUndo = (Button) mRow.findViewById(R.id.undo);
            }
            return mUndo;
        }

        public void setExpandOff() {
            getActionsContainer().setVisibility(View.GONE);
        }

        /**
         * The captured position lets a tap on the expanded row schedule the same click again,
         * which doItemClick turns into a collapse.
         */
        public void setExpandOn(final int position) {
            final View row = getRow();
            getActionsContainer().setVisibility(View.VISIBLE);
            // The grey background is not reset in setExpandOff: an expanded row has its own view
            // type, so only another expanded row reuses it.
            row.setBackgroundColor(Color.parseColor("#E0E0E0"));
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    scheduleItemClick(row, position);
                }
            });
            getCall().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCall(mItem);
                }
            });
            getSmsText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSmsText(mItem);
                }
            });
            getEmail().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doEmail(mItem);
                }
            });
            getRemindAgain().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRemindAgain(mItem);
                }
            });
            // Collapsing after dismissal also clears any undo state, because setExpandedPosition
            // resets it.
            getDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDismiss(mItem);
                    mAdapter.setExpandedPosition(-1);
                }
            });
        }

        /**
         * Skipped entirely when the same Promise object is bound again, so a rebind of an
         * unchanged item keeps its text and image.
         */
        public void setItem(Promise item) {
            TextView name;
            ImageView image;
            TextView date;
            TextView remindIcon;

            if (mItem != item) {
                mItem = item;
                name = getName();
                image = getSnap();
                date = getDate();
                remindIcon = getRemindIcon();
                String phoneNumber = item.getPhoneNumber();
                String promiseName = item.getName(getContext());
                final String promiseImage = item.getImageFilename();
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                // Without a contact name the row shows the formatted phone number instead.
                if (promiseName == null || TextUtils.isEmpty(promiseName)) {
                    name.setText(phoneNumber);
                } else {
                    name.setText(promiseName);
                }
                // Relative time since the promise was last created, rounded to minutes and
                // abbreviated.
                date.setText(DateUtils.getRelativeTimeSpanString(item.getLastCreated(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

                // A pending reminder shows a bell and the time left from computeTimeDifference;
                // otherwise the label is hidden and emptied.
                if (item.isNotificationTimeInFuture()) {

                    getRemindIcon().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.notify_bell, 0);
                    getRemindIcon().setVisibility(View.VISIBLE);
                    getRemindIcon().setText(computeTimeDifference(item.getNotificationTime(), System.currentTimeMillis()));
                } else {
                    getRemindIcon().setVisibility(View.GONE);
                    getRemindIcon().setText(null);
                }

                File promiseFile = promiseImage != null ? new File(promiseImage) : null;

                // The image is loaded only when the path is set and the file exists on disk.
                if (promiseImage != null && promiseFile.exists()) {
                    drawableList = new HashMap<String, Integer>();
                    bitmapList = new HashMap<String, Bitmap>();

                    // mImage is the target the background tasks write into, so it is set before
                    // either task starts.
                    mImage = image;
                    // Names containing "GallerySnap" are shown as a bundled drawable looked up by
                    // name; any other file is decoded from disk.
                    if (promiseImage.contains("GallerySnap")) {
                        if (drawableList.containsKey(promiseImage)) {
                            image.setBackgroundResource(drawableList.get(promiseImage));
                            image.setImageResource(android.R.color.transparent);
                        } else {
                            if (bitmapList.containsKey(promiseImage)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImage.setImageBitmap(bitmapList.get(promiseImage));
                                        mImage.setBackground(null);
                                    }
                                });
                            } else {
                                new SetDrawableTask().execute(promiseImage);
                            }
                        }

                    } else {
                        new DecodeImageFileTask().execute(promiseImage);
                    }
                }
                if (item.isNotificationTimeInFuture()) {
                    remindIcon.setVisibility(View.VISIBLE);
                } else {
                    remindIcon.setVisibility(View.GONE);
                }
            }
        }

        public void setUndoShow(boolean show) {
            int undoFrameVisibility;
            int actionsVisibility;
            int row1Visibility;

            if (show) {
                undoFrameVisibility = View.VISIBLE;
                actionsVisibility = View.GONE;
                row1Visibility = View.INVISIBLE;
            } else {
                undoFrameVisibility = View.GONE;
                actionsVisibility = View.VISIBLE;
                row1Visibility = View.VISIBLE;
            }

            mUndoFrame = mRow.findViewById(R.id.undo_frame);
            mUndoFrame.setVisibility(undoFrameVisibility);
            mRow.findViewById(R.id.row1).setVisibility(row1Visibility);
            mRow.findViewById(R.id.actions).setVisibility(actionsVisibility);
        }

        /**
         * Decodes the image file off the UI thread, scales it to mPhotoSize by mPhotoSize without
         * keeping the aspect ratio, rounds its corners and records it in bitmapList under the file
         * path.
         */
        class DecodeImageFileTask extends AsyncTask<String, String, Bitmap> {
            @Override
            protected Bitmap doInBackground(String... params) {
                String file = params[0];
                Bitmap bitmap = BitmapFactory.decodeFile(file);
                bitmap = Bitmap.createScaledBitmap(bitmap, mPhotoSize, mPhotoSize, false);
                bitmap = BitmapHelper.getRoundedRectBitmap(bitmap);
                bitmapList.put(file, bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // Runs on the UI thread; the bitmap replaces the image content and the placeholder
                // background is cleared.
                mImage.setImageBitmap(result);
                mImage.setBackground(null);
            }
        }

        /**
         * Expects the file name to contain "GallerySnap-sms_" and, later, "-promise". Example:
         * ".../GallerySnap-sms_blue-promise.jpg" becomes ".../transparent_blue-promise.jpg", and
         * the substring from "transparent_" up to "-promise" is "transparent_blue".
         */
        class SetDrawableTask extends AsyncTask<String, String, Integer> {
            @Override
            protected Integer doInBackground(String... params) {
                String file = params[0];
                int drawableReference;
                // map the snap file name to the bundled drawable of the same name
                String drawableName = file.replace("GallerySnap-sms_", "transparent_");
                final int start = drawableName.lastIndexOf("transparent_");
                final int end = drawableName.lastIndexOf("-promise");
                drawableName = drawableName.substring(start, end);

                // getIdentifier returns 0 when no drawable of that name exists in this package.
                drawableReference = getResources().getIdentifier(drawableName, "drawable", getPackageName());
                drawableList.put(file, drawableReference);
                return drawableReference;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The drawable is set as the background and the image cleared to transparent, the
                // reverse of the bitmap case.
                mImage.setBackgroundResource(result);
                mImage.setImageResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Shows the progress bar, dismisses every listed promise on a worker thread, then on the UI
     * thread refills the list, shows a toast and hides the bar.
     */
    class DismissAllTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mAdapter.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            fillPromises();
            Toast.makeText(PromisesActivity.this, getString(R.string.promise_dismiss), Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created as a field on the UI thread, so MSG_TOUCH runs there with the row view in obj and
     * the adapter position in arg1.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TOUCH:
                doItemClick((View) msg.obj, msg.arg1);
                break;
            }
        }
    }

    /**
     * Resets mHint on a worker thread and clears mUpdateHintOperation when it finishes or is
     * cancelled, so updateHint can start another run.
     */
    class UpdateHintOperation extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            mHint = "";
            return null;
        }

        @Override
        protected void onCancelled() {
            mUpdateHintOperation = null;
        }

        @Override
        protected void onPostExecute(String result) {
            mUpdateHintOperation = null;
            if (mHint.length() > 0) {
            } else {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Menu item id checked in onContextItemSelected.
     */
    static final int DISMISS_ID = 3;

    static final long HEARTBEAT_DELAY_OVERRIDE = 30;

    /**
     * The only message MyHandler handles; scheduleItemClick removes any pending one before
     * posting.
     */
    static final int MSG_TOUCH = 1;

    public static final float ROW_ALPHA_FADE = 0.5f;

    static final String TAG = "CallSnap.Promises";

    /**
     * Passed to showDialog by doRemindAgain(Promise) and matched in onCreateDialog.
     */
    static final int TIME_DIALOG_ID = 0;

    PromisesAdapter mAdapter;
    MyApplication mApp;
    ViewGroup mCustomTitle;
    DatabaseManager mDb;
    Promise mDialogPromise;
    NavDrawer mDrawer;

    ViewGroup mDrawerCustom;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;

    SwipeListView mListView;
    /**
     * Edge length in pixels for decoded snap images, read once in onCreate.
     */
    int mPhotoSize;
    ProgressBar mProgressBar;
    /**
     * Reminder choices in minutes, loaded on first use by getMinutesFromDialogValue.
     */
    String[] mRemindAgainValues;
    /**
     * Shared by every ViewHolder and pointed at a row's undo frame by the latest setUndoShow call.
     */
    View mUndoFrame;

    /**
     * Non-null while a hint task is running, which keeps updateHint from starting a second one.
     */
    UpdateHintOperation mUpdateHintOperation;
    String mHint = "";

    boolean mOnce = true;

    boolean mShowWelcome = true;

    int mCount = 0;
    MyHandler mHandler = new MyHandler();
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user; the outgoing screen is recorded first.
     */
    void doCall(Promise promise) {
        mDb.setOutgoingScreen("promise");
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + promise.getPhoneNumber()));
        startActivity(callIntent);
    }

    void doCarMode() {
        invalidateOptionsMenu();
        updateHint();
    }

    /**
     * Called with the swiped adapter position. Swiping the undo row just removes it; swiping a
     * promise marks its slot as the undo row before deleting, so the refill inside doDismiss
     * already counts that row.
     */
    void doDismiss(int position) {
        if (mAdapter.isJustDeleted(position)) {
            mAdapter.clearJustDeleted();
            mAdapter.notifyDataSetChanged();
        } else {
            Promise promise = getPromise(position);
            if (promise != null) {
                mAdapter.setJustDeletedPosition(position, promise);
                doDismiss(promise);
            }
        }
    }

    /**
     * When the same contact and number have more than one promise the user is asked whether to
     * dismiss them all; with one, it is deleted and the list refilled at once.
     */
    void doDismiss(Promise promise) {
        List<Promise> promises = mDb.getPromises(promise.getContactId(), promise.getPhoneNumber());
        if (promises.size() > 1) {
            doDismissQuery(promise);
        } else {
            promise.delete(mDb.getDB());
            fillPromises();
        }
    }

    /**
     * Does the deletion through DismissAllTask so the database work stays off the UI thread.
     */
    void doDismissAll() {
        new DismissAllTask().execute();
    }

    /**
     * The dialog message names the contact, or the phone number when getName returns null.
     */
    void doDismissQuery(final Promise promise) {
        String format = getString(R.string.query_dismiss_content);
        String name = promise.getName(mApp);
        if (name == null) {
            name = promise.getPhoneNumber();
        }
        String msg = String.format(format, name);
        new AlertDialog.Builder(this).setTitle(R.string.query_dismiss_title).setMessage(msg).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Yes: dismiss all promises for this contact */
                mDb.dismissPromisesForContact(promise.getContactId(), promise.getPhoneNumber());
                fillPromises();
            }
        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked No: dismiss only this promise */
                promise.delete(mDb.getDB());
                fillPromises();
            }
        }).show();
    }

    /**
     * The recipient is the contact's first email address when there is one; otherwise the send
     * chooser opens with only the subject set.
     */
    void doEmail(Promise promise) {
        String emailAddressStr = getEmail(promise.getContactId());

        mDb.setOutgoingScreen("promise");
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (emailAddressStr != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddressStr});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_gcreply_subject));
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, getString(R.string.email_gcreplay_title)));
        fillPromises();
    }

    /**
     * Tapping the expanded row collapses it, and tapping any other row expands that one instead.
     */
    void doItemClick(View view, int position) {
        if (mAdapter.getExpandedPosition() == position) {
            mAdapter.setExpandedPosition(-1);
        } else {
            mAdapter.setExpandedPosition(position);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Acts on mDialogPromise, set by doRemindAgain(Promise) before the dialog opened. The offset
     * is worked out in int before widening: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms, and
     * results stay exact up to 35,791 minutes.
     */
    void doRemindAgain(int minutes) {
        long curTime = System.currentTimeMillis();
        long atTime = curTime + minutes * 60 * 1000;
        mDb.setRemindAgain(mDialogPromise, atTime);
        mApp.getPromiseApp().schedulePromiseAlarm(atTime);
        fillPromises();

    }

    /**
     * The chosen promise is kept in mDialogPromise because the dialog's click handler only
     * receives a list index.
     */
    void doRemindAgain(Promise item) {
        mDialogPromise = item;
        showDialog(TIME_DIALOG_ID);
    }

    void doSharePage() {

    }

    /**
     * Opens a chooser for a messaging view with the promise's number in the "address" extra; the
     * outgoing screen is recorded first.
     */
    void doSmsText(Promise promise) {

        mDb.setOutgoingScreen("promise");

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", promise.getPhoneNumber());
        startActivity(Intent.createChooser(intent, getString(R.string.promise_sms)));

    }

    void doVoicemail(Promise promise) {

    }

    /**
     * Dispatches a drawer selection by item id; ids not listed here do nothing.
     */
    void drawerExec(NavItem item) {
        int itemid = item.getItemId();
        if (itemid == R.id.drawer_history) {
            showGalleryHistory();
        } else if (itemid == R.id.drawer_settings) {
            showSettings();
        } else if (itemid == R.id.drawer_demo) {
            showDemo();
        } else if (itemid == R.id.drawer_more) {
            showMore();
        } else if (itemid == R.id.drawer_socialize) {
            Intent intent = new Intent(this, SocialSelectDialog.class);
            startActivity(intent);
        } else if (itemid == R.id.drawer_tutorial) {
            showTutorialActivity();
        }
    }

    /**
     * Builds the six drawer entries, each with its id, a number, an icon and a label taken from
     * the application's resources.
     */
    List<NavItem> drawerGetMenuList() {
        List<NavItem> menuList = new ArrayList<NavItem>();
        menuList.add(new NavItem(R.id.drawer_settings, 50, R.drawable.drawer_settings, mApp.getString(R.string.drawer_menu_settings)));
        menuList.add(new NavItem(R.id.drawer_tutorial, 60, R.drawable.drawer_tutorial, mApp.getString(R.string.drawer_menu_tutorial)));
        menuList.add(new NavItem(R.id.drawer_more, 40, R.drawable.drawer_more, mApp.getString(R.string.drawer_menu_more)));
        menuList.add(new NavItem(R.id.drawer_history, 30, R.drawable.drawer_history, mApp.getString(R.string.drawer_menu_history)));
        menuList.add(new NavItem(R.id.drawer_socialize, 20, R.drawable.drawer_socialize, mApp.getString(R.string.drawer_menu_socialize)));
        menuList.add(new NavItem(R.id.drawer_demo, 10, R.drawable.drawer_demo, mApp.getString(R.string.drawer_menu_demo)));
        return menuList;
    }

    /**
     * Reloads the full list from the database; setEmpty runs after the new list is set, so its
     * getCount sees the new size before the list is told to redraw.
     */
    void fillPromises() {
        mAdapter.setPromisesList(mDb.getPromises());
        setEmpty();
        mAdapter.notifyDataSetChanged();
    }

    public Activity getContext() {
        return this;
    }

    /**
     * A negative contact id returns null without querying; otherwise only the first email row for
     * that contact is used.
     */
    String getEmail(long contactId) {
        String email = null;
        if (contactId >= 0) {
            String strId = Long.toString(contactId);

            Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Email.DATA}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{strId}, null);

            if (emailCur.moveToNext()) {
                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emailCur.close();
        }

        return email;
    }

    /**
     * The dialog index picks the same index in the values array, which is assumed to line up with
     * the entries array shown in the dialog; a non-numeric value makes parseInt throw.
     */
    int getMinutesFromDialogValue(int select) {
        // reminder values in minutes, loaded once from resources
        if (mRemindAgainValues == null) {
            mRemindAgainValues = getResources().getStringArray(R.array.pref_choices_privacymode_expiration_values);
        }
        return Integer.parseInt(mRemindAgainValues[select]);
    }

    /**
     * Gives the "next reminder" label followed by the formatted notification time, or null when
     * the promise is null or its reminder is not in the future.
     */
    String getNextNotificationTime(Promise promise) {
        String notificationText;
        if (promise != null && promise.isNotificationTimeInFuture()) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(getString(R.string.next_reminder));
            sbuf.append(": ");
            sbuf.append(promise.getNotificationTimeString(this));
            notificationText = sbuf.toString();
        } else {
            notificationText = null;
        }
        return notificationText;
    }

    /**
     * Null for the top rows, the undo row and positions past the list.
     */
    Promise getPromise(int position) {
        return (Promise) mAdapter.getItem(position);
    }

    /**
     * Used both for the launching intent in onCreate and for later intents in onNewIntent.
     */
    void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only intents flagged with notify_remind open the reminder dialog. The promise named
            // by the notification is used; without one, the last promise for that contact (all
            // promises without a contact share the id -1).
            boolean isIntentRemind = extras.getBoolean("notify_remind");
            if (isIntentRemind) {
                long contactId = extras.getLong("contact_id");
                List<Promise> promises = extras.containsKey("notify_promise")
                        ? Promise.queryRowId(mDb.getDB(), extras.getLong("notify_promise"))
                        : Promise.query(mDb.getDB(), contactId);

                // An empty result opens no dialog.
                if (promises.size() > 0) {
                    doRemindAgain(promises.get(promises.size() - 1));
                }
            }
        }
    }

    /**
     * Status update callback from the application; any update refills the list.
     */
    @Override
    public void onActivity(int what) {
        fillPromises();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawer != null) {
            mDrawer.onConfigurationChange(newConfig);
        }
    }

    @Override
    public void onConnectivity(int what) {
        if (LOG) {
            Log.i("CallSnap", "Connectivity change: refilling promises");
        }
        fillPromises();
    }

    /**
     * A dismissal from the context menu collapses the rows and clears undo state, so no undo row
     * appears for it. super is always called afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                int position = info.position;
                switch (item.getItemId()) {
                case DISMISS_ID:
                    Promise promise = getPromise(position);
                    if (promise != null) {
                        doDismiss(promise);
                        mAdapter.setExpandedPosition(-1);
                        mAdapter.clearJustDeleted();
                    }
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up services, alarms, the action bar, the drawer and the list, then handles the
     * launching intent; the list stays empty until onResume calls fillPromises.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (MyApplication) getApplicationContext();
        mDb = mApp.getDatabaseManager();

        // Schedules a wake-up broadcast 24 hours from now, once only: the flag saved in the
        // database makes later launches skip this block.
        if (!mDb.isAlarmCCAlreadySet()) {
            Intent intent = new Intent(mApp, InstallCallCheckReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mApp, 0, intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.HOUR, 24);

            AlarmManager am = (AlarmManager) mApp.getSystemService(Activity.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

           mDb.setAlarmCCAlreadySet(true);
        }

        // finish() only marks the activity to close, so the setup below still runs after the
        // tutorial is started.
        if (!mApp.getPrefHelper().getTutorialShown()) {
            showTutorialActivity();
            finish();
        }

        ActionBar bar = getActionBar();
        setHeader();

        setContentView(R.layout.promises);

        // Build the custom title
        mCustomTitle = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_title_promises, null);
        bar.setCustomView(mCustomTitle, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

        // This layout replaces the one set above, and every view looked up from here on comes from
        // it.
        setContentView(R.layout.promises_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
        mDrawerCustom = (ViewGroup) findViewById(R.id.drawer_custom_frame);

        mDrawer = new NavDrawer(this, mDrawerLayout, mDrawerList, new NavListener() {
            @Override
            public void onItemSelected(NavItem item) {
                drawerExec(item);
            }

        });

        mDrawer.initDrawer(drawerGetMenuList());

        // Lifting a finger on the custom title toggles the drawer; returning true consumes every
        // touch on the title.
        mCustomTitle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    mDrawer.toggleDrawer();
                }
                return true;
            }
        });

        mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);

        TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setTypeface(mApp.getFontThin());

        mListView = (SwipeListView) getListView();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Starts with a null list, so the adapter reports zero rows until fillPromises gives it
        // data.
        mAdapter = new PromisesAdapter(null);
        setListAdapter(mAdapter);

        mListView.setClickable(true);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                scheduleItemClick(view, position);
            }
        });

        mListView.setAnimateHeight(false);

        // A swipe removes any pending tap message so the same gesture does not also toggle
        // expansion; the id passed in is treated as an adapter position.
        mListView.setOnSwipeListener(new SwipeListView.OnSwipeListener() {
            @Override
            public void onSwipe(View view, int id) {
                mHandler.removeMessages(MSG_TOUCH);
                doDismiss(id);
            }

            @Override
            public void onTouch(View view, int id) {
            }
        });
        handleIntent(getIntent());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Clears every entry, including any added by the superclass.
        menu.clear();
    }

    /**
     * Builds and shows a list of reminder choices itself; the picked index is converted to minutes
     * and applied to mDialogPromise.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TIME_DIALOG_ID: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.set_promise);
            builder.setItems(R.array.pref_choices_privacymode_expiration_entries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doRemindAgain(getMinutesFromDialogValue(which));
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.promises, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The drawer sees every item first, then "dismiss all" runs if chosen; the method always
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (mDrawer != null) {
            mDrawer.onOptionsItemSelected(item);
        }
        if (itemId == R.id.menu_dismiss_all) {
            doDismissAll();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addStatusListener in onResume.
        mApp.removeStatusListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawer != null) {
            mDrawer.onPostCreate();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i);
        }

        return true;
    }

    /**
     * Registers for status updates, marks this class as the gallery's home, starts the hint task,
     * notifies the promise app, then resets the expanded and undo state before refilling so no
     * stale row is expanded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mApp.addStatusListener(this);

        ImageGallery.SetHome(getClass());
        updateHint();
        mApp.getPromiseApp().promisesPageUpdate();
        mAdapter.clearJustDeleted();
        mAdapter.setExpandedPosition(-1);
        fillPromises();
        invalidateOptionsMenu();
    }

    public void refresh() {
        fillPromises();
    }

    /**
     * Posts the tap with no delay instead of handling it inline, so it runs after the current
     * touch event and a swipe can still cancel it with removeMessages.
     */
    void scheduleItemClick(View view, int position) {
        mHandler.removeMessages(MSG_TOUCH);
        Message msg = new Message();
        msg.what = MSG_TOUCH;
        msg.arg1 = position;
        msg.obj = view;
        mHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * The count includes top and undo rows, so a visible custom or welcome row keeps the list
     * shown even with no promises.
     */
    public void setEmpty() {
        if (mAdapter.getCount() == 0) {
             mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
    }

    void setHeader() {
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
    }

    void showDemo() {
        Intent intent = new Intent(getApplicationContext(), DemoActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the image gallery on the picture directory in portrait with display extras, after
     * setting the application's gallery flag to false.
     */
    void showGalleryHistory() {
        mApp.setIsGallery(false);
        Intent intent = new Intent(this, ImageGallery.class);
        Uri uri = Uri.fromFile(mApp.getFileHelper().getDirPicture());

        intent.setData(uri);
        intent.putExtra("horizontal", false);
        intent.putExtra("internal_data", true);
        intent.putExtra("title", getString(R.string.title_history));
        intent.putExtra("empty_text", getString(R.string.history_no_pictures));
        intent.putExtra("instruction_text", getString(R.string.history_some_pictures));
        intent.putExtra("instruction_count", 3);
        intent.putExtra("alt_font", "fonts/Springtime.ttf");
        intent.putExtra("alt_font_size", 30);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        startActivity(intent);
    }

    void showMore() {
        Intent intent = new Intent(getApplicationContext(), MoreActivity.class);
        startActivity(intent);
    }

    void showSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts at most one hint task at a time; the task clears the field when it finishes or is
     * cancelled.
     */
    void updateHint() {
        if (mUpdateHintOperation == null) {
            mUpdateHintOperation = new UpdateHintOperation();
            mUpdateHintOperation.execute("");
        }
    }

    void showTutorialActivity() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }
}

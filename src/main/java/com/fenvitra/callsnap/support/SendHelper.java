/*
 * Sends a recorded media file to a phone number, and handles the SMS and contact lookup around
 * that. send() first tries the app's direct-send path; when that reports FAILED, it falls back to
 * an ACTION_SEND intent. For that intent it asks which app to use unless a choice is saved, and it
 * can warn about the lock screen first. sendQuery() either passes a valid number straight on or
 * opens a number-entry dialog whose suggestions come from ContactsListAdapter, ContactsFilter and
 * NameSearch. sendSmsText() sends plain text and reports through SentReceiver and
 * DeliveredReceiver. The AlertDialogs built here share the single mAlertDialog slot, and the two
 * cleanup methods release the contacts cursor, receivers and dialog.
 */
package com.fenvitra.callsnap.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.MyDialogFragment;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.config.ISendListener;
import com.fenvitra.callsnap.database.DatabaseManager;
import com.fenvitra.callsnap.database.DatabaseManager.MmsInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendHelper
{
    static final String              TAG           = "CallSnap";
    /**
     * Row layout and label view id shared by the ShareIntentAdapter constructor and its getView,
     * so inflated rows and the ArrayAdapter agree on which TextView holds the text.
     */
    static final int                 mShareIntentLayoutId  = R.layout.send_select_row;
    static final int                 mShareIntentTextResId = R.id.text;

    static final Boolean             LOG           = MyApplication.LOG;

    /**
     * SENT_INDIRECT means another app's activity was started to do the sending. SENT_DIRECT comes
     * from the direct-send path or from an SMS delivery report. FAILED makes send() fall back to
     * the intent route.
     */
    public static enum Status        { SENT_INDIRECT, SENT_DIRECT, FAILED };
    public static enum SendType      { PICTURE, VIDEO, AUDIO };

    final MyApplication              mApp;
    DeliveredReceiver                mDeliveredReceiver;
    SentReceiver                     mSentReceiver;
    /**
     * The one AlertDialog this helper currently shows; each method that opens a new one dismisses
     * the previous one first, so at most one is visible.
     */
    AlertDialog                      mAlertDialog;
    /**
     * Owned by the phone-number dialog; cleanup() closes its contacts cursor when that dialog ends
     * by any of its buttons or by cancel.
     */
    ContactsListAdapter              mContactsAdapter;
    final SmsManager                 mSmsManager;

    /**
     * Broadcast action names used both for the PendingIntents handed to SmsManager and for the
     * IntentFilters of the two receivers, so each status report reaches the matching receiver.
     */
    static final String              STATUS_SENT      = "SENT";
    static final String              STATUS_DELIVERED = "DELIVERED";

    /**
     * Callback for the app chooser; receives null when the chooser dialog is cancelled, which
     * sendMmsViaIntent turns into FAILED.
     */
    interface MmsInfoSelected
    {
        void onSelected(MmsInfo selection);
    }

    /**
     * Receives the chosen number from sendQuery, or sendCancelled() when the number dialog is
     * dismissed, cancelled or confirmed with empty text.
     */
    public interface SendListener
    {
        void send(String phoneNumber);
        void sendCancelled();
    }

    /**
     * Lists candidate send activities in the chooser dialog, one row per MmsInfo with its label
     * and icon.
     */
    class ShareIntentAdapter extends ArrayAdapter
    {
        final LayoutInflater    mInflater;

        public ShareIntentAdapter(Activity act, List<MmsInfo> activities)
        {
            super(act, mShareIntentLayoutId, mShareIntentTextResId, activities);

            mInflater = act.getLayoutInflater();
        }

        /**
         * Returns null for an index outside 0..getCount()-1 instead of throwing, so getView can
         * blank the row.
         */
        public MmsInfo getItemInfo(int position)
        {
            return (position >= 0 && position < getCount()) ? (MmsInfo) getItem(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused when the list passes a convertView; only new rows are inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(mShareIntentLayoutId, null);
            }

            TextView    label   = (TextView)  convertView.findViewById(mShareIntentTextResId);
            ImageView   icon    = (ImageView) convertView.findViewById(R.id.icon);
            MmsInfo     item    = getItemInfo(position);

            if (item != null) {
                label.setText(item.getLabel());
                icon.setImageDrawable(item.getIcon());
            }
            else {
                // Clears both fields so a recycled row does not keep the previous entry's label
                // and icon.
                label.setText("");
                icon.setImageDrawable(null);
            }

            return convertView;
        }
    }

    /**
     * One-shot receiver for the SMS delivery report registered by sendSmsText; it unregisters
     * itself after the first report.
     */
    class DeliveredReceiver extends BroadcastReceiver
    {
        final Activity      mAct;
        final ISendListener mListener;

        DeliveredReceiver(Activity act, ISendListener listener)
        {
            mAct      = act;
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Result codes other than OK and CANCELED log nothing and do not call the listener,
            // but the receiver is still unregistered below.
            switch (getResultCode())
                {
                case Activity.RESULT_OK:
                    reportSMS("SMS delivered");
                    // A delivered message reaches the listener here. A failed send is reported by
                    // the sent receiver below, since no delivery report follows it.
                    mListener.onSent(Status.SENT_DIRECT);
                    break;

                case Activity.RESULT_CANCELED:
                    reportSMS("SMS not delivered");
                    mListener.onSent(Status.FAILED);
                    break;
                }

            // Unregisters from the same activity it was registered with, then clears the field so
            // cleanup(Activity) does not unregister it a second time.
            mAct.unregisterReceiver(this);
            mDeliveredReceiver = null;
        }
    }

    /**
     * One-shot receiver for the "sent" report of sendSmsText. It only logs the outcome when
     * sending succeeds, and turns any failure into FAILED.
     */
    class SentReceiver extends BroadcastReceiver
    {
        final Activity      mAct;
        final ISendListener mListener;

        public SentReceiver(Activity act, ISendListener listener)
            { mAct = act; mListener = listener; }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (getResultCode())
                {
                case Activity.RESULT_OK:
                    reportSMS("SMS sent");
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    reportSMS("Generic failure");
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    reportSMS("No service");
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    reportSMS("Null PDU");
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    reportSMS("Radio off");
                    break;
                }

            // Unregistered and cleared before the listener runs, so a listener that starts another
            // send does not find a stale receiver here.
            mAct.unregisterReceiver(this);

            mSentReceiver = null;

            // A non-OK code means no delivery report will come, so the pending delivery receiver
            // is also removed here rather than left registered.
            if (getResultCode() != Activity.RESULT_OK) {
                if (mDeliveredReceiver != null) {
                    mAct.unregisterReceiver(mDeliveredReceiver);
                    mDeliveredReceiver = null;
                }
                mListener.onSent(Status.FAILED);
            }
        }
    }

    /**
     * Queries the contacts phone table for rows whose number (for numeric terms) or display name
     * (otherwise) contains the search term. It keeps the cursor open until close() is called.
     */
    class NameSearch
    {
        final String        mSearchTerm;
        final boolean       mMatchNumber;
        Cursor              mCursor;
        int                 mNameIndex;
        int                 mPhoneIndex;

        NameSearch(String searchTerm)
            {
            mSearchTerm  = searchTerm;
            // Decided once from the original term; the retries in initCursor() keep matching on
            // NUMBER even after the term is rewritten.
            mMatchNumber = isPhoneNumber(mSearchTerm);
            initCursor();
            }

        void close()
            {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            }

        public int getCount()
            { return (mCursor == null) ? 0 : mCursor.getCount(); }

        public String getName()
            {
            // Gives a name only when exactly one contact row matches. Several matches, no match or
            // no cursor give null, so callers show their default text.
            return (mCursor == null  ||  mCursor.getCount() != 1  ||  !mCursor.moveToFirst()) ? null : mCursor.getString(mNameIndex);
            }

        /**
         * Returns {name, number} for a cursor row. It returns null for a position past the end,
         * and also when the call throws (for example with no cursor), after logging the exception.
         */
        public String[] getNameAndNumber(int position)
            {
            String[]    result = new String[2];

            try {
                if (mCursor.moveToPosition(position)) {
                    result[0] = mCursor.getString(mNameIndex);
                    result[1] = mCursor.getString(mPhoneIndex);
                }
                else {
                    result = null;
                }
            }
            catch (Exception ex) {
                MyApplication.Err(ex);
                result = null;
            }

            return result;
            }

        /**
         * For a numeric term that finds nothing, it retries with rewritten forms. Example:
         * "12345678901" drops the leading 1 to "2345678901", then adds hyphens to "234-567-8901".
         * A query error returns -1 rather than 0, so it skips the retries.
         */
        void initCursor()
            {
            int     res  = initCursor(mSearchTerm);

            // Each retry replaces mCursor via initCursor(String), so the cursor left open is the
            // one from the last attempt made.
            if (res == 0  &&  mMatchNumber) {
                String      searchTerm = mSearchTerm;

                //-- Try stripping out the leading 1.
                if (searchTerm.startsWith("1")) {
                    searchTerm = searchTerm.substring(1);
                    res = initCursor(searchTerm);
                    if (res != 0) {
                        return;
                    }
                }

                //-- Add in the hyphens.
                if (searchTerm.contains("-") == false  &&  searchTerm.length() > 3) {
                    String      firstPart  = searchTerm.substring(0, 3);
                    String      secondPart = searchTerm.substring(3);
                    String      thirdPart  = null;

                    if (secondPart.length() > 3) {
                        thirdPart = secondPart.substring(3);
                        secondPart = secondPart.substring(0, 3);
                    }

                    StringBuffer    sbuf = new StringBuffer();
                    sbuf.append(firstPart);
                    sbuf.append("-");
                    sbuf.append(secondPart);
                    if (thirdPart != null) {
                        sbuf.append("-");
                        sbuf.append(thirdPart);
                    }

                    searchTerm = sbuf.toString();
                    res = initCursor(searchTerm);
                }
            }
            }

        /**
         * Returns the row count, or -1 if the query threw. The previous cursor is always closed
         * first so a re-query does not leak it.
         */
        int initCursor(String searchTerm)
            {
            close();

            int                 count     = -1;
            String              selection = null;

            // A null or empty term leaves the selection null, so every phone row is returned in
            // name order.
            if (searchTerm != null  &&  searchTerm.length() > 0) {
                //   NUMBER like '%term%' for phone numbers, otherwise DISPLAY_NAME like '%term%'
                StringBuffer    sbuf = new StringBuffer();

                if (mMatchNumber) {
                    sbuf.append(Phone.NUMBER);
                }
                else {
                    sbuf.append(Phone.DISPLAY_NAME);
                }
                sbuf.append(" LIKE ");
                sbuf.append("'%");
                // Single quotes are removed so the term cannot end the quoted LIKE literal early;
                // a name such as O'Neil is searched as ONeil.
                sbuf.append(searchTerm.replaceAll("'", ""));
                sbuf.append("%'");

                selection = sbuf.toString();
            }

            try {
                mCursor = mApp.getContentResolver().query(Phone.CONTENT_URI,
                                                          new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
                                                          selection,
                                                          null,
                                                          Phone.DISPLAY_NAME + " ASC");
                mNameIndex  = mCursor.getColumnIndex(Phone.DISPLAY_NAME);
                mPhoneIndex = mCursor.getColumnIndex(Phone.NUMBER);

                count = mCursor.getCount();
            }
            catch (Exception ex) {
                if (ex != null) {
                    MyApplication.Err("initCursor()", ex);
                }
            }

            return count;
            }
    }

    /**
     * Supplies contact suggestions to the number entry field. Each filter pass replaces mSearch
     * with a new NameSearch, and rows are read straight from that search's cursor.
     */
    class ContactsListAdapter extends BaseAdapter implements Filterable
    {
        NameSearch          mSearch;
        ContactsFilter      mFilter;
        /**
         * Created when the adapter is constructed, using the application context rather than an
         * activity.
         */
        LayoutInflater      mLayoutInflator = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ContactsListAdapter()
            {}

        public void close()
            {
            if (mSearch != null) {
                mSearch.close();
            }
            }

        @Override
        public int getCount()
            {
            return (mSearch == null) ? 0 : mSearch.getCount();
            }

        @Override
        public Filter getFilter()
            {
            if (mFilter == null) {
                mFilter = new ContactsFilter();
            }

            return mFilter;
            }

        @Override
        public Object getItem(int position)
            {
            // The item is the phone number string, so the suggestion text the field inserts on
            // selection is the number, not the name.
            return (isReady()  &&  mSearch.mCursor.moveToPosition(position)) ? mSearch.mCursor.getString(mSearch.mPhoneIndex) : null;
            }

        @Override
        public long getItemId(int position)
            {
            return position;
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
            {
            View            view;
            TextView        textName;
            TextView        textPhone;

            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.contacts_row, null);
            }

            view      = convertView;
            textName  = (TextView) view.findViewById(R.id.name);
            textPhone = (TextView) view.findViewById(R.id.phone);

            String          name   = "?";
            String          number = "?";
            String[]        tmp;

            // If the search is not ready or the row cannot be read, the row shows "?" for both
            // name and number.
            if (isReady()) {
                tmp = mSearch.getNameAndNumber(position);
                if (tmp != null) {
                    name = tmp[0];
                    number = tmp[1];
                }
            }

            textName.setText(name);
            textPhone.setText(number);

            return view;
            }

        boolean isReady()
            {
            return (mSearch != null  &&  mSearch.mCursor != null);
            }

        /**
         * performFiltering runs off the UI thread but only hands the constraint on. The contacts
         * query itself happens in publishResults, which runs on the UI thread.
         */
        class ContactsFilter extends Filter
            {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
                {
                FilterResults   results  = new FilterResults();

                results.values = constraint;
                // Count is set to 1 so publishResults always takes the rebuild branch, even for a
                // null or empty constraint, which then lists every contact.
                results.count = 1;

                return results;
                }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
                {
                if (results.count > 0) {
                    if (mSearch != null) {
                        // The old cursor is closed before the new search replaces it, so only one
                        // cursor stays open per adapter.
                        mSearch.close();
                    }
                    mSearch = new NameSearch((String) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
                }
            }
    }

    /**
     * Accepts only digits, hyphens and space characters, so "555-12 34" qualifies but "+1555" does
     * not. Null gives false, while an empty string gives true because the loop never runs.
     */
    static boolean isPhoneNumber(String word)
        {
        boolean     result = false;

        if (word != null) {
            char        ch;
            for (int i = 0;  i < word.length() ;  i++) {
                ch = word.charAt(i);
                if (! (Character.isDigit(ch)  ||  ch == '-'  ||  Character.isSpaceChar(ch))) {
                    return result;
                }
            }

            result = true;
        }

        return result;
        }

    public SendHelper(MyApplication app)
        {
        mApp        = app;
        mSmsManager = SmsManager.getDefault();
        }

    /**
     * Direct sending needs both the direct-send component activated and the user preference
     * allowing it; either one off makes sendMmsDirect fail at once.
     */
    boolean canSendDirect()
        {
        return (mApp.getDirectSend().isActivated()
                && mApp.getPrefHelper().isDirectSendOkay());
        }

    /**
     * Releases only the contacts cursor of the number dialog; receivers and the dialog are
     * released by cleanup(Activity).
     */
    public void cleanup()
        {
        if (mContactsAdapter != null) {
            mContactsAdapter.close();
            mContactsAdapter = null;
            }
        }

    /**
     * act should be the activity that registered the receivers, since unregistering a receiver not
     * registered with that context throws IllegalArgumentException.
     */
    public void cleanup(Activity act)
        {
        if (mSentReceiver != null) {
            act.unregisterReceiver(mSentReceiver);
            mSentReceiver = null;
        }

        if (mDeliveredReceiver != null) {
            act.unregisterReceiver(mDeliveredReceiver);
            mDeliveredReceiver = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Replaces any dialog in the shared slot with a simple error dialog showing the given title
     * and message.
     */
    void dialogDisplayErr(Activity act, int title, String errMsg)
        {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        alert.setTitle(title);
        alert.setMessage(errMsg);

        mAlertDialog = alert.show();
        }

    /**
     * Called on every keystroke in the number field, so each change runs one contacts query. It
     * does nothing when no dialog is in the slot.
     */
    void dialogDisplayName(String phoneNumber)
        {
        if (mAlertDialog != null) {
            String      displayName = null;

            if (phoneNumber != null) {
                displayName = lookupPhoneNumber(phoneNumber);
            }

            // With no unique contact match, the prompt text is restored instead of leaving an
            // older name in place.
            if (displayName == null) {
                mAlertDialog.setMessage(mApp.getString(R.string.enter_phone_message));
            }
            else {
                mAlertDialog.setMessage(displayName);
            }
        }
        }

    /**
     * With info the intent targets that app's activity directly; with null it stays implicit,
     * which is how the chooser list and the fallback launch are built.
     */
    Intent getSendIntent(Context ctx, String phoneNumber, File file, MmsInfo info)
        //  info can be null
        {
        Intent      sendIntent = new Intent(Intent.ACTION_SEND);

        // FLAG_ACTIVITY_NO_HISTORY keeps the launched send activity out of the back stack once the
        // user leaves it.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (info != null) {
            sendIntent.setClassName(info.getPkgName(), info.getClassName());
        }

        if (phoneNumber != null) {
            sendIntent.putExtra("address", phoneNumber);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        // The MIME type comes from the file extension via FileHelper; if no type is found, none is
        // set on the intent.
        int         outputFormat = FileHelper.convertFileExtToOutputFormat(file);

        String      sendType = FileHelper.convertOutputFormatToSendMimeType(outputFormat);

        if (sendType != null) {
            sendIntent.setType(sendType);
        }

        return sendIntent;
        }

    /**
     * Joins two marketing strings and a fixed download address, each separated by the platform
     * line separator.
     */
    String getShareTextShortNew()
        {
        StringBuffer        sbuf = new StringBuffer();

        sbuf.append(mApp.getString(R.string.callsnap_marketing_text));
        sbuf.append(System.getProperty("line.separator"));
        sbuf.append(mApp.getString(R.string.googleplaystore_marketing_text));
        sbuf.append(System.getProperty("line.separator"));
        sbuf.append("http://downloads.example/app");

        return sbuf.toString();
        }

    /**
     * Opens a one-off search just for this lookup and closes its cursor before returning; the name
     * is non-null only for a single match.
     */
    String lookupPhoneNumber(String phoneNumber)
        {
        NameSearch      search = new NameSearch(phoneNumber);
        String          name   = search.getName();

        search.close();

        return name;
        }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
        boolean         result = true;

        return result;
        }

    /**
     * Only consecutive equal entries, as judged by MmsInfo.equals, are dropped: A,A,B gives A,B,
     * but A,B,A keeps all three.
     */
    List<MmsInfo> queryActivities(Activity act, Intent intent)
        //  Remove duplicates.
        {
        List<ResolveInfo>   activities = act.getPackageManager().queryIntentActivities(intent, 0);
        List<MmsInfo>       infos      = new ArrayList<MmsInfo>();
        MmsInfo             lastInfo   = null;
        MmsInfo             info;

        for (ResolveInfo it: activities)
            {
            info = new MmsInfo(act, it);
            if (lastInfo  == null  ||  lastInfo.equals(info) == false) {
                infos.add(info);
            }

            lastInfo = info;
        }

        return infos;
        }

    void queryMmsInfo(final Activity act, Intent intent, final MmsInfoSelected listener)
        {
        DatabaseManager dbMgr = mApp.getDb();
        MmsInfo         info  = dbMgr.getMmsInfo();

        // A saved choice is used without asking unless the preference to always show the chooser
        // is on.
        if (info != null  &&  mApp.getPrefHelper().isSendWithChooser() == false) {
            listener.onSelected(info);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.chooser_query_title);

            //-- Get the activity list.
            List<MmsInfo>   activities = queryActivities(act, intent);

            // A single candidate is chosen and saved without a dialog. An empty list still goes to
            // the dialog, whose cancel then reports null.
            if (activities.size() == 1) {
                info = activities.get(0);
                dbMgr.setMmsInfo(info);
                listener.onSelected(info);
            }
            else {
                final ShareIntentAdapter adapter = new ShareIntentAdapter(act, activities);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener()
                        {
                        public void onClick(DialogInterface dialog, int which)
                            {
                            MmsInfo     info = adapter.getItemInfo(which);

                            // The tapped app is saved, so later sends skip the chooser unless the
                            // preference asks for it.
                            mApp.getDb().setMmsInfo(info);
                            listener.onSelected(info);
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                        public void onCancel(DialogInterface dialog)
                            {
                            listener.onSelected(null);
                            }
                        });

                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
        }

    /**
     * Opens the number-entry dialog prefilled with the last caller; each way it closes calls
     * cleanup() to release the contacts cursor.
     */
    void queryPhoneNumber(final Activity act, final SendListener run)
        {
        final String        lastCaller = mApp.getDb().getLastCaller();

        AlertDialog.Builder alert = new AlertDialog.Builder(act);

        alert.setTitle(R.string.enter_phone_title);
        alert.setMessage(R.string.enter_phone_message);

        final AutoCompleteTextView      input = new AutoCompleteTextView(act);

        input.addTextChangedListener(new TextWatcher()
            {

            @Override
            public void afterTextChanged(Editable s)
                {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
                {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                dialogDisplayName(s.toString());
                }
            });

        // A threshold of 1 starts contact suggestions after the first typed character.
        input.setThreshold(1);
        input.setText(lastCaller);

        // Kept in a field so cleanup() can close its cursor when the dialog ends.
        mContactsAdapter = new ContactsListAdapter();

        input.setAdapter(mContactsAdapter);
        input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int whichButton)
                    {
                    String phoneNumber = input.getText().toString();

                    // Empty text counts as cancelling, so the listener gets exactly one of send or
                    // sendCancelled.
                    if (phoneNumber == null  ||  phoneNumber.isEmpty()) {
                        run.sendCancelled();
                        cleanup();
                    }
                    else {
                        // The number is saved before sending so the next dialog is prefilled with
                        // it.
                        setLastCaller(phoneNumber);
                        run.send(phoneNumber);
                        cleanup();
                    }
                    }
                });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int which)
                    {
                    // Canceled.
                    run.sendCancelled();
                    cleanup();
                    }
                });

        // The back key or a tap outside the dialog cancels the same as the cancel button.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                public void onCancel(DialogInterface dialog)
                    {
                    run.sendCancelled();
                    cleanup();
                    }
                });

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = alert.create();
        mAlertDialog.show();

        // Display the currently entered phone number name.
        dialogDisplayName(lastCaller);
        }

    /**
     * Logs the message and also shows it as a short toast on the application context, so it
     * appears even without a live activity.
     */
    void reportSMS(String msg)
        {
        mApp.log(msg);

        Toast toast = Toast.makeText(mApp, msg, Toast.LENGTH_SHORT);
        toast.show();
        }

    /**
     * Checks the file and number, then tries the direct-send path. Only a FAILED result from that
     * path leads to the intent route, which reports its own outcome to done.
     */
    public void send(final Activity act, final String phoneNumber, final File file, final ISendListener done)
        {
        if (LOG) {
            StringBuffer    sbuf = new StringBuffer();
            sbuf.append("Sending ");
            sbuf.append(file.getPath());
            sbuf.append(" TO ");
            sbuf.append(phoneNumber);
            mApp.log(sbuf.toString());
        }

        // Both early failures report FAILED straight to done without trying the intent route.
        if (! file.exists()) {
            mApp.err("sendMmsPicture(), file does not exist: " + file.toString());
            done.onSent(Status.FAILED);
        }
        else if (MyApplication.isValidPhoneNumber(phoneNumber) == false) {
            mApp.err("sendMmsPicture: bad phone number \"" + phoneNumber + "\"");
            done.onSent(Status.FAILED);
        }
        else {
            sendMmsDirect(act, phoneNumber, file, new ISendListener()
                {
                public void onSent(Status status)
                    {
                    if (status != Status.FAILED) {
                        done.onSent(status);
                    }
                    else
                    {
                        sendMmsViaIntentWithQuery(act, phoneNumber, file, done);
                    }
                    }
                });
        }
    }

    /**
     * When direct sending is not allowed, it reports FAILED synchronously, which makes send() fall
     * back to the intent route at once.
     */
    void sendMmsDirect(Activity act, String phoneNumber, File file, ISendListener listener)
        {
        if (! canSendDirect()) {
            listener.onSent(Status.FAILED);
        }
        else {
            mApp.getDirectSend().send(act, phoneNumber, file, null, listener);
        }
        }

    /**
     * Success here means only that the activity started, reported as SENT_INDIRECT; the actual
     * sending is left to that app. If the explicit intent cannot be started, the implicit one is
     * tried once before FAILED.
     */
    void sendMmsViaIntent(Activity act, Intent intentWith, Intent intentWithout, ISendListener done)
        {
        try {
            act.startActivityForResult(intentWith, 1);
            done.onSent(Status.SENT_INDIRECT);
        }
        catch (Exception ex) {
            MyApplication.Err("sendMmsPictureViaIntent()", ex);

            //-- Try again, without the package and class set.
            MyApplication.Log("Trying again...");

            try {
                act.startActivityForResult(intentWithout, 1);
                done.onSent(Status.SENT_INDIRECT);
            }
            catch (Exception ex2) {
                MyApplication.Err("sendMmsPictureViaIntent()", ex2);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(mApp, R.string.send_failure, duration);
                toast.show();
                done.onSent(Status.FAILED);
            }
        }
        }

    /**
     * The implicit intent is built first and used twice: to list candidate apps, and as the
     * fallback launch if the chosen app's explicit intent fails.
     */
    void sendMmsViaIntent(final Activity act, final String phoneNumber, final File file, final ISendListener done)
        {
        final Intent        intentWithout = getSendIntent(act, phoneNumber, file, null);

        queryMmsInfo(act, intentWithout, new MmsInfoSelected()
            {
            public void onSelected(MmsInfo selection)
                {
                if (selection == null) {
                    done.onSent(Status.FAILED);
                }
                else {
                    Intent      intentWith = getSendIntent(act, phoneNumber, file, selection);
                    sendMmsViaIntent(act, intentWith, intentWithout, done);
                }
                }
            });
        }

    /**
     * Before the intent route, it warns once if the device is locked. The stored value 0 means the
     * warning is still due, and the dialog result decides whether to stop it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendMmsViaIntentWithQuery(final Activity act, final String phoneNumber, final File file, final ISendListener done)
        {
        int         value = mApp.getDb().getLockScreenWarning();

        if (value == 0) {
            boolean     enabled = false;
            try {
                // Any error while checking the keyguard is logged, and the device is then treated
                // as unlocked.
                KeyguardManager     myKM = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.inKeyguardRestrictedInputMode()) {
                    mApp.log("Keyguard is ENABLED");
                    enabled = true;
                }
            }
            catch (Exception ex) {
                mApp.err(ex.getMessage());
            }

            if (enabled) {
                MyDialogFragment.OnDialogResult result = new MyDialogFragment.OnDialogResult()
                    {
                    public void onDone(int which)
                        {
                        // A negative dialog result stores 1, which suppresses the warning on later
                        // sends; sending continues after the dialog whatever the result.
                        if (which < 0) {
                            mApp.getDb().setLockScreenWarning(1);
                        }
                        sendMmsViaIntent(act, phoneNumber, file, done);
                        }
                    };

                mApp.dialogShow(act, MyDialogFragment.DIALOG_LOCKSCREEN_WARNING, result);
                // Returns so the send is started only from the dialog callback, not twice.
                return;
            }
        }

        sendMmsViaIntent(act, phoneNumber, file, done);
        }

    /**
     * A valid number goes to run at once on the caller's thread. Otherwise the entry dialog is
     * built on the UI thread, so this can be called from a background thread.
     */
    public void sendQuery(final Activity act, final String phoneNumber, final SendListener run)
        {
        if (MyApplication.isValidPhoneNumber(phoneNumber)) {
            run.send(phoneNumber);
        }
        else {
            act.runOnUiThread(new Runnable()
                {
                public void run()
                    {
                    queryPhoneNumber(act, run);
                    }
                });
        }
        }

    public void sendScoutMsg(Activity act, String phoneNumber, SendType type)
        {
        //-- Send text message.
        String  scoutmsg;
        String  sentmsg;

        // PICTURE and any other value fall through to the photo texts.
        if (type == SendType.VIDEO)
            {
            scoutmsg = mApp.getString(R.string.scout_video_msg);
            sentmsg  = mApp.getString(R.string.sent_video_msg);
            }
        else if (type == SendType.AUDIO)
            {
            scoutmsg = mApp.getString(R.string.scout_audio_msg);
            sentmsg  = mApp.getString(R.string.sent_audio_msg);
            }
        else
            {
            scoutmsg = mApp.getString(R.string.scout_photo_msg);
            sentmsg  = mApp.getString(R.string.sent_photo_msg);
            }

        // Sent without sent or delivery PendingIntents, so no status comes back; the toast below
        // shows whatever the outcome.
        mSmsManager.sendTextMessage(phoneNumber, null, scoutmsg, null, null);
        Toast.makeText(mApp, sentmsg, Toast.LENGTH_LONG).show();
        }

    public void sendSmsText(Activity act, String phoneNumber, String msg, ISendListener done)
        {
        // Both receivers are registered before the length check. On the too-long path no broadcast
        // arrives, so they are unregistered there.
        mSentReceiver      = new SentReceiver(act, done);
        mDeliveredReceiver = new DeliveredReceiver(act, done);

        PendingIntent   sentPI = PendingIntent.getBroadcast(act, 0, new Intent(STATUS_SENT), 0);
        PendingIntent   deliveredPI = PendingIntent.getBroadcast(act, 0, new Intent(STATUS_DELIVERED), 0);

        act.registerReceiver(mSentReceiver, new IntentFilter(STATUS_SENT));
        act.registerReceiver(mDeliveredReceiver, new IntentFilter(STATUS_DELIVERED));

        // 160 characters is the size of one seven-bit SMS; longer text is refused here instead of
        // being split.
        if (msg.length() > 160) {
            reportSMS("Line too long: " + msg);
            act.unregisterReceiver(mSentReceiver);
            act.unregisterReceiver(mDeliveredReceiver);
            mSentReceiver      = null;
            mDeliveredReceiver = null;
            done.onSent(Status.FAILED);
        }
        else {
            mSmsManager.sendTextMessage(phoneNumber, null, msg, sentPI, deliveredPI);
        }
        }

    /**
     * Only writes a row with address and body into the SMS provider's sent folder; it does not
     * transmit a message.
     */
    public void sendSmsText2(String phoneNumber, String msg)
        {
        ContentValues   values = new ContentValues();
        values.put("address", phoneNumber);
        values.put("body",    msg);

        mApp.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        }

    /**
     * Stores the number used to prefill the next number-entry dialog.
     */
    void setLastCaller(String phoneNumber)
        {
        mApp.getDb().setLastCaller(phoneNumber);
        }
}

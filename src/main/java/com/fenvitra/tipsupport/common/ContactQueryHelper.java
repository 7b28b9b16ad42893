package com.fenvitra.tipsupport.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Look-ups between phone numbers and contacts on the contacts provider. A missing provider or
 * contact gives -1, null or an empty list.
 */
public class ContactQueryHelper {

    /**
     * @return the id of the contact the number belongs to, or -1 if not found
     */
    public static long GetBestContactIdFromPhoneNumber(Context ctx, String phone) {
        long id = -1;
        if (TextUtils.isEmpty(phone)) {
            return id;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = query(ctx, uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * @param trim strip the number of spaces, dashes, '+' and brackets
     * @return the contact's first phone number, or null if it has none
     */
    public static String GetPhoneNumberFromContactId(Context ctx, long contactId, boolean trim) {
        ArrayList<String> phones = GetPhonesFromContactId(ctx, contactId);
        if (phones.isEmpty()) {
            return null;
        }
        return trim ? PhoneUtils.TrimPhoneNumber(phones.get(0)) : phones.get(0);
    }

    public static ArrayList<String> GetPhonesFromContactId(Context ctx, long contactId) {
        return getData(ctx, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
    }

    public static ArrayList<String> GetEmailsFromContactId(Context ctx, long contactId) {
        return getData(ctx, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
    }

    static ArrayList<String> getData(Context ctx, Uri uri, String column, String idColumn, long contactId) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = query(ctx, uri, new String[]{column}, idColumn + " = ?", new String[]{Long.toString(contactId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    static Cursor query(Context ctx, Uri uri, String[] projection, String selection, String[] args) {
        try {
            return ctx.getContentResolver().query(uri, projection, selection, args, null);
        } catch (RuntimeException ex) {
            // no contacts provider, or no permission to read it
            return null;
        }
    }
}

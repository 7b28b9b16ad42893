/*
 * Looks up the display name of the device owner's profile contact. Returns null on API levels
 * below 14, or unless the profile query yields exactly one row.
 */
package com.fenvitra.tipsupport.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

@TargetApi(14)
public class ProfileHelper {	
	final Context mCtx;
	
	@TargetApi(14)
	public ProfileHelper(Context ctx) {
		mCtx = ctx;		
	}
	
	public String getName() {
		String res = null;
		if (Build.VERSION.SDK_INT >= 14) {
			String[] projection = new String[] {
					ContactsContract.Profile.DISPLAY_NAME
			};
			Cursor c = mCtx.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
			// Zero rows or several rows leave res null, and the cursor is still closed below.
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					if (c.getPosition() == 0) {
						int displayNameIndex = c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
						res = c.getString(displayNameIndex);
					}				
				}
			}
			c.close();
		}
		return res;
	}
}

/*
 * Shows toasts for a Context and keeps each one in mToasts so that cancel, called from onPause,
 * can dismiss those still on screen. onResume only empties the list without cancelling anything.
 * Otherwise the list grows with each toast until one of these is called.
 */
package com.fenvitra.tipsupport.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class ToastManager {
	
	static final int TOAST_TRIGGER = 150;
	static final int TOAST_BOTTOM_OFFSET = 100;
	
	Context mCtx;
	ArrayList<Toast> mToasts = new ArrayList<Toast>();

	public ToastManager(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Joins the two lists fetched for contactId with commas and shows nothing when both are empty.
	 */
	public void displayToastContactInfo(View lastView, View listView, long contactId) {
		ArrayList<String> details = ContactQueryHelper.GetPhonesFromContactId(mCtx, contactId);
		ArrayList<String> emails = ContactQueryHelper.GetEmailsFromContactId(mCtx, contactId);
		details.addAll(emails);
		StringBuffer sbuf = new StringBuffer();
		for (String detail : details) {
			if (sbuf.length() > 0) {
				sbuf.append(", ");
			}
			sbuf.append(detail);
		}
		if (sbuf.length() > 0) {		
			Toast toast = Toast.makeText(mCtx, sbuf.toString(), Toast.LENGTH_SHORT);
			// When lastView's bottom plus 150 reaches the list's measured height, the toast goes
			// to the top so it does not cover that view. For example, bottom 900 and height 1000
			// gives 1050, so the toast goes to the top; otherwise it sits at the bottom, raised by
			// 100.
			if ((lastView.getBottom() + TOAST_TRIGGER) >= listView.getMeasuredHeight()) {
				toast.setGravity(Gravity.TOP, 0, 0);
			} else {
				toast.setGravity(Gravity.BOTTOM, 0, TOAST_BOTTOM_OFFSET);		
			}
			toast.show();
			mToasts.add(toast);		
		}
	}
	
	public void displayToast(View lastView, View listView, String msg, boolean isLong) {
		if (msg != null) {
			Toast toast = Toast.makeText(mCtx, msg, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);		
			if ((lastView.getBottom() + TOAST_TRIGGER) >= listView.getMeasuredHeight()) {
				toast.setGravity(Gravity.TOP, 0, 0);
			} else {
				toast.setGravity(Gravity.BOTTOM, 0, TOAST_BOTTOM_OFFSET);		
			}
			toast.show();
			mToasts.add(toast);				
		}
	}
	
	public void displayToast(String msg, boolean isLong) {
		if (msg != null) {
			Toast toast = Toast.makeText(mCtx, msg, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);		
			toast.show();
			mToasts.add(toast);				
		}
	}
	
	public void onPause() {
		cancel();
	}
	
	public void onResume() {
		mToasts.clear();
	}
	
	public void cancel() {
		for (Toast toast : mToasts) {
			toast.cancel();
		}
		mToasts.clear();
	}
	
}

/*
 * Lazily loads a Typeface from an app asset file on first use and applies it to TextViews. The
 * first getFont call tries to load it only once. A failure is logged and leaves the font null,
 * later calls do not retry, and the setters then leave the view's typeface unchanged.
 */
package com.fenvitra.tipsupport.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

public class Font {

	final Context mCtx;
	final String mAssetFilename;
	Typeface mFont;
	boolean mDidQuery;
	
	public Font(Context ctx, String name) {
		mCtx = ctx;
		mAssetFilename = name;
	}
	public Typeface getFont() {
		if (mFont == null && !mDidQuery) {
			mDidQuery = true;
			try {
				mFont = Typeface.createFromAsset(mCtx.getAssets(),mAssetFilename);
			} catch (Exception ex) {
				Log.e("FONT",mAssetFilename + ":" + ex.getMessage());
			}
		}
		return mFont;
	}
	public void setFont(TextView textView) {
		Typeface tf = getFont();
		if (tf != null) textView.setTypeface(tf);
	}
	public void setFontBold(TextView textView) {
		Typeface tf = getFont();
		if (tf != null) textView.setTypeface(tf,Typeface.BOLD);
	}
}

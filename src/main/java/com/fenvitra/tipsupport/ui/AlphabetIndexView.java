/*
 * A LinearLayout of letter TextViews that lets the user jump through the contact list and
 * highlights the letters covering the visible rows. Colours and text size come from resources,
 * which styled attributes may override, and the letters come from the alphabet string resource.
 * setOnSelection must be called first: it creates the AlphabetIndex and starts the background
 * count, and the strip is rebuilt only when that count is positive. Taps go through
 * AlphabetIndex.onLetterClick to the OnSelection listener; when the view is registered as the
 * list's scroll listener, onScroll feeds the visible rows into highlightUpdate.
 */
package com.fenvitra.tipsupport.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitra.tipsupport.R;

public class AlphabetIndexView extends LinearLayout implements AbsListView.OnScrollListener {

	String mAlphabetChars;
	int mTextColor, mTextHighlightColor;
	int mTextSize;
	/**
	 * First greater than last marks an empty range, so highlightUpdate does nothing until onScroll
	 * supplies real rows.
	 */
	int mHighlightFirst = Integer.MAX_VALUE, mHighlightLast = -1;
	AlphabetIndex mIndexer;
	OnSelection mListener;

	public AlphabetIndexView(Context context) {
		this(context, null, 0);
	}

	public AlphabetIndexView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlphabetIndexView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.mTextColor = getResources().getColor(R.color.alphabet_letter_fg);
		this.mTextHighlightColor = getResources().getColor(R.color.alphabet_letter_highlight);
		this.mTextSize = getResources().getDimensionPixelSize(R.dimen.alphabet_letter);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AlphabetIndexView, 0, 0);
			mTextColor = a.getColor(R.styleable.AlphabetIndexView_alphabetTextColor, mTextColor);
			mTextHighlightColor = a.getColor(R.styleable.AlphabetIndexView_alphabetTextHighlightColor, mTextHighlightColor);
			mTextSize = a.getDimensionPixelSize(R.styleable.AlphabetIndexView_alphabetTextSize, mTextSize);
			a.recycle();
		}
		
		mAlphabetChars = getResources().getString(R.string.alphabet);
	}
	
	public void setOnSelection(OnSelection listener) {
		this.mListener = listener;
		init();
	}
	void highlightUpdate() {
		// Also returns when both colours are equal, since recolouring would change nothing.
		if(mHighlightFirst > mHighlightLast || mIndexer == null || mTextColor == mTextHighlightColor) return;
		// letters() puts an empty string at index 0, which is why letter children are offset by
		// one below.
		String[] chars = letters();
		// Child x shows chars[x + 1], hence the -1. For example, first 2.4 becomes 1.4 and is
		// truncated to 1, and last 3.0 becomes 2.0, so children 1 and 2 are lit.
		float first = mIndexer.getLetterIndexFromPosition(mHighlightFirst, chars) - 1;
		float last = mIndexer.getLetterIndexFromPosition(mHighlightLast, chars) - 1;
		// Only first is truncated, so the letter whose section holds the top row is lit, while
		// last stays fractional: 2.4 - 1 = 1.4 lights child 1 but not child 2.
		first = (int) first;
		for(int x=0; x < this.getChildCount(); x++) {
			View child = getChildAt(x);
			if(child instanceof TextView) {
				int color;
				if(x < first || x > last) {
					color = mTextColor;
				}
				else {
					color = mTextHighlightColor;
				}
				
				TextView tv = ((TextView)child);
				tv.setTextColor(color);
				tv.setAlpha(1);
			}
		}
	}
	
	void init() {
		// The AlphabetIndex constructor queries contacts on the calling thread before doAlphabet
		// counts again in the background; each setOnSelection call repeats this.
		mIndexer = new AlphabetIndex(getContext());
		mIndexer.doAlphabet(new AlphabetIndex.IndexerListener(){
			
			@Override
			public void done(int result) {
				// A zero count, meaning no contacts with phone numbers, leaves the existing
				// children and visibility unchanged.
				if(result > 0) {
					AlphabetIndexView.this.removeAllViews();

					final String[] chars = letters();
					// Starting at 1 skips the leading empty element from letters(), so each tag is
					// the letter's index in chars.
					int x = 1;
					for(; x < chars.length; x++) {
						final String l = chars[x];
						TextView tv = new TextView(AlphabetIndexView.this.getContext());
						tv.setText(l);
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
						// The tag is the letter's index in chars, read back in onClick.
						tv.setTag(x);
						tv.setTextColor(mTextColor);

						// Weight 1 with WRAP_CONTENT splits the leftover space equally among the
						// letters.
						LayoutParams layoutParams = new LinearLayout.LayoutParams(
									      LayoutParams.MATCH_PARENT, 
									      LayoutParams.WRAP_CONTENT, 
									      1);
						tv.setLayoutParams(layoutParams);						
						AlphabetIndexView.this.addView(tv);
						
						tv.setOnClickListener(new View.OnClickListener() {
							       @Override
							       public void onClick(View v) {
							    	   if (mListener != null) {
										   Integer letterInt = (Integer) v.getTag();
										   String letter = chars[letterInt];										   
										   int index = mIndexer.onLetterClick(letter, letterInt, chars);
										   // -1 means the tapped letter has no section at or after
										   // it, so the listener is told to go to the end instead.
										   if( index == -1) {
										   	 	mListener.onSelectedLast();
										   	 } else {
										     	 setSelection(index);
										   	 }
										 }
							       }
							   });
					}
					// The strip becomes visible only after a build with at least one section.
					AlphabetIndexView.this.setVisibility(View.VISIBLE);
					// Applies any visible range that onScroll reported before the strip existed.
					highlightUpdate();
				}
			}
		});
	}
	
	/**
	 * The letters of the strip after an empty string at index 0, so a letter's index is its
	 * 1-based position; split("") gives no such leading element on Java 8 and later.
	 */
	String[] letters() {
		// For example, "AB" gives ["", "A", "B"].
		String[] chars = new String[mAlphabetChars.length() + 1];
		chars[0] = "";
		for (int i = 0; i < mAlphabetChars.length(); i++) {
			chars[i + 1] = mAlphabetChars.substring(i, i + 1);
		}
		return chars;
	}

	void setSelection(int index) {
		// Does nothing until a listener is set.
		if(mListener != null) mListener.onSelected(index);
	}

	public interface OnSelection {
		public void onSelected(int index);
		public void onSelectedLast();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mHighlightFirst = firstVisibleItem;
		// For example, first 10 with 5 visible covers rows 10 to 14; zero visible items make last
		// smaller than first, so highlightUpdate returns early.
		mHighlightLast = (firstVisibleItem + visibleItemCount) - 1;
		highlightUpdate();
	}
}

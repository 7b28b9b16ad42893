/*
 * Builds an alphabetical section index over the device's contacts that have a phone number,
 * ordered case-insensitively by display name. doList, run by the constructor, walks the query
 * cursor and records each first letter (any digit folds to "#") in mIndex in order, and in
 * mSectionMap the row position where that letter first appears. onLetterClick and
 * getLetterIndexFromPosition convert between those row positions and a caller's letter array,
 * which is expected to hold "" at index 0. doAlphabet builds a second index on a background
 * AsyncTask and reports only its section count.
 */
package com.fenvitra.tipsupport.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class AlphabetIndex {
	static final String TAG = "AlphabetIndex";
	static final boolean LOG = false;

	List<String> mIndex = new ArrayList<String>();
	HashMap<String, Integer> mSectionMap = new HashMap<String, Integer>();
	Cursor mCursor;
	Context mContext;

	public AlphabetIndex(Context context) {
		mContext = context;
		doList();
	}
	
	public void doAlphabet(IndexerListener listener) {
        try {
            // If execute throws, the exception is swallowed and the listener is never called.
            new doAlphabetIndex(listener).execute();
        } catch (Exception e) {

        }
    }
	
	public void doList() {
		Pattern numberPattern  = Pattern.compile("[0-9]");
		String prevLetter = null;
		// Closes a cursor left over from an earlier call before querying again.
		if(mCursor != null) mCursor.close();	

		String[] projection = new String[] {
		    ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.DISPLAY_NAME,
		    ContactsContract.Contacts.HAS_PHONE_NUMBER,
		    };

	    //Start Cursor
    	mCursor = mContext.getContentResolver()
    			.query(ContactsContract.Contacts.CONTENT_URI, projection, getWhere(), null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
    	// x advances only for rows with a non-null name, so section positions skip nameless rows.
    	int x = 0;
    	int idxDisplayName = mCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    	while(mCursor.moveToNext()) {
    		String disName = mCursor.getString(idxDisplayName);
    		if(disName != null) {
	    		// For example, the names "anna", "Bob", "bill" give A at 0 and B at 1, with mIndex
	    		// becoming [A, B].
	    		String l = disName.substring(0, 1).toUpperCase();
	    		if(numberPattern.matcher(l).matches()) {
	    			l = "#";
	    		}
	    		if(!l.equals(prevLetter)) {
	    			mSectionMap.put(l,x);
	    		}
	    		// A letter is added to mIndex only when the next letter begins; the final letter
	    		// is added after the loop, and no rows leave mIndex empty.
	    		if(prevLetter != null && !l.equals(prevLetter)) {
	    			mIndex.add(prevLetter);
	    			mSectionMap.put(l,x);
	    		}
	    		prevLetter = l;
	    		x++;
    		}
    	}
    	mCursor.close();
    	if(prevLetter != null) mIndex.add(prevLetter);
	}
	
	public List<String> getIndexList() {
		return mIndex;
	}
	
	public int getIndexSize() {
		return mIndex.size();
	}
	
	public HashMap<String, Integer> getSectionMap() {
		return mSectionMap;
	}
	
	/**
	 * Produces "has_phone_number!=0", limiting the index to contacts with a phone number.
	 */
	String getWhere() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		sbuf.append("!=0");
		return sbuf.toString();
	}
	
	/**
	 * Returns the row to jump to, or -1. With chars ["","A","B","C"] and sections A:0 and C:5,
	 * tapping an absent B at position 2 scans forward to C and returns 5; tapping an absent letter
	 * at position 0 or 1 returns 0; an absent last letter, or no present letter after it, returns
	 * -1.
	 */
	public int onLetterClick(String letter, int letterPos, String[] chars) {
		int index = -1;
		if(getSectionMap().containsKey(letter)) {
			index = getSectionMap().get(letter);
		}
		else if(letterPos == chars.length-1) {
			// Last letter: leave -1
		}
		else if(letterPos > 1) {
			//We need to jump to the first section after this selection
			for(int x = letterPos; x < chars.length; x++) {
				String nextLetter = chars[x];
				if(getSectionMap().containsKey(nextLetter)) {
					index = getSectionMap().get(nextLetter);
					break;
				}
			}
		}
		else {
			index = 0;
		}
		return index;
	}
	
	/**
	 * Interpolates between the present letters whose sections bracket the position. With A:0 and
	 * C:10, position 4 passes A (prev becomes 0), then reaches C at i=3: 3 - 6/10 = 2.4. Positions
	 * past every section return chars.length.
	 */
	public float getLetterIndexFromPosition(int position, String[] chars) {
		int prev = 0;
		int i=0;
		for(; i < chars.length; i++) {
			String letter = chars[i];
			if(getSectionMap().containsKey(letter)) {
				int section = getSectionMap().get(letter);
				if(section == position) {
					return i;
				}
				else if(section > position) {
					float delta = (float) section - (float) prev;
					float midpoint = (float) section - (float) position;
					return i - (midpoint/delta);
				}
				prev = section;
			}
		}
		return i;
	}
	
	/**
	 * Only the new index's size reaches the listener, which is called on the main thread; this
	 * object's own lists stay as its constructor built them.
	 */
	class doAlphabetIndex extends AsyncTask<Void,Void,Integer> {
    	
    	AlphabetIndex indexer;
    	IndexerListener mListener;
    	
    	public doAlphabetIndex(IndexerListener listener) {
            mListener = listener;
        }
    	
        @Override
        protected void onPostExecute(Integer result) {
            mListener.done(result);
        }
        
		@Override
		protected Integer doInBackground(Void... params) {
			indexer = new AlphabetIndex(mContext);
			return indexer.getIndexSize();
		}
	}
	
	public interface IndexerListener {
    	public void done( int result );
	}
}

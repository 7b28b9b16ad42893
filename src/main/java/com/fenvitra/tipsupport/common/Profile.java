/*
 * Times named tasks by wall-clock milliseconds and writes results to the debug log, through one
 * shared instance returned by Global(). Each task name maps to an Entry that is created on first
 * lookup. start stamps mStart, checkpoint logs the time since start and since the previous
 * checkpoint, and end adds the running span to mTotal and clears mStart. A zero mStart marks a
 * task as idle, so checkpoint and end do nothing until start, startPrint or startReset is called.
 */
package com.fenvitra.tipsupport.common;

import android.util.Log;

import java.util.HashMap;

public class Profile {
	static final String TAG = "DEBUG";
	static Profile mProfile = new Profile();
	
	HashMap<String,Entry> mTimesMap = new HashMap<String,Entry>();
	
	public static Profile Global() {
		return mProfile;
	}
	
	/**
	 * Example: a task started at 1000 ms with mTotal 2000 that hits a checkpoint at 3500 ms logs
	 * last=2.5 secs, total=4.5 secs. mTotal itself is not changed here.
	 */
	public Entry checkpoint(String task, String lab) {
		Entry entry = get(task);
		if (entry.mStart > 0) {
			long current = System.currentTimeMillis();
			long lastTime = current - entry.mStart;
			long totalTime = entry.mTotal + lastTime;
			float totalSecs = totalTime / 1000f;
			float lastSecs = lastTime / 1000f;
			
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Task: ");
			sbuf.append(task);
			sbuf.append("[");
			sbuf.append(lab);
			sbuf.append("]");
			if (entry.mLastChk > 0) {
				long lastChkTime = current - entry.mLastChk;
				float lastChkSecs = lastChkTime / 1000f;
				sbuf.append(" lastchk=");
				sbuf.append(lastChkSecs);
				sbuf.append(" secs");
			}
			sbuf.append(" last=");
			sbuf.append(lastSecs);
			sbuf.append(" secs, total=");
			sbuf.append(totalSecs);
			sbuf.append(" secs");
			log(sbuf.toString());
			
			entry.mLastChk = current;
		}
		return entry;
	}
	
	public static void log(String msg) {
		Log.d(TAG, msg);
	}
	
	/**
	 * Only end folds elapsed time into mTotal and records it in mLast, so repeated start/end pairs
	 * add up. Ending an idle task returns the entry unchanged.
	 */
	public Entry end(String task) {
		Entry entry = get(task);
		if (entry.mStart > 0) {
			long current = System.currentTimeMillis();
			entry.mLast = current - entry.mStart;
			entry.mTotal += entry.mLast;
			entry.mStart = 0;
		}
		return entry;
	}
	
	public void endPrint(String task) {
		Entry entry = end(task);
		entry.print(task);
	}

	/**
	 * Creates and stores an Entry for an unknown name, so calling print, reset or wasStarted with
	 * a new name also adds that name to the map.
	 */
	Entry get(String task) {
		Entry entry;
		if (!mTimesMap.containsKey(task)) {
			entry = new Entry();
			mTimesMap.put(task, entry);
		} else {
			entry = mTimesMap.get(task);
		}
		return entry;
	}

	public void print(String task) {
		Entry entry = get(task);
		entry.print(task);
	}
	
	public void reset() {
		for (Entry entry : mTimesMap.values()) {
			entry.reset();
		}
	}
	
	public void reset(String task) {
		Entry entry = get(task);
		entry.reset();
	}
	
	public void start(String task) {
		Entry entry = get(task);
		if (entry.mStart > 0) {
			log("Task: " + task + " STARTED MORE THAN ONCE");
		}
		entry.mStart = System.currentTimeMillis();
		// Clearing mLastChk makes the first checkpoint after a start leave out the lastchk part.
		entry.mLastChk = 0;
	}
	
	public void startPrint(String task) {
		Entry entry = get(task);
		if (entry.mStart > 0) {
			log("Task: " + task + " STARTED MORE THAN ONCE");
		} else {
			log("Task: " + task + " STARTED");
		}
		entry.mStart = System.currentTimeMillis();
	}
	
	/**
	 * Zeroes the total and checkpoint time but keeps mLast, then starts timing at once.
	 */
	public void startReset(String task) {
		Entry entry = get(task);
		
		entry.mTotal = 0;
		entry.mLastChk = 0;
		entry.mStart = System.currentTimeMillis();
	}
	
	public boolean wasStarted(String task) {
		Entry entry = get(task);
		return entry.mStart > 0 ? true : false;
	}
	
	public class Entry {
		long mTotal = 0, mStart = 0, mLast = 0, mLastChk = 0;
		
		Entry() {}
		
		void print(String task) {
			float secs = mTotal / 1000f;
			float lastSecs = mLast / 1000f;
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Task: ");
			sbuf.append(task);
			sbuf.append(" last=");
			sbuf.append(lastSecs);
			sbuf.append(" secs, total=");
			sbuf.append(secs);
			sbuf.append(" secs");
			log(sbuf.toString());
		}
		
		void reset() {
			mTotal = 0;
			mStart = 0;
			mLast = 0;
			mLastChk = 0;
		}
	}
}

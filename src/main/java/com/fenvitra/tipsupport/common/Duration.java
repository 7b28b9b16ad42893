/*
 * Holds one alarm-style time setting as a typed long: a count of minutes (Duration), minutes after
 * midnight (EndTime) or an absolute epoch-millisecond instant (AtTime), plus an enabled flag and
 * an id. Arithmetic, hour and minute getters and rounding branch on the type, so AtTime values
 * move in milliseconds and the other two in minutes. getTime, getClockTime and getMilliLeftToGo
 * turn any of the three into an instant; they anchor an EndTime to the calendar day of a reference
 * time through android.text.format.Time. setBeyond rewrites an EndTime or a past AtTime into a
 * future AtTime or a fallback Duration. Static label strings shared by every instance feed the
 * text formatters and can be replaced through the protected setters.
 */
package com.fenvitra.tipsupport.common;

import android.text.format.Time;

import java.text.SimpleDateFormat;

public class Duration {
	/**
	 * Shared, mutable label strings read by DurationToLongText and DurationToShortText; the
	 * protected setters below replace them for all instances at once.
	 */
	static String mTextMinute = "minute";
	static String mTextMinutes = "minutes";
	static String mTextOneMinute = "one minute";
	static String mTextHour = "hour";
	static String mTextHours = "hours";
	
	static String mAbbrMin = "min";
	
	/**
	 * Milliseconds per minute and per second, used to turn minute counts into epoch offsets for
	 * AtTime values.
	 */
	public static final int MINUTE = 60000;
	public static final int SECOND = 1000;
	
public enum DurationType {
	Unset,
	Duration,		// value are counted minutes.  
	EndTime, 		// value are minutes starting from Midnight
	AtTime;  		// value is time-in-millis

	/**
	 * Maps a stored ordinal back to a type; any number that is not the ordinal of Duration,
	 * EndTime or AtTime yields Unset.
	 */
	static DurationType valueOf(int v) {
		return v == Duration.ordinal() ? Duration
		: v == EndTime.ordinal() ? EndTime
		: v == AtTime.ordinal() ? AtTime
		: Unset;
	}
};

	/**
	 * Minutes in one day (1440): the upper clamp for the stepping methods and the modulus in
	 * clipTo24Hours.
	 */
	final int DURATION_MINUTE_LIMIT = 24 * 60;
	
	protected int _id;
	protected long mValue;
	protected boolean mEnabled;
	protected DurationType mType;
	
	protected static void setTextAbbrMin(String text) {
		mAbbrMin = text;
	}
	protected static void setTextHour(String text) {
		mTextHour = text;
	}
	protected static void setTextHours(String text) {
		mTextHours = text;
	}
	protected static void setTextMinute(String text) {
		mTextMinute = text;
	}
	protected static void setTextMinutes(String text) {
		mTextMinutes = text;
	}
	protected static void setTextOneMinute(String text) {
		mTextOneMinute = text;
	}

	/**
	 * Leaves mType null and mEnabled false, so isDuration, isAtTime and isEndTime all return false
	 * until a setter assigns a type.
	 */
	public Duration() {
	}
	
	/**
	 * An int argument selects this constructor and makes a minute count; a long argument such as
	 * 90L selects the next one and is taken as epoch milliseconds.
	 */
	public Duration(int timeMinutes) {
		mValue = timeMinutes;
		mEnabled = true;
		mType = DurationType.Duration;
	}
	
	public Duration(long time) {
		mValue = time;
		mEnabled = true;
		mType = DurationType.AtTime;
	}
	
	public Duration(long time, DurationType type) {
		mValue = time;
		mType = type;
		mEnabled = true;
	}
	
	/**
	 * Copies the value, the enabled flag and the type, but not the id.
	 */
	public Duration(Duration copy) {
		mValue = copy.mValue;
		mEnabled = copy.mEnabled;
		mType = copy.mType;
	}
	
	public void _setEnabled(boolean flag) {
		mEnabled = flag;
	}
	
	/**
	 * AtTime values are shifted in milliseconds and the other types in minutes; for example,
	 * add(1, 30) adds 90 to a Duration but 5,400,000 to an AtTime.
	 */
	public Duration add(int hour, int minute) {
		if (isAtTime()) {
			mValue += (hour*60*MINUTE) + (minute*MINUTE);
		}
		else mValue += 60*hour + minute; 
		return this;		
	}
	public Duration add24Hours() {
		if (isAtTime()) {
			mValue += 60*60*24*SECOND;
		}
		else mValue += 60*24; 
		return this;		
	}
	/**
	 * The compound assignment narrows the double result back to long, so any fraction of a minute
	 * (or of a millisecond for AtTime) is dropped; addHours(0.5) adds 30 minutes.
	 */
	public Duration addHours(double hours) {
		if (isAtTime()) mValue += 60.0*hours*MINUTE;
		else mValue += 60.0*hours;
		return this;		
	}
	public void clipTo24Hours() {
		// Wraps minute values into one day with %, so 1500 becomes 60; AtTime values are left
		// alone.
		if (!isAtTime()) mValue %= DURATION_MINUTE_LIMIT;
	}
	public void clearEnabled() {
		mEnabled = false;
	}
	/**
	 * Compares type and value only; the enabled flag and the id play no part.
	 */
	public boolean equals(Duration other) {
		return this.mType == other.mType && this.mValue == other.mValue;
	}
	/**
	 * Builds a minute count, so the comparison is meaningful only for Duration and EndTime values.
	 */
	public boolean equals(DurationType type, int hour, int minute) {
		int value = 60*hour + minute;
		return this.mType == type && this.mValue == value;
	}

	// time of event + Duration, ie when this alarm will go off 
	public long getClockTime(long startTime) {
		// A Duration counts forward from startTime, and an AtTime ignores startTime. An EndTime is
		// placed on startTime's day and pushed one day ahead if it lands before startTime.
		if (isDuration()) {
			return startTime + mValue * MINUTE;
		}
		else if (isAtTime()) return mValue;
		else {
			Time timeRef = new Time();
			timeRef.set(startTime);
			Time endTime = new Time(timeRef);
			endTime.hour = getHour();
			endTime.minute = getMinute();
			endTime.normalize(false);
			// if endTime is before timeRef, then we must have a midnight rollover, so endTime
			// needs to be "tomorrow" 
			if (endTime.before(timeRef)) {
				endTime.hour += 24;
				endTime.normalize(false);
			}
			return endTime.toMillis(false);
		}
	}
	public boolean getEnabled() {
		return mEnabled;
	}
	/**
	 * For AtTime, the hour comes from the instant broken down in the default time zone. Otherwise
	 * it is the whole hours of the minute value, which can exceed 23: 1500 gives 25.
	 */
	public int getHour() {
		int hour;
		if (mType == DurationType.AtTime) {
			Time t = new Time();
			t.set(mValue);
			hour = t.hour;
		}
		else hour = (int) (mValue / 60);
		return hour;
	}
	/**
	 * Wraps the hour into 0..23 for non-negative values, so 25 gives 1.
	 */
	public int getHourClipped() {
		return getHour() % 24;
	}
	/**
	 * Returns fractional hours, so 90 minutes gives 1.5; for AtTime it is the local time of day.
	 */
	public float getHours() {
		if (mType == DurationType.AtTime) {
			Time t = new Time();
			t.set(mValue);
			return t.hour + t.minute/60.0f;
		}
		return mValue / 60.0f;
	}
	public int getId() {return _id;}
	
	/**
	 * Returns signed milliseconds until the target, going negative once the target has passed. A
	 * Duration subtracts the elapsed time, so 10 minutes started 240,000 ms ago leaves 360,000. An
	 * EndTime is anchored like getClockTime, and an AtTime or a null type uses the stored instant.
	 */
	public long getMilliLeftToGo(long startTimeMilli, long timeNowMilli) {
		long millisLeft;
		if (isDuration()) {
			long timeSpentMilli = timeNowMilli - startTimeMilli;
			millisLeft = (mValue * MINUTE) - timeSpentMilli;
			
		}
		else {
			Time endTime;
			if (isEndTime()) {
				Time timeRef = new Time();
				timeRef.set(startTimeMilli);
				endTime = new Time(timeRef);
				endTime.hour = getHour();
				endTime.minute = getMinute();
				endTime.normalize(false);
				if (endTime.before(timeRef)) {
					endTime.hour += 24;
					endTime.normalize(false);
				}
			}
			else {
				endTime = new Time();
				endTime.set(getValue());
			}		
			long timeEndMilli = endTime.toMillis(false);
			millisLeft = timeEndMilli - timeNowMilli;
		}
		return millisLeft;
	}
	public int getMinute() {
		int minute;
		if (mType == DurationType.AtTime) {
			Time t = new Time();
			t.set(mValue);
			minute = t.minute;
		}
		else minute = (int) mValue % 60;
		return minute;
	}
	/**
	 * Returns the signed minute difference this minus ref, truncated toward zero. Mixing an AtTime
	 * or EndTime with a Duration ref throws. An EndTime is first resolved through getTime to the
	 * instant nearest the other side's AtTime. A Duration compared with a non-Duration ref returns
	 * its own minutes.
	 */
	public long getMinutesFrom(Duration ref) throws Exception {
		long mins = 0;
		
		if (this.isAtTime()) {
			if (ref.isAtTime()) mins = (mValue - ref.mValue) / MINUTE;
			else if (ref.isDuration()) throw(new Exception("Can't find difference between AtTime from Duration."));
			else {
				// convert the end time to a point in time near this one
				long refms = ref.getTime(this.mValue);
				mins = (mValue - refms) / MINUTE;
			}
		}
		else if (this.isDuration()) {
			if (ref.isDuration()) mins = mValue - ref.mValue;
			else mins = mValue;
		}
		else if (ref.isAtTime()) {
			long sel = this.getTime(ref.mValue);
			mins =  (sel - ref.mValue) / MINUTE;
		}
		else if (ref.isDuration()) throw(new Exception("Can't find difference between EndTime from Duration."));
		else mins = mValue - ref.mValue;
		
		return mins;
	}
	/**
	 * Passes now as both the start time and the current time, so a Duration reports its full
	 * length and the other types their minutes until the target.
	 */
	public float getMinutesFromNow() {
		long now = System.currentTimeMillis();
		return getMinutesLeftToGo(now, now);
	}
	public float getMinutesFromStartTime(long startTimeMilli) {
		long now = System.currentTimeMillis();
		return getMinutesLeftToGo(startTimeMilli, now);
	}
	public float getMinutesLeftToGo(long startTimeMilli, long timeNowMilli) {
		long timeLeftMilli = getMilliLeftToGo(startTimeMilli, timeNowMilli);
		// Converts to float minutes, so 90,000 ms left gives 1.5.
		return timeLeftMilli / 60000.0f;
	}
	public long getMinutes() {
		long minutes = 0;
		// AtTime collapses to minutes since local midnight, which drops the date.
		if (isAtTime()) {   // convert time to minutes
			Time t = new Time();
			t.set(mValue);
			minutes = t.hour * 60 + t.minute; 
		}
		else minutes = mValue;
		return minutes; 
	}
	public String getText(boolean doShort, boolean prefer24Hour) {
		// Only a Duration is shown as a length; EndTime and AtTime are shown as clock times.
		if (this.mType == DurationType.Duration) {
			if (doShort) return Duration.DurationToShortText((int)mValue);
			return Duration.DurationToLongText((int)mValue);
		}
		return Duration.TimeToText(getHour(),getMinute(), prefer24Hour);
	}
	
	// return the time that this event is scheduled to occur,
	// relative to the reference time to start from.
	// This may be tomorrow.
	public long getTime(long refTimeMilli) {
		if (isDuration()) return refTimeMilli + mValue * MINUTE;
		if (isAtTime()) return mValue;
		// For an EndTime, candidates are built on the reference day and one day on either side,
		// and the nearest is picked. So 23:30 against a reference of 00:10 resolves to yesterday's
		// 23:30, 40 minutes away.
		Time timeRef = new Time();
		timeRef.set(refTimeMilli);
		Time timeSameDay = new Time(timeRef);		// hours and minutes set below
		timeSameDay.hour = getHour();
		timeSameDay.minute = getMinute();
		Time timeYesterday = new Time(timeSameDay);	// one day ago, ie, this happened yesterday
		timeYesterday.hour -= 24;
		timeYesterday.normalize(false);
		Time timeTomorrow = new Time(timeSameDay); // this will happen tomorrow
		timeTomorrow.hour += 24;
		timeTomorrow.normalize(false);
		// now, see which of the three times is closest to the time reference point.
		long refPoint = timeRef.toMillis(false);
		long timeSameDayMilli = timeSameDay.toMillis(false);
		long timeYesterdayMilli = timeYesterday.toMillis(false);
		long timeTomorrowMilli = timeTomorrow.toMillis(false);
		
		// absolute value sloppy method
		long timeSameDayDiff = Math.abs(timeSameDayMilli - refPoint);
		long timeYesterdayDiff = Math.abs(timeYesterdayMilli - refPoint);
		long timeTomorrowDiff = Math.abs(timeTomorrowMilli - refPoint);
		long timeSelect = timeSameDayMilli;
		long timeDiff = timeSameDayDiff;
		// On a tie the earlier pick is kept, because only a strictly smaller difference replaces
		// it.
		if (timeYesterdayDiff < timeDiff) {
			timeDiff = timeYesterdayDiff;
			timeSelect = timeYesterdayMilli;
		}
		if (timeTomorrowDiff < timeDiff) {
			timeSelect = timeTomorrowMilli;
		}
		return timeSelect;   
	}
	
	public DurationType getType() {return mType;}
	public long getValue() {return mValue;}
	
	/**
	 * Steps act on mValue in minutes whatever the type, and additions clamp at 1440.
	 */
	public void hoursAdd1() {mValue += 60; if (mValue > DURATION_MINUTE_LIMIT) mValue = DURATION_MINUTE_LIMIT; }
	public void hoursAdd2() {mValue += 120; if (mValue > DURATION_MINUTE_LIMIT) mValue = DURATION_MINUTE_LIMIT; }  
	public void hoursSub1() {mValue -= 60; if (mValue < 0) mValue = 60;}
	public void hoursSub2() {mValue -= 120; if (mValue < 0) mValue = 60;}

	public boolean isAtTime() {
		return mType == DurationType.AtTime;
	}
	public boolean isDuration() {
		return mType == DurationType.Duration;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public boolean isEndTime() {
		return mType == DurationType.EndTime;
	}
	/**
	 * An EndTime is compared only with today's occurrence and never rolls to tomorrow, so a time
	 * earlier today reads as past.
	 */
	public boolean isInFuture() {
		if (this.isDuration()) return true;
		long curTime = System.currentTimeMillis();
		if (isAtTime()) return getValue() > curTime;
		Time timeRef = new Time();
		timeRef.set(curTime);
		Time timeSameDay = new Time(timeRef);		// hours and minutes set below
		timeSameDay.hour = getHour();
		timeSameDay.minute = getMinute();
		return timeSameDay.after(timeRef);  // just compare to ref
	}
	/**
	 * Makes the same nearest-of-three-days choice as getTime, then compares that pick with now, so
	 * an EndTime one hour ago picks today and returns false.
	 */
	public boolean isInFutureOld() {
		if (this.isDuration()) return true;
		long curTime = System.currentTimeMillis();
		if (isAtTime()) return getValue() > curTime;
		Time timeRef = new Time();
		timeRef.set(curTime);
		Time timeSameDay = new Time(timeRef);		// hours and minutes set below
		timeSameDay.hour = getHour();
		timeSameDay.minute = getMinute();
		Time timeYesterday = new Time(timeSameDay);	// one day ago, ie, this happened yesterday
		timeYesterday.hour -= 24;
		timeYesterday.normalize(false);
		Time timeTomorrow = new Time(timeSameDay); // this will happen tomorrow
		timeTomorrow.hour += 24;
		timeTomorrow.normalize(false);
		
		// now, see which of the three times is closest to the time reference point.
		long refPoint = timeRef.toMillis(false);
		long timeSameDayMilli = timeSameDay.toMillis(false);
		long timeYesterdayMilli = timeYesterday.toMillis(false);
		long timeTomorrowMilli = timeTomorrow.toMillis(false);
		
		// absolute value sloppy method
		long timeSameDayDiff = Math.abs(timeSameDayMilli - refPoint);
		long timeYesterdayDiff = Math.abs(timeYesterdayMilli - refPoint);
		long timeTomorrowDiff = Math.abs(timeTomorrowMilli - refPoint);
		long timeSelect = timeSameDayMilli;
		long timeDiff = timeSameDayDiff;
		if (timeYesterdayDiff < timeDiff) {
			timeDiff = timeYesterdayDiff;
			timeSelect = timeYesterdayMilli;
		}
		if (timeTomorrowDiff < timeDiff) {
			timeSelect = timeTomorrowMilli;
		}
		return timeSelect > curTime;
	}
	public boolean isNextDay() {
		return getHour() > 24;
	}
	public void minutesAdd1() {mValue ++; if (mValue > DURATION_MINUTE_LIMIT) mValue = DURATION_MINUTE_LIMIT;}
	public void minutesAdd2() {mValue += 10; if (mValue > DURATION_MINUTE_LIMIT) mValue = DURATION_MINUTE_LIMIT;}
	public void minutesSub1() {mValue--; if (mValue < 0) mValue = 1;}
	public void minutesSub2() {mValue -= 10; if (mValue < 0) mValue = 1;}
	
	// round the time to nearest resolution minutes
	public void round(int resolution) {
		// Rounds only the minute-of-hour part and applies the change as a delta, so going up from
		// minute 53 to 60 carries into the next hour.
		int mins = getMinute();
		int off = mins % resolution;
		int boundLo = mins - off;
		int boundHi = boundLo + resolution;
		
		int newMins;
		// Ties round up: with a resolution of 10, minute 5 goes to 10, and with 15, minute 37 goes
		// to 30 while 38 goes to 45. A resolution of zero throws ArithmeticException at the %
		// above.
		if (mins - boundLo < boundHi - mins) newMins = boundLo;
		else newMins = boundHi;
		int addMins = newMins - mins;
		if (isAtTime()) mValue += MINUTE*addMins;
		else mValue += addMins;
	}
	
	
	/**
	 * Copies the type, value and enabled flag, but leaves the id.
	 */
	public void set(Duration copy) {
		this.mValue = copy.mValue;
		this.mEnabled = copy.mEnabled;
		this.mType = copy.mType;	
	}
	public Duration setAtTime(long time) {
		this.mType = DurationType.AtTime;
		this.mValue = time;
		return this;
	}
	public Duration setAtTime(Time time) {
		this.mType = DurationType.AtTime;
		this.mValue = time.toMillis(false);
		return this;
	}
	// set time to the nearest time that is beyond curTime.
	// if this is a time in the past, move the time to the next
	// interval if within 12 hours, else just make it "defaultMinutes" from now.
	// A Duration is left unchanged.
	public boolean setBeyond(long curTime, int defaultMinutes) {
		if (isDuration()) return false;
		Time timeNow = new Time();
		timeNow.set(curTime);
		if (this.isEndTime()) {
			Time now = new Time();
			now.set(curTime);
			Time ref = new Time();
			ref.set(now);
			ref.hour = this.getHour();
			ref.minute = this.getMinute();
			ref.normalize(false);
			// If today's occurrence is still ahead, it becomes an AtTime at that instant.
			if (ref.after(now)) { 
				setAtTime(ref.toMillis(false));
				return true;
			}
			ref.hour += 24;
			ref.normalize(false);
			long chkMilli;
			chkMilli = ref.toMillis(false);
			// Integer division by 3,600,000 floors to whole hours, so tomorrow's occurrence is
			// accepted when it is under 12 hours away; 11h59m counts as 11.
			if ( (chkMilli - curTime)/(SECOND*3600) < 12) {
				setAtTime(ref.toMillis(false));
				return true;
			}
		}						
		else if (getValue() > curTime) return false;	// general case, the time is right
		else {
			Time now = new Time();
			now.set(curTime);
			Time ref = new Time();
			ref.set(getValue());
			// A past AtTime keeps its clock time but moves to today's date; it is used only if
			// that is after now and under 12 hours ahead.
			Time chk = new Time(now);
			chk.hour = ref.hour;
			chk.minute = ref.minute;
			chk.normalize(false);
			if (chk.after(now)) {
				long chkMilli;
				chkMilli = chk.toMillis(false);
				if ( (chkMilli - curTime)/(SECOND*3600) < 12) {
					setAtTime(chkMilli);
					return true;
				}
			}
		}
		// otherwise, just set to N min from now
		setDuration(0,defaultMinutes);
		return true;
	}
	// push to the next occurrence of this hour and minute after curTime
	public boolean setBeyond(long curTime) {
		// Unlike the two-argument form, this always ends as an AtTime on today's or tomorrow's
		// occurrence, with no 12-hour limit; it returns false only for a Duration.
		if (isDuration()) return false;
		Time timeNow = new Time();
		timeNow.set(curTime);
		Time now = new Time();
		now.set(curTime);
		Time ref = new Time();
		ref.set(now);
		ref.hour = this.getHour();
		ref.minute = this.getMinute();
		ref.normalize(false);
		// An occurrence equal to now also moves to tomorrow, because after() is strict.
		if (!ref.after(now)) ref.hour += 24;
		ref.normalize(false);
		setAtTime(ref.toMillis(false));
		return true;
	}
	public Duration setDuration(int hour, int minute) {
		mType = DurationType.Duration;
		mValue = 60*hour + minute; 
		return this;
	}
	public void setEnabled() {
		mEnabled = true;
	}
	public void setEnabled(boolean flag) {
		if (flag) setEnabled();
		else clearEnabled();
	}
	public Duration setEndTime(double hours) {
		mType = DurationType.EndTime;
		// Truncates to whole minutes, so 7.51 hours gives 450.
		mValue = (int) (60.0 * hours);
		return this;
	}
	public Duration setEndTime(int hour, int minute) {
		mType = DurationType.EndTime;
		mValue = 60*hour + minute;
		return this;
	}
	public void setId(int id) {_id = id;}
	public boolean setInFuture() {return setBeyond(System.currentTimeMillis());}
	public boolean setToDefaultIfInPast(int defaultMinutes) {
		// Relies on isInFuture, so an EndTime earlier today is also replaced by a Duration of
		// defaultMinutes.
		if (!isInFuture()) {
			setDuration(0,defaultMinutes);
			return true;
		}
		return false;
	}
	public void setTimeToNow() {
		setAtTime(System.currentTimeMillis());
	}
	public void setType(DurationType type) throws Exception {
		// Converting to EndTime keeps the clock hour and minute (the local time of day for
		// AtTime), and a Duration source throws. Any other change relabels mType and keeps mValue
		// with no unit conversion.
		if (type != mType) {  // gotta do some conversion
			if (type == DurationType.EndTime) {
				if (mType == DurationType.Duration) throw(new Exception("Cannot convert from Duration to End-Time"));
				setEndTime(getHour(),getMinute());
			}
			else mType = type;
		}
	}
	public void setType(int type) {
		// Expects an ordinal as produced by DurationType.ordinal(); unknown numbers become Unset.
		mType = DurationType.valueOf(type);
	}
	public void setValue(int value) {
		mValue = value;
	}
	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		// An AtTime prints as a month, day and 12-hour time in the default locale. Other types
		// print the stored minutes as hours:minutes, so 125 gives 2:05, and only a Duration gets "
		// hours" appended.
		if (mType == DurationType.AtTime) {
    	    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, hh:mm:ss aa");
    	    sbuf.append(formatter.format(getValue()));
		}
		else {
			sbuf.append(getHour());
			sbuf.append(":");
			if (getMinute() < 10) sbuf.append("0");
			sbuf.append(getMinute());
			if (mType == DurationType.Duration) sbuf.append(" hours");
		}
		return sbuf.toString();
	}
	public String toString(boolean mode24Hour) {
		return Duration.TimeToText(getHour(), getMinute(), mode24Hour);
	}
	
	public static String DurationToLongText(int minutes_duration) {
		StringBuffer sbuf = new StringBuffer();
		
		// With the default labels, 0 or less gives "0 minutes", 1 gives "one minute", 45 gives "45
		// minutes", 60 gives "1:00 hour" and 125 gives "2:05 hours".
		if (minutes_duration <= 0) {
			sbuf.append("0 ");
			sbuf.append(mTextMinutes);
		}
		else if (minutes_duration == 1) sbuf.append(mTextOneMinute);
		else if (minutes_duration < 60) {
			sbuf.append(minutes_duration);			
			sbuf.append(" ");
			sbuf.append(mTextMinutes);
		}
		else {
			int hours = minutes_duration / 60;
			int minutes = minutes_duration % 60;
			
			sbuf.append(hours);
			sbuf.append(":");
			if (minutes < 10) sbuf.append("0");
			sbuf.append(minutes);
			sbuf.append(" ");
			
			if (hours > 1) sbuf.append(mTextHours);
			else sbuf.append(mTextHour);
		}
		return sbuf.toString();
	}
	public static String DurationToShortText(int minutes_duration) {
		StringBuffer sbuf = new StringBuffer();
		// With the default labels, 45 gives "45 min", 60 gives "1 hour", 120 gives "2 hours" and
		// 125 gives "02:05"; negative input also takes this first branch.
		if (minutes_duration < 60) {
			sbuf.append(minutes_duration);
			sbuf.append(" ");
			sbuf.append(mAbbrMin);
		}
		else {
			int hours = minutes_duration / 60;
			int minutes = minutes_duration % 60;
			if (minutes == 0) {
				sbuf.append(hours);
				sbuf.append(" ");
				if (hours == 1) sbuf.append(mTextHour);
				else sbuf.append(mTextHours);
			}
			else {
				if (hours < 10) sbuf.append("0");
				sbuf.append(hours);
				sbuf.append(":");
				if (minutes < 10) sbuf.append("0");
				sbuf.append(minutes);
			}
		}
		return sbuf.toString();
	}
	
	public static String TimeToText(int hours, int minutes, boolean is24hour) {
		Time t = new Time();
		// Carry extra minutes into hours, then wrap hours above 24. Exactly 24 is kept as 24:00 in
		// 24-hour mode; in 12-hour mode it wraps to 0, so midnight reads as AM.
		if (minutes >= 60) {
			hours += minutes / 60;
			minutes = minutes % 60;
		}
		while (hours > 24 || (hours == 24 && !is24hour)) hours -= 24;
		t.hour = hours;
		t.minute = minutes;
		String time;
		if (is24hour) time = t.format("%H:%M");
		else time = t.format("%I:%M %p");
		// Drops one leading zero, so "09:05" becomes "9:05" and "07:30 AM" becomes "7:30 AM".
		if (time.startsWith("0")) time = time.substring(1);
		return time;
	}
}

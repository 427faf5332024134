/*
 * Keeps a sliding window of calendar periods for statistics views: seven days, eight weeks, twelve
 * months or seven years, ending with the period that holds mEndtime. The setPeriode and navigation
 * methods move mEndtime, then calcStartAndEndTime snaps it to its period end, derives mStarttime,
 * fills mBounds and notifies the callback. Every method uses mCalendar as scratch, so its state
 * between calls means nothing. Until the first such call, mStarttime is zero and mBounds is null.
 */
package com.mivatec.fragments.statistics;

import android.content.Context;

import com.mivatec.global_utils.Swatch;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimePeriodePicker_Adapter {

	private static final String TAG = TimePeriodePicker_Adapter.class.getSimpleName();

	private Periode mPeriode      = Periode.DAY;
	/**
	 * Uses the default zone and locale; the locale sets the first day of the week for WEEK
	 * windows.
	 */
	private Calendar mCalendar    = GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

	private long mStarttime;
	private long mEndtime         = Swatch.getInstance().currentTimeMillis();
	/**
	 * Ascending edges: index 0 is mStarttime, the last index is mEndtime, and each other entry is
	 * the last millisecond of a period, so each neighbouring pair spans one period.
	 */
	private long []mBounds;
	
	private ICallback mCallback;
	
	public interface ICallback {
		public void onChanged();
	}

	public TimePeriodePicker_Adapter(final Context context) {
	}
	
	public void setCallback(ICallback callback) {
		mCallback = callback;
	}

	public void setPeriode(final Periode periode) {
		mPeriode = periode;
		calcStartAndEndTime();
	}

	/**
	 * Any value other than 0 to 3 keeps the current period but still recomputes and notifies.
	 */
	public void setPeriode(final int periode) {
		switch (periode) {
		case 0:
			mPeriode = Periode.DAY;
			break;
		case 1:
			mPeriode = Periode.WEEK;
			break;
		case 2:
			mPeriode = Periode.MONTH;
			break;
		case 3:
			mPeriode = Periode.YEAR;
			break;
		}

		calcStartAndEndTime();
	}

	public Periode getPeriode() {
		return mPeriode;
	}

	/**
	 * Stored as given; it is snapped and the range rebuilt only at the next setPeriode or
	 * navigation call.
	 */
	public void setEndtime(final long endtime) {
		mEndtime = endtime;
	}

	public long getStarttime() {
		return mStarttime;
	}

	public long getEndtime() {
		return mEndtime;
	}
	
	public long[] getBoundArray() {
		return mBounds;
	}

	public void onLeft() {

		mCalendar.setTimeInMillis(mEndtime);
		
		switch (mPeriode) {

		case DAY:
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			break;
		case WEEK:
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		case MONTH:
			mCalendar.add(Calendar.MONTH, -1);
			break;
		case YEAR:
			mCalendar.add(Calendar.YEAR, -1);
			break;
		}

		mEndtime = mCalendar.getTimeInMillis();
		calcStartAndEndTime();
	}

	public void onNow() {
		
		mCalendar.setTimeInMillis(Swatch.getInstance().currentTimeMillis());
		mEndtime = mCalendar.getTimeInMillis();
		calcStartAndEndTime();
	}

	/**
	 * Shifts by one period fewer than the window holds (6 days, 7 weeks, 11 months, 6 years), so
	 * the oldest period of the window becomes the newest; onRightRight mirrors this.
	 */
	public void onLeftLeft() {

		mCalendar.setTimeInMillis(mEndtime);
		
		switch (mPeriode) {

		case DAY:
			mCalendar.add(Calendar.DAY_OF_YEAR, -6);
			break;
		case WEEK:
			mCalendar.add(Calendar.WEEK_OF_YEAR, -7);
			break;
		case MONTH:
			mCalendar.add(Calendar.MONTH, -11);
			break;
		case YEAR:
			mCalendar.add(Calendar.YEAR, -6);
			break;
		}

		mEndtime = mCalendar.getTimeInMillis();
		calcStartAndEndTime();
	}

	public void onRight() {
		
		mCalendar.setTimeInMillis(mEndtime);
		
		switch (mPeriode) {

		case DAY:
			mCalendar.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case WEEK:
			mCalendar.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case MONTH:
			mCalendar.add(Calendar.MONTH, 1);
			break;
		case YEAR:
			mCalendar.add(Calendar.YEAR, 1);
			break;
		}

		mEndtime = mCalendar.getTimeInMillis();
		calcStartAndEndTime();
	}

	public void onRightRight() {
		
		mCalendar.setTimeInMillis(mEndtime);
		
		switch (mPeriode) {

		case DAY:
			mCalendar.add(Calendar.DAY_OF_YEAR, 6);
			break;
		case WEEK:
			mCalendar.add(Calendar.WEEK_OF_YEAR, 7);
			break;
		case MONTH:
			mCalendar.add(Calendar.MONTH, 11);
			break;
		case YEAR:
			mCalendar.add(Calendar.YEAR, 6);
			break;
		}

		mEndtime = mCalendar.getTimeInMillis();
		calcStartAndEndTime();
	}

	/**
	 * Snaps mEndtime to the last millisecond of its period, sets mStarttime to the first
	 * millisecond of the window, rebuilds mBounds and then calls the callback if one is set.
	 */
	private void calcStartAndEndTime() {

		int last;

		mCalendar.setTimeInMillis(mEndtime);
		mCalendar.set(Calendar.HOUR_OF_DAY, 23);
		mCalendar.set(Calendar.MINUTE, 59);
		mCalendar.set(Calendar.SECOND, 59);
		mCalendar.set(Calendar.MILLISECOND, 999);
		
		switch (mPeriode) {

		case DAY:
			break;
		case WEEK:
			// Moves to the locale's first day of this week, then six days on to its last day,
			// keeping 23:59:59.999.
			mCalendar.set(Calendar.DAY_OF_WEEK, mCalendar.getFirstDayOfWeek());
			mCalendar.add(Calendar.DATE, 6);
			break;
		case MONTH:
			last = mCalendar.getActualMaximum(Calendar.DATE);
			mCalendar.set(Calendar.DATE, last);
			break;
		case YEAR:
			last = mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			mCalendar.set(Calendar.DAY_OF_YEAR, last);
			break;
		}
		
		mEndtime = mCalendar.getTimeInMillis();

		// Steps back by the window length; after midnight and the added day below, this lands on
		// the window's first day. For DAY: 10 March 23:59:59.999 minus 7 days is 3 March, giving a
		// start of 4 March 00:00.
		switch (mPeriode) {

		case DAY:
			mCalendar.add(Calendar.DAY_OF_YEAR, -7);
			break;
		case WEEK:
			mCalendar.add(Calendar.WEEK_OF_YEAR, -8);
			break;
		case MONTH:
			// Setting the actual maximum after the year step handles months of unequal length,
			// such as February in leap years, so the added day yields the first of the month
			// eleven months back.
			mCalendar.add(Calendar.YEAR, -1);
			last = mCalendar.getActualMaximum(Calendar.DATE);
			mCalendar.set(Calendar.DATE, last);
			break;
		case YEAR:
			mCalendar.add(Calendar.YEAR, -7);
			break;
		}
		
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);

		mCalendar.add(Calendar.DAY_OF_YEAR, 1);
		mStarttime = mCalendar.getTimeInMillis();

		mCalendar.setTimeInMillis(mEndtime);
			
		switch (mPeriode) {
		case DAY:
			// For DAY the last six subtractions give bounds[6] down to bounds[1], the end of the
			// first day, which starts at bounds[0].
			mBounds = new long[8];
			mBounds[7] = mEndtime;
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[6] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[5] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[4] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[3] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[2] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DAY_OF_YEAR, -1);
			mBounds[1] = mCalendar.getTimeInMillis();
			mBounds[0] = mStarttime;
			break;
		case WEEK:
			mBounds = new long[9];
			mBounds[8] = mEndtime;
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[7] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[6] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[5] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[4] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[3] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[2] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			mBounds[1] = mCalendar.getTimeInMillis();
			mBounds[0] = mStarttime;
			break;
		case MONTH:
			mBounds = new long[13];
			mBounds[12] = mEndtime;
			// Subtracting the day of month lands on the last day of the previous month at the same
			// time of day.
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[11] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[10] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[9] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[8] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[7] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[6] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[5] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[4] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[3] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[2] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.DATE, -mCalendar.get(Calendar.DATE));
			mBounds[1] = mCalendar.getTimeInMillis();
			mBounds[0] = mStarttime;
			break;
		case YEAR:
			mBounds = new long[8];
			mBounds[7] = mEndtime;
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[6] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[5] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[4] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[3] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[2] = mCalendar.getTimeInMillis();
			mCalendar.add(Calendar.YEAR, -1);
			mBounds[1] = mCalendar.getTimeInMillis();
			mBounds[0] = mStarttime;
			break;
		}
				
		if(mCallback != null) {
			mCallback.onChanged();
		}
	}
}

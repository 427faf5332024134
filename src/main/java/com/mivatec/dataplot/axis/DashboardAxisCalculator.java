/*
 * Builds five timestamp tick values and four short-date labels for a dashboard time axis around
 * the period that contains time_max. calculateAxis snaps a calendar to the start of the current
 * week, month or quarter at 12:00, steps back three periods, then walks forward one period at a
 * time. The values therefore run from three periods before that start to one period after it. Each
 * call clears and rebuilds both lists, and the getters return those lists directly.
 */
package com.mivatec.dataplot.axis;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DashboardAxisCalculator {
	private static final String TAG = DashboardAxisCalculator.class.getName();

	private ArrayList<Float> mAxisvalues = new ArrayList<Float>();
	private DashboardTimeAxis mDashboardTimeAxis = DashboardTimeAxis.MONTH;
	private ArrayList<String> mAxislables = new ArrayList<String>();

	public enum DashboardTimeAxis {
		YEAR, HALFYEAR, MONTH;
	}

	/**
	 * Always returns true. For example, a YEAR axis with time_max in August snaps to 1 July,
	 * giving values 1 Oct of the previous year, 1 Jan, 1 Apr, 1 Jul and 1 Oct.
	 */
	public boolean calculateAxis(long time_max, DashboardTimeAxis timeAxis) {

		mDashboardTimeAxis = timeAxis;
		mAxisvalues.clear();
		mAxislables.clear();

		Calendar calKeyDate = getCalendarForTimestamp(time_max);

		// the last axis value gets no label
		switch (mDashboardTimeAxis) {
		case MONTH:
			setToStartOf(calKeyDate, mDashboardTimeAxis);
			// If the snapped week start is W, the values become W-3, W-2, W-1, W and W+1 weeks.
			calKeyDate.add(Calendar.WEEK_OF_YEAR, -3);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			for (int i = 0; i < 3; i++) {
				calKeyDate.add(Calendar.WEEK_OF_YEAR, 1);
				mAxisvalues.add((float) calKeyDate.getTimeInMillis());
				mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			}
			calKeyDate.add(Calendar.WEEK_OF_YEAR, 1);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			break;
		case HALFYEAR:
			setToStartOf(calKeyDate, mDashboardTimeAxis);
			// Values are month starts from three months back up to the start of the next month.
			calKeyDate.add(Calendar.MONTH, -3);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			for (int i = 0; i < 3; i++) {
				calKeyDate.add(Calendar.MONTH, 1);
				mAxisvalues.add((float) calKeyDate.getTimeInMillis());
				mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			}
			calKeyDate.add(Calendar.MONTH, 1);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			break;
		case YEAR:
			setToStartOf(calKeyDate, mDashboardTimeAxis);
			calKeyDate.add(Calendar.MONTH, -9);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			for (int i = 0; i < 3; i++) {
				calKeyDate.add(Calendar.MONTH, 3);
				mAxisvalues.add((float) calKeyDate.getTimeInMillis());
				mAxislables.add(getLabel(calKeyDate, mDashboardTimeAxis));
			}
			calKeyDate.add(Calendar.MONTH, 3);
			mAxisvalues.add((float) calKeyDate.getTimeInMillis());
			break;
		}

		return true;
	}

	public ArrayList<Float> getAxisValues() {
		return mAxisvalues;
	}

	public ArrayList<String> getAxisLables() {
		return mAxislables;
	}

	private String getLabel(Calendar calFirstTrackpoint, DashboardTimeAxis dashboardTimeAxis) {
		DateFormat df;
		// Every branch, including MONTH falling through to HALFYEAR, yields the default locale's
		// short date format.
		switch (dashboardTimeAxis) {
		case YEAR:
			df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			break;
		case MONTH:

		case HALFYEAR:
			df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			break;

		default:
			df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		}

		return df.format(calFirstTrackpoint.getTime());
	}

	/** Moves the calendar to the start of the week, month or quarter, depending on the time axis. */
	private Date setToStartOf(Calendar cal, DashboardTimeAxis timeAxis) {

		switch (timeAxis) {
		case MONTH:
			// Moves to the locale's first day of the week within the calendar's current week.
			int dayOfWeek = cal.getFirstDayOfWeek();
			cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			setTimeToStartOfDay(cal);
			return cal.getTime();
		case HALFYEAR:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			setTimeToStartOfDay(cal);
			return cal.getTime();
		case YEAR:
			int month = cal.get(Calendar.MONTH);
			// Integer division gives the 0-based quarter; for example, month 7 (August) gives 2,
			// which sets month 6 (July).
			int quarter = month / 3;
			cal.set(Calendar.MONTH, quarter * 3);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			setTimeToStartOfDay(cal);
			return cal.getTime();
		}
		return null;
	}

	private static Calendar getCalendarForTimestamp(long dateOfFirstTP) {
		// Uses the default time zone and locale, which also decide the first day of the week used
		// by setToStartOf.
		Calendar instance = GregorianCalendar.getInstance();
		instance.setTimeInMillis(dateOfFirstTP);
		return instance;
	}

	private static void setTimeToStartOfDay(Calendar cal) {
		// Sets the time of day to 12:00:00.000 rather than midnight.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

}

/*
 * Holds the chart's time window as an end time, a start time and the interval boundaries between
 * them, for period types 0 to 3, which step by days, weeks, months and years. Callers set endTime
 * or periodType and then call updateRange. It snaps endTime to the end of its period, derives
 * startTime, rebuilds periodBounds and pushes the new range to the owning ReportsFragment. The
 * calendar field is shared with that fragment, which moves it to step endTime; updateRange first
 * resets the calendar from endTime, so its earlier state does not matter.
 */
package app.chart.type;

import app.prefs2.TimeSource;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimePeriodPicker 
{
	/**
	 * owner that is refreshed after each range update
	 */
	public interface PeriodChangeListener 
	{
	}
	

	public long startTime; // milliseconds
	/**
	 * Ascending instants from startTime to endTime, where each pair of neighbours bounds one chart
	 * interval; the field is null until the first updateRange.
	 */
	public long[] periodBounds;
	public PeriodChangeListener listener;
	public int periodType = 0;
	public final Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
	public long endTime = TimeSource.getInstance2().now(); // milliseconds
	
	/**
	 * recomputes start, end and bounds of the current period
	 * and refreshes the listening fragment
	 */
	public void updateRange()
	{

		// Moves endTime to the last millisecond of its day, then to the last day of its month, its
		// year or its week.
		this.calendar.setTimeInMillis(endTime);
		
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);			
		
		switch(periodType)
		{
		case 2: 
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		break;
		
		case 3:
			calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
		break;
		
		case 1: 
			// Moves to the week's first day under the default locale, then six days on to the
			// week's last day.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			calendar.add(Calendar.DAY_OF_WEEK, 6);
		break;
		}
		
		endTime = calendar.getTimeInMillis();
		
		// Steps back so that, after the midnight reset and the added day below, the start is the
		// first day of a window of 7 years, 12 months, 8 weeks or 7 days that includes the end
		// period.
		switch(periodType)
		{
		case 3: 
			calendar.add(Calendar.YEAR, -7);
		break;
			
		case 2: 
			calendar.add(Calendar.YEAR, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		break;
		
		case 1: 
			calendar.add(Calendar.WEEK_OF_YEAR, -8);
		break;
		
		case 0: 
			calendar.add(Calendar.DAY_OF_YEAR, -7);
		break;
		}
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		
		
		this.startTime = calendar.getTimeInMillis();
		// Returns the calendar to endTime so that the inner bounds can be stepped backwards from
		// it.
		calendar.setTimeInMillis(endTime);
		
		long[] bounds = periodBounds;
		
	
		switch(periodType)
		{
		case 2: 
			// Month view uses 13 bounds for 12 intervals. Each inner bound is snapped again to the
			// month's last day because stepping back clamps the day: from the 30th of a 30-day
			// month it lands on the 30th of a 31-day month, and is moved to the 31st.
			bounds = new long[12 + 1];
			bounds[12] = endTime;

			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[11] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[10] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[9] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[8] = calendar.getTimeInMillis();
			
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[7] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[6] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[5] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[4] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[3] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[2] = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			bounds[1] = calendar.getTimeInMillis();
			
			bounds[0] = startTime;


		break;
		
		case 1: 

			// Week view uses 9 bounds for 8 intervals; each inner bound is the last millisecond of
			// an earlier week.
			bounds = new long[9];
			bounds[8] = endTime;
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[7] = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[6] = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[5] = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[4] = calendar.getTimeInMillis();
			
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[3] = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[2] = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			bounds[1] = calendar.getTimeInMillis();
			
			bounds[0] = startTime;

		break;

		case 0: 
			// Day view uses 8 bounds for 7 one-day intervals.
			bounds = new long[8];
			bounds[7] = endTime;
			
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[6] = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[5] = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[4] = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[3] = calendar.getTimeInMillis();
			
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[2] = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			bounds[1] = calendar.getTimeInMillis();
			
			bounds[0] = startTime;
		break;
		
		case 3: 
			
			// Year view uses 8 bounds for 7 intervals, with inner bounds at the last millisecond
			// of earlier years.
			bounds = new long[8];
			bounds[7] = endTime;
			
			calendar.add(Calendar.YEAR, -1);
			bounds[6] = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, -1);
			bounds[5] = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, -1);
			bounds[4] = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, -1);
			bounds[3] = calendar.getTimeInMillis();
			
			calendar.add(Calendar.YEAR, -1);
			bounds[2] = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, -1);
			bounds[1] = calendar.getTimeInMillis();
			
			bounds[0] = startTime;
			
		break;
		}
		
		// For a periodType outside 0 to 3, no case runs and the previous array is kept.
		periodBounds = bounds;
			
		if(listener != null)
		{
			// The labels and the reload happen only while the fragment is resumed; updates made
			// before that just store the range.
			ReportsFragment r = (ReportsFragment)listener;
			if(r.isResumed()){
				TimePeriodPicker picker = r.periodPicker;
				long start = picker.startTime;
				long end = picker.endTime;
				
				if(r.startLabel != null)
					r.startLabel.setText(r.formatter.formatDate(3, start));
				
				if(r.endLabel != null)
					r.endLabel.setText(r.formatter.formatDate(3, end));
				
				r.loadSegments(r.periodPicker.periodBounds, r.fieldSelector.getSelectedTypeId(), 
						r.sportFilter.getSelectedSports(), 
						r.periodPicker.periodType);
			}
		}
	}
}

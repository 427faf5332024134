/*
 * Keeps a sliding statistics window made of a fixed count of day, week, month or year units, and
 * moves it through time. Every change of unit or position updates mEndtime and then runs
 * calcStartAndEndTime. That method snaps the end to the last millisecond of its unit, derives the
 * window start and the boundary of each unit in mBounds, then notifies the registered callback.
 * One Calendar is shared as scratch space, but each method reloads it from a time value before
 * use, so earlier state never carries over. Callers read the results through the getters once
 * onChanged fires.
 */
package com.mivatec.fragments.reports.statistics;

import android.content.Context;

import com.mivatec.global_utils.Swatch;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimePeriodePicker_Adapter
{
    private static final String TAG = "TimePeriodePicker_Adapter";

    /**
     * Notified at the end of every recompute, after start, end and bounds have all been updated.
     */
    public interface ICallback
    {
       void onChanged();
    }

    /**
     * May stay null, in which case calcStartAndEndTime skips the notification.
     */
    private ICallback mCallback;

    private Periode mPeriode = Periode.DAY;
    /**
     * Scratch calendar in the device's default zone and locale; the locale decides which day
     * starts the week in week windows.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
    /**
     * Zero until the first recompute, and mBounds stays null until then, so the getters return
     * these values before setPeriode, onNow or a navigation method has run.
     */
    private long mStarttime;
    /**
     * Any instant inside the newest unit; after a recompute it is the last millisecond
     * (23:59:59.999) of that unit.
     */
    private long mEndtime = Swatch.getInstance().currentTimeMillis();
    /**
     * Ascending boundaries: index 0 is the window start and each later entry is the last
     * millisecond of one unit, so a window of n units has n+1 entries.
     */
    private long[] mBounds;


    public TimePeriodePicker_Adapter(Context ctx)
    {

    }

    public void setCallback(ICallback callback)
    {
        mCallback = callback;
    }


    public void setPeriode (Periode periode)
    {
        mPeriode = periode;
        calcStartAndEndTime();
    }

    /**
     * Maps selector position 0 to 3 onto DAY, WEEK, MONTH, YEAR; any other index keeps the current
     * unit but still recomputes and notifies.
     */
    public void setPeriode (int index)
    {
        switch (index)
        {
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

    public Periode getPeriode ()
    {
        return mPeriode;
    }

    /**
     * Stores only positive values and neither recomputes nor notifies, so start time and bounds
     * keep their old values until setPeriode, onNow or a navigation method runs.
     */
    public void setEndtime (long starttime)
    {
        if ( starttime > 0 )
        {
            mEndtime = starttime;
        }
    }

    public long getStarttime ()
    {
        return mStarttime;
    }

    public long getEndtime ()
    {
        return mEndtime;
    }


    public long[] getBoundArray ()
    {
        return mBounds;
    }


    /**
     * Steps the window back one unit. Calendar.add keeps the day in range, e.g. one month back
     * from 31 March lands on the last day of February, and the recompute then snaps to the end of
     * that unit.
     */
    public void onLeft()
    {
        mCalendar.setTimeInMillis(mEndtime);
        switch (mPeriode)
        {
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


    /**
     * Makes the newest unit the one that contains the current Swatch time.
     */
    public void onNow()
    {
        mCalendar.setTimeInMillis(Swatch.getInstance().currentTimeMillis());
        mEndtime = mCalendar.getTimeInMillis();
        calcStartAndEndTime();
    }

    /**
     * Steps back by one less than the window size (6 of 7 days, 7 of 8 weeks, 11 of 12 months, 6
     * of 7 years), so the oldest unit now shown becomes the newest after the jump and stays
     * visible.
     */
    public void onLeftLeft()
    {
        mCalendar.setTimeInMillis(mEndtime);
        switch (mPeriode)
        {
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

    /**
     * Mirror of onLeft; for example MONTH from 31 January moves to the last day of February.
     */
    public void onRight()
    {
        mCalendar.setTimeInMillis(mEndtime);
        switch (mPeriode)
        {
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

    /**
     * Mirror of onLeftLeft: the newest unit now shown becomes the oldest after the jump.
     */
    public void onRightRight()
    {
        mCalendar.setTimeInMillis(mEndtime);
        switch (mPeriode)
        {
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
     * Derives end, then start, then bounds from mEndtime and mPeriode; this order is required
     * because start and bounds are both counted back from the snapped end.
     */
    private void calcStartAndEndTime()
    {
        mCalendar.setTimeInMillis(mEndtime);
        // Pushing to the last millisecond of the day makes every unit end inclusive.
        mCalendar.set(Calendar.HOUR_OF_DAY, 23);
        mCalendar.set(Calendar.MINUTE, 59);
        mCalendar.set(Calendar.SECOND, 59);
        mCalendar.set(Calendar.MILLISECOND, 999);

        switch (mPeriode)
        {
            case DAY:
                break;

            case WEEK:
            {
                // Moves to the locale's first day of this week, then adds six days to reach its
                // last day; with Monday first, a Wednesday end moves to the following Sunday.
                int first = mCalendar.getFirstDayOfWeek();
                mCalendar.set(Calendar.DAY_OF_WEEK, first);
                mCalendar.add(Calendar.DAY_OF_WEEK, 6);
            }
            break;

            case MONTH:
            {
                // getActualMaximum accounts for month length and leap years, so this gives 28, 29,
                // 30 or 31.
                int last = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                mCalendar.set(Calendar.DAY_OF_MONTH, last);
            }
            break;

            case YEAR:
            {
                // Gives 365 or 366, so the end becomes 31 December.
                int last = mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                mCalendar.set(Calendar.DAY_OF_YEAR, last);
            }
            break;

        }
        mEndtime = mCalendar.getTimeInMillis();

        // Goes back one full window from the snapped end, and the midnight plus one day below then
        // lands on the window's first day. DAY example: an end of Wed 23:59:59.999 minus 7 days is
        // the previous Wed, and midnight plus one day gives Thu 00:00, seven days Thu to Wed. WEEK
        // yields 8 weeks and YEAR 7 years.
        switch (mPeriode)
        {
            case DAY:
                mCalendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case WEEK:
                mCalendar.add(Calendar.WEEK_OF_YEAR, -8);
                break;
            case MONTH:
                // After going back one year, this snaps to the last day of that month so the plus
                // one day below reaches the first of the next month: an end of 31 May gives a
                // start of 1 June the previous year, twelve months.
                mCalendar.add(Calendar.YEAR, -1);
                int last = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                mCalendar.set(Calendar.DAY_OF_MONTH, last);
                break;
            case YEAR:
                mCalendar.add(Calendar.YEAR, -7);
                break;

        }
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        // The day after the snapped day, at midnight, is the first instant of the window.
        mCalendar.add(Calendar.DAY_OF_YEAR, +1);
        mStarttime = mCalendar.getTimeInMillis();

        // Grenzen der Teilperioden errechnen
        mCalendar.setTimeInMillis(mEndtime);
        // DAY uses 8 entries for 7 days; entries 1 to 6 are day ends counted back from the end and
        // keep its 23:59:59.999 time.
        switch (mPeriode)
        {
            case DAY:
                mBounds = new long[8];
                mBounds[7] = mEndtime;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[6] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[5] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[4] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[3] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[2] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
                mBounds[1] = mCalendar.getTimeInMillis() ;
                mBounds[0] = mStarttime ;
                break;

            // WEEK uses 9 entries for 8 weeks, each one week earlier than the entry above it.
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
                // Each step must be snapped to the month's last day again because add(MONTH, -1)
                // keeps the day number only where it exists. From 31 March it lands on 28 or 29
                // February, and without re-snapping the next step would give 28 January instead of
                // 31 January.
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[11] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[10] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[9] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[8] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[7] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[6] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[5] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[4] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[3] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[2] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.MONTH, -1);
                mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mBounds[1] = mCalendar.getTimeInMillis() ;
                mBounds[0] = mStarttime ;
                break;

            // YEAR uses 8 entries for 7 years; each step keeps 31 December, since every year has
            // that day.
            case YEAR:
                mBounds = new long[8];
                mBounds[7] = mEndtime;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[6] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[5] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[4] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[3] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[2] = mCalendar.getTimeInMillis() ;
                mCalendar.add(Calendar.YEAR, -1);
                mBounds[1] = mCalendar.getTimeInMillis() ;
                mBounds[0] = mStarttime ;
                break;

        }


        // Fires only after start, end and bounds are all in place, so the listener can read any
        // getter.
        if (mCallback != null)
        {
            mCallback.onChanged();
        }

    }
}

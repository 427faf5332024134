/*
 * Supplies wall-clock time through one lazily created instance. It can pin a reference point so
 * that later readings advance with the elapsed-real-time clock rather than the adjustable system
 * clock. startSync records both clocks, and syncedTimeMillis adds the time elapsed since then to
 * the recorded wall time. releaseSync clears the pair, so readings fall back to
 * System.currentTimeMillis.
 */
package com.mivatec.global_utils;

import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Swatch {

    private final static String TAG = Swatch.class.getName();
    private static final boolean DEBUG = false;

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile Swatch mSwatch = null;

    /**
     * These fields are static and are read and written only inside synchronized instance methods
     * of the single instance.
     */
    private static long mUptime = 0;
    private static long mSynctime = 0;

    private Swatch() {
        // guard against creating a second instance
        if (mSwatch != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static Swatch getInstance() {

        // double-checked locking
        if (mSwatch == null) {
            synchronized (Swatch.class) {
                if (mSwatch == null) {
                    mSwatch = new Swatch();
                }
            }
        }
        return mSwatch;
    }

    public synchronized long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public synchronized long syncedTimeMillis() {
        // A zero sync time means not synced, which is the state that releaseSync restores.
        if (mSynctime == 0) {
            return System.currentTimeMillis(); // not synced, return current time
        } else {
            // If sync ran at wall time 1,000,000 ms when elapsed time was 5,000, then at elapsed
            // 8,000 this returns 1,003,000 even if the system clock was changed meanwhile.
            return (mSynctime + (SystemClock.elapsedRealtime() - mUptime));
        }
    }

    public synchronized void startSync() { //synchronize with current time
        mSynctime = System.currentTimeMillis();
        mUptime = SystemClock.elapsedRealtime();
    }

    public synchronized void releaseSync() { //reset to zero
        mSynctime = 0;
        mUptime = 0;
    }

    private String formatTime(long date) {

        // Uses a short date and a long time in the default locale and the formatter's default
        // zone.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault());
        Calendar cal = df.getCalendar();
        cal.setTimeInMillis(date);
        return df.format(cal.getTime());
    }


}

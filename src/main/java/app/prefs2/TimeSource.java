/*
 * Singleton clock. now returns the system wall time. markBaseline pairs the wall time with
 * elapsedRealtime, so currentAdjusted can advance from that baseline by monotonic elapsed time,
 * unaffected by later wall-clock changes. reset goes back to the plain wall time. The baseline
 * fields are static, so every instance shares them.
 */
package app.prefs2;

import android.os.SystemClock;

public final class TimeSource
{
    public static long baseWallClock;
    public static long baseElapsed;

    public static volatile TimeSource instance = null;

    /**
     * Throws if an instance already exists, so constructing it directly works only before
     * getInstance2 has run.
     */
    public TimeSource() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked creation; the volatile instance field ensures other threads see it fully
     * built.
     */
    public static TimeSource getInstance2()
    {
        if (TimeSource.instance == null)
        {
            synchronized(TimeSource.class)
            {
                if (TimeSource.instance == null)
                {
                    TimeSource.instance = new TimeSource();
                }
            }
        }

        return TimeSource.instance;
    }

    public static TimeSource getInstance()
    {
        return getInstance2();
    }

    public synchronized long now()
    {
        return System.currentTimeMillis();
    }

    public synchronized void reset() {
        baseWallClock = 0;
        baseElapsed = 0;
    }

    public synchronized void markBaseline() {
        baseWallClock = System.currentTimeMillis();
        baseElapsed = SystemClock.elapsedRealtime();
    }

    public synchronized long currentAdjusted() {
        // A zero base means no baseline is set, so the plain wall time is returned.
        if (baseWallClock == 0) {
            return System.currentTimeMillis();

        } else {
            // With a base wall time of 1,000,000, a base elapsed time of 5,000 and elapsed time
            // now 8,000, this returns 1,003,000, even if the wall clock has been changed since.
            return baseWallClock + (SystemClock.elapsedRealtime() - baseElapsed);
        }
    }
}

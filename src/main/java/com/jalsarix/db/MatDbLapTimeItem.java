/*
 * Holds one lap's distance, duration, elevation and running totals in public fields; the
 * five-argument constructor leaves distSum, speed and uncomplete at their defaults.
 */
package com.jalsarix.db;

/**
 * @brief Class for lap time item representation.
 *
 */
public class MatDbLapTimeItem
{
    public double distance;
    public double distSum;
    public double speed;
    public long duration;
    public boolean uncomplete;
    public double descent;
    public double climbing;
    public long totalduration;

    public MatDbLapTimeItem( double distance, long duration, double descent, double climbing, long totDuration )
    {
        this.distance = distance;
        this.duration = duration;
        this.descent = descent;
        this.climbing = climbing;
        this.totalduration = totDuration;
    }

    public MatDbLapTimeItem()
    {
    }

    public double getSpeed()
    {
        // Durations of 7200 or less return 0; longer ones divide distance by duration/1000, so
        // 1000 over 300000 gives about 3.33.
        if ( duration > 2 * 3600L )
            return ( distance / ( duration / 1000.0 ) );
        else
            return 0.0;
    }

}

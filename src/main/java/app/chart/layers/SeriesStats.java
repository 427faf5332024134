/*
 * Keeps a running minimum and maximum for each of six channels, plus eight SampleAggregator
 * instances and two marker lists. DataSeries.bindSeriesData copies these references into a series,
 * so later updateRange calls show up in that series' mMinValues and mMaxValues.
 */
package app.chart.layers;

import java.util.ArrayList;

import app.chart.view.LineSegment;
import app.chart.view.SampleAggregator;

public abstract class SeriesStats
{
    public final int channelCount=6;

    /**
     * Each channel starts at positive infinity so the first point replaces it.
     */
    public final double[] minValues ;

    public final double[] maxValues;

    public final SampleAggregator leftTrackerFast ;
    public final SampleAggregator leftTrackerSlow ;
    public final SampleAggregator valueTrackerFast ;
    public final SampleAggregator valueTrackerSlow ;
    public final SampleAggregator timeTrackerFast ;
    public final SampleAggregator timeTrackerSlow ;
    public final SampleAggregator scaledTrackerFast ;
    public final SampleAggregator scaledTrackerSlow ;
 
    public final ArrayList<LineSegment> markersA = new ArrayList<LineSegment>();
    public final ArrayList<LineSegment> markersB = new ArrayList<LineSegment>();

    public SeriesStats(double valueRange, long leftRange, long timeRange)
    {
        double scale2 = valueRange;

        // Each range gets an 80-bucket and a 160-bucket aggregator; the first four pass true and
        // the last four false.
        leftTrackerFast  = new SampleAggregator(0.0, leftRange, 80, true);
        leftTrackerSlow  = new SampleAggregator(0.0, leftRange, 160, true);
        valueTrackerFast = new SampleAggregator(0.0, scale2, 80, true);
        valueTrackerSlow = new SampleAggregator(0.0, scale2, 160, true);

        timeTrackerFast = new SampleAggregator(0.0, timeRange, 80, false);
        timeTrackerSlow = new SampleAggregator(0.0, timeRange, 160, false);
        scaledTrackerFast = new SampleAggregator(0.0, scale2, 80, false);
        scaledTrackerSlow = new SampleAggregator(0.0, scale2, 160, false);

        minValues = new double[channelCount];
        maxValues = new double[channelCount];

        for (int i = 0; i < channelCount; i++)
        {
            minValues[i] = Double.POSITIVE_INFINITY;
            maxValues[i] = Double.NEGATIVE_INFINITY;
        }
    }
    /**
     * point needs at least six entries. A NaN never changes a range, because both comparisons with
     * it are false.
     */
    public final void updateRange(double[] point)
    {
        for (int i = 0; i < channelCount; i++)
        {
            if (point[i]<minValues[i])
                minValues[i]=point[i];
            if (point[i]>maxValues[i])
                maxValues[i]=point[i];
        }

    }

}

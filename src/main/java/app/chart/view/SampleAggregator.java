/*
 * Thins a stream of (x, y, index) samples into {x, y, index} points in buckets by averaging
 * samples that share an x bucket of width (max - min) / bucketCount. The sums, count and
 * currentBucket describe the open bucket: addToBucket accumulates into it and closes it when x
 * passes its upper edge, and updateBucket writes the averages or appends a new point. bucketIndex
 * only grows, so samples are expected in increasing x; a smaller x lands in the open bucket. With
 * averaging on, add treats a change of index as a break.
 */
package app.chart.view;

import java.util.ArrayList;

public final class SampleAggregator {
    public final boolean averaging;
    public final ArrayList<double[]> buckets;
    public final double bucketWidth;
    public double[] currentBucket;
    public int bucketIndex;
    public int lastIndex;
    public double lastX;
    public double sumY;
    public double sumX;
    public int count;

    public SampleAggregator(final double min, final double max, final int bucketCount, final boolean averaging) {
        this.sumY = 0.0;
        this.sumX = 0.0;
        this.count = 0;
        this.buckets = new ArrayList<double[]>(bucketCount);
        // Edges are compared as bucketIndex * bucketWidth, multiples of the width counted from
        // zero; min 0, max 100 and 10 buckets put the first edge at 10.
        this.bucketWidth = (max - min) / bucketCount;
        this.bucketIndex = 1;
        this.averaging = averaging;
    }

    public final void add(final double x, final double y, final int index) {
        if (this.averaging) {
            // A new index flushes the pending sums, if any, as a point at the previous x and
            // index, then stores the new sample unaveraged as its own point; lastIndex starts at
            // 0, so a first sample with index 0 is bucketed instead.
            if (this.lastIndex != index) {
                if (this.buckets.size() == 0) {
                    this.buckets.add(new double[] { x, y, index });
                }
                else {
                    double averageY;
                    if (this.count > 0) {
                        averageY = this.sumY / this.count;
                    }
                    else {
                        averageY = 0.0;
                    }
                    if (this.count > 0) {
                        this.buckets.add(new double[] { this.lastX, averageY, this.lastIndex });
                    }
                    this.currentBucket = null;
                    this.sumY = 0.0;
                    this.sumX = 0.0;
                    this.count = 0;
                    this.buckets.add(new double[] { x, y, index });
                }
            }
            else {
                this.addToBucket(x, y, index);
            }
        }
        else {
            this.addToBucket(x, y, index);
        }
        this.lastX = x;
        this.lastIndex = index;
    }

    public final void addToBucket(final double x, final double y, final int index) {
        int steps = 0;
        boolean advanced = false;
        // Move to the bucket containing x, at most 60 buckets at a time
        while (x > this.bucketIndex * this.bucketWidth && steps < 60) {
            ++this.bucketIndex;
            ++steps;
            advanced = true;
        }
        // On a bucket change the open bucket is finalized with its mean x and y before the sums
        // reset. With width 10, samples (3, 4) and (7, 6) leave [7, 5]; then x 12 passes edge 10
        // and turns it into [5, 5] before (12, y) opens a new point.
        if (advanced) {
            final double[] bucket = this.currentBucket;
            if (bucket != null) {
                this.updateBucket(bucket, x, index, advanced);
                this.currentBucket = null;
                this.sumY = 0.0;
                this.sumX = 0.0;
                this.count = 0;
            }
        }
        this.sumY += y;
        this.sumX += x;
        ++this.count;
        this.currentBucket = this.updateBucket(this.currentBucket, x, index, advanced);
    }

    public final double[] updateBucket(double[] array, final double x, final int index, final boolean advanced) {
        double averageX;
        if (this.count > 0) {
            averageX = this.sumX / this.count;
        }
        else {
            averageX = 0.0;
        }
        double averageY;
        if (this.count > 0) {
            averageY = this.sumY / this.count;
        }
        else {
            averageY = 0.0;
        }
        if (array != null) {
            // The open bucket shows the latest x until it is closed; the closing call stores the
            // mean x.
            if (!advanced) {
                array[0] = x;
            }
            else {
                array[0] = averageX;
            }
            array[1] = averageY;
            array[2] = index;
        }
        else {
            array = new double[] { averageX, averageY, index };
            this.buckets.add(array);
        }
        return array;
    }
}

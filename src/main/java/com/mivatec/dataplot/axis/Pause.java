/*
 * Holds a pause as a start and end pair in time and in distance; nothing here orders or checks the
 * values.
 */
package com.mivatec.dataplot.axis;

public class Pause {
    
    public double timeStart;
    public double timeEnd;
    public double distStart;
    public double distEnd;
    
    public Pause(double timeStart, double timeEnd,
            double distStart, double distEnd) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.distStart = distStart;
        this.distEnd = distEnd;
    }
}

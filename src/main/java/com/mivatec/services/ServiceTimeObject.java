/*
 * Mutable holder that bundles one set of readings (GPS on flag, heart rate, step count, satellite
 * count, local time and filter quality) so they can travel as a single object. Plain getters and
 * setters store and return the values without any checks.
 */
package com.mivatec.services;

//This is a Structured class used for helping you to pass many parameters in one object.
public class ServiceTimeObject {
    /**
     * Explicitly false; the other fields start at their Java default of 0.
     */
    private boolean mGpsOn = false;
    private int mHeartrate;
    private int mSteps;
    private int mSatellites;
    private long mLocalTime;
    private double mFilterQuality;

    public boolean isGpsOn() {
        return mGpsOn;
    }

    public void setGpsOn(boolean gpsOn) {
        mGpsOn = gpsOn;
    }

    public int getHeartrate() {
        return mHeartrate;
    }

    public void setHeartrate(int heartrate) {
        mHeartrate = heartrate;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int steps) {
        mSteps = steps;
    }

    public int getSatellites() {
        return mSatellites;
    }

    public void setSatellites(int satellites) {
        mSatellites = satellites;
    }

    public long getLocalTime() {
        return mLocalTime;
    }

    public void setLocalTime(long localTime) {
        mLocalTime = localTime;
    }

    public double getFilterQuality() {
        return mFilterQuality;
    }

    public void setFilterQuality(double filterQuality) {
        mFilterQuality = filterQuality;
    }
}

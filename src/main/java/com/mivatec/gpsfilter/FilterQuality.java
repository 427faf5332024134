/*
 * Scores recent measurements with a counter held between 0 and the window: a good result adds one,
 * a bad one subtracts one, and quality is counter/window. For example, window 4 with three good
 * results and then one bad gives 0.5.
 */
package com.mivatec.gpsfilter;

public class FilterQuality {
    private int mCounter = 0;
    private int mWindow = 4;
    private double mQuality = 0.0;

    double getQuality(){
        return mQuality;
    }

    public void setWindow(int window){
        mWindow = window;
        mCounter = 0;
        mQuality = 0.0;
    }

    public double calculate(boolean measurementOK){
        int last = mWindow;
        if (measurementOK){
            if (mCounter < last){
                mCounter++;
            }
        } else {
            if (mCounter > 0){
                mCounter--;
            }
        }
        mQuality = (double)mCounter / (double)last;
        return mQuality;
    }

}

/*
 * Reduces a stream of (x, y, segment) samples to one averaged point per fixed-width x interval,
 * each appended as a double[]{x, y, segment} to one list. When pauses are honored, a change of
 * segment closes the open interval and appends the raw sample as a segment start.
 */
package com.mivatec.dataplot.axis;

import java.util.ArrayList;

public class Smoother {
	private ArrayList<double[]> mDataset;
	private int mInr;
	private double mXmin, mXmax;
	private double mDx;
	private int mCi;
	private double[] mCIData;
	private double mIYsumme = 0;
	private double mIXsumme = 0;
	private int mIcount = 0;
	private double mPrevX;
	private double mPrevY;
	private int mPrevSeg;
	private boolean mWithPause;
	
	public Smoother(int kachelnr, double xmin, double xmax, boolean withPause) {
		mDataset = new ArrayList<double[]>(kachelnr);
		mInr = kachelnr;
		mXmin = xmin;
		mXmax = xmax;
		
		// Interval width; with xmin 0, xmax 100 and kachelnr 10 it is 10, and mCi indexes the
		// current upper bound mXmin + mCi * mDx, which starts at 10.
		mDx = (mXmax - mXmin)/(double)mInr;
		mCi = 1;
		mWithPause = withPause;
	}
	
	/**
	 * Returns the live list, so later addData calls keep changing what the caller holds.
	 */
	public ArrayList<double[]> getDataset() {
		return mDataset;
	}
	
	public void addData(double xvalue, double yvalue, int segment) {
		
		if (mWithPause) {
			// mPrevSeg starts at 0, so a first sample in segment 0 takes the interval path instead
			// of opening a segment.
			if (mPrevSeg != segment) {
				if (mDataset.size() == 0) {
					mDataset.add(makeSegmentStartData(xvalue, yvalue, segment));
				}
				else {
					finishInterval();
					mDataset.add(makeSegmentStartData(xvalue, yvalue, segment));
				}
			}
			else {
				addToInterval(xvalue, yvalue, segment);
			}
		}
		else {
			addToInterval(xvalue, yvalue, segment);
		}

		mPrevX = xvalue;
		mPrevY = yvalue;
		mPrevSeg = segment;
	}

	private void finishInterval() {
		double mittelwert = medium(mIYsumme, mIcount);
		
		if (mIcount > 0) {
			makeIntervalData(mCIData, mPrevX, mittelwert, mPrevSeg, false);
		}	
		
		resetInterval();
	}
	
	private void addToInterval(double xvalue, double yvalue, int segment) {
		
		int debugrange = 0;
		boolean isTransition = false;
		// advance the interval index, at most 60 steps per value
		while ((xvalue > (mXmin + mCi * mDx)) && (debugrange < 60)) {
			mCi++;
			debugrange++;
			isTransition = true;
		}
				
		// Crossing a bound closes the open entry with the mean x and mean y of its samples;
		// samples at x 3 and 7 with y 4 and 6, then one at x 12, turn that entry into [5, 5, seg]
		// and start a new entry at 12.
		if (isTransition && (mCIData != null)) {
			makeIntervalData(mCIData, xvalue, yvalue, segment, isTransition);
			resetInterval();
		}
		
		mIYsumme += yvalue;
		mIXsumme += xvalue;
		mIcount++;
			
		mCIData = makeIntervalData(mCIData, xvalue, yvalue, segment, isTransition);
	}
	
	private double[] makeIntervalData(double[] data, double xvalue, double yvalue, int segment, boolean isTransition) {
		double mittelxwert = medium(mIXsumme, mIcount);
		double mittelywert = medium(mIYsumme, mIcount);

		if (data != null) {
			// While an interval is open, its entry holds the latest x and the running mean y; only
			// closing it on a transition replaces x with the mean.
			if (!isTransition) {
				data[0] = xvalue;
			}
			else {
				data[0] = mittelxwert;
			}
			data[1] = mittelywert;
			data[2] = segment;
		}
		else {
			data = new double[]{mittelxwert, mittelywert, segment};
			mDataset.add(data);
		}
		
		return data;
	}
	
	private void resetInterval() {
		mCIData = null;
		mIYsumme = 0;
		mIXsumme = 0;
		mIcount = 0;
	}
	
	private double[] makeSegmentStartData(double xvalue, double yvalue, int segment) {
		return new double[]{xvalue, yvalue, segment};
	}
	
	private double medium(double summe, int count) {
		if (count > 0) {
			return (summe/(double)count);
		}
		else {
			return 0;
		}
	}
}

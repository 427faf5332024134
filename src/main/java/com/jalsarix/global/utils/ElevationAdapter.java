/*
 * Keeps a moving average, over the last period samples, of the gap between a source elevation and
 * the current elevation, for use as an offset. start() must run first. A null source switches
 * averaging off until the next start(), but the last average stays readable. Example: with period
 * 2, gaps 3, 5 and 7 leave 5 and 7 in the window, giving an offset of 6.
 */
package com.jalsarix.global.utils;

import java.util.LinkedList;
import java.util.Queue;

public class ElevationAdapter {

	private boolean mIsAveraging;
	private double sum;
	private final int period;
	private final Queue<Double> window = new LinkedList<Double>();

	public ElevationAdapter(int period) {
		this.period = ( period > 0 ) ? period : 1;
	}

	public boolean isAveraging() {
		return mIsAveraging;
	}

	public void start() {
		sum = 0;
		window.clear();
		mIsAveraging = true;
	}

	public void setElevation( double currentelevation, Double elevationsource ) {
		if ( mIsAveraging && elevationsource != null ) {
			double newnum = elevationsource - currentelevation;
			sum += newnum;
			window.add( newnum );
			if ( window.size() > period ) {
				sum -= window.remove();
			}
		}
		else {
			mIsAveraging = false;
		}
	}

	public double getElevationOffset() {
		return window.isEmpty() ? 0 : sum / window.size();
	}

}

/*
 * Declares the callbacks a GPS filter consumer implements: automatic pause and resume events, raw
 * and filtered location updates, error and status changes, plus a query for internet availability.
 */
package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.global.utils.MatGpsError;
import com.jalsarix.global.utils.MatGpsStatus;

public interface GpsFilterCallback {
	public void onAutomaticPauseState ( int pause );
	public void onAutomaticPauseDetected ( long timestamp );
	public void onAutomaticResumeDetected ( long timestamp );
	/**
	 * Raw and filtered updates carry the same timestamp and local start-time parameters, so a
	 * consumer can align both streams.
	 */
	public void onLocationChanged ( long timestamp, Location location, long localStarttime );
	public void onFilteredLocationChanged ( long timestamp, Location location, long localStarttime );
	public void onErrorStateChanged ( long timestamp, MatGpsError error );
	public void onMatGpsStatus ( long timestamp, MatGpsStatus status );
	public boolean getInternetStatus ();
}

/*
 * Client-side operations of DataIOService's binder: start imports, poll progress, status text and
 * State, and collect the GPX result.
 */
package com.mivatec.services.dataio;

import com.jalsarix.db.MatDbWorkout;

import java.io.File;

public interface IDataIOBinder {
	public void setCallback(IDataIOBinderCallback callback);
	public int getProgress();
	public java.lang.String getTextStatus();
	public void importGpx(File gpxFile);
	public void importTempAndGpx(File gpxFile);
	public void importTemp();
	public MatDbWorkout getGpxWorkout();
	public State getState();
	
	public enum State {
		UNDEFINED,
		WAITING,
		RUNNING,
		UNCONSUMED
	};
}

/*
 * Rewrites the altitudes of one stored workout's waypoints with elevations from HGT files, on a
 * background thread. getInstance builds one shared instance on its first call, holding the
 * database helper and HgtFiles. reload starts a new thread running a ReloaderTask for the given
 * id. The task reads the header's bounding box and loads the elevation files covering it. It then
 * updates each waypoint not yet flagged and saves the workout.
 */
package com.mivatec.utils.hgt;

import android.content.Context;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;

import java.util.Iterator;

@Deprecated
public class WorkoutReloader {
	public static final String TAG = WorkoutReloader.class.getName();

	private Context mContext;
	private MatDbProviderUtils mMatDbProviderUtils;
	private HgtFiles mHgtFiles;

	private static WorkoutReloader mWorkoutReloader;
	
	private WorkoutReloader(Context aContext) {
		mContext = aContext;
		mMatDbProviderUtils = new MatDbProviderUtils(mContext);
		mHgtFiles = HgtFiles.getInstance(mContext);
	}

	public static WorkoutReloader getInstance(Context aContext) {
		if (mWorkoutReloader == null) {
			// The application context is stored because the instance lives in a static field for
			// the life of the process.
			mWorkoutReloader = new WorkoutReloader(aContext.getApplicationContext());
		}
		
		return mWorkoutReloader;
	}
	
	public void reload(long aHeaderId) {
		final ReloaderTask task = new ReloaderTask(aHeaderId);
		Thread thread = new Thread(task);
		thread.start();
	}
	
	private class ReloaderTask implements Runnable {
		private long workout_id;

		public ReloaderTask(long workout_id) {
			this.workout_id = workout_id;
		}

		@Override
		public void run() {
			MatDbWorkout workout = mMatDbProviderUtils.getWorkout(workout_id);
			if (workout == null)
				return;

			// Find the bounding box
			MatDbWorkoutHeader workoutHeader = workout.getMatDbWorkoutHeader();
			if (workoutHeader == null) {
				return;
			}

			double north_m = workoutHeader.getMaxlat();
			double east_m = workoutHeader.getMaxlon();
			double south_m = workoutHeader.getMinlat();
			double west_m = workoutHeader.getMinlon();

			// Load all needed HGT files if possible
			if (mHgtFiles.loadElevationFiles(north_m, east_m, south_m, west_m)) {
				// Loop through all waypoints and update with new elevation data
				Iterator<MatDbWaypoint> it =  mMatDbProviderUtils.getMatDbWaypointIterator(workout_id, -1, false);
				
				// The header flag starts true and is cleared by any looked-up waypoint that gets
				// no elevation. Null waypoints and those already flagged are skipped and leave it
				// alone.
				workoutHeader.setHasWebaltitude(true);
				
				while (it.hasNext()) {
					MatDbWaypoint waypoint = it.next();
					if (waypoint == null) continue;
					if (waypoint.getHasWebaltitude()) continue;
					
					// A null result leaves the waypoint untouched and unsaved.
					Double altitude = mHgtFiles.getElevationFor(waypoint.getLat(), waypoint.getLon());
					if (altitude != null) {
						waypoint.setAltitude(altitude);
						waypoint.setHasWebaltitude(true);
						mMatDbProviderUtils.updateWaypoint(waypoint);
					} else {
						workoutHeader.setHasWebaltitude(false);
					}
				}
				
				// Update the database with the new information
				mMatDbProviderUtils.updateWorkout(workout);
			}
		}
	}
}

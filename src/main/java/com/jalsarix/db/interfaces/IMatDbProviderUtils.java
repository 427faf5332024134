/*
 * Declares the storage contract for workouts and their waypoints, markers and datapoints, plus the
 * Zalretec lookups, along with a Factory that supplies the implementation. Callers get an instance
 * through Factory.get(context), which by default builds a new MatDbProviderUtils on every call.
 * Code that needs another implementation can swap the Factory. Rows come back either as typed
 * iterators or as raw Android Cursors, and the create methods build a marker or datapoint object
 * from a Cursor.
 */
package com.jalsarix.db.interfaces;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;

import java.util.Iterator;

public interface IMatDbProviderUtils {

	/**
	 * Extends java.util.Iterator with the current row's id, positioning, a row count and close();
	 * call close() once iteration is finished.
	 */
	public static interface MatDbDatapointIterator extends Iterator<MatDbDatapoint> {

		public long getMatDbDatapointId();

		public void moveToPosition( int position );

		public MatDbDatapoint current();

		public void close();

		public int getCount();

	}

	public static interface MatDbWaypointIterator extends Iterator<MatDbWaypoint> {

		public long getMatDbWaypointId();

		public void moveToPosition( int position );

		public MatDbWaypoint current();

		public void close();

		public int getCount();

	}

	/**
	 * Unlike the datapoint and waypoint iterators, this one offers no positioning, count or
	 * current(), only the id and close().
	 */
	public static interface MatDbMarkerIterator extends Iterator<MatDbMarker> {

		public long getMatDbMarkerId();

		public void close();

	}

	public Uri insertWaypoint( MatDbWaypoint matdbwaypoint );

	public int bulkInsertWaypoint( MatDbWaypoint[] matdbwaypointsarray, int id );

	public Uri insertMarker( MatDbMarker matdbmarker );

	public int bulkInsertMarker( MatDbMarker[] matdbmarkersarray, int id );

	public Uri insertDatapoint( MatDbDatapoint matdbdatapoint );

	public int bulkInsertDatapoint( MatDbDatapoint[] matdbdatapointarray, int id );

	public Uri insertRecordingWorkout( MatDbWorkout matdbworkout );

	public MatDbZalretec getZalretec( long matdbbodymeasureId );

	public MatDbZalretec getLastZalretec();

	public MatDbWorkout getWorkout( long matdbworkoutId );

	public MatDbWaypoint getLastWaypoint( long matdbworkoutId );

	public void deleteWorkout( MatDbWorkout matdbworkout );

	public int getNumberWaypoints( long matdbworkoutId );

	public MatDbDatapointIterator getMatDbDatapointIterator(
		long workoutid,
		long minTimestamp,
		boolean onlyActivePeriods );

	public MatDbMarkerIterator getMatDbMarkerIterator(
		long workoutid,
		long minTimestamp,
		boolean onlyActivePeriods,
		int markerType );

	public MatDbWaypointIterator getMatDbWaypointIterator(
		long workoutid,
		long minTimestamp,
		boolean onlyActivePeriods );

	public int[] getListPosition( long matdbworkoutId );

	public Cursor getDatapointCursor(
		long workoutid,
		long minTimeStamp,
		int limit,
		boolean onlyActivePeriods );

	/**
	 * Takes onlyEvents where the other cursor queries take onlyActivePeriods, and adds a
	 * markerType filter.
	 */
	public Cursor getMarkerCursor(
		long workoutid,
		long minTimeStamp,
		int limit,
		boolean onlyEvents,
		int markerType );

	public Cursor getWaypointCursor(
		long workoutid,
		long minTimeStamp,
		int limit,
		boolean onlyActivePeriods );

	public MatDbDatapoint createMatDbDatapoint( Cursor datapointcursor );

	public MatDbMarker createMatDbMarker( Cursor markercursor );

	public int getNumberWorkouts();

	public int updateRecordingWorkout( MatDbWorkout matdbworkout );

	public int updateWorkout( MatDbWorkout matdbworkout );

	public long getLastWaypointId( long workoutId );

	public long getLastMarkerId( long workoutId );

	public long getLastDatapointId( long workoutId );

	/**
	 * Replaceable singleton: overrideInstance swaps the static instance used by get, and a
	 * subclass can override newForContext to return a different IMatDbProviderUtils.
	 */
	public static class Factory {

		private static Factory instance = new Factory();

		public static IMatDbProviderUtils get( final Context context ) {
			return instance.newForContext( context );
		}

		public static Factory getInstance() {
			return instance;
		}

		public static void overrideInstance( Factory factory ) {
			instance = factory;
		}

		protected IMatDbProviderUtils newForContext( final Context context ) {
			return new MatDbProviderUtils( context );
		}

	}

}

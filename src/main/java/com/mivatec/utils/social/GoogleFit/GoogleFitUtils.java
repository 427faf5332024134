/*
 * Builds a Google Fit session insert request for one stored workout. It loads the workout by id,
 * maps its sport number to a Fit activity name, and fills an activity-segment data set. With
 * several segments, the data set is split at each change of waypoint type; otherwise one interval
 * covers the whole workout. A session carrying the header's title, note, id and times wraps the
 * data set. Any exception yields null.
 */
package com.mivatec.utils.social.GoogleFit;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;

import java.util.concurrent.TimeUnit;

public class GoogleFitUtils {


	private final static String TAG = 	GoogleFitUtils.class.getName();


	/**
	 * Returns null when no workout has this id, or when any step throws, because the catch leaves
	 * request unset.
	 */
	public static com.google.android.gms.fitness.request.SessionInsertRequest getSessionInsertRequest(final Context context, final long workoutId) {
		com.google.android.gms.fitness.request.SessionInsertRequest request = null;

		try {
			MatDbProviderUtils dbUtils = new MatDbProviderUtils(context);
			MatDbWorkout matDbWorkout = dbUtils.getWorkout(workoutId);
			if (matDbWorkout == null) return null;

			MatDbWorkoutHeader matDbWorkoutHeader = matDbWorkout.getMatDbWorkoutHeader();
			String activityType;
			// map the app's sport id to a Google Fit activity name
			switch (matDbWorkoutHeader.getSport()) {
				case 0:
					activityType = "running";
					break;
				case 1:
					activityType = "biking.utility";
					break;
				case 2:
					activityType = "biking.road";
					break;
				case 3:
					activityType = "biking.mountain";
					break;
				case 4:
					activityType = "skating";
					break;
				case 6:
					activityType = "skiing.cross_country";
					break;
				case 7:
					activityType = "skiing";
					break;
				case 8:
					activityType = "snowboarding";
					break;
				case 9:
					activityType = "kayaking";
					break;
				case 10:
					activityType = "kitesurfing";
					break;
				case 11:
					activityType = "rowing";
					break;
				case 12:
					activityType = "sailing";
					break;
				case 13:
					activityType = "surfing";
					break;
				case 14:
					activityType = "walking.fitness";
					break;
				case 15:
					activityType = "golf";
					break;
				case 16:
					activityType = "hiking";
					break;
				case 17:
					activityType = "running";
					break;
				case 18:
					activityType = "walking";
					break;
				case 19:
					activityType = "horseback_riding";
					break;
				case 20:
					activityType = "swimming";
					break;
				case 22:
					activityType = "other";
					break;
				case 23:
					activityType = "elliptical";
					break;
				// Sport numbers 5, 21 and 24 to 37 become "unknown", while numbers with no case
				// fall to "other" through the default branch.
				case 5:
				case 21:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
					activityType = "unknown";
					break;
				case 38:
					activityType = "other";
					break;
				case 39:
					activityType = "running.treadmill";
					break;
				case 40:
					activityType = "in_vehicle";
					break;
				case 41:
					activityType = "biking.spinning";
					break;
				default:
					activityType = "other";
					break;
			}

			// The raw data source is bound to this app's package and named after the workout
			// title, so each workout gets its own source name.
			DataSet ds = DataSet.create(new DataSource.Builder()
					.setAppPackageName(context.getPackageName())
					.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
					.setName(matDbWorkoutHeader.getTitle() + "-activity segments")
					.setType(DataSource.TYPE_RAW)
					.build());
			
			
        	// With zero or one segment, a single point spans start time to end time.
        	if (matDbWorkoutHeader.getSegments() <= 1) {
            	DataPoint dp = ds.createDataPoint().setTimeInterval(
            		matDbWorkoutHeader.getStarttime(), matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS);
				dp.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
				ds.add(dp);
        	} else {
        		Cursor cursor = null;
        		try {
        			cursor = dbUtils.getWaypointCursor(workoutId, -1, 10000, false);
        			if (cursor != null) {
        				boolean hasWaypoints = false;
        				long starttime = matDbWorkoutHeader.getStarttime();
						long lastTs = starttime;
        				// lastType starts at 1. A first waypoint of another type therefore closes
        				// an empty segment at the start time and adds an unknown gap up to that
        				// waypoint.
        				int lastType = 1;
        				long lastUSTs = lastTs;
        				
        				// On an empty cursor, isAfterLast is true at once, so the loop adds
        				// nothing and hasWaypoints stays false.
        				cursor.moveToFirst();
        				// on every change of the waypoint type the running segment is closed
        				// and the gap up to the next waypoint is stored as unknown activity
        				while(!cursor.isAfterLast()) {
        					int type 	= cursor.getInt(8); 
        					// Column 6 is added to the start time, so it is read as an offset in
        					// milliseconds. Example: start S with offsets 0, 1000, 2000 and types
        					// 1, 1, 2 adds [S, S+1000] as the activity and [S+1000, S+2000] as
        					// unknown.
        					long ts 	= starttime + cursor.getLong(6);
        					if (type != lastType) {
								DataPoint dp = ds.createDataPoint().setTimeInterval(lastUSTs, lastTs, TimeUnit.MILLISECONDS);
								dp.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
								ds.add(dp);

								DataPoint manualDp = ds.createDataPoint().setTimeInterval(lastTs, ts, TimeUnit.MILLISECONDS);
								manualDp.getValue(Field.FIELD_ACTIVITY).setActivity("unknown");
								ds.add(manualDp);

								lastType = type;
        						lastUSTs = ts;
        					}
        					cursor.moveToNext();
        					hasWaypoints = true;
        					lastTs = ts;
        				}
        				// Closes the last open segment, from the latest type change to the last
        				// waypoint. In the example above this is [S+2000, S+2000].
        				if (hasWaypoints) {
							DataPoint dp = ds.createDataPoint().setTimeInterval(lastUSTs, lastTs, TimeUnit.MILLISECONDS);
							dp.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
							ds.add(dp);
        				}
        			}
        			// Covers a null cursor or no waypoints by falling back to one interval over
        			// the whole workout.
        			if (ds.getDataPoints().isEmpty()) {
						DataPoint dp = ds.createDataPoint().setTimeInterval(
							matDbWorkoutHeader.getStarttime(), matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS);
						dp.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
						ds.add(dp);
        			}
        		} finally {
        			// The finally block closes the cursor even when building points throws.
        			if (cursor != null)
        				cursor.close();
        		}
        	}
            // The header id, as a string, becomes the session identifier, and the session uses the
            // same activity name as the segments.
            com.google.android.gms.fitness.data.Session session = new com.google.android.gms.fitness.data.Session.Builder()
                    .setName(matDbWorkoutHeader.getTitle())
                    .setDescription(matDbWorkoutHeader.getNote())
                    .setIdentifier(""+matDbWorkoutHeader.getId())
                    .setActivity(activityType)
                    .setStartTime(matDbWorkoutHeader.getStarttime(), TimeUnit.MILLISECONDS)
                    .setEndTime(matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS)
                    .build();

            request = new com.google.android.gms.fitness.request.SessionInsertRequest.Builder()
                    .setSession(session)
                    .addDataSet(ds)
                    .build();
			
		} catch (Exception e) { }
		
		 return request;
	}
	




}

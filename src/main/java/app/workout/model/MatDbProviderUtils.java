/*
 * Moves workout data, track points, heart-rate segments, equipment links, goals and body
 * measurements between model objects and the rows of the MatDbProvider content provider. Static
 * helpers turn model objects into ContentValues and cursor rows back into objects. The two batch
 * builders return ContentProviderOperation lists for the caller to apply. In those lists, back
 * references tie each child row to the workout row inserted earlier in the same batch. Instance
 * methods use the stored ContentResolver for single inserts, updates, deletes and lookups, and
 * every cursor they open is closed before they return. The column names and positional indices
 * used here must match the provider's tables exactly.
 */
package app.workout.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.prefs2.TimeSource;
import app.workout3.Goal;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;

import com.jalsarix.db.MatDbProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds no state beyond the resolver and context captured at construction, so one instance can
 * serve any number of calls on the same context.
 */
public final class MatDbProviderUtils {
  /**
   * Kept for building TrackRecorder and goal objects, which are handed the application context or
   * this context when they are loaded.
   */
  public final Context mContext;
  public final ContentResolver mResolver;

  /**
   * Captures the resolver once, so every instance method queries through the same ContentResolver.
   */
  public MatDbProviderUtils(Context _context) {
    mResolver = _context.getContentResolver();
    mContext = _context;
  }

  /**
   * Caches the waypoint column indices of one cursor so that readWaypoint can be called once per
   * row without looking names up again; an index is -1 when the cursor lacks that column.
   */
  public static final class WaypointColumns {
    public final int mId;
    public final int mWorkoutId;
    public final int mLatitude;
    public final int mLongitude;
    public final int mDuration;
    public final int mHasWebAltitude;
    public final int mGpsAltitude;
    public final int mDistance;
    public final int mAltitude;
    public final int mSpeed;
    public final int mType;
    public final int mAccuracy;
    public final int mBearing;
    public final int mGpsTime;
    public final int mSegment;

    /**
     * Indices are resolved by column name, so the cursor may use any column order or projection
     * that includes these names.
     */
    public WaypointColumns(Cursor c) {
      mId = c.getColumnIndex("_id");
      mWorkoutId = c.getColumnIndex("workoutid");
      mLatitude = c.getColumnIndex("lat");
      mLongitude = c.getColumnIndex("lon");
      mAltitude = c.getColumnIndex("altitude");
      c.getColumnIndex("webaltitude");
      mDuration = c.getColumnIndex("duration");
      mDistance = c.getColumnIndex("distance");
      mSegment = c.getColumnIndex("segment");
      mSpeed = c.getColumnIndex("speed");
      mType = c.getColumnIndex("typenumber");
      mAccuracy = c.getColumnIndex("accuracy");
      mBearing = c.getColumnIndex("bearing");
      mGpsTime = c.getColumnIndex("gpstime");
      mHasWebAltitude = c.getColumnIndex("haswebaltitude");
      mGpsAltitude = c.getColumnIndex("gpsaltitude");
    }
  }

  /**
   * Caches the segment column indices of one cursor for repeated readSegment calls over its rows.
   */
  public static final class SegmentColumns {
    public final int mId;
    public final int mWorkoutId;
    public final int mHeartrate;
    public final int mDuration;
    public final int mDistance;
    public final int mSegment;

    public SegmentColumns(Cursor c) {
      mId = c.getColumnIndex("_id");
      mWorkoutId = c.getColumnIndex("workoutid");
      mHeartrate = c.getColumnIndex("heartrate");
      mDuration = c.getColumnIndex("duration");
      mDistance = c.getColumnIndex("distance");
      mSegment = c.getColumnIndex("segment");
    }
  }

  /**
   * Resets every field before reading so that a reused WorkoutSegment keeps nothing from the
   * previous row; a NULL column leaves ids at -1 and the other fields at 0.
   */
  public static void readSegment(Cursor c, SegmentColumns columns, WorkoutSegment seg) {
    seg.segmentId = -1;
    seg.workoutId = -1;
    seg.heartRate = 0;
    seg.duration = 0;
    seg.distance = 0;
    seg.segment = 0;

    if (!c.isNull(columns.mId)) {
      seg.segmentId = c.getLong(columns.mId);
    }

    if (!c.isNull(columns.mWorkoutId)) {
      seg.workoutId = c.getLong(columns.mWorkoutId);
    }

    if (!c.isNull(columns.mHeartrate)) {
      seg.heartRate = c.getInt(columns.mHeartrate);
    }

    if (!c.isNull(columns.mDuration)) {
      seg.duration = c.getLong(columns.mDuration);
    }

    if (!c.isNull(columns.mDistance)) {
      seg.distance = c.getDouble(columns.mDistance);
    }
    if (!c.isNull(columns.mSegment)) {
      seg.segment = c.getInt(columns.mSegment);
    }
  }

  /**
   * Fills the given TrackPoint from the cursor's current row; build the WaypointColumns once from
   * the same cursor and reuse it across rows.
   */
  public static void readWaypoint(Cursor c, WaypointColumns columns, TrackPoint wp) {
    // The defaults are set first so that a NULL column, or a point object reused across rows,
    // yields -1 ids and zero values instead of stale data.
    wp.pointId = -1;
    wp.routeId = -1;
    wp.latitude = 0;
    wp.longitude = 0;
    wp.altitude = 0;
    wp.gpsAltitude = 0;
    wp.duration = 0;
    wp.distance = 0;
    wp.segment = 0;
    wp.speed = 0;
    wp.type = 0;
    wp.gpsTime = 0;
    wp.accuracy = 0;
    wp.bearing = 0;
    wp.hasWebAltitude = false;

    if (!c.isNull(columns.mId)) {
      wp.pointId = c.getLong(columns.mId);
    }
    // Coordinates are stored as micro-degrees.
    if (!c.isNull(columns.mLatitude)) {
      // The integer is divided back into degrees, e.g. a stored 48123456 reads as 48.123456.
      wp.latitude = c.getInt(columns.mLatitude) / 1000000.0;
    }
    if (!c.isNull(columns.mLongitude)) {
      wp.longitude = c.getInt(columns.mLongitude) / 1000000.0;
    }
    if (!c.isNull(columns.mGpsTime)) {
      wp.gpsTime = c.getLong(columns.mGpsTime);
    }
    if (!c.isNull(columns.mAltitude)) {
      wp.altitude = c.getDouble(columns.mAltitude);
    }
    if (!c.isNull(columns.mAccuracy)) {
      wp.accuracy=c.getDouble(columns.mAccuracy);
    }
    if (!c.isNull(columns.mSpeed)) {
      wp.speed=c.getDouble(columns.mSpeed);
    }
    if (!c.isNull(columns.mBearing)) {
      wp.bearing=c.getDouble(columns.mBearing);
    }
    if (!c.isNull(columns.mWorkoutId)) {
      wp.routeId = c.getLong(columns.mWorkoutId);
    }
    if (!c.isNull(columns.mDuration)) {
      wp.duration = c.getLong(columns.mDuration);
    }
    // the stored duration is the point's time since the start, which the track's readers take as timeRelative
    wp.timeRelative = wp.duration;
    if (!c.isNull(columns.mDistance)) {
      wp.distance = c.getDouble(columns.mDistance);
    }
    if (!c.isNull(columns.mSegment)) {
      wp.segment = c.getInt(columns.mSegment);
    }
    if (!c.isNull(columns.mType)) {
      wp.type = c.getInt(columns.mType);
    }
    if (!c.isNull(columns.mHasWebAltitude)) {
      // Any positive stored integer counts as true, matching how the boolean was written through
      // ContentValues.
      wp.hasWebAltitude = (c.getInt(columns.mHasWebAltitude) > 0);
    }
    if (!c.isNull(columns.mGpsAltitude)) {
      wp.gpsAltitude = c.getDouble(columns.mGpsAltitude);
    }
  }

  /**
   * Builds one batch that replaces a workout and its children when summary.uuid is set, or inserts
   * it fresh and then updates that row when only existingUuid is given; with neither it returns an
   * empty list. It mutates the summary's thumb, inSync and status before building the values.
   */
  public static ArrayList<ContentProviderOperation> buildSaveOperations(Context _context, WorkoutSummary summary,
                                                                        ArrayList<TrackPoint> points, ArrayList<WorkoutSegment> segments, ArrayList<String>equipmentUuids, String existingUuid) {

    // The two sizes passed to renderRoute scale with screen density, e.g. at density 2.0 they are
    // 64 and 4.
    float density = _context.getResources().getDisplayMetrics().density;
    summary.thumb = RouteBitmapFactory.renderRoute(summary, points, 32 *density, 2 * density);
    // These are set before workoutValues runs, so the stored row always carries insync true and
    // status 1.
    summary.inSync = true;
    summary.status = 1;

    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    // Operation order is fixed here. Index 0 is the workout delete and index 1 the workout insert,
    // and the child operations below refer to both by position. Adding an operation before them
    // would shift the back references.
    if (summary.uuid != null && !summary.uuid.isEmpty()) {
      String selectionUuid = "uuid = ?";
      String[] selectionArgs = new String[]{summary.uuid};

      // Removes any earlier row with the same uuid, so the insert that follows replaces it instead
      // of duplicating it.
      ops.add(ContentProviderOperation.newDelete(MatDbProvider.WORKOUT_BATCH_URI)
          .withSelection(selectionUuid, selectionArgs)
          .build());

      ContentValues workout = workoutValues(summary);
      // The result of this insert, at index 1, is what each waypoint and segment insert below
      // reads as its workoutid.
      ops.add(ContentProviderOperation.newInsert(MatDbProvider.WORKOUT_BATCH_URI)
          .withValues(workout)
          .build());

      if (points != null) {
        // The one-element array reserves the selection slot that the back reference fills with the
        // result of operation 0 when the batch is applied. Without that slot the builder has
        // nowhere to put the value.
        ops.add(ContentProviderOperation.newDelete(MatDbProvider.WAYPOINTS_BATCH_URI)
                  .withSelection("workoutid =?",new String[1])
                  .withSelectionBackReference(0, 0)
                  .build());

        for (TrackPoint wp:points) {
          // Each point is written with the workout id taken from the insert result at index 1, so
          // the points follow the new row even though its id is unknown while the batch is being
          // built.
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.WAYPOINTS_BATCH_URI)
              .withValueBackReference("workoutid", 1)
              .withValue("lat", (int) (wp.latitude * 1000000))
              .withValue("lon", (int) (wp.longitude * 1000000))
              .withValue("altitude", wp.altitude)
              .withValue("duration", wp.duration)
              .withValue("distance", wp.distance)
              .withValue("segment", wp.segment)
              .withValue("speed", wp.speed)
              .withValue("typenumber", wp.type)
              .withValue("accuracy", wp.accuracy)
              .withValue("bearing", wp.bearing)
              .withValue("gpstime", wp.gpsTime)
              .withValue("haswebaltitude", wp.hasWebAltitude)
              .withValue("gpsaltitude", wp.gpsAltitude)
              .build());
        }
      }

      if (segments != null) {
        // Same placeholder scheme as the waypoint delete. The selection argument is filled from
        // operation 0 when the batch is applied.
        ops.add(ContentProviderOperation.newDelete(MatDbProvider.SEGMENTS_BATCH_URI)
                  .withSelection("workoutid =?",new String[1])
                  .withSelectionBackReference(0, 0)
                  .build());

        for (WorkoutSegment s :segments) {
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.SEGMENTS_BATCH_URI)
                      .withValueBackReference("workoutid", 1)
                      .withValue("distance", s.distance)
                      .withValue("duration", s.duration)
                      .withValue("heartrate", s.heartRate)
                      .withValue("segment", s.segment)
                      .build());
        }
      }

      if (equipmentUuids != null) {
        // Equipment links are keyed by workout uuid rather than row id, so no back reference is
        // needed. A null list leaves the existing links untouched, while an empty list removes
        // them all.
        ops.add(ContentProviderOperation.newDelete(MatDbProvider.WORKOUT_EQUIPMENT_URI)
            .withSelection("uuid_workout =?", new String[]{summary.uuid})
            .build());

        for (String uuidEquip:equipmentUuids) {
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.WORKOUT_EQUIPMENT_URI)
              .withValue("uuid_workout", summary.uuid)
              .withValue("uuid_equipment", uuidEquip)
              .build());
        }
      }
    } else if (existingUuid != null && !existingUuid.isEmpty()) {
      // In this branch the workout insert is operation 0, so every back reference below points at
      // index 0 rather than 1. No equipment rows are written here.
      ContentValues workout = workoutValues(summary);
      ops.add(ContentProviderOperation.newInsert(MatDbProvider.WORKOUT_BATCH_URI)
          .withValues(workout)
          .build());

      String selection = "_id = ? AND uuid = ?";
      // The "-1" only reserves the first selection slot. The back reference on the next operation
      // replaces it with the new row's id from operation 0, so the update matches only that row
      // and only when its uuid equals existingUuid.
      String[] args = new String[]{"-1", existingUuid};
      ops.add(ContentProviderOperation.newUpdate(MatDbProvider.WORKOUT_BATCH_UPDATE_URI)
          .withSelection(selection, args)
          .withSelectionBackReference(0, 0)
          .withValues(workout)
          .build());

      if (points != null) {
        for (TrackPoint wp:points) {
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.WAYPOINTS_BATCH_URI)
              .withValueBackReference("workoutid", 0)
              .withValue("lat", (int) (wp.latitude * 1000000))
              .withValue("lon", (int) (wp.longitude * 1000000))
              .withValue("altitude", wp.altitude)
              .withValue("duration", wp.duration)
              .withValue("distance", wp.distance)
              .withValue("segment", wp.segment)
              .withValue("speed", wp.speed)
              .withValue("typenumber", wp.type)
              .withValue("accuracy", wp.accuracy)
              .withValue("bearing", wp.bearing)
              .withValue("gpstime", wp.gpsTime)
              .withValue("haswebaltitude", wp.hasWebAltitude)
              .withValue("gpsaltitude", wp.gpsAltitude)
              .build());
        }
      }

      if (segments != null) {
        for (WorkoutSegment s :segments) {
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.SEGMENTS_BATCH_URI)
                      .withValueBackReference("workoutid", 0)
                      .withValue("distance", s.distance)
                      .withValue("duration", s.duration)
                      .withValue("heartrate", s.heartRate)
                      .withValue("segment", s.segment)
                      .build());
        }
      }
    }

    return ops;
  }

  /**
   * Rewrites an existing workout in place using its known id, so no back references are needed. It
   * returns an empty list when summary.id is negative. When the id is valid, both points and
   * segments must be non-null, because they are iterated directly.
   */
  public static ArrayList<ContentProviderOperation> buildUpdateOperations(Context _context, WorkoutSummary summary,
                                                                          ArrayList<TrackPoint> points, ArrayList<WorkoutSegment> segments, ArrayList<String> equipmentUuids) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    if (summary.id >= 0) {
      float density;
      // A null context is allowed here, and the thumbnail sizes then fall back to density 1.0,
      // i.e. 32 and 2.
      if (_context != null) {
        density = _context.getResources().getDisplayMetrics().density;
      } else {
        density = 1.0f;
      }
      summary.thumb = RouteBitmapFactory.renderRoute(summary, points, 32 * density, 2 * density);
      summary.inSync = true;
      summary.status = 1;

      ContentValues workout = workoutValues(summary);
      // The workout row is matched by uuid while its children are matched by summary.id, so both
      // must identify the same workout for the batch to stay consistent.
      ops.add(ContentProviderOperation.newUpdate(MatDbProvider.WORKOUT_BATCH_URI)
          .withSelection("uuid = ?", new String[]{summary.uuid})
          .withValues(workout)
          .build());

      String[] workoutIdArgs = new String[]{String.valueOf(summary.id)};
      // All stored points are deleted and then reinserted from the list, so point row ids are not
      // preserved across an update.
      ops.add(ContentProviderOperation.newDelete(MatDbProvider.WAYPOINTS_BATCH_URI)
          .withSelection("workoutid =?", workoutIdArgs)
          .build());

      for (TrackPoint wp : points) {
        ops.add(ContentProviderOperation.newInsert(MatDbProvider.WAYPOINTS_BATCH_URI)
            .withValue("workoutid", summary.id)
            .withValue("lat", (int) (wp.latitude * 1000000))
            .withValue("lon", (int) (wp.longitude * 1000000))
            .withValue("altitude", wp.altitude)
            .withValue("duration", wp.duration)
            .withValue("distance", wp.distance)
            .withValue("segment", wp.segment)
            .withValue("speed", wp.speed)
            .withValue("typenumber", wp.type)
            .withValue("accuracy", wp.accuracy)
            .withValue("bearing", wp.bearing)
            .withValue("gpstime", wp.gpsTime)
            .withValue("haswebaltitude", wp.hasWebAltitude)
            .withValue("gpsaltitude", wp.gpsAltitude)
            .build());
      }

      // Segments are replaced wholesale in the same way as points, after the point inserts and
      // before the segment inserts.
      ops.add(ContentProviderOperation.newDelete(MatDbProvider.SEGMENTS_BATCH_URI)
          .withSelection("workoutid =?", workoutIdArgs)
          .build());

      for (WorkoutSegment s : segments) {
        ops.add(ContentProviderOperation.newInsert(MatDbProvider.SEGMENTS_BATCH_URI)
            .withValue("workoutid", summary.id)
            .withValue("distance", s.distance)
            .withValue("duration", s.duration)
            .withValue("heartrate", s.heartRate)
            .withValue("segment", s.segment)
            .build());
      }

      // As in buildSaveOperations, a null list keeps the current equipment links and an empty list
      // clears them.
      if (equipmentUuids != null) {
        ops.add(ContentProviderOperation.newDelete(MatDbProvider.WORKOUT_EQUIPMENT_URI)
            .withSelection("uuid_workout =?", new String[]{summary.uuid})
            .build());

        for (String uuidEquip : equipmentUuids) {
          ops.add(ContentProviderOperation.newInsert(MatDbProvider.WORKOUT_EQUIPMENT_URI)
              .withValue("uuid_workout", summary.uuid)
              .withValue("uuid_equipment", uuidEquip)
              .build());
        }
      }
    }
    return ops;
  }

  /**
   * Produces every workout column except _id, so an insert built from these values lets the
   * provider assign the id.
   */
  public static ContentValues workoutValues(WorkoutSummary summary) {
    ContentValues values = new ContentValues();
    values.put("gps", summary.gps );
    values.put("hr", summary.hr );
    values.put("segments", summary.segments );
    values.put("haswebaltitude", summary.hasWebAltitude );
    // A null thumb still puts a null entry under "thumb", so saving a summary without a bitmap
    // writes NULL to that column.
    byte[] tt = null;
    if( summary.thumb != null ) {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      // The bitmap is stored as PNG bytes, and readWorkout decodes them back with BitmapFactory.
      // PNG is lossless, so the quality argument has no effect.
      summary.thumb.compress(Bitmap.CompressFormat.PNG, 100, outStream);
      tt = outStream.toByteArray();
    }
    values.put("thumb", tt );
    values.put("filename",summary.fileName );
    values.put("status",summary.status );
    values.put("title",summary.title );
    values.put("note",summary.note );
    values.put("type",summary.type );
    values.put("sport",summary.sport );
    values.put("weather",summary.weather );
    values.put("hastemperature",summary.hasTemperature );
    values.put("temperature",summary.temperature );
    values.put("wind",summary.wind );
    values.put("winddirection",summary.windDirection );
    values.put("humidity",summary.humidity );
    values.put("rating",summary.rating );
    values.put("minlat",summary.minLat );
    values.put("maxlat",summary.maxLat );
    values.put("minlon",summary.minLon );
    values.put("maxlon",summary.maxLon );
    values.put("startlat",summary.startLat );
    values.put("startlon",summary.startLon );
    values.put("endlat",summary.endLat );
    values.put("endlon",summary.endLon );
    values.put("totdist",summary.totDist );
    values.put("totdistflat",summary.totDistFlat );
    values.put("distflat",summary.distFlat );
    values.put("distclimbing",summary.distClimbing );
    values.put("distdescent",summary.distDescent );
    values.put("distsegments",summary.distSegments );
    values.put("starttime",summary.startTime );
    values.put("endtime",summary.endTime);
    values.put("overallduration",summary.overallDuration );
    values.put("durationclimbing",summary.durationClimbing );
    values.put("durationdescent",summary.durationDescent );
    values.put("durationflat",summary.durationFlat );
    values.put("segmentsduration",summary.segmentsDuration );
    values.put("minele",summary.minEle );
    values.put("maxele",summary.maxEle );
    values.put("toteleclimbing",summary.totEleClimbing );
    values.put("toteledescent",summary.totEleDescent );
    values.put("startele",summary.startEle );
    values.put("endele",summary.endEle );
    values.put("meanele",summary.meanEle );
    values.put("maxv",summary.maxV );
    values.put("evrv",summary.evrV );
    values.put("meanvclimbing",summary.meanVClimbing );
    values.put("meanvdescent",summary.meanVDescent );
    values.put("fitness",summary.fitness );
    values.put("minhr",summary.minHr );
    values.put("maxhr",summary.maxHr );
    values.put("evrhr",summary.evrHr );
    values.put("hasenergy",summary.hasEnergy );
    values.put("energy",summary.energy );
    values.put("steps",summary.steps );
    values.put("elevationstatus",summary.elevationStatus );
    values.put("workoutversion",summary.workoutVersion );
    values.put("deleted",summary.deleted );
    values.put("uuid",summary.uuid );
    values.put("appversioncode",summary.appVersionCode );
    values.put("hashrtimeoutdetection",summary.hasHrTimeoutDetection );
    values.put("insync",summary.inSync );
    values.put("aktsegmentstarttime",summary.aktSegmentStartTime );
    values.put("lastsegmentduration",summary.lastSegmentDuration );
    values.put("tzo",summary.tzo );
    values.put("gpsratedisplayon",summary.gpsRateDisplayOn );
    values.put("gpsratedisplayoff",summary.gpsRateDisplayOff );
    values.put("hastzo",summary.hasTzo );
    values.put("hasautopause",summary.hasAutoPause );
    values.put("goal_uuid",summary.goalUuid );
    values.put("goal_data",summary.goalData );
    values.put("goal_type",summary.goalType );
    values.put("ele_threshold",summary.eleThreshold );
    values.put("ele_threshold_lasttaken",summary.eleThresholdLastTaken );
    values.put("ele_threshold_climbing",summary.eleThresholdClimbing );
    values.put("ele_threshold_descent",summary.eleThresholdDescent );
    return values;
  }

  /**
   * Same columns as workoutValues, plus _id when the summary has one. The store_thumb flag decides
   * whether both the thumbnail and the three goal columns are included.
   */
  public static ContentValues workoutValuesOptional(WorkoutSummary summary, boolean store_thumb) {
    ContentValues values = new ContentValues();
    // A negative id, e.g. -1 for an unsaved summary, leaves _id out so the provider chooses it on
    // insert.
    if (summary.id >= 0) {
      values.put("_id", summary.id);
    }
    values.put("gps", summary.gps );
    values.put("hr", summary.hr );
    values.put("segments", summary.segments );
    values.put("haswebaltitude", summary.hasWebAltitude );
    // When store_thumb is false the key is absent rather than null, so an update built from these
    // values does not write the column.
    if( store_thumb ) {
      byte[] tt = null;
      if (summary.thumb != null) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        summary.thumb.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        tt = outStream.toByteArray();
      }
      values.put("thumb", tt );
    }
    values.put("filename",summary.fileName );
    values.put("status",summary.status );
    values.put("title",summary.title );
    values.put("note",summary.note );
    values.put("type",summary.type );
    values.put("sport",summary.sport );
    values.put("weather",summary.weather );
    values.put("hastemperature",summary.hasTemperature );
    values.put("temperature",summary.temperature );
    values.put("wind",summary.wind );
    values.put("winddirection",summary.windDirection );
    values.put("humidity",summary.humidity );
    values.put("rating",summary.rating );
    values.put("minlat",summary.minLat );
    values.put("maxlat",summary.maxLat );
    values.put("minlon",summary.minLon );
    values.put("maxlon",summary.maxLon );
    values.put("startlat",summary.startLat );
    values.put("startlon",summary.startLon );
    values.put("endlat",summary.endLat );
    values.put("endlon",summary.endLon );
    values.put("totdist",summary.totDist );
    values.put("totdistflat",summary.totDistFlat );
    values.put("distflat",summary.distFlat );
    values.put("distclimbing",summary.distClimbing );
    values.put("distdescent",summary.distDescent );
    values.put("distsegments",summary.distSegments );
    values.put("starttime",summary.startTime );
    values.put("endtime",summary.endTime);
    values.put("overallduration",summary.overallDuration );
    values.put("durationclimbing",summary.durationClimbing );
    values.put("durationdescent",summary.durationDescent );
    values.put("durationflat",summary.durationFlat );
    values.put("segmentsduration",summary.segmentsDuration );
    values.put("minele",summary.minEle );
    values.put("maxele",summary.maxEle );
    values.put("toteleclimbing",summary.totEleClimbing );
    values.put("toteledescent",summary.totEleDescent );
    values.put("startele",summary.startEle );
    values.put("endele",summary.endEle );
    values.put("meanele",summary.meanEle );
    values.put("maxv",summary.maxV );
    values.put("evrv",summary.evrV );
    values.put("meanvclimbing",summary.meanVClimbing );
    values.put("meanvdescent",summary.meanVDescent );
    values.put("fitness",summary.fitness );
    values.put("minhr",summary.minHr );
    values.put("maxhr",summary.maxHr );
    values.put("evrhr",summary.evrHr );
    values.put("hasenergy",summary.hasEnergy );
    values.put("energy", summary.energy);
    values.put("steps",summary.steps );
    values.put("elevationstatus",summary.elevationStatus );
    values.put("workoutversion",summary.workoutVersion );
    values.put("deleted",summary.deleted );
    values.put("uuid",summary.uuid );
    values.put("appversioncode",summary.appVersionCode );
    values.put("hashrtimeoutdetection",summary.hasHrTimeoutDetection );
    values.put("insync",summary.inSync );
    values.put("aktsegmentstarttime",summary.aktSegmentStartTime );
    values.put("lastsegmentduration",summary.lastSegmentDuration );
    values.put("tzo",summary.tzo );
    values.put("gpsratedisplayon",summary.gpsRateDisplayOn );
    values.put("gpsratedisplayoff",summary.gpsRateDisplayOff );
    values.put("hastzo",summary.hasTzo );
    values.put("hasautopause",summary.hasAutoPause );
    // The goal columns share the thumbnail flag, so updateWorkoutHolder writes neither the
    // thumbnail nor the goal link.
    if( store_thumb) {
      values.put("goal_uuid", summary.goalUuid);
      values.put("goal_data", summary.goalData);
      values.put("goal_type", summary.goalType);
    }
    values.put("ele_threshold",summary.eleThreshold );
    values.put("ele_threshold_lasttaken",summary.eleThresholdLastTaken );
    values.put("ele_threshold_climbing",summary.eleThresholdClimbing );
    values.put("ele_threshold_descent",summary.eleThresholdDescent );
    return values;
  }

  // Reads the workout columns by their position in the workout table.
  public static void readWorkout( WorkoutSummary header, Cursor c)
  {
    // The cursor must have been queried with a null projection on the workout table, because each
    // index below is a fixed column position, not a name lookup.
    header.id = c.getInt(0);
    header.gps = c.getInt(1);
    header.hr = c.getInt(2);
    header.segments = c.getInt(3);
    // Boolean columns are stored as integers, and any value above 0 reads as true.
    if( c.getInt(4)>0) {
      header.hasWebAltitude = true;
    }
    else {
      header.hasWebAltitude = false;
    }
    // Position 59 is read ahead of the rest. Positions 58 and 68 are not read at all.
    header.elevationStatus = c.getInt(59);
    // A NULL blob gives a null thumb; otherwise the stored PNG bytes are decoded into a Bitmap.
    byte[] tt = c.getBlob(5);
    header.thumb = tt != null ? BitmapFactory.decodeByteArray(tt, 0, tt.length) : null;
    header.fileName = c.getString(6);
    header.status = c.getInt(7);
    header.title = c.getString(8);
    header.note = c.getString(9);
    header.type = c.getInt(10);
    header.sport = c.getInt(11);
    header.weather = c.getInt(12);
    if( c.getInt(13)>0) {
      header.hasTemperature = true;
    }
    else {
      header.hasTemperature = false;
    }
    header.temperature = c.getDouble(14);
    header.wind = c.getDouble(15);
    header.windDirection = c.getDouble(16);
    header.humidity = c.getInt(17);
    header.rating = c.getInt(18);
    header.minLat = c.getDouble(19);
    header.maxLat = c.getDouble(20);
    header.minLon = c.getDouble(21);
    header.maxLon = c.getDouble(22);
    header.startLat = c.getDouble(23);
    header.startLon = c.getDouble(24);
    header.endLat = c.getDouble(25);
    header.endLon = c.getDouble(26);
    header.totDist = c.getDouble(27);
    header.totDistFlat = c.getDouble(28);
    header.distFlat = c.getDouble(29);
    header.distClimbing = c.getDouble(30);
    header.distDescent = c.getDouble(31);
    header.distSegments = c.getDouble(32);
    header.startTime = c.getLong(33);
    header.endTime = c.getLong(34);
    header.overallDuration = c.getLong(35);
    header.durationClimbing = c.getLong(36);
    header.durationDescent = c.getLong(37);
    header.durationFlat = c.getLong(38);
    header.segmentsDuration = c.getLong(39);
    header.minEle = c.getDouble(40);
    header.maxEle = c.getDouble(41);
    header.totEleClimbing = c.getDouble(42);
    header.totEleDescent = c.getDouble(43);
    header.startEle = c.getDouble(44);
    header.endEle = c.getDouble(45);
    header.meanEle = c.getDouble(46);
    header.maxV = c.getDouble(47);
    header.evrV = c.getDouble(48);
    header.meanVClimbing = c.getDouble(49);
    header.meanVDescent = c.getDouble(50);
    header.fitness = c.getInt(51);
    header.minHr = c.getInt(52);
    header.maxHr = c.getInt(53);
    header.evrHr = c.getDouble(54);
    if( c.getInt(55)>0) {
      header.hasEnergy = true;
    }
    else {
      header.hasEnergy = false;
    }
    // Energy is passed through setEnergy rather than assigned to the field directly as the other
    // columns are.
    header.setEnergy(c.getInt(56));
    header.steps = c.getInt(57);
    header.workoutVersion = c.getLong(60);
    if( c.getInt(61)>0) {
      header.deleted = true;
    }
    else {
      header.deleted = false;
    }
    header.uuid = c.getString(62);
    header.appVersionCode = c.getInt(63);
    if( c.getInt(64)>0) {
      header.hasHrTimeoutDetection = true;
    }
    else {
      header.hasHrTimeoutDetection = false;
    }
    if( c.getInt(65)>0) {
      header.inSync = true;
    }
    else {
      header.inSync = false;
    }
    header.aktSegmentStartTime = c.getLong(66);
    header.lastSegmentDuration = c.getLong(67);
    header.tzo = c.getInt(69);
    header.gpsRateDisplayOn = c.getInt(70);
    header.gpsRateDisplayOff = c.getInt(71);
    // The remaining flags use the same rule as the earlier booleans, written inline: any positive
    // value means true.
    header.hasTzo = c.getInt(72)>0;
    header.hasAutoPause = c.getInt(73)>0;
    header.goalUuid = c.getString(74);
    // The goal type is read from position 76 before the goal data at position 75. The two columns
    // sit in the opposite order to the goal_type and goal_data puts in the value builders.
    header.goalType = c.getInt(76);
    header.goalData = c.getString(75);
    header.eleThreshold = c.getInt(77);
    header.eleThresholdLastTaken = c.getDouble(78);
    header.eleThresholdClimbing = c.getDouble(79);
    header.eleThresholdDescent = c.getDouble(80);
  }

  /**
   * Includes _id only for a segment that already has one; a segmentId of -1 leaves the choice of
   * id to the provider.
   */
  public static ContentValues segmentValues(WorkoutSegment seg) {
    ContentValues values = new ContentValues();
    if( seg.segmentId >= 0 )
    {
      values.put( "_id", seg.segmentId );
    }
    values.put( "workoutid", seg.workoutId );
    values.put( "distance", seg.distance );
    values.put( "duration", seg.duration );
    values.put( "heartrate", seg.heartRate );
    values.put( "segment", seg.segment );

    return values;
  }

  /**
   * Row form of a TrackPoint for bulkInsertWaypoints. It writes the same columns as the batch
   * builders but takes workoutid from the point's routeId.
   */
  public static ContentValues waypointValues(TrackPoint wp) {
    ContentValues values = new ContentValues();
    if( wp.pointId >= 0 ) {
      values.put( "_id", wp.pointId );
    }
    values.put("workoutid", wp.routeId);
    // Truncation toward zero also applies to negative values, e.g. -11.5000009 becomes -11500000.
    values.put("lat", (int) (wp.latitude * 1000000));
    values.put("lon", (int) (wp.longitude * 1000000));
    values.put("altitude", wp.altitude);
    values.put("duration", wp.duration);
    values.put("distance", wp.distance);
    values.put("segment", wp.segment);
    values.put("speed", wp.speed);
    values.put("typenumber", wp.type);
    values.put("accuracy", wp.accuracy );
    values.put("bearing", wp.bearing );
    values.put("gpstime", wp.gpsTime );
    values.put("haswebaltitude", wp.hasWebAltitude );
    values.put("gpsaltitude", wp.gpsAltitude );
    return values;
  }

  /**
   * Maps a BodyMeasurement to a zalretec row, including _id only when the measurement already has
   * one.
   */
  public static ContentValues zalreTecValues(BodyMeasurement bm) {
    ContentValues values= new ContentValues();
    if (bm.id >= 0) {
      values.put("_id", bm.id);
    }
    values.put("date", bm.date);
    values.put("category", bm.category);
    values.put("waist", bm.waist);
    values.put("neck", bm.neck);
    values.put("hip", bm.hip);
    values.put("height", bm.height);
    values.put("weight", bm.weight);
    values.put("thigh", bm.thigh);
    values.put("biceps", bm.biceps);
    values.put("adipose", bm.adipose);
    values.put("age", bm.age);
    values.put("bmi", bm.bmi);
    values.put("gender", bm.gender);
    values.put("diastolic", bm.diastolic);
    values.put("systolic", bm.systolic);
    values.put("heartrate", bm.heartRate);
    values.put("so2", bm.so2);
    values.put("provider", bm.provider);
    values.put("providerid", bm.providerId);
    values.put("lastupdatedate", bm.providerDate);
    values.put("version", bm.workoutVersion);
    values.put("deleted", bm.deleted);
    values.put("appversioncode", bm.appVersionCode);
    // The stored flag is the inverse of dirty: a dirty measurement is written with insync false
    // and read back as dirty by readZalreTec.
    values.put("insync", !bm.dirty);
    return values;
  }

  /**
   * Reads the cursor's current row into a new BodyMeasurement. Columns are looked up by name, so
   * any projection containing them works.
   */
  public static BodyMeasurement readZalreTec(Cursor c)
  {
    int id = c.getColumnIndex("_id");
    int date = c.getColumnIndex("date");
    int category = c.getColumnIndex("category");
    int waist = c.getColumnIndex("waist");
    int neck = c.getColumnIndex("neck");
    int hip = c.getColumnIndex("hip");
    int height = c.getColumnIndex("height");
    int weight = c.getColumnIndex("weight");
    int thigh = c.getColumnIndex("thigh");
    int biceps = c.getColumnIndex("biceps");
    int adipose = c.getColumnIndex("adipose");
    int age = c.getColumnIndex("age");
    int bmi = c.getColumnIndex("bmi");
    int gender = c.getColumnIndex("gender");
    int diastolic = c.getColumnIndex("diastolic");
    int systolic = c.getColumnIndex("systolic");
    int heartrate = c.getColumnIndex("heartrate");
    int so2 = c.getColumnIndex("so2");
    int provider = c.getColumnIndex("provider");
    int providerId = c.getColumnIndex("providerid");
    int lastUpdateDate = c.getColumnIndex("lastupdatedate");
    int version = c.getColumnIndex("version");
    int deleted = c.getColumnIndex("deleted");
    int appversioncode = c.getColumnIndex("appversioncode");
    int insync = c.getColumnIndex("insync");

    // The defaults mark missing values. A NULL column leaves its field at -1, gender at 2, deleted
    // at false and provider at a fixed default name.
    BodyMeasurement bm = new BodyMeasurement();
    bm.id = -1;
    bm.date = -1;
    bm.category = -1;
    bm.waist = -1;
    bm.neck = -1;
    bm.hip = -1;
    bm.height = -1;
    bm.weight = -1;
    bm.thigh = -1;
    bm.biceps = -1;
    bm.adipose = -1;
    bm.age = -1;
    bm.bmi = -1;
    bm.gender = 2;
    bm.diastolic = -1;
    bm.systolic = -1;
    bm.heartRate = -1;
    bm.so2 = -1;
    bm.provider = "Mivatec";
    bm.providerId = -1;
    bm.providerDate = -1;
    bm.workoutVersion = -1;
    bm.deleted = false;
    bm.appVersionCode = -1;

    if (!c.isNull(id)) {
      bm.id = c.getLong(id);
    }

    if (!c.isNull(date)) {
      bm.date = c.getLong(date);
    }

    if (!c.isNull(category)) {
      bm.category = c.getInt(category);
    }

    if (!c.isNull(waist)) {
      bm.waist = c.getDouble(waist);
    }

    if (!c.isNull(neck)) {
      bm.neck = c.getDouble(neck);
    }

    if (!c.isNull(hip)) {
      bm.hip = c.getDouble(hip);
    }

    if (!c.isNull(height)) {
      bm.height = c.getDouble(height);
    }

    if (!c.isNull(weight)) {
      bm.weight = c.getDouble(weight);
    }

    if (!c.isNull(thigh)) {
      bm.thigh = c.getDouble(thigh);
    }

    if (!c.isNull(biceps)) {
      bm.biceps = c.getDouble(biceps);
    }

    if (!c.isNull(adipose)) {
      bm.adipose = c.getDouble(adipose);
    }

    if (!c.isNull(age)) {
      bm.age = c.getInt(age);
    }

    if (!c.isNull(bmi)) {
      bm.bmi = c.getDouble(bmi);
    }

    // Only the known gender codes 0, 1 and 2 are taken over.
    if (!c.isNull(gender)) {
      // An unexpected code such as 7 matches no case, so the default of 2 stays in place.
      int g = c.getInt(gender);
      switch (g)
      {
        case 0 :
          bm.gender = 0;
          break;
        case 1:
          bm.gender = 1;
          break;
        case 2:
          bm.gender = 2;
          break;
      }
    }

    if (!c.isNull(diastolic)) {
      bm.diastolic = c.getDouble(diastolic);
    }

    if (!c.isNull(systolic)) {
      bm.systolic = c.getDouble(systolic);
    }

    if (!c.isNull(heartrate)) {
      bm.heartRate = c.getInt(heartrate);
    }

    if (!c.isNull(so2)) {
      bm.so2 = c.getDouble(so2);
    }

    if (!c.isNull(provider)) {
      bm.provider = c.getString(provider);
    }

    if (!c.isNull(providerId)) {
      bm.providerId = c.getLong(providerId);
    }

    if (!c.isNull(lastUpdateDate)) {
      bm.providerDate = c.getLong(lastUpdateDate);
    }

    if (!c.isNull(version)) {
      bm.workoutVersion = c.getLong(version);
    }

    if (!c.isNull(deleted)) {
      bm.deleted = (c.getInt(deleted) > 0);
    }

    if (!c.isNull(appversioncode)) {
      bm.appVersionCode = c.getInt(appversioncode);
    }

    // The dirty flag is assigned only when insync is non-null. For example, insync 1 gives dirty
    // false and insync 0 gives dirty true.
    if (!c.isNull(insync)) {
      bm.dirty = !(c.getInt(insync) > 0);
    }

    return bm;
  }

  /**
   * Inserts a workout row with thumbnail and goal columns. It returns the new row id parsed from
   * the URI the provider returns, so that URI must end in the numeric id.
   */
  public long insertWorkout( WorkoutSummary header )
  {
    ContentValues values = workoutValuesOptional( header, true );
    Uri.Builder uri_builder = MatDbProvider.WORKOUT_ID_URI.buildUpon();
    // The id 0 appended here only forms the item URI. The row's actual id comes from the values or
    // from the provider.
    uri_builder=ContentUris.appendId(uri_builder, 0L);
    Uri uri = uri_builder.build();
    uri=mResolver.insert( uri, values );
    // If the insert yields a null URI or a non-numeric last segment, the call throws instead of
    // returning an id.
    return Long.parseLong(uri.getLastPathSegment());
  }

  /**
   * Writes every workout column, including thumbnail and goal, to the row whose _id equals
   * header.id. A negative id produces a selection value of "-1".
   */
  public void updateWorkout(WorkoutSummary header ) {
    ContentValues values = workoutValuesOptional( header, true );
    String selection="_id=?";
    String selectionArgs[]={ Long.toString(header.id)};
    mResolver.update( MatDbProvider.WORKOUT_UPDATE_URI, values, selection, selectionArgs);
  }

  /**
   * Writes the holder's summary without the thumbnail and goal columns, so those stored values
   * stay as they were.
   */
  public void updateWorkoutHolder(TrackRecorder holder) {
    ContentValues values = workoutValuesOptional( holder.getSummary(), false );
    long id=holder.getSummary().id;
    String selection="_id=?";
    String selectionArgs[]={ Long.toString(id) };
    Uri.Builder uri_builder = MatDbProvider.WORKOUT_ID_URI.buildUpon();
    uri_builder=ContentUris.appendId(uri_builder, id);
    Uri uri = uri_builder.build();
    // The id appears twice, once in the item URI and once in the selection, and both refer to the
    // same workout row.
    mResolver.update( uri, values, selection, selectionArgs);
  }

  /**
   * Inserts the first num_points points in one bulkInsert call, or all of them when num_points is
   * -1. A count larger than the array length throws before anything is written.
   */
  public void bulkInsertWaypoints(TrackPoint[] waypoints, int num_points) {
    if( num_points == -1 ) {
      num_points = waypoints.length;
    }
    // A count of 0 sends an empty array, so nothing is inserted.
    ContentValues[] cvArray = new ContentValues[num_points];
    for( int i=0;i<num_points;i++ ) {
      cvArray[i] = waypointValues(waypoints[i]);
    }
    mResolver.bulkInsert(MatDbProvider.WAYPOINTS_URI, cvArray);
  }

  /**
   * Same contract as bulkInsertWaypoints: -1 means the whole array, and any other value takes that
   * many leading segments.
   */
  public void bulkInsertSegments( WorkoutSegment[] segments, int num_segments ) {
    if( num_segments == -1 ) {
      num_segments = segments.length;
    }
    ContentValues[] cvArray = new ContentValues[num_segments];
    for( int i=0;i<num_segments;i++ ) {
      cvArray[i] = segmentValues(segments[i]);
    }
    mResolver.bulkInsert(MatDbProvider.SEGMENTS_URI, cvArray);
  }


  /**
   * Returns the waypoints of one workout sorted by _id, optionally capped at n rows. It returns
   * null for a negative workout id, so callers must check for null and close the cursor they get.
   */
  public Cursor queryWaypoints(int n, long workout) {
    String selection = "workoutid=?";
    String selectionArgs[] = { Long.toString( workout ) };
    boolean workout_ok=true;

    // A negative workout id never reaches the resolver.
    if( workout<0 ) {
      workout_ok=false;
    }

    if( !workout_ok ) {
      return null;
    }

    // The limit is appended to the sort order string, e.g. n = 100 gives "_id LIMIT 100". Any
    // negative n leaves the result unlimited.
    String order="_id";
    if(n>=0) {
      order += " LIMIT "+n;
    }

    return mResolver.query(MatDbProvider.WAYPOINTS_URI, null, selection,
                           selectionArgs, order);
  }

  /**
   * Builds an iterator over the given workout that is bound to this helper instance.
   */
  public SegmentCursorIterator waypointLoader( long workout ) {
    return new SegmentCursorIterator( this, workout );
  }

  /**
   * Builds an iterator over the given workout that is bound to this helper instance.
   */
  public PointCursorIterator segmentLoader(long workout) {
    return new PointCursorIterator( this, workout );
  }

  /**
   * Deletes every waypoint row whose workoutid matches, with no check on the id value.
   */
  public void deleteWaypoints(long workout) {
    String selection = "workoutid=? ";
    String selectionArgs[] = new String[1];
    selectionArgs[0] = Long.toString(workout);

    mResolver.delete( MatDbProvider.WAYPOINTS_URI, selection, selectionArgs );
  }

  /**
   * Deletes every segment row whose workoutid matches, with no check on the id value.
   */
  public void deleteSegments(long workout) {
    String selection = "workoutid=? ";
    String selectionArgs[] = new String[1];
    selectionArgs[0] = Long.toString(workout);

    mResolver.delete( MatDbProvider.SEGMENTS_URI, selection, selectionArgs );
  }

  /**
   * Returns the waypoint with the largest _id for the workout, or null when the id is negative or
   * no point exists.
   */
  public TrackPoint lastWaypoint(long workout) {
    if( workout < 0 ) {
      return null;
    }

    Cursor c = null;
    TrackPoint p = null;
    // The subselect picks the single highest _id among the workout's points, so at most one row
    // matches.
    String selection = "_id=(select max(_id) from waypoints WHERE workoutid=? )";
    String selectionArgs[] = new String[1];
    selectionArgs[0] = Long.toString(workout);

    try {
      c = mResolver.query(MatDbProvider.WAYPOINTS_URI, null, selection,
                          selectionArgs, "_id" );
      if (c != null) {
        // Only the first row is read, and the WaypointColumns are built from this same cursor
        // right before it.
        if (c.moveToNext()) {
          p = new TrackPoint();
          MatDbProviderUtils.readWaypoint(c,
              new MatDbProviderUtils.WaypointColumns(c), p);
        }
      }
    }
    finally {
      // The cursor is closed even when reading the row throws.
      if (c != null) {
        c.close();
      }
    }

    return p;
  }

  /**
   * Loads one workout summary by row id, or returns null for a negative id or an id with no row.
   */
  public WorkoutSummary loadWorkoutById(long id) {
    Cursor cursor = null;
    WorkoutSummary wo = null;
    if( id<0 ) {
      return null;
    }
    try {
      String selection="_id=?";
      String selectionArgs[]={Long.toString(id)};
      cursor = mResolver.query( MatDbProvider.WORKOUT_QUERY_URI, null, selection,
                                selectionArgs, "_id");

      if( cursor!=null ) {
        // readWorkout needs the full positional column set, which the null projection on the query
        // above provides.
        if( cursor.moveToNext() ) {
          wo = new WorkoutSummary();
          readWorkout(wo,cursor);
        }
      }
    }
    finally {
      if(cursor!=null) {
        cursor.close();
      }
    }
    return wo;
  }

  /**
   * Same lookup as loadWorkoutById, but it wraps the summary in a new TrackRecorder built on the
   * application context.
   */
  public TrackRecorder loadWorkoutHolderById(long id) {
    Cursor cursor = null;
    TrackRecorder wo = null;
    if( id<0 ) {
      return null;
    }
    try {
      String selection="_id=?";
      String selectionArgs[]={Long.toString(id)};
      cursor = mResolver.query( MatDbProvider.WORKOUT_QUERY_URI, null, selection,
                                selectionArgs, "_id");
      if( cursor!=null ) {
        if( cursor.moveToNext() ) {
          // The recorder is created only after a row is found, so a missing workout returns null
          // rather than an empty recorder.
          wo = new TrackRecorder( mContext.getApplicationContext() );
          readWorkout(wo.getSummary(),cursor);
        }
      }
    }
    finally {
      if(cursor!=null) {
        cursor.close();
      }
    }

    return wo;
  }

  /**
   * Looks a workout up by uuid. It returns null for a null or empty uuid or when no row matches,
   * and reads only the first row if several share the uuid.
   */
  public TrackRecorder loadWorkoutHolderByUuid(String _uuid) {
    Cursor cursor = null;
    TrackRecorder wo = null;
    if( _uuid == null || _uuid.isEmpty() ) {
      return null;
    }
    try {
      String selection="uuid=?";
      String selectionArgs[]={_uuid};
      cursor = mResolver.query( MatDbProvider.WORKOUT_QUERY_URI, null, selection,
                                selectionArgs, "uuid");
      if( cursor!=null ) {
        if( cursor.moveToNext() ) {
          wo = new TrackRecorder( mContext.getApplicationContext() );
          readWorkout(wo.getSummary(),cursor);
        }
      }
    }
    finally {
        if(cursor!=null) {
          cursor.close();
        }
    }

    return wo;
  }

  /**
   * Loads a goal by id and rebuilds it from its JSON data. It returns null for a negative id, a
   * deleted or missing row, empty data, data that fails to parse, or an unhandled type.
   */
  public Goal loadGoal( long id) {
    Cursor cursor = null;
    Goal g = null;
    if( id<0) {
      return null;
    }
    try {
      // Rows whose deleted column is NULL count as not deleted, so only an explicit 1 hides a
      // goal.
      String selection = "_id=? AND (deleted!=1 OR deleted IS NULL )";
      String[] selectionArgs = {Long.toString(id)};
      // The extra column counts workouts linked to this goal by uuid that are not deleted and have
      // status 1. buildSaveOperations and buildUpdateOperations store status 1 for every workout
      // they save.
      String[] projection = {"*", "( Select count() FROM workout where workout.goal_uuid = goal.uuid AND workout.deleted = 0 AND workout.status = 1) AS executed"};
      cursor = mResolver.query(MatDbProvider.GOALS_URI, projection,
                               selection, selectionArgs, "_id");
      if( cursor!=null ) {
        if( cursor.moveToNext() ) {
          // Type, name and data come from fixed positions of the goal table, so the "*" projection
          // must come first for these indices to hold.
          int type = cursor.getInt(5 );
          String name = cursor.getString( 1 );
          String g_data = cursor.getString( 2 );
          int executed_number = cursor.getInt( cursor.getColumnIndex("executed") );
          boolean executed = executed_number > 0;
          // Null or empty data skips parsing, so g stays null.
          if( g_data != null && !g_data.isEmpty() ) {
            try {
              JSONObject json = new JSONObject(g_data);
              // Only type 10 carries the computed executed flag. Types 8 and 9 always get false,
              // and any other type leaves g null.
              if (type == 10) {
                g = new IntervalWorkout(mContext, json);
                g.id = id;
                g.name = name;
                g.executed = executed;
              } else if (type == 8) {
                // Type 8 builds the same IntervalWorkout from the JSON as type 10; only the
                // executed flag differs.
                g = new IntervalWorkout(mContext, json);
                g.id = id;
                g.name = name;
                g.executed = false;
              } else if (type == 9) {
                g = new GoalTrigger(mContext, json);
                g.id = id;
                g.name = name;
                g.executed = false;
              }
            } catch (Exception x) {
              // A parse or construction failure is printed and swallowed, so the method returns
              // null instead of throwing. The same holds for a StackOverflowError during
              // construction.
              x.printStackTrace();
            } catch (StackOverflowError e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    finally {
      if(cursor!=null) {
        cursor.close();
      }
    }

    return g;
  }

  /**
   * Marks the workout deleted in the caller's summary and in its row, then issues a delete on the
   * item URI for the same id. A null recorder does nothing.
   */
  public void markWorkoutDeleted(TrackRecorder wo) {
    if( wo != null ) {
      WorkoutSummary summary = wo.getSummary();
      summary.deleted = true;
      summary.inSync = false;
      // The version only moves forward. With old 1000 and now 2000 it becomes 2000; with old 2500
      // and now 2000 it becomes 2501.
      long old_version = summary.workoutVersion;
      long ct = TimeSource.getInstance2().now();
      if ( old_version < ct) {
            summary.workoutVersion = ct;
      } else {
            ++summary.workoutVersion;
      }
      long id = summary.id;
      ContentValues values = workoutValuesOptional( summary,true );
      String selection="_id=?";
      String selectionArgs[]={ Long.toString(id)};
      // The update runs before the delete, so the row already holds the deleted flag, the new
      // version and insync false when the delete is issued.
      mResolver.update( MatDbProvider.WORKOUT_UPDATE_URI, values, selection, selectionArgs);
      Uri.Builder uri_builder = MatDbProvider.WORKOUT_ITEM_URI.buildUpon();
      uri_builder=ContentUris.appendId(uri_builder, id);
      Uri uri = uri_builder.build();
      selection="";
      selectionArgs=null;
      // The delete targets the item URI alone, with an empty selection and no arguments.
      mResolver.delete( uri,selection,selectionArgs);
    }
  }

  /**
   * Clears only the insync flag of one workout, leaving every other column untouched. A negative
   * id writes nothing and logs an error.
   */
  public void clearWorkoutInSync( long id) {
    if( id >= 0 ) {
      Uri.Builder uri_builder = MatDbProvider.WORKOUT_ITEM_URI.buildUpon();
      uri_builder=ContentUris.appendId(uri_builder, id);
      Uri uri = uri_builder.build();
      ContentValues values = new ContentValues();
      values.put("insync", false);
      String[] selectionArgs={ Long.toString(id)};
      String selection="_id=?";
      mResolver.update(uri, values, selection, selectionArgs);
    }
    else {
      Log.e( "MatDbProviderUtils", "setMatDbWorkoutHeaderInSyncFlag id=-1 ERROR");
    }
  }

  /**
   * Queries the zalretec URI with the caller's selection and arguments, no projection and no sort
   * order. The caller owns the returned cursor and must close it.
   */
  public Cursor rawQuery(String selection, String selectionArgs[]) {
    return mResolver.query(MatDbProvider.ZALRETEC_URI,
                          null, selection, selectionArgs, null);
  }
  
  /**
   * Returns the weight from the first row the statement yields, or -1 when there is no row, the
   * value is NULL, or the query throws.
   */
  public double latestWeight() {
    Cursor cursor = null;
    double weight=-1;
    // The whole statement goes in as the selection text. It asks for rows with a positive weight
    // that are not deleted, newest date first, and only the first row is read.
    String selection="Select * FROM zalretec WHERE weight>? AND deleted=0 ORDER BY date desc";
    String[] selectionArgs=new String[1];
    selectionArgs[0]=Integer.toString(0);

    try {
      cursor = rawQuery( selection, selectionArgs);
      if( cursor!=null  ) {
        // Only the first row matters; later rows are never read.
        if( cursor.moveToNext() ) {
          // Column 7 holds the weight.
          if( !cursor.isNull( 7 ) ) {
            weight = cursor.getDouble(7);
          }
        }
      }
    } catch( Exception x) {
      x.printStackTrace();
    } finally {
      if(cursor!=null) {
        cursor.close();
      }
    }
    return weight;
  }

  /**
   * With no selection the update applies to every row at this URI. Each row gets deleted 1, insync
   * 0 and the current time as its version.
   */
  public void markBodyMeasuresDeleted() {
    ContentValues values = new ContentValues();
    values.put("deleted", 1);
    values.put("version", TimeSource.getInstance2().now());
    values.put("insync", 0);
    mResolver.update(MatDbProvider.ZALRETEC_URI, values, null, null);
  }

  /**
   * Updates the row with bm.id and returns the number of rows the resolver reports changed, which
   * is 0 when the id is negative.
   */
  public int updateZalreTec(BodyMeasurement bm) {
    ContentValues values = zalreTecValues(bm);
    int numUpdated = 0;
    if (bm.id >= 0) {
      String selectionIdInString = Long.toString(bm.id);
      String selection = "_id=?";
      String[] selectionArgs = {selectionIdInString};
      Uri uri = ContentUris.appendId(MatDbProvider.ZALRETEC_ID_URI.buildUpon(), bm.id).build();
      // The id is given both in the item URI and in the selection, and both must name the same
      // row.
      numUpdated = mResolver.update(uri, values, selection, selectionArgs);
    } else {
      Log.e("MatDbProviderUtils", "updateZalretec id=-1 ERROR");
    }
    return numUpdated;
  }

  /**
   * Inserts the measurement. When bm.id is non-negative it is written as _id, so the row keeps
   * that id.
   */
  public void insertZalreTec(BodyMeasurement bm) {
    ContentValues values = zalreTecValues(bm);
    // The appended 0 only forms the item URI; the row's id comes from the values or from the
    // provider.
    Uri uri = ContentUris.appendId(MatDbProvider.ZALRETEC_ID_URI.buildUpon(), 0L).build();
    mResolver.insert(uri, values);
  }

  // Strategies 1, 2 and 4 match an existing entry by date, 3 and 5 by id.
  public void saveZalreTec(BodyMeasurement bm, int strategy) {

    // Any strategy value outside 1 to 5 writes nothing.
    switch (strategy) {
      case 1:
      case 2:
      case 4: {
        long id = -1;
        // The id is reset first, so an insert after a failed date match sends no _id, and an
        // update uses only the id found by date.
        bm.id = id;
        if (bm.date >= 0) {
          Cursor cursor = null;
          try {
            // If several rows share the date, only the first one returned is updated.
            String selection = "Select _id FROM zalretec WHERE date=? ";
            String selectionIdInString = Long.toString(bm.date);
            String[] selectionArgs = {selectionIdInString};
            cursor = rawQuery(selection, selectionArgs);
            if (cursor != null && cursor.moveToNext()) {
              id = cursor.getLong(0);
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          // A negative date skips the lookup and always inserts a new row.
          if (id >= 0) {
            bm.id = id;
            updateZalreTec(bm);
          } else {
            insertZalreTec(bm);
          }
        } else {
          insertZalreTec(bm);
        }
        break;
      }
      case 3:
      case 5:
        // A negative id cannot be matched and always leads to an insert.
        if (bm.id >= 0) {
          Cursor cursor = null;
          boolean found = false;
          try {
            String selection = "Select * FROM zalretec WHERE _id=? ";
            String selectionIdInString = Long.toString(bm.id);
            String[] selectionArgs = {selectionIdInString};
            // Only the presence of a row is checked; its contents are not read.
            cursor = rawQuery(selection, selectionArgs);
            if (cursor != null) {
              if (cursor.moveToNext()) {
                found = true;
              }
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          if (found) {
            updateZalreTec(bm);
          } else {
            // When the id is not found, the insert still carries bm.id as _id, so the new row
            // takes the requested id.
            insertZalreTec(bm);
          }
        } else {
          insertZalreTec(bm);
        }
        break;
      // Unknown strategies are logged and the measurement is dropped.
      default:
        Log.e("MatDbProviderUtils", "Could not save or update Zalretec");
        break;
    }
  }
}

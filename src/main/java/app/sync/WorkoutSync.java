/*
 * Plugs workouts into the CacheSync flow. loadLocal reports each eligible local workout as a uuid
 * and version pair. buildJson serializes one stored workout together with its waypoints and
 * datapoints. readJson streams one server workout into a WorkoutBundle, and saveRecords writes
 * that bundle back, either inserting it or replacing an older copy. Type 5 marks a row that is
 * partway through a save: loadLocal leaves such rows out, and saveRecords overwrites them whatever
 * their version.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalsarix.db.MatDbProvider;

import app.cache.entries.CacheSync;
import app.cache.entries.Slot;
import app.cache.entries.TimestampStore;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.RouteThumbnailTask;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity descriptor for workout synchronization.
 * Syncs GPS tracking data, sensor data, metadata with unique UUIDs.
 */
public final class WorkoutSync extends CacheSync<WorkoutBundle> {

    public WorkoutSync() {
        super("/v1/workouts/content", "/v1/workouts", "/v1/workouts", 0);
    }

    /**
     * Parse waypoints and datapoints arrays from JSON data object.
     */
    public static void readWorkoutData(@NonNull JsonReader reader,
                                        @NonNull ArrayList<TrackPoint> routePoints,
                                        @NonNull ArrayList<WorkoutSegment> dataPoints)
            throws IOException {
        // Expects the reader to be at the value of a "data" member. The whole object is consumed,
        // so the caller's reader continues at the next sibling name.
        reader.beginObject();
        while (reader.hasNext()) {
            String dataField = reader.nextName();
            // Members with a JSON null value are consumed and skipped, so the field keeps its
            // default; calling nextInt or a similar method on a null token would throw instead.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (dataField) {
                case "waypoints":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // A fresh TrackPoint is made for each array element. Members can come in
                        // any order and unknown names are skipped, and the point is appended once
                        // all of its members have been read.
                        TrackPoint wp = new TrackPoint();
                        while (reader.hasNext()) {
                            String wpf = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }
                            switch (wpf) {
                                case "typenumber": wp.type = reader.nextInt(); break;
                                case "duration": wp.duration = reader.nextLong(); break;
                                case "timerelative": wp.timeRelative = reader.nextLong(); break;
                                case "gpstime": wp.gpsTime = reader.nextLong(); break;
                                case "lat": wp.latitude = reader.nextDouble(); break;
                                case "lon": wp.longitude = reader.nextDouble(); break;
                                case "altitude": wp.altitude = reader.nextDouble(); break;
                                case "speed": wp.speed = reader.nextDouble(); break;
                                case "bearing": wp.bearing = reader.nextDouble(); break;
                                case "distance": wp.distance = reader.nextDouble(); break;
                                case "gpsaltitude": wp.gpsAltitude = reader.nextDouble(); break;
                                case "haswebaltitude": wp.hasWebAltitude = reader.nextBoolean(); break;
                                case "accuracy": wp.accuracy = reader.nextDouble(); break;
                                case "segment": wp.segment = reader.nextInt(); break;
                                default: reader.skipValue(); break;
                            }
                        }
                        routePoints.add(wp);
                        reader.endObject();
                    }
                    reader.endArray();
                    break;
                case "datapoints":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // Segments are parsed the same way as waypoints, with only five recognised
                        // keys.
                        WorkoutSegment dp = new WorkoutSegment();
                        while (reader.hasNext()) {
                            String dpf = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }
                            switch (dpf) {
                                case "distance": dp.distance = reader.nextDouble(); break;
                                case "duration": dp.duration = reader.nextLong(); break;
                                case "heartrate": dp.heartRate = reader.nextInt(); break;
                                case "webdistance": dp.webDistance = reader.nextDouble(); break;
                                case "segment": dp.segment = reader.nextInt(); break;
                                default: reader.skipValue(); break;
                            }
                        }
                        dataPoints.add(dp);
                        reader.endObject();
                    }
                    reader.endArray();
                    break;
                // Any other member of data is skipped as a whole, including nested objects or
                // arrays.
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
    }

    @NonNull
    @Override
    public final Slot<WorkoutBundle> loadLocal(@NonNull Context context) {
        // Only rows with status 1 are listed, and rows of type 5 are excluded, so workouts that
        // saveRecords has not finished writing never appear in the version map.
        Slot<WorkoutBundle> d = new Slot();
        d.info = new TimestampStore();
        ContentResolver cr = context.getContentResolver();
        String selection = "status=? AND type!=?";
        String[] args = {"1", "5"};
        String order = "starttime DESC";
        try (Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, null, selection,
                args, order)) {
            if (c != null) {
                c.getCount();

                while (c.moveToNext()) {
                    // uuid and version are read by column position (62 and 60), so these indices
                    // depend on the column order of the workouts table.
                    String uuid = c.getString(62);
                    long workoutVersion = c.getLong(60);
                    d.info.timestamps.put(uuid, workoutVersion);
                }
            }
        }
        d.resultCode = 1;
        return d;
    }

    @Override
    @Nullable
    public final JSONObject buildJson(@NonNull Context context, @NonNull String uuid) {
        // Returns the stored workout as JSON with its track under "data". It returns null when no
        // row has this uuid or when reading the row fails.
        ContentResolver cr = context.getContentResolver();
        MatDbProviderUtils dbManager = new MatDbProviderUtils(context);

        JSONObject jsonOb = null;
        WorkoutSummary workout = null;
        try (Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, null,
                "uuid=?", new String[]{uuid}, null)) {
            // Only the first matching row is used.
            if (c != null && c.moveToNext()) {
                workout = new WorkoutSummary();
                MatDbProviderUtils.readWorkout(workout, c);
                jsonOb = workout.toJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If readWorkout succeeded but toJson threw, jsonOb is null and this block is skipped, so
        // the result is null rather than a summary without track data.
        if (workout != null && jsonOb != null) {
            try {
                long workoutId = workout.id;
                JSONObject datas = new JSONObject();
                // Waypoints and datapoints each have their own try block. A failure while
                // iterating one of them drops only that key from data, and the other array is
                // still attached.
                try {
                    JSONArray waypoints = new JSONArray();
                    PointCursorIterator iwp =
                            new PointCursorIterator(dbManager, workoutId);
                    while (iwp.hasNext()) {
                        waypoints.put(((TrackPoint) iwp.next()).toJson());
                    }
                    iwp.closeCursor();
                    datas.put("waypoints", waypoints);
                } catch (Exception ignore) {
                }
                try {
                    JSONArray datap = new JSONArray();
                    SegmentCursorIterator itp =
                            new SegmentCursorIterator(dbManager, workoutId);
                    while (itp.hasNext()) {
                        datap.put(((WorkoutSegment) itp.next()).toJson());
                    }
                    itp.closeCursor();
                    datas.put("datapoints", datap);
                } catch (Exception ignore) {
                }
                // data is attached even when both blocks failed, in which case it is an empty
                // object.
                jsonOb.put("data", datas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonOb;
    }

    @Override
    public final void readJson(@NonNull Slot<WorkoutBundle> d, @NonNull JsonReader reader) throws IOException {
        // The bundle and both of its lists are created before any parsing. saveRecords can
        // therefore use the lists even when parsing fails; in that case only summary is set to
        // null.
        reader.beginObject();
        d.value = new WorkoutBundle();
        d.value.routePoints = new ArrayList<>();
        d.value.dataPoints = new ArrayList<>();
        ArrayList<TrackPoint> routePoints = d.value.routePoints;
        ArrayList<WorkoutSegment> dataPoints = d.value.dataPoints;
        WorkoutSummary ls = new WorkoutSummary();
        try {
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Null-valued members are skipped before the switch, so the matching summary field
                // keeps its default.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    // Identity fields
                    case "uuid": ls.uuid = reader.nextString(); break;
                    case "filename": ls.fileName = reader.nextString(); break;
                    case "fitness": ls.fitness = reader.nextInt(); break;
                    case "goaluuid": ls.goalUuid = reader.nextString(); break;
                    // title and note arrive Base64-encoded and are decoded as UTF-8 bytes; for
                    // example, "SGk=" becomes "Hi".
                    case "title": {
                        byte[] decodedBytes = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        ls.title = new String(decodedBytes, StandardCharsets.UTF_8);
                        break;
                    }
                    case "note": {
                        byte[] decodedBytes = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        ls.note = new String(decodedBytes, StandardCharsets.UTF_8);
                        break;
                    }
                    // Timestamps
                    case "starttime": ls.startTime = reader.nextLong(); break;
                    case "endtime": ls.endTime = reader.nextLong(); break;
                    case "overallduration": ls.overallDuration = reader.nextLong(); break;
                    case "durationclimbing": ls.durationClimbing = reader.nextLong(); break;
                    case "durationdescent": ls.durationDescent = reader.nextLong(); break;
                    case "durationflat": ls.durationFlat = reader.nextLong(); break;
                    case "segemntsduration": ls.segmentsDuration = reader.nextLong(); break;
                    // Distances
                    case "totdist": ls.totDist = reader.nextDouble(); break;
                    case "totdistflat": ls.totDistFlat = reader.nextDouble(); break;
                    case "distflat": ls.distFlat = reader.nextDouble(); break;
                    case "distclimbing": ls.distClimbing = reader.nextDouble(); break;
                    case "distdescent": ls.distDescent = reader.nextDouble(); break;
                    case "distsegements": ls.distSegments = reader.nextDouble(); break;
                    // Elevation
                    case "minele": ls.minEle = reader.nextDouble(); break;
                    case "maxele": ls.maxEle = reader.nextDouble(); break;
                    case "toteleclimbing": ls.totEleClimbing = reader.nextDouble(); break;
                    case "toteledescent": ls.totEleDescent = reader.nextDouble(); break;
                    case "startele": ls.startEle = reader.nextDouble(); break;
                    case "endele": ls.endEle = reader.nextDouble(); break;
                    case "meanele": ls.meanEle = reader.nextDouble(); break;
                    // GPS bounds
                    case "minlat": ls.minLat = reader.nextDouble(); break;
                    case "maxlat": ls.maxLat = reader.nextDouble(); break;
                    case "minlon": ls.minLon = reader.nextDouble(); break;
                    case "maxlon": ls.maxLon = reader.nextDouble(); break;
                    case "startlat": ls.startLat = reader.nextDouble(); break;
                    case "startlon": ls.startLon = reader.nextDouble(); break;
                    case "endlat": ls.endLat = reader.nextDouble(); break;
                    case "endlon": ls.endLon = reader.nextDouble(); break;
                    // Speed
                    case "maxv": ls.maxV = reader.nextDouble(); break;
                    case "evrv": ls.evrV = reader.nextDouble(); break;
                    case "meanvclimbing": ls.meanVClimbing = reader.nextDouble(); break;
                    case "meanvdescent": ls.meanVDescent = reader.nextDouble(); break;
                    // Heart rate
                    case "minhr": ls.minHr = reader.nextInt(); break;
                    case "maxhr": ls.maxHr = reader.nextInt(); break;
                    case "evrhr": ls.evrHr = reader.nextDouble(); break;
                    case "hashrtimeoutexception": ls.hasHrTimeoutDetection = reader.nextBoolean(); break;
                    // Energy / steps
                    case "hasenergy": ls.hasEnergy = reader.nextBoolean(); break;
                    // energy is set through setEnergy rather than being assigned to a field
                    // directly.
                    case "energy": ls.setEnergy(reader.nextInt()); break;
                    case "steps": ls.steps = reader.nextInt(); break;
                    // Weather
                    case "weather": ls.weather = reader.nextInt(); break;
                    case "wind": ls.wind = reader.nextDouble(); break;
                    case "winddirection": ls.windDirection = reader.nextDouble(); break;
                    case "temperature": ls.temperature = reader.nextDouble(); break;
                    case "hastemperature": ls.hasTemperature = reader.nextBoolean(); break;
                    case "humidity": ls.humidity = reader.nextInt(); break;
                    // Type / status
                    case "type": ls.type = reader.nextInt(); break;
                    case "sport": ls.sport = reader.nextInt(); break;
                    case "status": ls.status = reader.nextInt(); break;
                    case "rating": ls.rating = reader.nextInt(); break;
                    // Sensors / metadata
                    case "gps": ls.gps = reader.nextInt(); break;
                    case "hr": ls.hr = reader.nextInt(); break;
                    case "segments": ls.segments = reader.nextInt(); break;
                    case "haswebaltitude": ls.hasWebAltitude = reader.nextBoolean(); break;
                    case "elevationstatus": ls.elevationStatus = reader.nextInt(); break;
                    case "hastzo": ls.hasTzo = reader.nextBoolean(); break;
                    case "tzo": ls.tzo = reader.nextInt(); break;
                    case "gpsratedisplayon": ls.gpsRateDisplayOn = reader.nextInt(); break;
                    case "gpsratedisplayoff": ls.gpsRateDisplayOff = reader.nextInt(); break;
                    case "hasautopause": ls.hasAutoPause = reader.nextBoolean(); break;
                    // Goals / fitness
                    case "goaltype": ls.goalType = reader.nextInt(); break;
                    case "goaldata": ls.goalData = reader.nextString(); break;
                    case "et": ls.eleThreshold = reader.nextInt(); break;
                    case "ltet": ls.eleThresholdLastTaken = reader.nextDouble(); break;
                    case "tc": ls.eleThresholdClimbing = reader.nextDouble(); break;
                    case "td": ls.eleThresholdDescent = reader.nextDouble(); break;
                    // Sync
                    case "workoutversion": ls.workoutVersion = reader.nextLong(); break;
                    case "appversioncode": ls.appVersionCode = reader.nextInt(); break;
                    case "deleted": ls.deleted = reader.nextBoolean(); break;
                    // Track data
                    case "data": readWorkoutData(reader, routePoints, dataPoints); break;
                    default: reader.skipValue(); break;
                }
            }
        } catch (Exception e) {
            // can happen, exception should return null last summary
            ls = null;
            // Consume the rest of this object so the next record can still be read.
            while (reader.hasNext()) {
                // Names and values are consumed as separate tokens until the object has no more
                // members, leaving the reader ready for the endObject below.
                if (reader.peek() == JsonToken.NAME) {
                    reader.nextName();
                } else {
                    reader.skipValue();
                }
            }
        }
        // A null summary marks the record as unreadable, and saveRecords then writes nothing for
        // it.
        d.value.summary = ls;
        reader.endObject();
    }

    @Override
    public final void saveRecords(@NonNull Context context, @NonNull Slot<WorkoutBundle> d) {
        MatDbProviderUtils dbManager = new MatDbProviderUtils(context);

        // Nothing is stored unless a summary with a non-empty uuid was parsed.
        if (d.value != null && d.value.summary != null) {
            WorkoutSummary newWorkout = d.value.summary;
            if (newWorkout != null && newWorkout.uuid != null &&
                    !newWorkout.uuid.isEmpty()) {

                // Both lists are copied into arrays because the bulk insert calls take an array
                // and a count.
                int ss = d.value.dataPoints.size(); // Segments
                WorkoutSegment[] sg = new WorkoutSegment[ss];
                d.value.dataPoints.toArray(sg);

                int s = d.value.routePoints.size(); // GPS
                TrackPoint[] p = new TrackPoint[s];
                d.value.routePoints.toArray(p);


                // Check if an existing workout exists
                WorkoutSummary existingWorkout = null;
                // Looks for a local workout with the same uuid to decide between inserting and
                // updating; only the first matching row is read.
                if (newWorkout.uuid != null && !newWorkout.uuid.isEmpty()) {
                    try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null,
                            "uuid=?", new String[]{newWorkout.uuid}, null)) {
                        if (c != null && c.moveToNext()) {
                            existingWorkout = new WorkoutSummary();
                            MatDbProviderUtils.readWorkout(existingWorkout, c);
                        }
                    }
                }
                if (existingWorkout == null) {
                    //1. Create entry in the database and uses this id to insert segments and track points
                    int oldType = newWorkout.type;
                    newWorkout.type = 5;
                    long id = dbManager.insertWorkout(newWorkout);
                    newWorkout.id = id;
                    // The id of the new row has to be copied onto every segment and point before
                    // the bulk inserts, which is why insertWorkout runs first.
                    for (int i = 0; i < ss; i++) {
                        sg[i].workoutId = id;
                    }
                    for (int i = 0; i < s; i++) {
                        p[i].routeId = id;
                    }

                    // Any waypoints or segments already stored under this id are removed first, so
                    // the bulk inserts cannot duplicate them.
                    dbManager.deleteWaypoints(id);
                    dbManager.deleteSegments(id);
                    dbManager.bulkInsertSegments(sg, ss);
                    dbManager.bulkInsertWaypoints(p, s);

                    //2.Bitmap
                    RouteThumbnailTask rbd = new RouteThumbnailTask(context, null);
                    // The thumbnail is rendered only after the summary fields are set. The
                    // following update then writes it together with the restored type and inSync
                    // set to false.
                    Bitmap bitmap = rbd.renderWorkout(newWorkout);
                    newWorkout.thumb = bitmap;
                    newWorkout.type = oldType;
                    newWorkout.inSync = false;

                    //3. Update
                    dbManager.updateWorkout(newWorkout);

                } else {
                    // Update only newer workouts or ones still marked with the temporary type 5
                    if (newWorkout.workoutVersion > existingWorkout.workoutVersion ||
                            existingWorkout.type == 5) {
                        int oldType = newWorkout.type;
                        newWorkout.type = 5;
                        long id = existingWorkout.id;
                        newWorkout.id = id;
                        // This first update writes the new summary as type 5 before the track is
                        // replaced, which gives the same recovery marker as the insert branch.
                        dbManager.updateWorkout(newWorkout);

                        for (int i = 0; i < ss; i++) {
                            sg[i].workoutId = id;
                        }
                        for (int i = 0; i < s; i++) {
                            p[i].routeId = id;
                        }
                        // The stored waypoints and segments of this id are deleted before
                        // inserting, so the incoming track replaces the old one instead of being
                        // added to it.
                        dbManager.deleteWaypoints(id);
                        dbManager.deleteSegments(id);
                        dbManager.bulkInsertSegments(sg, ss);
                        dbManager.bulkInsertWaypoints(p, s);

                        //2.Bitmap
                        RouteThumbnailTask rbd = new RouteThumbnailTask(context, null);
                        Bitmap bitmap = rbd.renderWorkout(newWorkout);
                        newWorkout.thumb = bitmap;
                        newWorkout.type = oldType;
                        newWorkout.inSync = false;

                        //3. Update
                        dbManager.updateWorkout(newWorkout);
                    }
                }
            }
        }
    }
}

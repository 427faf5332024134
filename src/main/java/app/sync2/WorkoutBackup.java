/*
 * Backs up workouts held in the app's content provider to a JSON volume and restores them.
 * writeVolumeEntries selects workouts with status 1 and type other than 5 whose start time falls
 * in a window. For each it writes a "header" object from the summary and a "data" object from
 * writeWorkoutDetails (waypoints, datapoints, equipment), and returns one manifest entry per
 * workout. loadLocalContent lists the same set of workouts by uuid, version and start time without
 * a time window. readVolumeHeader checks that every workout in a volume parses, while readVolume
 * parses each one through parseWorkout and either inserts it or updates the local row with the
 * same uuid.
 */
package app.sync2;

import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;
import app.sync.WorkoutBundle;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.jalsarix.db.MatDbProvider;

import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class WorkoutBackup extends CloudSync {
    public WorkoutBackup(final Context context, final DriveBackupStorage storage, final FileErrorLogger logger) {
        // "workout" is also the type written into every manifest entry this class creates.
        super(context, storage, "workout", logger, 2);
    }

    /**
     * Expects the parser on the START_OBJECT of a "data" value and consumes it up to its
     * END_OBJECT. The caller must first allocate bundle.routePoints, dataPoints and tags. A point
     * that fails to read is left out and makes the result false, but parsing goes on; any
     * exception is printed and also returns false.
     */
    public static boolean parseWorkout(final JsonParser parser, final WorkoutBundle bundle) {
        boolean success = true;
        try {
            while(parser.nextToken() != JsonToken.END_OBJECT) {
                if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    if("waypoints".equals(name)) {
                        while(parser.nextToken() != JsonToken.END_ARRAY) {
                            TrackPoint trackPoint = new TrackPoint();
                            // TrackPoint.readJson must consume the whole element, or the array
                            // loop loses its place.
                            if(trackPoint.readJson(parser)) {
                                bundle.routePoints.add(trackPoint);
                            }
                            else {
                                success = false;
                            }
                        }
                    }
                    else if("datapoints".equals(name)) {
                        while(parser.nextToken() != JsonToken.END_ARRAY) {
                            WorkoutSegment workoutSegment = new WorkoutSegment();
                            if(workoutSegment.readJson(parser)) {
                                bundle.dataPoints.add(workoutSegment);
                            }
                            else {
                                success = false;
                            }
                        }
                    }
                    else if("equipment".equals(name)) {
                        // Equipment entries are plain strings appended to tags in volume order.
                        while(parser.nextToken() != JsonToken.END_ARRAY) {
                            String equipment = parser.getText();
                            bundle.tags.add(equipment);
                        }
                    }
                }
            }
            return success;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public final int getClusterId() {
        return 2;
    }

    @Override
    public final String getSyncLabel() {
        return this.context.getString(0x7F130323);
    }

    @Override
    public final int readVolumeHeader(final BufferedInputStream stream) throws IOException {
        JsonParser parser = new JsonFactory().createParser(stream);
        int result = 1;
        while(parser.nextToken() != null) {
            if("workouts".equals(parser.getCurrentName())) {
                // Steps onto the START_ARRAY, so each pass of the next loop starts at one
                // workout's START_OBJECT.
                parser.nextToken();
                while(parser.nextToken() != JsonToken.END_ARRAY) {
                    WorkoutBundle bundle = new WorkoutBundle();
                    bundle.summary = new WorkoutSummary();
                    boolean valid = true;
                    while(parser.nextToken() != JsonToken.END_OBJECT) {
                        if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String name = parser.getCurrentName();
                            parser.nextToken();
                            if("header".equals(name)) {
                                // valid only ever goes from true to false, so one failed part
                                // marks the whole workout bad.
                                valid &= bundle.summary.readJson(parser);
                            }
                            else if("data".equals(name)) {
                                int waypointCount = bundle.summary.gps;
                                // Capacity comes from the summary's gps and hr counts with a floor
                                // of 10, e.g. gps 250 gives 250 and gps 3 gives 10. If "data" came
                                // before "header", the counts would come from a summary that has
                                // not been read yet.
                                bundle.routePoints = new ArrayList((waypointCount <= 10 ? 10 : waypointCount));
                                int datapointCount = bundle.summary.hr;
                                bundle.dataPoints = new ArrayList((datapointCount <= 10 ? 10 : datapointCount));
                                bundle.tags = new ArrayList(10);
                                valid &= WorkoutBackup.parseWorkout(parser, bundle);
                            }
                        }
                    }
                    // The lists stay null when a workout has no "data" field, so a header-only
                    // workout also counts as damaged. The result drops from 1 to 500 once and
                    // stays there.
                    if(!valid || bundle.summary == null || bundle.routePoints == null || bundle.dataPoints == null) {
                        if(result == 1) {
                            result = 500;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final boolean readVolume(final BufferedInputStream stream, final HashMap map) throws IOException {
        JsonParser parser = new JsonFactory().createParser(stream);
        while(parser.nextToken() != null) {
            if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                if("workouts".equals(name)) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        // the bundle is dropped when the workout is unreadable or not requested
                        WorkoutBundle bundle = new WorkoutBundle();
                        bundle.summary = new WorkoutSummary();
                        while(parser.nextToken() != JsonToken.END_OBJECT) {
                            if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                                String field = parser.getCurrentName();
                                parser.nextToken();
                                // A header that reads and whose uuid maps to 2 keeps the bundle; a
                                // data object that parses keeps it too. Every other outcome for
                                // these two fields nulls the bundle, and other fields are passed
                                // over.
                                if(!"header".equals(field)) {
                                    if(!"data".equals(field)) {
                                        continue;
                                    }
                                    // Once the header has rejected the workout, its data object is
                                    // skipped whole so the parser stays in step for the workout's
                                    // END_OBJECT.
                                    if(bundle == null || bundle.summary == null) {
                                        parser.skipChildren();
                                        continue;
                                    }
                                    int waypointCount = bundle.summary.gps;
                                    bundle.routePoints = new ArrayList((waypointCount <= 10 ? 10 : waypointCount));
                                    int datapointCount = bundle.summary.hr;
                                    bundle.dataPoints = new ArrayList((datapointCount <= 10 ? 10 : datapointCount));
                                    bundle.tags = new ArrayList(10);
                                    if(WorkoutBackup.parseWorkout(parser, bundle)) {
                                        continue;
                                    }
                                }
                                else if(bundle.summary.readJson(parser)) {
                                    WorkoutSummary header = bundle.summary;
                                    // Only workouts whose uuid is in the map with the value 2 are
                                    // restored; a uuid that is absent or mapped to any other value
                                    // drops the bundle.
                                    if(header == null || map.containsKey(header.uuid) && ((Integer)map.get(bundle.summary.uuid)).intValue() == 2) {
                                        continue;
                                    }
                                }
                                bundle = null;
                            }
                        }
                        // Workouts that were rejected or have no uuid never touch the database.
                        if(bundle == null || bundle.summary == null || bundle.summary.uuid == null || bundle.summary.uuid.isEmpty()) {
                            continue;
                        }
                        WorkoutSummary summary = bundle.summary;
                        String uuid = summary.uuid;
                        Context context = this.context;
                        WorkoutSummary existing = null;
                        if(context != null && uuid != null && !uuid.isEmpty()) {
                            // Looks up a local workout with the same uuid; only the first matching
                            // row is read.
                            Cursor cursor = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{uuid}, null);
                            if(cursor != null) {
                                try {
                                    if(cursor.moveToNext()) {
                                        existing = new WorkoutSummary();
                                        MatDbProviderUtils.readWorkout(existing, cursor);
                                    }
                                }
                                catch(Throwable throwable) {
                                    // Closes the cursor before rethrowing and attaches any close
                                    // failure as suppressed, in the same way as
                                    // try-with-resources.
                                    try {
                                        cursor.close();
                                    }
                                    catch(Throwable closeThrowable) {
                                        throwable.addSuppressed(closeThrowable);
                                    }
                                    throw throwable;
                                }
                                cursor.close();
                            }
                        }
                        // With no local row the workout is inserted. Otherwise the local id is
                        // copied into the summary so the update batch targets that row. A failed
                        // batch is printed and the loop moves on, so one bad workout does not stop
                        // the rest.
                        if(existing == null) {
                            try {
                                context.getContentResolver().applyBatch("com.sport2track.db", MatDbProviderUtils.buildSaveOperations(context, bundle.summary, bundle.routePoints, bundle.dataPoints, bundle.tags, null));
                            }
                            catch(Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        else {
                            try {
                                summary.id = existing.id;
                                context.getContentResolver().applyBatch("com.sport2track.db", MatDbProviderUtils.buildUpdateOperations(context, bundle.summary, bundle.routePoints, bundle.dataPoints, bundle.tags));
                            }
                            catch(Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final ArrayList writeVolumeEntries(final JsonGenerator generator, final long from, final long to, final String volume) throws IOException {
        ArrayList entries = new ArrayList(100);
        generator.writeStartObject();
        generator.writeNumberField("version", 1);
        generator.writeFieldName("workouts");
        generator.writeStartArray();
        Context context = this.context;
        MatDbProviderUtils dbUtils = new MatDbProviderUtils(context);
        ContentResolver contentResolver = context.getContentResolver();
        // Selects status 1, type other than 5, and start time in [from, to): with from 100 and to
        // 200, a start of 100 is included and a start of 200 is not. Rows come in ascending start
        // order.
        String[] selectionArgs = {String.valueOf(1), "5", String.valueOf(from), String.valueOf(to)};
        try {
            Cursor cursor = contentResolver.query(MatDbProvider.WORKOUTS_URI, null, "status=? AND type!=? AND starttime >= ? AND starttime < ?", selectionArgs, "starttime ASC");
            if(cursor != null) {
                try {
                    // The count is requested and its value is not used.
                    cursor.getCount();
                    while(cursor.moveToNext()) {
                        generator.writeStartObject();
                        WorkoutSummary workoutSummary = new WorkoutSummary();
                        MatDbProviderUtils.readWorkout(workoutSummary, cursor);
                        generator.writeFieldName("header");
                        workoutSummary.writeJson(generator);
                        // Details follow the header inside the same workout object, so readVolume
                        // sees the uuid and counts before the data.
                        WorkoutBackup.writeWorkoutDetails(this.context, dbUtils, workoutSummary.uuid, workoutSummary.id, generator);
                        generator.writeEndObject();
                        // The manifest entry is added only after the workout's object has been
                        // written in full; it uses workoutVersion as the version and the start
                        // time.
                        entries.add(new ManifestEntry("workout", workoutSummary.uuid, workoutSummary.startTime, workoutSummary.workoutVersion, volume, 2));
                    }
                }
                catch(Throwable throwable) {
                    try {
                        cursor.close();
                    }
                    catch(Throwable closeThrowable) {
                        throwable.addSuppressed(closeThrowable);
                    }
                    throw throwable;
                }
                cursor.close();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
            // A null list tells the caller the export failed. The closing calls below still run on
            // the partly written output.
            entries = null;
        }
        generator.writeEndArray();
        generator.writeEndObject();
        return entries;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent() {
        SyncResult<Manifest> syncResult = new SyncResult<>();
        syncResult.data = new Manifest();
        ContentResolver contentResolver = this.context.getContentResolver();
        // Projection order matches the column indexes 0, 1 and 2 read below.
        String[] projection = {"uuid", "workoutversion", "starttime"};
        String[] selectionArgs = {String.valueOf(1), "5"};
        // Try-with-resources closes the cursor. A null cursor yields an empty manifest with code
        // 1, and any exception sets code 50. The filter matches writeVolumeEntries but has no time
        // window, and rows come newest first.
        try(Cursor cursor = contentResolver.query(MatDbProvider.WORKOUTS_URI, projection, "status=? AND type!=?", selectionArgs, "starttime DESC")) {
            if(cursor != null) {
                cursor.getCount();
                while(cursor.moveToNext()) {
                    String uuid = cursor.getString(0);
                    long version = cursor.getLong(1);
                    long startTime = cursor.getLong(2);
                    ((Manifest)syncResult.data).addEntry(uuid, new ManifestEntry("workout", uuid, startTime, version, null, 2));
                }
            }
            syncResult.code = 1;
        }
        catch(Exception exception) {
            syncResult.code = 50;
        }
        return syncResult;
    }

    /**
     * Writes the "data" object that parseWorkout reads back. Each iterator's cursor is closed in
     * finally even when a point fails to serialize. A false writeJson throws a plain Exception,
     * which makes writeVolumeEntries return null for the whole volume.
     */
    public static void writeWorkoutDetails(final Context context, final MatDbProviderUtils dbUtils, final String uuid, final long workoutId, final JsonGenerator generator) throws Exception {
        generator.writeFieldName("data");
        generator.writeStartObject();
        generator.writeFieldName("waypoints");
        generator.writeStartArray();
        PointCursorIterator pointIterator = new PointCursorIterator(dbUtils, workoutId);
        try {
            while(pointIterator.hasNext()) {
                if(!((TrackPoint)pointIterator.next()).writeJson(generator)) {
                    throw new Exception();
                }
            }
        }
        finally {
            pointIterator.closeCursor();
        }
        generator.writeEndArray();
        generator.writeFieldName("datapoints");
        generator.writeStartArray();
        SegmentCursorIterator segmentIterator = new SegmentCursorIterator(dbUtils, workoutId);
        try {
            while(segmentIterator.hasNext()) {
                if(!((WorkoutSegment)segmentIterator.next()).writeJson(generator)) {
                    throw new Exception();
                }
            }
        }
        finally {
            segmentIterator.closeCursor();
        }
        generator.writeEndArray();
        generator.writeFieldName("equipment");
        generator.writeStartArray();
        // Equipment rows linked to the workout's uuid; column 2 of each row is written as one
        // string entry.
        Cursor cursor = context.getContentResolver().query(MatDbProvider.WORKOUT_EQUIPMENT_URI, null, "uuid_workout=?", new String[]{uuid}, null);
        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    generator.writeString(cursor.getString(2));
                }
            }
            catch(Throwable throwable) {
                try {
                    cursor.close();
                }
                catch(Throwable closeThrowable) {
                    throwable.addSuppressed(closeThrowable);
                }
                throw throwable;
            }
        }
        // The cursor is closed here on the normal path; the catch above has already closed it
        // before rethrowing.
        if(cursor != null) {
            cursor.close();
        }
        generator.writeEndArray();
        generator.writeEndObject();
    }
}

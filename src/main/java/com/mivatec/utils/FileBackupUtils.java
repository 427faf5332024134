/*
 * Writes a gzip-compressed, cipher-encrypted JSON backup of workouts with their waypoints and
 * datapoints, body measures, trainings and badges, and reads such a file back into the local
 * content provider. writeFileBackup queries four cursors and streams one root object: an "index"
 * with counts, then one array per section. restoreFileBackup first loads the versions of the local
 * rows into maps, then walks the JSON tokens and passes each record to an import helper, which
 * compares versions and inserts, updates or un-deletes rows. Waypoints and datapoints go through a
 * per-workout DataBuffer and are bulk-inserted in batches. Every failure is recorded in the shared
 * errorCodes list instead of being thrown.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbThumbFactory;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.mivatec.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Holds no instance state; every method is static, and each call shares data only through its
 * arguments, the errorCodes list and the content provider.
 */
public class FileBackupUtils {

    private static final String TAG = "FileBackupUtils";
    private final static boolean DEBUG = false;

    /**
     * Batch size for bulk inserts of waypoints and datapoints during a restore, and the length of
     * both DataBuffer arrays.
     */
    private static final int MAX_BUFFERED_ITEMS = 1024;

    /**
     * Receives progress text during a backup or restore, one call per record, built as a localized
     * label followed by "current/total", for example "<label> 3/10".
     */
    public interface FileBackupCallback {
        void onStateMassage(String msg);
    }

    /**
     * Writes the whole backup into fileName and reports the result through errorCodes rather than
     * by a return value or exception. The cipher is handed to CipherOutputStream as it is, so it
     * must already be initialized for encryption; restoreFileBackup needs a matching cipher
     * initialized for decryption. The callback may be null. Group 11 is used for every code set
     * here, and 0 is set only after the root object has been written and the streams flushed.
     */
    public static void writeFileBackup(Context context,
                                       String fileName,
                                       FileBackupCallback callback,
                                       ArrayList<Integer[]> errorCodes,
                                       Cipher cipher) {
        File file = new File(fileName);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        GZIPOutputStream gzip = null;
        CipherOutputStream cout = null;
        JsonGenerator g = null;

        Cursor workouts = null;
        Cursor bodymeasures = null;
        Cursor trainings = null;

        Cursor badges = null;

        try {
            // The return value is ignored; an existing file is truncated anyway when
            // FileOutputStream opens it.
            file.createNewFile();

            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            JsonFactory f = new JsonFactory();
            // Order of the chain: the generator writes to the cipher stream, which encrypts and
            // passes the bytes on to gzip, which compresses them into the buffered file stream.
            // The file therefore holds compressed ciphertext, and restoreFileBackup unwraps it
            // with gzip first and the cipher second.
            gzip = new GZIPOutputStream(bos);
            cout = new CipherOutputStream(gzip, cipher);

            // Passing cout ties the generator to the top of the chain, so every JSON byte passes
            // through the cipher and gzip layers.
            g = f.createGenerator(cout, JsonEncoding.UTF8);

            int workoutCount = 0;
            int bodymeasuresCount = 0;
            int trainingCount = 0;
            int badgesCount = 0;

            ContentResolver cr = context.getContentResolver();
            MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils(context);
            String[] projections = null;
            String[] selectionArgs = null;
            String where = null;
            String orderBy = null;


            where = "status=?" + " AND "
                    + "type!=?";
            // Only workouts whose status is "1" are exported and rows of type "5" are left out;
            // parseData gives an imported workout that same type 5 while its points are being
            // reloaded. Newest start time comes first.
            selectionArgs = new String[]{
                    "1",
                    "5"};
            orderBy = "starttime" + " DESC";
            workouts = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI,
                                projections,
                                where,
                                selectionArgs,
                                orderBy);


            projections = null;
            selectionArgs = null;
            where = null;
            orderBy = "date" + " DESC";
            // Uses the same URI, with id 0 appended, that readLocalZalretec queries.
            bodymeasures = cr.query(ContentUris.appendId(
                                            MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(),
                                            0L)
                                            .build(),
                                    projections,
                                    where,
                                    selectionArgs,
                                    orderBy);


            projections = null;
            // Selects installed goals of type "8" or "9", the same filter readLocalTrainings uses
            // when it collects the local versions that imports are compared against.
            selectionArgs = new String[]{
                    "8",
                    "9"};
            where = "(" + "type=?" + " OR "
                    + "type=?)";
            orderBy = null;
            trainings = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI,
                                 projections,
                                 where,
                                 selectionArgs,
                                 orderBy);



            projections = null;
            selectionArgs = null;
            where = null;
            orderBy = null;
            // All badge rows are exported, whatever their deleted flag.
            badges = cr.query(MatDbProvider.BADGES_ITEM_URI,
                              projections,
                              where,
                              selectionArgs,
                              orderBy);





            // A null cursor leaves its count at 0 in the index, and further down its whole section
            // is left out of the file.
            if (workouts != null) {
                workoutCount = workouts.getCount();
            }

            if (bodymeasures != null) {
                bodymeasuresCount = bodymeasures.getCount();
            }

            if (trainings != null) {
                trainingCount = trainings.getCount();
            }

            if (badges != null) {
                badgesCount = badges.getCount();
            }

            // The index comes first so the restore side knows the totals for its progress messages
            // before any record arrives; "version" is fixed at 2.
            g.writeStartObject();
            g.writeFieldName("index");
            {
                g.writeStartObject();
                g.writeNumberField("version", 2);
                g.writeNumberField("workouts", workoutCount);
                g.writeNumberField("bodymeasures", bodymeasuresCount);
                g.writeNumberField("trainings", trainingCount);
                g.writeNumberField("badges", badgesCount);
                g.writeEndObject();
            }

            // Produces "workouts": [ { "header": {...}, "data": {...} }, ... ], one object per
            // cursor row.
            if (workouts != null) {
                g.writeFieldName("workouts");
                {
                    g.writeStartArray();
                    int workoutNr = 0;
                    final int workoutsCount = workouts.getCount();
                    // Reads the cursor from its start position; a failure inside one row is
                    // recorded with code 20 and the loop moves on to the next row instead of
                    // ending the backup.
                    while (workouts.moveToNext()) {
                        workoutNr++;

                        // Called before the row is written, so the first message already shows 1
                        // of the total.
                        if (callback != null) {
                            callback.onStateMassage(
                                    context.getString(R.string.Write_workout) + " " + workoutNr + "/"
                                            + workoutsCount);
                        }

                        try {
                            g.writeStartObject();
                            // Builds the header object from the current cursor row; its
                            // getJsonObject writes the header fields straight into the generator.
                            MatDbWorkoutHeader workout = MatDbProviderUtils
                                    .createMatDbWorkoutHeader(workouts);
                            g.writeFieldName("header");
                            workout.getJsonObject(g);

                            // The row id of this workout keys the waypoint and datapoint iterators
                            // that makeData opens.
                            long workoutID = workout.getId();

                            try {
                                // makeData catches its own exceptions and records them with code
                                // 44 under group 19, so this catch sees only failures of the
                                // closing writeEndObject.
                                makeData(context,
                                         matDbProviderUtils,
                                         workoutID,
                                         g,
                                         errorCodes);

                                g.writeEndObject();
                            } catch (IOException e) {
                                // Same code as the outer catch; both report a failed workout
                                // record.
                                FileBackupErrorCodes.setErrorResult(
                                        context,
                                        errorCodes,
                                        11,
                                        20,
                                        null);
                            }

                        } catch (IOException e) {
                            FileBackupErrorCodes.setErrorResult(
                                    context,
                                    errorCodes,
                                    11,
                                    20,
                                    null);
                        }
                    }

                    workouts.close();

                    g.writeEndArray();
                }
            }


            // Produces "bodymeasures": [ { "zalretec": {...} }, ... ]; restoreZalretec reads each
            // inner object back through MatDbZalretec.initJson.
            if (bodymeasures != null) {
                g.writeFieldName("bodymeasures");
                {
                    g.writeStartArray();

                    int zalretecNr = 0;
                    final int zalretecTotal = bodymeasures.getCount();

                    while (bodymeasures.moveToNext()) {
                        zalretecNr++;

                        if (callback != null) {
                            callback.onStateMassage(
                                    context.getString(R.string.Write_body_measure) + " "
                                            + zalretecNr + "/" + zalretecTotal);
                        }

                        try {
                            MatDbZalretec zalretec = MatDbProviderUtils
                                    .createMatDbZalretec(bodymeasures);
                            g.writeStartObject();
                            g.writeFieldName("zalretec");
                            // The JSON text produced by the entity is inserted verbatim, so the
                            // generator neither checks nor escapes it again.
                            g.writeRawValue(zalretec.getJsonObject().toString());
                            g.writeEndObject();
                        } catch (IOException e) {
                            FileBackupErrorCodes.setErrorResult(
                                    context,
                                    errorCodes,
                                    11,
                                    21,
                                    null);
                        }
                    }

                    bodymeasures.close();

                    g.writeEndArray();
                }
            }


            if (trainings != null) {
                g.writeFieldName("trainings");
                {
                    g.writeStartArray();

                    int goalNr = 0;
                    final int trainingsCount = trainings.getCount();


                    while (trainings.moveToNext()) {
                        goalNr++;

                        if (callback != null) {
                            callback.onStateMassage(
                                    context.getString(R.string.Write_goal_and_training) + " "
                                            + goalNr + "/" + trainingsCount);
                        }

                        try {
                            // Columns are read by position because the query passed a null
                            // projection; this works only while the provider keeps its column
                            // order for these indexes (1 uuid, 2 xml, 3 title, 5 type, 8 version,
                            // 9 deleted, 10 syncuuid).
                            int type = trainings.getInt(5);
                            String xml = trainings.getString(2);
                            String title = trainings.getString(3);
                            int deleted = trainings.getInt(9);
                            long version = trainings.getLong(8);
                            String syncuuid = trainings.getString(10);
                            String uuid = trainings.getString(1);

                            g.writeStartObject();
                            g.writeNumberField("type", type);
                            g.writeStringField("title", title);
                            g.writeStringField("xml", xml);
                            g.writeNumberField("deleted", deleted);
                            g.writeNumberField("version", version);
                            g.writeStringField("syncuuid", syncuuid);
                            g.writeStringField("uuid", uuid);
                            g.writeEndObject();
                        } catch (Exception e) {
                            // Catches any exception, including cursor access errors, so one bad
                            // training row is skipped with code 22 and the rest are still written.
                            FileBackupErrorCodes.setErrorResult(
                                    context,
                                    errorCodes,
                                    11,
                                    22,
                                    null);
                        }
                    }

                    trainings.close();

                    g.writeEndArray();
                }
            }


            if (badges != null) {
                g.writeFieldName("badges");
                {
                    g.writeStartArray();

                    int badgeNr = 0;
                    final int badgeTotal = badges.getCount();


                    while (badges.moveToNext()) {
                        badgeNr++;

                        if (callback != null) {
                            callback.onStateMassage(
                                    context.getString(R.string.Write_Badge) + " "
                                            + badgeNr + "/" + badgeTotal);
                        }

                        try {
                            // Positional columns again, from the null projection: 1 date through 9
                            // uuid. The "json" field written below is read back on restore into
                            // the variable named xml.
                            long date = badges.getLong(1);
                            int dateoffset = badges.getInt(2);
                            String json = badges.getString(3);
                            long version = badges.getLong(4);
                            int type = badges.getInt(5);
                            int deleted = badges.getInt(6);
                            String goalhash = badges.getString(7);
                            String periodhash = badges.getString(8);
                            String uuid = badges.getString(9);

                            g.writeStartObject();
                            g.writeNumberField("date", date);
                            g.writeNumberField("dateoffset", dateoffset);
                            g.writeStringField("json", json);
                            g.writeNumberField("version", version);
                            g.writeNumberField("type", type);
                            g.writeNumberField("deleted", deleted);
                            g.writeStringField("goalhash", goalhash);
                            g.writeStringField("periodhash",periodhash);
                            g.writeStringField("uuid", uuid);
                            g.writeEndObject();
                        } catch (Exception e) {
                            FileBackupErrorCodes.setErrorResult(
                                    context,
                                    errorCodes,
                                    11,
                                    23,
                                    null);
                        }
                    }

                    badges.close();

                    g.writeEndArray();
                }
            }



            // Closes the root object opened before the index; if an exception ended the method
            // earlier, the generic code 24 is recorded in its place and the file stays incomplete.
            g.writeEndObject();

            // Flushes from the top of the chain down, so bytes still in the cipher stream reach
            // the buffered and file streams; the last cipher block and the gzip trailer are
            // written only when those streams are closed in the finally block.
            cout.flush();
            bos.flush();
            fos.flush();

            // Success is recorded only on this path; every other path ends in one of the error
            // codes 20 to 29.
            FileBackupErrorCodes.setErrorResult(
                    context, errorCodes, 11, 0, null);



        } catch (Exception e) {
            e.printStackTrace();
            // Any exception not handled per row ends up here, including failures to open the file
            // or the streams and generator write errors between sections.
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    11,
                    24,
                    null);
        } finally {
            // Closes the layers outermost first so that each one hands its remaining bytes to the
            // next: the generator, the cipher stream (which finishes the cipher), gzip (which
            // writes its trailer), the buffer, and finally the file.
            if (g != null) {
                try {
                    g.close();
                } catch (Exception e) {
                    FileBackupErrorCodes.setErrorResult(
                            context,
                            errorCodes,
                            11,
                            25,
                            null);
                }
            }

            // A close failure on the cipher layer is swallowed without a code, unlike the other
            // layers.
            if (cout != null) {
                try {
                    cout.close();
                } catch (Exception e) {

                }
            }

            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                    FileBackupErrorCodes.setErrorResult(
                            context,
                            errorCodes,
                            11,
                            26,
                            null);
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    FileBackupErrorCodes.setErrorResult(
                            context,
                            errorCodes,
                            11,
                            28,
                            null);
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    FileBackupErrorCodes.setErrorResult(
                            context,
                            errorCodes,
                            11,
                            29,
                            null);
                }
            }

            // Cursors are normally closed right after their section is written; this covers paths
            // where an exception left one open.
            if (workouts != null && !workouts.isClosed()) {
                workouts.close();
            }
            if (bodymeasures != null && !bodymeasures.isClosed()) {
                bodymeasures.close();
            }
            if (trainings != null && !trainings.isClosed()) {
                trainings.close();
            }
            if (badges != null && !badges.isClosed()) {
                badges.close();
            }
        }
    }




    /**
     * Restores a file written by writeFileBackup, merging it into the local data record by record
     * and reporting through errorCodes under group 12. Success (code 0) is recorded only when the
     * parser reaches the end of the input. Local versions are read before parsing so each imported
     * record can be compared against the local one without a query per record. The callback may be
     * null.
     */
    public static void restoreFileBackup(Context context,
                                         FileBackupCallback callback,
                                         File file,
                                         ArrayList<Integer[]> errorCodes,
                                         Cipher cipher) {

        long date, version;
        int type;
        int dateOffset = 0;
        String uuid, title, xml, syncuuid;
        int deleted = 0;
        String periodhash;

        String currentName;
        JsonToken token;

        MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils(context);

        // Version lookups filled by the readLocal methods: body measures keyed by date, workouts
        // and trainings keyed by uuid.
        Map<Long, Long> localBodymeasures = new HashMap<>();
        Map<String, Long> localWorkouts = new HashMap<>();
        Map<String, Long> localTrainings = new HashMap<>();

        // Totals come from the file's index and are used only in progress messages; if the index
        // is missing they stay 0 and messages read "n/0".
        int workoutCount = 0;
        int bodymeasuresCount = 0;
        int trainingCount = 0;
        int badgesCount = 0;
        int workoutNr = 0;
        int zalretecNr = 0;
        int trainingNr = 0;
        int badgeNr = 0;

        FileInputStream fin = null;
        GZIPInputStream gzip = null;
        CipherInputStream cin = null;
        BufferedInputStream bin = null;
        JsonParser parser = null;


        try {
            // Unwraps in the reverse order of writeFileBackup: gzip decompresses first, then the
            // cipher decrypts, and the buffer sits on top for the parser.
            fin = new FileInputStream(file);
            gzip = new GZIPInputStream(fin);
            cin = new CipherInputStream(gzip, cipher);
            bin = new BufferedInputStream(cin);
            JsonFactory jfactory = new JsonFactory();
            parser = jfactory.createParser(bin);
        } catch (FileNotFoundException e) {
            // A missing file is reported as code 31 and nothing else is done; since no stream was
            // opened there is nothing to close.
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    12,
                    31,
                    null);
            return;
        } catch (Exception e) {
            // Any other setup failure, for example gzip rejecting the header, records code 33 and
            // closes only the file stream before returning.
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    12,
                    33,
                    null);
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
            return;
        }

        try {


            try {
                // Failures here are recorded with code 30 but do not stop the restore; an empty
                // map makes every record look new.
                readLocalWorkouts(context, localWorkouts, errorCodes);
                readLocalZalretec(context, localBodymeasures, errorCodes);
                readLocalTrainings(context, localTrainings, errorCodes);
            } catch (Exception e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        30,
                        null);
            }

            try {
                // walk through all top-level tokens until the end of the file
                do {
                    // Running out of tokens is the only normal exit, reached once the root
                    // object's END_OBJECT has been read, and it records success.
                    token = parser.nextToken();
                    if (token == null) {
                        FileBackupErrorCodes.setErrorResult(
                                context,
                                errorCodes,
                                12,
                                0,
                                null);
                        return;
                    }

                    // For a FIELD_NAME token this is the section name; the checks below compare it
                    // against each section name in turn.
                    currentName = parser.getCurrentName();
                    // Only the four counts are taken from the index; every other token inside it,
                    // including the version number, is passed over one by one until the index
                    // object's END_OBJECT.
                    if ("index".equals(currentName)) {

                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_OBJECT) {
                                break;
                            }
                            String indexName = parser.getCurrentName();
                            if ("workouts".equals(indexName)) {
                                token = parser.nextToken();
                                // The value token has to be consumed before getIntValue, so each
                                // count costs two nextToken calls: the field name, then its value.
                                workoutCount = parser.getIntValue();
                            }
                            if ("bodymeasures".equals(indexName)) {
                                token = parser.nextToken();
                                bodymeasuresCount = parser.getIntValue();
                            }
                            if ("trainings".equals(indexName)) {
                                token = parser.nextToken();
                                trainingCount = parser.getIntValue();
                            }
                            if ("badges".equals(indexName)) {
                                token = parser.nextToken();
                                badgesCount = parser.getIntValue();
                            }
                        } while (true);
                    }



                    // Expects an array of objects, each holding a "header" object followed by a
                    // "data" object.
                    if ("workouts".equals(currentName)) {
                        // Steps onto the START_ARRAY token; the inner loop then reads either a
                        // workout's START_OBJECT or the END_ARRAY that ends the section.
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }
                            workoutNr++;
                            if (callback != null) {
                                callback.onStateMassage(
                                        context.getString(R.string.Read_workout) + " "
                                                + workoutNr + "/" + workoutCount);
                            }

                            // A fresh header for each record, so nothing carries over from the
                            // previous workout.
                            MatDbWorkoutHeader workout = new MatDbWorkoutHeader();
                            do {
                                token = parser.nextToken();
                                if (token == JsonToken.END_OBJECT) {
                                    break;
                                }
                                currentName = parser.getCurrentName();
                                if ("header".equals(currentName)) {
                                    // If the header cannot be read, workout becomes null;
                                    // parseData then skips the whole data object, so its points
                                    // are not stored.
                                    if(!workout.initJson(parser)) {
                                        workout = null;
                                        FileBackupErrorCodes.setErrorResult(
                                                context,
                                                errorCodes,
                                                12,
                                                34,
                                                null);
                                    }
                                }

                                if ("data".equals(currentName)) {
                                    // parseData reads the "data" object itself, up to its
                                    // END_OBJECT, and does the version comparison and database
                                    // writes for this workout.
                                    if(!parseData(context,
                                            localWorkouts,
                                            parser,
                                            workout,
                                            matDbProviderUtils,
                                            errorCodes)) {
                                        FileBackupErrorCodes.setErrorResult(
                                                context,
                                                errorCodes,
                                                12,
                                                35,
                                                null);
                                    }
                                }
                            } while (true);
                        } while (true);
                    }



                    // Each array element is an object with a "zalretec" member, as written by
                    // writeFileBackup.
                    if ("bodymeasures".equals(currentName)) {
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }
                            zalretecNr++;
                            if (callback != null) {
                                callback.onStateMassage(
                                        context.getString(R.string.Read_body_measure) + " "
                                                + zalretecNr + "/" + bodymeasuresCount);
                            }

                            MatDbZalretec zalretec = new MatDbZalretec();
                            do {
                                token = parser.nextToken();
                                if (token == JsonToken.END_OBJECT) {
                                    break;
                                }
                                currentName = parser.getCurrentName();
                                if ("zalretec".equals(currentName)) {
                                    // Records that fail to parse are skipped without an error
                                    // code, and restoreZalretec's result is not checked.
                                    if(zalretec.initJson(parser)) {
                                        restoreZalretec(context,
                                                           localBodymeasures,
                                                           zalretec,
                                                           matDbProviderUtils,
                                                           errorCodes);
                                    }
                                }
                            } while (true);
                        } while (true);
                    }



                    // Each training object is flat, so its fields are read straight off the token
                    // stream into the locals below.
                    if ("trainings".equals(currentName)) {
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }
                            trainingNr++;
                            if (callback != null) {
                                callback.onStateMassage(
                                        context.getString(R.string.Read_goal_and_training) + " "
                                                + trainingNr + "/" + trainingCount);
                            }

                            // Reset for each record so a field missing from one object does not
                            // inherit a value from the one before; type and deleted start at -1,
                            // and since importTraining imports only when deleted is 0, an object
                            // without "deleted" is never imported.
                            xml = null;
                            type = -1;
                            title = null;
                            deleted = -1;
                            version = 0;
                            syncuuid = null;
                            uuid = null;

                            do {
                                token = parser.nextToken();
                                if (token == JsonToken.END_OBJECT) {
                                    break;
                                }

                                currentName = parser.getCurrentName();
                                if ("type".equals(currentName)) {
                                    token = parser.nextToken();
                                    type = parser.getIntValue();
                                }
                                if ("title".equals(currentName)) {
                                    token = parser.nextToken();
                                    title = parser.getValueAsString();
                                }
                                if ("xml".equals(currentName)) {
                                    token = parser.nextToken();
                                    xml = parser.getValueAsString();
                                }
                                if ("deleted".equals(currentName)) {
                                    token = parser.nextToken();
                                    deleted = parser.getIntValue();
                                }
                                if ("version".equals(currentName)) {
                                    token = parser.nextToken();
                                    version = parser.getLongValue();
                                }
                                if ("syncuuid".equals(currentName)) {
                                    token = parser.nextToken();
                                    syncuuid = parser.getValueAsString();
                                }
                                if ("uuid".equals(currentName)) {
                                    token = parser.nextToken();
                                    uuid = parser.getValueAsString();
                                }
                            } while (true);


                            // The boolean result is ignored; importTraining records its own error
                            // codes.
                            importTraining(context,
                                            localTrainings,
                                            type,
                                            title,
                                            xml,
                                            deleted,
                                            version,
                                            syncuuid,
                                            uuid,
                                            errorCodes);
                        } while (true);
                    }





                    // Each badge object is flat; its fields are collected into locals and handed
                    // to importBadge.
                    if ("badges".equals(currentName)) {
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }
                            badgeNr++;
                            if (callback != null) {
                                callback.onStateMassage(
                                        context.getString(R.string.Read_Badge) + " "
                                                + badgeNr + "/" + badgesCount);
                            }

                            // Reset for each badge, as for trainings; here deleted defaults to 0,
                            // so a badge without that field counts as not deleted.
                            date = 0;
                            dateOffset = 0;
                            xml = null;
                            version = 0;
                            type = -1;
                            uuid = null;
                            periodhash = null;
                            deleted = 0;
                            String goalhash = null;

                            do {
                                token = parser.nextToken();
                                if (token == JsonToken.END_OBJECT) {
                                    break;
                                }

                                currentName = parser.getCurrentName();
                                if ("date".equals(currentName)) {
                                    token = parser.nextToken();
                                    date = parser.getLongValue();
                                }
                                if ("dateoffset".equals(currentName)) {
                                    token = parser.nextToken();
                                    dateOffset = parser.getIntValue();
                                }
                                if ("json".equals(currentName)) {
                                    token = parser.nextToken();
                                    // The badge's "json" field is kept in the xml variable and
                                    // passed as importBadge's json argument.
                                    xml = parser.getValueAsString();
                                }
                                if ("version".equals(currentName)) {
                                    token = parser.nextToken();
                                    version = parser.getLongValue();
                                }
                                if ("type".equals(currentName)) {
                                    token = parser.nextToken();
                                    type = parser.getIntValue();
                                }
                                if ("deleted".equals(currentName)) {
                                    token = parser.nextToken();
                                    deleted = parser.getIntValue();
                                }
                                if ("goalhash".equals(currentName)) {
                                    token = parser.nextToken();
                                    goalhash = parser.getValueAsString();
                                }
                                if ("periodhash".equals(currentName)) {
                                    token = parser.nextToken();
                                    periodhash = parser.getValueAsString();
                                }
                                if ("uuid".equals(currentName)) {
                                    token = parser.nextToken();
                                    uuid = parser.getValueAsString();
                                }

                            } while (true);


                            // The result is ignored; importBadge returns false without a code when
                            // a required string is missing.
                            importBadge(context,
                                    date,
                                            dateOffset,
                                            xml,
                                            version,
                                            type,
                                            deleted,
                                            goalhash,
                                            periodhash,
                                            uuid,
                                            errorCodes);
                        } while (true);
                    }
                } while (true);

            } catch (IOException e) {
                // A read or parse failure stops the restore with code 32; records imported before
                // it stay in the database.
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        32,
                        null);
                return;
            } catch (Exception e) {
                // Any other exception, for example from a provider call inside an import helper or
                // a value of the wrong type, stops the restore with code 39.
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        39,
                        null);
                return;
            }

        } finally {
            try {
                // Runs after every return inside the outer try, including the success return, and
                // closes the streams in three separate tries so that one failure does not skip the
                // others.
                cin.close();
            } catch (IOException e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        36,
                        null);
            }

            try {
                bin.close();
            } catch (IOException e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        38,
                        null);
            }

            try {
                fin.close();
            } catch (IOException e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        12,
                        37,
                        null);
            }
        }
    }



    /**
     * Creates or updates one training row in the goal table, keyed by uuid. Returns false only
     * when the uuid is unusable or the insert or update throws; a failed lookup query is recorded
     * but the method carries on.
     */
    private static boolean importTraining(Context context,
                                          Map<String, Long> localTrainings,
                                          int type,
                                          String title,
                                          String xml,
                                          int deleted,
                                          long version,
                                          String syncuuid,
                                          String uuid,
                                          ArrayList<Integer[]> errorCodes) {
        long localVersion;
        long id;
        ContentValues values;
        String[] selectionArgs;
        String where;

        Cursor cursor = null;

        // Without a usable uuid the record cannot be matched to a local row; the literal text
        // "null" is rejected as well as null and empty.
        if (uuid == null || uuid.isEmpty() || uuid.equalsIgnoreCase("null")) {
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    13,
                    43,
                    null);
            return false;
        }

        // check for deleted entries
        boolean isDeleted = false;
        // A uuid found in the map may still belong to a row marked deleted; the query below finds
        // out, and the first matching row is enough.
        if (localTrainings.containsKey(uuid)) {
            localVersion = localTrainings.get(uuid);
            try {
                where = "uuid=?"
                        + " AND " + "deleted > 0";
                selectionArgs = new String[]{uuid};
                cursor = context.getContentResolver().query(
                        MatDbProvider.GOALINSTALLED_ITEM_URI,
                        null,
                        where,
                        selectionArgs,
                        "_id" + " ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        isDeleted = true;
                        break;
                    }
                }
            } catch (Exception e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        13,
                        40,
                        null);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            localVersion = 0L;
        }


        // Imports only records that are not deleted in the backup and either newer than the local
        // row or matching a deleted local row. Example: local version 3 and backup version 5 leads
        // to an update; equal versions 5 and 5 with an undeleted local row are skipped; an unknown
        // uuid has local version 0, so a backup version of 1 or more is inserted and version 0 is
        // skipped.
        if ((localVersion < version || isDeleted) && deleted == 0) {
            // create or update Training
            try {
                // look up an existing training with this uuid
                id = -1;
                // The lookup matches on uuid without the type filter used for the map, and takes
                // the row with the lowest _id.
                try {
                    where = "uuid=?";
                    selectionArgs = new String[]{uuid};
                    cursor = context.getContentResolver().query(
                            MatDbProvider.GOALINSTALLED_ITEM_URI,
                            null,
                            where,
                            selectionArgs,
                            "_id" + " ASC");


                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            id = cursor.getLong(0);
                            break;
                        }
                    }
                } catch (Exception e) {
                    FileBackupErrorCodes.setErrorResult(
                            context,
                            errorCodes,
                            13,
                            41,
                            null);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // An existing row is updated in place by its _id, which also resets its deleted
                // flag to the backup value of 0.
                if (id >= 0) {
                    // update the existing training
                    values = new ContentValues();
                    values.put("type", type);

                    // Title is written only when present, so a missing title keeps the one already
                    // stored on update.
                    if (title != null) {
                        values.put("title", title);
                    }
                    values.put("xml", xml);
                    values.put("deleted", deleted);
                    values.put("version", version);
                    values.put("syncuuid", syncuuid);

                    selectionArgs = new String[]{Long.toString(id)};
                    where = "_id=?";
                    context.getContentResolver().update(
                            MatDbProvider.GOALINSTALLED_ITEM_URI,
                            values,
                            where,
                            selectionArgs);

                } else {
                    // New row; unlike the update, the uuid has to be stored here so later restores
                    // can match it.
                    values = new ContentValues();
                    values.put("type", type);
                    if (title != null) {
                        values.put("title", title);
                    }
                    values.put("xml", xml);
                    values.put("deleted", deleted);
                    values.put("version", version);
                    values.put("syncuuid", syncuuid);
                    values.put("uuid", uuid);
                    context.getContentResolver().insert(MatDbProvider.GOALINSTALLED_ITEM_URI, values);
                }
            } catch (Exception e) {
                FileBackupErrorCodes.setErrorResult(
                        context,
                        errorCodes,
                        13,
                        42,
                        null);

                return false;
            }
        }

        return true;
    }




    /**
     * Restores one body measure keyed by its date, replacing the local entry when the backup
     * version is higher or when the local entry is deleted and the backup one is not. Returns true
     * on every normal return, including skips; provider failures propagate to the caller.
     */
    private static boolean restoreZalretec(Context context,
                                              Map<Long, Long> localZalretecList,
                                              MatDbZalretec zalretec,
                                              MatDbProviderUtils matDbProviderUtils,
                                              ArrayList<Integer[]> errorCodes) {
        long localVersion;
        MatDbZalretec localZalretec = null;

        long date = zalretec.getDate();
        long version = zalretec.getVersion();
        boolean deleted = zalretec.getDeleted();


        // Do we have an entry with this date?
        boolean isDeleted = false;
        // The map holds only local entries with date and version above 0, so entries without them
        // count as absent and localVersion becomes 0.
        if (localZalretecList.containsKey(date)) {
            localVersion = localZalretecList.get(date);
            localZalretec = matDbProviderUtils.getZalretecByDate(date);
            // A deleted local entry facing a non-deleted backup entry is brought back even when
            // the versions would not call for it.
            if (localZalretec.getDeleted() && !deleted) {
                isDeleted = true;
            }
        } else {
            localVersion = 0L;
        }



        // Is the restored entry newer than the local one, or was the local one deleted?
        if (localVersion < version || isDeleted) {
            // insert this zalretec
            if (localZalretec == null || localVersion < version) {
                // The backup entry wins when there is no local entry or it is newer; otherwise the
                // local deleted entry is reused as it is, only un-deleted below.
                localZalretec = zalretec;
            }

            // Applies to whichever entry was chosen, so a stored entry is always non-deleted and
            // marked in sync, even if the backup record was flagged deleted.
            localZalretec.setDeleted(false);
            localZalretec.setInSync(true);
            // skip entries without a valid date or version
            if (localZalretec.getDate() <= 0 || localZalretec.getVersion() <= 0) {
                // Entries without a positive date and version are not stored; the result stays
                // true so the caller counts nothing as failed.
                return true;
            }

            // Writes the chosen entry through the provider helper, replacing any row with the same
            // date.
            matDbProviderUtils.insertOrReplaceZalretec(localZalretec, 2);
        }
        return true;
    }








    /**
     * Adds a badge if no local badge has the same goalhash and periodhash, or un-deletes the
     * matching one when the backup copy is not deleted. Versions are not compared, so an existing
     * badge is never overwritten with backup data.
     */
    private static boolean importBadge(Context context,
                                          long date,
                                          long dateoffset,
                                          String json,
                                          long version,
                                          int type,
                                          int deleted,
                                          String goalhash,
                                          String periodhash,
                                          String uuid,
                                          ArrayList<Integer[]> errorCodes) {
        long id;
        ContentValues values;
        String[] selectionArgs;
        String where;

        // Records without json, goalhash, periodhash or uuid are dropped and return false without
        // an error code.
        if (json == null || goalhash==null || periodhash==null || uuid==null) {
            return false;
        }

        Cursor cursor = null;




        // do we have the Badge in the local database?
        id = -1;
        try {
            where = "goalhash=?"
                    + " AND " + "periodhash=?";
            selectionArgs = new String[]{goalhash, periodhash};
            // A badge is identified by the pair of hashes rather than by its uuid.
            cursor = context.getContentResolver().query(
                    MatDbProvider.BADGES_ITEM_URI,
                    null,
                    where,
                    selectionArgs,
                    "_id" + " DESC");

            if (cursor != null) {
                // The loop reads every match and keeps the last one; with _id descending that is
                // the smallest _id. Example: matches with _id 9 and 4 leave id at 4.
                while (cursor.moveToNext()) {
                    id = cursor.getLong(0);
                }
            }

            // insert if local entry does not exist
            if (id < 0) {
                // insert Badge into contentprovider
                values = new ContentValues();
                // All backup fields are stored as they are, including a deleted flag other than 0.
                values.put("date", date);
                values.put("dateoffset", dateoffset);
                values.put("json", json);
                values.put("version", version);
                values.put("type", type);
                values.put("deleted", deleted);
                values.put("goalhash", goalhash);
                values.put("periodhash", periodhash);
                values.put("uuid", uuid);
                context.getContentResolver().insert(MatDbProvider.BADGES_ITEM_URI, values);
            } else {
                // restore deleted entry
                if (deleted == 0) {
                    // Only the deleted flag changes; the rest of the local badge stays as it was.
                    String[] args = {Long.toString(id)};
                    ContentValues values2 = new ContentValues();
                    values2.put("deleted", 0);
                    context.getContentResolver().update(MatDbProvider.BADGES_ITEM_URI,
                                                             values2,
                                                             "_id" + "=?",
                                                             args);
                }
            }
        } catch (Exception e) {
            // Query, insert and update failures all report code 40 under group 15 and return
            // false.
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    15,
                    40,
                    null);

            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }






    /**
     * Fills localWorkouts with uuid to workout version for every local workout with status "1",
     * including type 5 rows, which the backup itself leaves out.
     */
    private static void readLocalWorkouts(Context context,
                                          Map<String, Long> localWorkouts,
                                          ArrayList<Integer[]> errorCodes) {

        Cursor cursor = null;
        localWorkouts.clear();

        // get version of all local workouts
        try {
            String[] projection = {
                    "uuid",
                    "workoutversion",
                    "title",
                    "starttime"};

            // Only status "1" rows are known here, so parseData treats a workout with another
            // status as new.
            String where = "status=?";
            String[] selectionArgs = {"1"};
            String orderBy = "starttime" + " DESC";

            cursor = context.getContentResolver().query(
                    MatDbProvider.WORKOUTHEADER_DIR_URI,
                    projection,
                    where,
                    selectionArgs,
                    orderBy);

            // A null cursor simply leaves the map empty.
            while (cursor != null && cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                Long version = cursor.getLong(1);
                String title = cursor.getString(2);
                Long starttime = cursor.getLong(3);
                // Rows without a uuid cannot be matched and are skipped; for a duplicate uuid the
                // later row wins, which with newest first is the oldest start time.
                if (uuid != null && !uuid.isEmpty()) {
                    localWorkouts.put(uuid, version);
                }
            }
        } catch (Exception e) {
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    16,
                    40,
                    null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }





    /**
     * Fills the map with date to version for every local body measure, queried through the same
     * URI, with id 0 appended, that writeFileBackup uses.
     */
    private static void readLocalZalretec(Context context,
                                             Map<Long, Long> localZalretecList,
                                             ArrayList<Integer[]> errorCodes) {

        Cursor cursor = null;
        localZalretecList.clear();

        long date = 0;
        Long version = null;
        Long id = null;

        Uri lastZalretecUri = ContentUris.appendId(
                MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(),
                0)
                .build();
        String[] projection = {
                "date",
                "version",
                "_id" };
        String where = null;
        String[] selectionArgs = null;
        String orderBy = null;

        ArrayList<Long>     idsList = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(
                    lastZalretecUri,
                    projection,
                    where,
                    selectionArgs,
                    orderBy);

            while (cursor != null && cursor.moveToNext()) {
                date = cursor.getLong(0);
                version = cursor.getLong(1);
                id = cursor.getLong(2);

                // Only entries with a positive date and version are recorded, matching the values
                // restoreZalretec requires before it stores an entry; two entries with the same
                // date keep the later version read.
                if (date > 0 && version > 0 ) {
                    localZalretecList.put(date, version);
                } else {
                    idsList.add(id);
                }
            }
        } catch (Exception e) {
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    17,
                    40,
                    null);
            // On failure the map is left partly filled and the error code 40 under group 17 is the
            // only signal; the finally block still closes the cursor.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }





    /**
     * Fills the map with uuid to version for local goals of type "8" or "9", the same set
     * writeFileBackup exports as trainings.
     */
    private static void readLocalTrainings(Context context,
                                             Map<String, Long> localTrainingsList,
                                             ArrayList<Integer[]> errorCodes) {

        Cursor cursor = null;
        localTrainingsList.clear();

        // get version of all local trainings
        try {
            String where = null;
            String orderBy = null;
            String[] selectionArgs = null;

            String[] projection = {
                    "uuid",
                    "version"};
            where = "(" + "type=?" + " OR "
                    + "type=?)";
            // The filter is narrower than importTraining's uuid lookups, which match any type.
            selectionArgs = new String[]{
                    "8",
                    "9"};
            orderBy = "instdate" + " DESC";

            cursor = context.getContentResolver().query(MatDbProvider.GOALINSTALLED_ITEM_URI,
                                                        projection,
                                                        where,
                                                        selectionArgs,
                                                        orderBy);

            while (cursor != null && cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                Long version = cursor.getLong(1);

                if (uuid != null && !uuid.isEmpty()) {
                    // For a duplicate uuid the later row wins; ordering by install date descending
                    // makes that the oldest install.
                    localTrainingsList.put(uuid, version);
                }
            }
        } catch (Exception e) {
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    18,
                    40,
                    null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



























    /**
     * Writes the "data" member of one workout: an object with a "waypoints" array and a
     * "datapoints" array, each element written by the entity itself. Errors are caught here with
     * code 44 under group 19, so the caller cannot tell whether the object was completed.
     */
    private static void makeData(Context context,
                                 MatDbProviderUtils matDbProviderUtils,
                                 long workoutID,
                                 JsonGenerator g,
                                 ArrayList<Integer[]> errorCodes) {
        try {
            g.writeFieldName("data");
            {
                g.writeStartObject();
                g.writeFieldName("waypoints");
                {
                    g.writeStartArray();
                    IMatDbProviderUtils.MatDbWaypointIterator wayPointIterator;
                    // Iterators stream the points from the database one by one instead of loading
                    // the workout into memory; the finally below releases each iterator even if
                    // writing fails.
                    wayPointIterator =
                            matDbProviderUtils.getMatDbWaypointIterator(workoutID, -1, false);
                    try {
                        while (wayPointIterator.hasNext()) {
                            wayPointIterator.next().getJsonObject(g);
                        }
                    } finally {
                        // Closing must happen before the datapoint iterator is opened, so two
                        // cursors are never held at once.
                        wayPointIterator.close();
                    }
                    g.writeEndArray();
                }


                g.writeFieldName("datapoints");
                {
                    g.writeStartArray();
                    IMatDbProviderUtils.MatDbDatapointIterator dataPointIterator;
                    dataPointIterator =
                            matDbProviderUtils.getMatDbDatapointIterator(workoutID, -1, false);
                    try {
                        while (dataPointIterator.hasNext()) {
                            dataPointIterator.next().getJsonObject(g);
                        }
                    } finally {
                        dataPointIterator.close();
                    }
                    g.writeEndArray();
                }
                g.writeEndObject();
            }

        } catch (Exception e) {
            // One code for any failure in either array, including iterator or cursor errors.
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    19,
                    44,
                    null);
        }
    }







    /**
     * Reads one workout's "data" object and decides from the backup header and the local row
     * whether to insert, update or leave the workout, storing its points only when it was inserted
     * or reloaded. It must be called with the parser on the "data" field name and returns with the
     * parser on that object's END_OBJECT. A null header means nothing is written and the data is
     * skipped. Returns false only when an exception is caught.
     */
    private static boolean parseData(Context context,
                                     Map<String, Long> localWorkouts,
                                     JsonParser parser,
                                     MatDbWorkoutHeader workoutHeader,
                                     MatDbProviderUtils matDbProviderUtils,
                                     ArrayList<Integer[]> errorCodes) {
        JsonToken token;
        long existingVersion;
        long version = 0;
        int localWorkoutType = -1;
        String uuid = null;
        boolean isTraining;
        long id = -1;
        String currentName;
        boolean workoutIsModified = false;

        try {
            // Moves from the "data" field name onto the object's START_OBJECT.
            token = parser.nextToken();
            MatDbWaypoint waypoint;
            MatDbDatapoint datapoint;
            boolean isDeleted = false;

            DataBuffer buffers = new DataBuffer();

            // Backup values used for the decision below; without a header, version stays 0 and
            // uuid null.
            if (workoutHeader != null) {
                version = workoutHeader.getWorkoutVersion();
                uuid = workoutHeader.getUUID();
                isDeleted = workoutHeader.getDeleted();
            }
            MatDbWorkout workout;
            MatDbWorkoutHeader localWorkoutHeader = null;
            isTraining = false;


            if (workoutHeader != null) {
                // Do we have an entry with this uuid?
                boolean isWorkoutDeleted = false;
                // A uuid in the map means a local row with status 1 exists; the full workout is
                // loaded for its header, id and type.
                if (localWorkouts.containsKey(uuid)) {
                    existingVersion = localWorkouts.get(uuid);
                    workout = matDbProviderUtils.getWorkout(uuid);
                    if (workout != null) {
                        localWorkoutHeader = workout.getMatDbWorkoutHeader();
                        // A deleted local row facing a non-deleted backup copy is restored even if
                        // the backup is not newer.
                        if (localWorkoutHeader.getDeleted() && !isDeleted) {
                            isWorkoutDeleted = true;
                        }
                        id = localWorkoutHeader.getId();
                        // A local row still of type 5 is treated as an unfinished import and its
                        // points are always reloaded.
                        if (localWorkoutHeader.getType() == 5) {
                            isTraining = true;
                        }
                    }
                } else {
                    // -1 marks an unknown workout, so any backup version of 0 or more counts as
                    // newer, and it selects the insert branch below.
                    existingVersion = -1;
                }

                // Example: local version 2 and backup version 4 leads to a reload with the backup
                // header; equal versions on a normal local row skip all writes, and the points in
                // the file are parsed but dropped.
                if (existingVersion < version || isTraining || isWorkoutDeleted) {
                    // Points are reloaded for a type 5 or restorable deleted row, and also when
                    // the backup is newer, as set below.
                    boolean reloadPoints = isTraining || isWorkoutDeleted;
                    if (localWorkoutHeader == null) {
                        // No local row: the backup header itself is inserted further down.
                        localWorkoutHeader = workoutHeader;
                    } else if (existingVersion < version) {
                        // take the newer header from the backup and keep the local row id
                        workoutHeader.setId(id);
                        // The backup header takes the local row id so that updateImportedWorkout
                        // overwrites the existing row instead of adding one.
                        localWorkoutHeader = workoutHeader;
                        reloadPoints = true;
                    }

                    // A new workout gets a row first so that its id can be stamped on the points
                    // as they are inserted.
                    if (existingVersion == -1) {
                        // insert this workout
                        id = matDbProviderUtils.insertImportedWorkout(localWorkoutHeader);
                        localWorkoutHeader.setId(id);
                        workoutIsModified = true;
                        localWorkoutType = localWorkoutHeader.getType();
                        // The real type is saved in localWorkoutType and type 5 is held until all
                        // points are stored; if the import stops in between, the row keeps type 5
                        // and a later restore sees isTraining and reloads it.
                        localWorkoutHeader.setType(5);
                    }

                    // Same temporary type 5 for a reload. A type 5 or deleted local row is also
                    // un-deleted.
                    if (reloadPoints) {
                        // For a reloaded workout the type read here is the one restored at the
                        // end; for a type 5 local row that is 5 again.
                        localWorkoutType = localWorkoutHeader.getType(); // keep type
                        localWorkoutHeader.setType(5);
                        if (isTraining || isWorkoutDeleted) {
                            localWorkoutHeader.setDeleted(false); // autorestore training
                        }
                        workoutIsModified = true;
                    }


                    // Writes the header now, with type 5 while points are being reloaded, before
                    // any points are inserted.
                    matDbProviderUtils.updateImportedWorkout(localWorkoutHeader);
                    // remove all Waypoints and Datapoints and insert again

                    if (workoutIsModified || (existingVersion != -1 && !isWorkoutDeleted)) {
                        // Old points are removed only when they will be loaded again, so a newly
                        // inserted workout has nothing to delete.
                        if (reloadPoints) {
                            matDbProviderUtils.deletAllWorkoutDatapoints(localWorkoutHeader.getId());
                            matDbProviderUtils.deletAllWorkoutWaypoints(localWorkoutHeader.getId());
                        }
                    }
                }
            }

            // Reads the members of the data object until its END_OBJECT, the token the caller
            // expects the parser to be on afterwards.
            do {
                token = parser.nextToken();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                // Without a header, each value is skipped whole until the data object's END_OBJECT.
                if (localWorkoutHeader != null) {
                    currentName = parser.getCurrentName();
                    if ("waypoints".equals(currentName)) {
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }


                            // When the workout is unchanged each point is still stepped over token
                            // by token, keeping the parser in step, but nothing is created or
                            // stored.
                            if (workoutIsModified) {
                                waypoint = new MatDbWaypoint();
                                if (waypoint.initJson(parser)) {
                                    // Every point is stamped with id, the row id of the inserted
                                    // or local workout.
                                    waypoint.setId(id);

                                    insertWaypoint(matDbProviderUtils, buffers, waypoint);
                                }
                            }
                        } while (true);
                        // Sends the batch left over after the array ends. Example: 2500 waypoints
                        // are written in batches of 1024, 1024 and 452.
                        if (workoutIsModified) {
                            flushWaypoints(matDbProviderUtils, buffers);
                        }
                    }

                    if ("datapoints".equals(currentName)) {
                        token = parser.nextToken();
                        do {
                            token = parser.nextToken();
                            if (token == JsonToken.END_ARRAY) {
                                break;
                            }
                            if (workoutIsModified) {
                                datapoint = new MatDbDatapoint();
                                if (datapoint.initJson(parser)) {
                                    datapoint.setWorkoutId(id);
                                    insertDatapoint(matDbProviderUtils, buffers, datapoint);
                                }
                            }
                        } while (true);
                        if (workoutIsModified) {
                            flushDatapoints(matDbProviderUtils, buffers);
                        }
                    }
                } else {
                    // Skips the whole value, so an array of thousands of points is passed over
                    // without building entities.
                    parser.skipChildren();
                }
            } while (true);


            // After all points are stored the workout gets its track thumbnail, its saved type in
            // place of type 5, and the in-sync mark in one final header update.
            if (workoutIsModified) {
                localWorkoutHeader.setTrackThumb(
                        new MatDbThumbFactory(context, null).createTrackThumb(localWorkoutHeader));
                // This is the step that ends the type 5 state set before the points were loaded.
                localWorkoutHeader.setType(localWorkoutType);
                localWorkoutHeader.setInSync(true);

                matDbProviderUtils.updateImportedWorkout(localWorkoutHeader);
                return true;
            }
        } catch (Exception e) {
            FileBackupErrorCodes.setErrorResult(
                    context,
                    errorCodes,
                    20,
                    44,
                    null);
            return false;
        }
        // Reached when nothing was modified, including when the header was null.
        return true;
    }








    /**
     * Adds one waypoint to the batch and writes the batch once it holds MAX_BUFFERED_ITEMS; the
     * caller must still call flushWaypoints after the last point. A SQLiteException from such a
     * write is swallowed here, and that batch is dropped because the flush has already reset the
     * count.
     */
    private static void insertWaypoint(MatDbProviderUtils utils,
                                       DataBuffer buffer,
                                       MatDbWaypoint waypoint) {
        try {
            buffer.waypointbuffer[buffer.numberBufferedWaypoints] = waypoint;
            buffer.numberBufferedWaypoints++;

            // The count never passes 1024, because reaching it flushes at once and resets it to 0
            // before the next store.
            if (buffer.numberBufferedWaypoints >= MAX_BUFFERED_ITEMS) {
                flushWaypoints(utils, buffer);
            }
        } catch (SQLiteException e) {
        }
    }






    /**
     * Same batching as insertWaypoint, for datapoints with their own array and count; the caller
     * calls flushDatapoints after the last point.
     */
    private static void insertDatapoint( MatDbProviderUtils utils,
                                         DataBuffer buffer,
                                         MatDbDatapoint datapoint) {
        try {
            buffer.datapointbuffer[buffer.numberBufferedDatapoints] = datapoint;
            buffer.numberBufferedDatapoints++;

            if (buffer.numberBufferedDatapoints >= MAX_BUFFERED_ITEMS) {
                flushDatapoints(utils, buffer);
            }

        } catch (SQLiteException e) {}
    }






    /**
     * Sends the buffered waypoints in one bulk insert; an empty buffer skips the call.
     */
    private static void flushWaypoints(MatDbProviderUtils utils, DataBuffer buffer) {
        if (buffer.numberBufferedWaypoints <= 0) {
            return;
        }

        try {
            // Only the first numberBufferedWaypoints slots belong to this batch; slots beyond them
            // may still hold objects from an earlier batch.
            utils.bulkInsertWaypoint(buffer.waypointbuffer, buffer.numberBufferedWaypoints);
        } finally {
            // The count is reset in finally, so a failed bulk insert still empties the buffer and
            // the next batch starts at slot 0.
            buffer.numberBufferedWaypoints = 0;
        }
    }






    /**
     * Bulk-inserts the buffered datapoints and resets their count in finally, exactly as
     * flushWaypoints does for waypoints.
     */
    private static void flushDatapoints(MatDbProviderUtils utils, DataBuffer buffer) {
        if (buffer.numberBufferedDatapoints <= 0) {
            return;
        }

        try {
            utils.bulkInsertDatapoint(buffer.datapointbuffer, buffer.numberBufferedDatapoints);
        } finally {
            buffer.numberBufferedDatapoints = 0;
        }
    }






    /**
     * Per-workout batch state created in each parseData call: two fixed arrays of
     * MAX_BUFFERED_ITEMS slots, and for each one the index of its next free slot, which is also
     * the number of buffered items.
     */
    private static class DataBuffer {
        MatDbWaypoint[] waypointbuffer = new MatDbWaypoint[MAX_BUFFERED_ITEMS];
        int numberBufferedWaypoints = 0;

        MatDbDatapoint[] datapointbuffer = new MatDbDatapoint[MAX_BUFFERED_ITEMS];
        int numberBufferedDatapoints = 0;
    }
}

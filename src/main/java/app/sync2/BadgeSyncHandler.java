/*
 * Copies badge rows of the achievement content provider into JSON volumes and restores them from
 * such volumes. writeVolumeEntries streams the rows of a date range into a "badges" array and
 * returns one manifest entry per row written. loadLocalContent builds a manifest of the rows
 * present locally. readVolumeHeader checks that every entry in a volume carries both hashes, and
 * readVolume inserts or updates local rows for the entries that the rule map marks with 2. The
 * manifests and the rule lookup identify a badge by its goalhash combined with its periodhash.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.StringConcat;

import com.jalsarix.db.MatDbProvider;

import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;

import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;

import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * The name "badges" given to the base class is also the JSON array name and the manifest entry
 * type used in every method below.
 */
public final class BadgeSyncHandler extends CloudSync {
    public BadgeSyncHandler(Context ctx, DriveBackupStorage storage, FileErrorLogger logger) {
        super(ctx, storage, "badges", logger, 1);
    }

    @Override
    public final int readVolumeHeader(BufferedInputStream stream) throws IOException {
        // res starts at 1 and can only change to 900, so one incomplete entry makes the whole
        // header result 900 even when every later entry is complete.
        int res = 1;
        JsonParser parser = new JsonFactory().createParser(stream);

        JsonToken token = parser.nextToken();
        while (token != null) {
            if (token == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                // Moves onto the field's value. For "badges" that value is START_ARRAY, so the
                // next nextToken lands on an entry's START_OBJECT, or on END_ARRAY if the array is
                // empty.
                token = parser.nextToken();

                if ("badges".equals(field)) {
                    // Each pass consumes one entry's START_OBJECT. An empty array ends the loop at
                    // once and leaves res at its current value.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String period = null;
                        String goal = null;

                        //Parse each of the entry
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            token = parser.getCurrentToken();
                            if (token == JsonToken.FIELD_NAME) {
                                field = parser.getCurrentName();
                                // The parser is now on the value token. getText gives its text
                                // whether the value was written as a string or as a number.
                                token = parser.nextToken();
                                if ("goalhash".equals(field)) {
                                    goal = parser.getText();
                                } else if ("periodhash".equals(field)) {
                                    period = parser.getText();
                                }
                            }
                        }

                        // Missing and empty hashes are treated alike. For example,
                        // {"goalhash":"g1"} with no periodhash leaves period null and sets res to
                        // 900.
                        if (goal == null || goal.isEmpty() || period == null || period.isEmpty()) {
                            res = 900;
                        }
                    }
                }

            }
            // The value was already taken by the nextToken after the field name, so this step
            // moves on to the following field or closing token.
            token = parser.nextToken();
        }

        return res;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent() {
        // The code is 1 after a completed query and 50 if anything throws. A null cursor still
        // yields code 1 with an empty manifest.
        SyncResult<Manifest> res_manifest = new SyncResult<Manifest>();
        res_manifest.data = new Manifest();

        ContentResolver contentResolver = context.getContentResolver();
        // The order of this projection fixes the column indices 0 to 3 read in the loop.
        String[] projection = new String[]{
                "goalhash", /* 0 */
                "periodhash",  /* 1 */
                "version", /* 2 */
                "date" /* 3 */
        };

        try (Cursor cursor = contentResolver.query(MatDbProvider.ACHIEVEMENT_URI, projection,
                null, null, null)) {

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // This is plain string concatenation: goalhash "g1" and periodhash "p1" give
                    // "g1p1". A null column appears in the key as the text "null".
                    String key = cursor.getString(0) + cursor.getString(1) ;
                    final long version = cursor.getLong(2);
                    final long date = cursor.getLong(3);

                    // Local entries carry a null cluster, unlike the entries from
                    // writeVolumeEntries, which carry the cluster that was passed in.
                    final ManifestEntry entry = new ManifestEntry("badges", key,
                            date, version, null, 0);
                    res_manifest.data.put(key, entry);
                }
            }

            res_manifest.code = 1;
        } catch (Exception exp) {
            // Entries put before the failure remain in data. Only the code marks the manifest as
            // failed.
            res_manifest.code = 50;
        }

        return res_manifest;
    }

    @Override
    public final boolean readVolume(BufferedInputStream stream, HashMap rule) throws IOException {
        JsonParser parser = new JsonFactory().createParser(stream);

        JsonToken token = parser.nextToken();
        while (token != null) {
            if (token == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                token = parser.nextToken();

                if ("badges".equals(field)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String periodhash = null;
                        String goalhash = null;
                        String json = null;
                        String uuid = null;

                        // These are the values kept for fields an entry lacks: type -1, and 0 for
                        // deleted, offset, date and version.
                        int type = -1;
                        int deleted = 0;
                        int offset = 0;
                        long date = 0;
                        long version = 0;

                        //Parse each of the entry
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            token = parser.getCurrentToken();
                            if (token == JsonToken.FIELD_NAME) {
                                field = parser.getCurrentName();
                                token = parser.nextToken();
                                if ("date".equals(field)) {
                                    date = parser.getLongValue();
                                } else if ("dateoffset".equals(field)) {
                                    offset = parser.getIntValue();
                                } else if ("json".equals(field)) {
                                    json = parser.getText();
                                } else if ("version".equals(field)) {
                                    version = parser.getLongValue();
                                } else if ("type".equals(field)) {
                                    type = parser.getIntValue();
                                } else if ("deleted".equals(field)) {
                                    deleted = parser.getIntValue();
                                } else if ("goalhash".equals(field)) {
                                    goalhash = parser.getText();
                                } else if ("periodhash".equals(field)) {
                                    periodhash = parser.getText();
                                } else if ("uuid".equals(field)) {
                                    uuid = parser.getText();
                                }
                            }
                        }

                        // The rule map is looked up with the key built from the two hashes. A
                        // missing key yields null, which the next line turns into 0.
                        final String key = StringConcat.concat(goalhash, periodhash);
                        Integer sync = (Integer) rule.get(key);
                        sync = (sync == null) ? 0 : sync;

                        // An entry is applied only when its rule value is exactly 2 and json, both
                        // hashes and uuid are all present. Any other entry is parsed and then
                        // dropped.
                        if (rule.containsKey(key) && sync == 2 &&
                                json != null && goalhash != null && periodhash != null && uuid != null) {

                            // The order of the arguments matches the two placeholders in the
                            // selection below, so the hashes are bound rather than spliced into
                            // the SQL.
                            String[] args = new String[2];
                            args[0] = goalhash;
                            args[1] = periodhash;

                            Cursor cursor = null;
                            try {
                                ContentResolver contentResolver = context.getContentResolver();
                                cursor = contentResolver.query(MatDbProvider.ACHIEVEMENT_URI, null,
                                        "goalhash=? AND periodhash=?", args,
                                        "_id DESC");

                                long unique_id = -1;
                                if (cursor != null) {
                                    // After this loop, unique_id holds column 0 of the last row
                                    // read, or -1 when no row matched both hashes.
                                    while (cursor.moveToNext()) {
                                        unique_id = cursor.getLong(0);
                                    }
                                }

                                // An existing row is only changed when the incoming entry is not
                                // deleted, and then only its deleted flag is set to 0; its other
                                // columns keep their local values. An incoming deleted entry
                                // leaves an existing row untouched.
                                if (unique_id >= 0) {
                                    if (deleted == 0) {
                                        String sel = "_id=?";
                                        String[] _args = new String[1];
                                        _args[0] = Long.toString(unique_id);
                                        ContentValues cv = new ContentValues();
                                        cv.put("deleted", 0);
                                        contentResolver.update(MatDbProvider.ACHIEVEMENT_URI, cv, sel, _args);
                                    }
                                } else {
                                    // With no matching local row, the entry is inserted with every
                                    // parsed field, its deleted value included exactly as read
                                    // from the volume.
                                    ContentValues cv = new ContentValues();
                                    cv.put("date", date);
                                    cv.put("dateoffset", (long) offset);
                                    cv.put("json", json);
                                    cv.put("version", version);
                                    cv.put("type", type);
                                    cv.put("deleted", deleted);
                                    cv.put("goalhash", goalhash);
                                    cv.put("periodhash", periodhash);
                                    cv.put("uuid", uuid);
                                    contentResolver.insert(MatDbProvider.ACHIEVEMENT_URI, cv);
                                }
                            } catch (Exception exp) {
                                //do nothing, just continue
                            } finally {
                                // Runs whether the entry was applied or failed. An exception in
                                // one entry is swallowed, so the remaining entries of the volume
                                // are still processed.
                                if (cursor != null && !cursor.isClosed())
                                    cursor.close();
                            }
                        }
                    }
                }
            }
            token = parser.nextToken();
        }

        // Returns true whenever parsing reaches the end of the stream. Malformed JSON surfaces as
        // an IOException from the parser instead.
        return true;
    }

    @Override
    public final ArrayList writeVolumeEntries(JsonGenerator writer, long start, long end, String cluster) throws IOException {
        // Holds one manifest entry per row written, in the same order as the objects in the JSON
        // array.
        ArrayList<ManifestEntry> res = new ArrayList<>(100);

        writer.writeStartObject();
        writer.writeNumberField("version", 0);
        writer.writeFieldName("badges");
        writer.writeStartArray();

        String[] args = new String[2];
        // The range is half-open: with start 100 and end 200, rows dated 100 or 199 are written
        // and a row dated 200 is not.
        args[0] = String.valueOf(start);
        args[1] = String.valueOf(end);

        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(MatDbProvider.ACHIEVEMENT_URI, null,
                "date >= ? AND date < ?",
                args, "date DESC")) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Columns are read by position from a null projection. This depends on the
                        // provider returning date, dateoffset, json, version, type, deleted,
                        // goalhash, periodhash and uuid as columns 1 to 9.
                        long date = cursor.getLong(1);
                        int offset = cursor.getInt(2);
                        String json = cursor.getString(3);
                        long version = cursor.getLong(4);
                        int type = cursor.getInt(5);
                        int deleted = cursor.getInt(6);
                        String goalhash = cursor.getString(7);
                        String periodhash = cursor.getString(8);
                        String uuid = cursor.getString(9);

                        writer.writeStartObject();
                        writer.writeNumberField("date", date);
                        writer.writeNumberField("dateoffset", offset);
                        writer.writeStringField("json", json);
                        writer.writeNumberField("version", version);
                        writer.writeNumberField("type", type);
                        writer.writeNumberField("deleted", deleted);
                        writer.writeStringField("goalhash", goalhash);
                        writer.writeStringField("periodhash", periodhash);
                        writer.writeStringField("uuid", uuid);
                        writer.writeEndObject();

                        // The key is formed exactly as in loadLocalContent, so a row written here
                        // and the same row listed locally share one key.
                        ManifestEntry entry = new ManifestEntry("badges",
                                goalhash + periodhash, date, version, cluster, 0);
                        res.add(entry);
                    } catch (Exception exp) {
                        // An IOException from the writer is rethrown and aborts the whole volume.
                        // Any other exception for a row is printed, and the loop moves on to the
                        // next row.
                        exp.printStackTrace();
                        if (exp instanceof IOException) throw (IOException) exp;
                    }
                }
            }
        }

        // Closes the array and object opened at the start, so even a range with no rows yields
        // {"version":0,"badges":[]}.
        writer.writeEndArray();
        writer.writeEndObject();
        return res;
    }

    @Override
    public final String getSyncLabel() {
        // The label comes from string resources, so it follows the app's current locale.
        return context.getString(R.string.lbl_achievements);
    }

    @Override
    public final int getClusterId() {
        return 0;
    }
}

/*
 * Moves body measurements between the body-measure content provider and JSON volumes that hold a
 * "bodymeasures" array. writeVolumeEntries wraps each row of a date range as a JSON string inside
 * an object and returns a manifest entry for each row. loadLocalContent lists the dates and
 * versions stored locally. readVolumeHeader checks that every embedded measurement can be read,
 * and readVolume saves the measurements whose date the rule map marks with 2. Both provider
 * queries use the base URI with id 0 appended.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalsarix.db.MatDbProvider;

import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.FileErrorLogger;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;

import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Syncs body measurements under the name "zalretec". The key is the measurement date as text;
 * for example, date 1500 gives "1500".
 */
public final class ZalreTecSyncHandler extends CloudSync {

    public ZalreTecSyncHandler(Context ctx, DriveBackupStorage storage, FileErrorLogger logger) {
        super(ctx, storage, "zalretec", logger, 2);
    }

    @Override
    public final int readVolumeHeader(BufferedInputStream stream) throws IOException {
        // res starts at 1 and only ever changes to 600, so a single unreadable measurement marks
        // the whole header.
        int res = 1;
        JsonParser parser = new JsonFactory().createParser(stream);

        JsonToken token = parser.nextToken();
        while (token != null) {
            if (token == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                token = parser.nextToken();

                if ("bodymeasures".equals(field)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // A fresh BodyMeasurement for each array entry keeps values read for one
                        // entry from carrying into the next.
                        BodyMeasurement measure = new BodyMeasurement();
                        //Parse each of the entry
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            token = parser.getCurrentToken();
                            if (token == JsonToken.FIELD_NAME) {
                                field = parser.getCurrentName();
                                token = parser.nextToken();
                                // readJson is called with the parser on the field's value. Because
                                // of the &&, it runs only for "zalretec" fields, and any false
                                // result sets res to 600.
                                if ("zalretec".equals(field) && !measure.readJson(parser)) {
                                    res = 600;
                                }
                            }
                        }

                    }
                }

            }
            token = parser.nextToken();
        }

        return res;
    }

    @Override
    public final SyncResult<Manifest> loadLocalContent() {
        SyncResult<Manifest> res_manifest = new SyncResult<Manifest>();
        res_manifest.data = new Manifest();

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{
                "date",  /* 0 */
                "version",  /* 1 */
        };

        // Id 0 is appended here and in writeVolumeEntries, so both queries address the same
        // provider path.
        Uri s = ContentUris.appendId(MatDbProvider.BODY_MEASURE_URI.buildUpon(), 0).build();

        try (Cursor cursor = contentResolver.query(s, projection,
                null, null, "date DESC")) {

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // Column 0 serves as both the key text and the entry date, so the key and the
                    // date always agree.
                    String key = String.valueOf(cursor.getLong(0));
                    final long version = cursor.getLong(1);
                    final long date = cursor.getLong(0);

                    final ManifestEntry entry = new ManifestEntry("zalretec", key,
                            date, version, null, 0);
                    res_manifest.data.put(key, entry);
                }
            }

            res_manifest.code = 1;
        } catch (Exception exp) {
            // Entries put before the exception stay in data. The code 50 is what marks the
            // failure.
            res_manifest.code = 50;
        }

        return res_manifest;
    }


    @Override
    public final boolean readVolume(BufferedInputStream stream, HashMap rule) throws IOException {
        // One helper is created per call and reused for every measurement saved from this volume.
        MatDbProviderUtils ctlr = new MatDbProviderUtils(this.context);
        JsonParser parser = new JsonFactory().createParser(stream);

        JsonToken token = parser.nextToken();
        while (token != null) {
            if (token == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                token = parser.nextToken();

                if ("bodymeasures".equals(field)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        BodyMeasurement measure = new BodyMeasurement();

                        //Parse each of the entry
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            token = parser.getCurrentToken();
                            if (token == JsonToken.FIELD_NAME) {
                                field = parser.getCurrentName();
                                token = parser.nextToken();
                                // Conditions are evaluated left to right. readJson must succeed
                                // before measure.date is used to build the rule key, and the key
                                // must be present before its value is cast, unboxed and compared
                                // with 2.
                                if ("zalretec".equals(field) && measure.readJson(parser) &&
                                        rule.containsKey(String.valueOf(measure.date)) &&
                                        ((Integer) rule.get(String.valueOf(measure.date))).intValue() == 2 ) {
                                    ctlr.saveZalreTec(measure, 2);
                                }
                            }
                        }

                    }
                }
            }
            token = parser.nextToken();
        }

        // Returns false in every case, including after measurements have been saved.
        return false;
    }

    @Override
    public final ArrayList writeVolumeEntries(JsonGenerator writer, long start, long end, String cluster) throws IOException {
        ArrayList<ManifestEntry> res = new ArrayList<>(100);

        writer.writeStartObject();
        writer.writeNumberField("version", 0);
        writer.writeFieldName("bodymeasures");
        writer.writeStartArray();

        String[] args = new String[2];
        Uri s = ContentUris.appendId(MatDbProvider.BODY_MEASURE_URI.buildUpon(), 0).build();

        // The range is half-open, as the selection shows: start is included and end is excluded.
        args[0] = String.valueOf(start);
        args[1] = String.valueOf(end);

        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(s, null,
                "date >= ? AND date < ?",
                args, "date DESC")) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Row decoding is done by MatDbProviderUtils, so the null projection only
                        // has to supply the columns that readZalreTec reads.
                        BodyMeasurement measure = MatDbProviderUtils.readZalreTec(cursor);
                        writer.writeStartObject();
                        writer.writeFieldName("zalretec");
                        // The measurement goes out as one JSON string under "zalretec", which
                        // readVolume reads back with readJson.
                        writer.writeString(measure.toJson().toString());
                        writer.writeEndObject();

                        // The key is the date text, as in loadLocalContent, and the version comes
                        // from workoutVersion.
                        ManifestEntry entry = new ManifestEntry("zalretec",
                                String.valueOf(measure.date),
                                measure.date, measure.workoutVersion, cluster, 0);
                        res.add(entry);
                    } catch (IOException exp) {
                        exp.printStackTrace();
                        throw exp;
                    }
                }
            }
        }

        writer.writeEndArray();
        writer.writeEndObject();
        return res;
    }

    @Override
    public final String getSyncLabel() {
        return context.getString(R.string.lbl_body_measure);
    }

    @Override
    public final int getClusterId() {
        return 0;
    }
}

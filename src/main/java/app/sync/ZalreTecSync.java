/*
 * Plugs body measurements into the CacheSync flow, with the same four hooks as the workout class.
 * loadLocal reads uuid and version pairs from the zalretec table. buildJson looks up one record by
 * its date and serializes it. readJson fills a BodyMeasurement from a server object, and
 * saveRecords passes it to MatDbProviderUtils.saveZalreTec. saveRecords does no version comparison
 * itself.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalsarix.db.MatDbProvider;

import app.cache.entries.CacheSync;
import app.cache.entries.Slot;
import app.cache.entries.TimestampStore;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Entity descriptor for body measurement synchronization.
 */
public final class ZalreTecSync extends CacheSync<BodyMeasurement> {

    public ZalreTecSync() {
        super("/v1/bodymeasures/content", "/v1/bodymeasures", "/v1/bodymeasures", 20);
    }

    @NonNull
    @Override
    public final Slot<BodyMeasurement> loadLocal(@NonNull Context context) {
        // Only rows with a date above 0 are listed, and resultCode is set to 1 once the scan
        // completes.
        Slot<BodyMeasurement> d = new Slot();
        d.info = new TimestampStore();
        ContentResolver cr = context.getContentResolver();
        final String selection = "SELECT * from zalretec WHERE date > 0";
        try (Cursor c = cr.query(MatDbProvider.ZALRETEC_DIR_URI, null, selection, null, null)) {
            if (c != null) {
                c.getCount();

                while (c.moveToNext()) {
                    // Columns are read by position (1 for uuid, 21 for version), so these indices
                    // must follow the zalretec column order.
                    String uuid = c.getString(1);
                    long workoutVersion = c.getLong(21);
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
        ContentResolver cr = context.getContentResolver();
        JSONObject jsonOb = null;
        try {
            // The uuid is parsed as a numeric date: "12345" looks up the row whose date is 12345.
            // A non-numeric uuid throws NumberFormatException, which the catch turns into a null
            // result.
            long date = Long.parseLong(uuid);
            BodyMeasurement bMeasurement = null;
            try (Cursor c = cr.query(MatDbProvider.ZALRETEC_DIR_URI, null, "Select * FROM zalretec WHERE date=?",
                    new String[]{Long.toString(date)}, null)) {
                if (c != null && c.moveToNext()) {
                    bMeasurement = MatDbProviderUtils.readZalreTec(c);
                }
            }
            // When no row matches, bMeasurement is still null here. This call then throws, the
            // catch logs it, and the method returns null.
            jsonOb = bMeasurement.toJson();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonOb;
    }

    @Override
    public final void readJson(@NonNull Slot<BodyMeasurement> d, @NonNull JsonReader reader) throws IOException {
        reader.beginObject();
        // A new measurement is created for each object, and members that are absent or null in the
        // JSON keep their defaults.
        d.value = new BodyMeasurement();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "date": d.value.date = reader.nextLong(); break;
                case "lastupdatedate": d.value.providerDate = reader.nextLong(); break;
                case "provider": d.value.provider = reader.nextString(); break;
                case "providerid": d.value.providerId = reader.nextLong(); break;
                case "workoutversion": d.value.workoutVersion = reader.nextLong(); break;
                case "appversioncode": d.value.appVersionCode = reader.nextInt(); break;
                case "deleted": d.value.deleted = reader.nextBoolean(); break;
                // The "insync" value is stored in the dirty field exactly as received.
                case "insync": d.value.dirty = reader.nextBoolean(); break;
                case "systolic": d.value.systolic = reader.nextDouble(); break;
                case "diastolic": d.value.diastolic = reader.nextDouble(); break;
                case "heartrate": d.value.heartRate = reader.nextInt(); break;
                case "so2": d.value.so2 = reader.nextDouble(); break;
                case "weight": d.value.weight = reader.nextDouble(); break;
                case "adipose": d.value.adipose = reader.nextDouble(); break;
                case "height": d.value.height = reader.nextDouble(); break;
                case "bmi": d.value.bmi = reader.nextDouble(); break;
                case "age": d.value.age = reader.nextInt(); break;
                case "gender": d.value.gender = reader.nextInt(); break;
                case "category": d.value.category = reader.nextInt(); break;
                case "neck": d.value.neck = reader.nextDouble(); break;
                case "waist": d.value.waist = reader.nextDouble(); break;
                case "hip": d.value.hip = reader.nextDouble(); break;
                case "biceps": d.value.biceps = reader.nextDouble(); break;
                case "thigh": d.value.thigh = reader.nextDouble(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
    }

    @Override
    public final void saveRecords(@NonNull Context context, @NonNull Slot<BodyMeasurement> d) {
        MatDbProviderUtils dbManager = new MatDbProviderUtils(context);
        // Slots without a parsed value are skipped, and nothing is written for them.
        if (d.value != null) {
            dbManager.saveZalreTec(d.value, 2);
        }
    }
}

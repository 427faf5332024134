/*
 * Builds a four-point running activity as TCX text, parses it with TcxParser, saves the parsed
 * summary, laps and records through MatDbProvider in one batch, then runs TcxExportIntentService
 * on that workout and parses the written file again. The read helper serves both parses and
 * requires exactly one activity each time. The export is checked against the import for heart rate
 * on every point, start time, entry count, the last entry's offset and total distance.
 */
package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import app.gpx.ActivityRecorder;
import app.gpx.TcxParser;
import app.prefs2.DateUtils2;
import app.storage.StoragePaths;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A TCX activity is read, stored as the TCX import stores it, exported as TCX with its heart rate and read back. */
@RunWith(RobolectricTestRunner.class)
public class TcxRoundTripTest {

    /**
     * Parses with a progress callback that does nothing and passes the stream length along with
     * the stream; fails unless exactly one activity came out, and returns it.
     */
    private static ActivityRecorder read(Context context, InputStream in, long length) {
        TcxParser parser = new TcxParser(context);
        parser.parse(progress -> { }, in, length);
        assertEquals(1, parser.arrayList.size());
        return parser.arrayList.get(0);
    }

    @Test
    public void storedTcxActivityExportsAsTcxThatReadsBack() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\"?><TrainingCenterDatabase><Activities><Activity Sport=\"Running\">"
                + "<Id>2026-05-01T08:00:00Z</Id><Lap StartTime=\"2026-05-01T08:00:00Z\"><Track>");
        for (int i = 0; i < 4; i++) {
            // Point i lies 10 * i seconds after the start (i = 0 gives "00" so the field keeps two
            // digits, then 10, 20, 30), 0.001 degree further north, at distance 0, 111.2, 222.4,
            // 333.6 m, with heart rate 120 to 123.
            tcx.append("<Trackpoint><Time>2026-05-01T08:00:").append(i == 0 ? "00" : String.valueOf(i * 10))
                    .append("Z</Time><Position><LatitudeDegrees>").append(48.0 + i * 0.001)
                    .append("</LatitudeDegrees><LongitudeDegrees>11.0</LongitudeDegrees></Position><AltitudeMeters>500</AltitudeMeters>")
                    .append("<DistanceMeters>").append(i * 111.2).append("</DistanceMeters><HeartRateBpm><Value>").append(120 + i)
                    .append("</Value></HeartRateBpm></Trackpoint>");
        }
        tcx.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>");
        byte[] bytes = tcx.toString().getBytes(StandardCharsets.UTF_8);
        ActivityRecorder imported = read(context, new ByteArrayInputStream(bytes), bytes.length);
        WorkoutSummary stats = imported.getStats();
        assertEquals(4, imported.laps.size());
        // The total is the last point's distance, 3 * 111.2 = 333.6 m; the tolerance absorbs
        // floating error from i * 111.2.
        assertEquals(333.6, stats.totDist, 0.5);

        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(context,
                stats, imported.laps, imported.records, null, "inst"));
        long id;
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "starttime=?",
                new String[]{Long.toString(stats.startTime)}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }

        new File(StoragePaths.gpxExportPath).mkdirs();
        Intent export = new Intent(context, TcxExportIntentService.class).putExtra("workoutId", id);
        // Calling onHandleIntent directly on the created service runs the export to its end on the
        // test thread, before the file is looked for.
        Robolectric.buildIntentService(TcxExportIntentService.class, export).create().get().onHandleIntent(export);
        File file = new File(StoragePaths.gpxExportPath, "Workout-" + DateUtils2.formatFileStamp(stats.startTime) + ".tcx");
        // each exported point carries its heart rate, as the imported one did
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Splitting yields one more piece than there are markers, as long as none ends the text,
        // so this counts four HeartRateBpm elements; 123 is the last point's value.
        assertEquals(4, text.split("<HeartRateBpm>").length - 1);
        assertTrue(text.contains("<Value>123</Value>"));
        ActivityRecorder back;
        try (FileInputStream in = new FileInputStream(file)) {
            back = read(context, in, file.length());
        }
        assertEquals(stats.startTime, back.getStats().startTime);
        assertEquals(4, back.laps.size());
        // The fourth entry is 30 s after the first, so an offset in milliseconds of 30000 shows
        // the timestamps came back unchanged.
        assertEquals(30000, back.laps.get(3).timeRelative);
        assertEquals(stats.totDist, back.getStats().totDist, 0.5);
    }
}

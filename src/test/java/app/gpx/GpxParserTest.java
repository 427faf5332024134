/*
 * Checks GpxParser on an in-memory document holding two track segments five minutes apart, with
 * the sport and the maximum heart rate given in the metadata. The checks read the statistics of
 * the track the parser built.
 */
package app.gpx;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The GPX reader's rules: each trkseg is a stretch of moving time, the metadata's sport and heart rate are taken. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    /**
     * Builds one segment of three points 10 s apart, at seconds 00, 10 and 20 of the given minute,
     * each 0.0009° of latitude (about 100 m) north of the last.
     */
    private static String seg(String minute, double lat) {
        StringBuilder s = new StringBuilder("<trkseg>");
        for (int i = 0; i < 3; i++) {
            s.append("<trkpt lat=\"").append(lat + i * 0.0009).append("\" lon=\"11.0\"><ele>500</ele><time>2026-05-01T08:")
                    .append(minute).append(':').append(i).append("0Z</time></trkpt>");
        }
        return s.append("</trkseg>").toString();
    }

    @Test
    public void gapBetweenSegmentsIsAPauseAndMetadataWins() {
        Context context = ApplicationProvider.getApplicationContext();
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><sport>4</sport><maxhr>171</maxhr></metadata>"
                + "<trk><name>Two laps</name>" + seg("00", 48.0) + seg("05", 48.0036) + "</trk></gpx>";
        byte[] bytes = gpx.getBytes(StandardCharsets.UTF_8);
        GpxParser parser = new GpxParser(context);
        parser.parse(null, new ByteArrayInputStream(bytes), bytes.length);

        WorkoutSummary s = parser.currentTrack.getStats();
        assertEquals(2, s.segments);
        assertEquals(6, s.gps);
        // The overall duration runs from 08:00:00 to 08:05:20, which is 320 s; the moving time is
        // the two segments' 20 s each.
        assertEquals(320_000, s.overallDuration);
        // the five minutes between the segments are no moving time, their 200 m jump no segment distance
        assertEquals(40_000, s.segmentsDuration);
        double step = TrackPoint.haversineDistance(48.0, 11.0, 48.0009, 11.0);
        assertEquals(4 * step, s.distSegments, 0.5);
        // The total distance adds the 0.0018° jump between the segments, two steps, to the four
        // steps inside them, which gives six steps.
        assertEquals(6 * step, s.totDist, 0.5);
        assertEquals(4, s.sport);
        assertEquals(171, s.maxHr);
    }
}

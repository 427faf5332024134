package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.chart.layers.QuadSeries;
import app.chart.view.LineSegment;
import app.chart.view.YAxisView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElevationTrackTest {
    @Test
    public void netOffsetsGrowOnlyWhileTheLevelDoesNotRiseAndLevelChangesAreMarked() {
        ElevationTrack track = climbAtLevelTwo();

        // The climb at level 2 is left out of the net offsets: 1030 ms and 118 m become 1020, 103.
        assertEquals(1020.0, track.offsetX, 1e-9);
        assertEquals(103.0, track.offsetY, 1e-9);

        assertEquals(1, track.markersA.size());
        LineSegment gross = track.markersA.get(0);
        assertEquals(1010.0, gross.primaryStart, 1e-9);
        assertEquals(1020.0, gross.primaryEnd, 1e-9);
        assertEquals(120.0, gross.secondaryEnd, 1e-9);
        LineSegment net = track.markersB.get(0);
        assertEquals(1010.0, net.primaryEnd, 1e-9);

        // A chart bound to the track finds the marked stretch on its time axis.
        Context context = ApplicationProvider.getApplicationContext();
        QuadSeries series = new QuadSeries(context);
        series.bindSeriesData(track);
        YAxisView axis = new YAxisView(context);
        axis.primarySeries = series;
        axis.setSeriesMode(0, true, false);
        assertTrue(axis.containsValue(1015));
        assertFalse(axis.containsValue(1025));
    }

    @Test
    public void fineNetElevationSeriesHoldsTheNetElevations() {
        ElevationTrack track = climbAtLevelTwo();
        QuadSeries series = new QuadSeries(ApplicationProvider.getApplicationContext());
        series.bindSeriesData(track);

        // The net elevations are 100, 105, 105 and 103; the climb to 120 is left out.
        assertFalse(series.pointsH.isEmpty());
        for (double[] row : series.pointsH) {
            assertTrue(row[0] <= 105);
        }
    }

    /** Four points at 1000-1030 ms: 100 and 105 m at level 1, then a climb to 120 and 118 m at level 2. */
    private static ElevationTrack climbAtLevelTwo() {
        ElevationTrack track = new ElevationTrack(200, 0, 60000);
        track.addPoint(100, 1, 1, 1000);
        track.addPoint(105, 1, 1, 1010);
        track.addPoint(120, 2, 1, 1020);
        track.addPoint(118, 2, 1, 1030);
        return track;
    }
}

/*
 * Checks the axis rules of YAxisView and PrimaryPanel on small QuadSeries. One test covers which
 * series drives the value axis in each mode and the ticks it gets. One covers which pair of
 * marker-segment bounds containsValue searches. One covers how the panel's scale comes from the
 * reference series or from a custom range widened to a minimum span.
 */
package app.chart.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.chart.layers.QuadSeries;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartAxisRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * This unboxes the tick list so assertArrayEquals can compare it with a tolerance.
     */
    private static float[] toArray(ArrayList<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    /**
     * Each point is staged and then committed, which gives a series holding that single point.
     */
    private QuadSeries series(double... point) {
        QuadSeries series = new QuadSeries(context);
        series.addPendingData(point);
        series.commitPending();
        return series;
    }

    @Test
    public void valueAxisFollowsTheLargerSeriesInDistanceOrTimeUnits() {
        YAxisView axis = new YAxisView(context);
        // Each series leads in one value. small has the larger first value (600000 against 300000)
        // and large the larger second value (7.3 against 3). The series the axis picks therefore
        // shows which value the mode compares.
        QuadSeries small = series(600000, 3, 0, 0);
        QuadSeries large = series(300000, 7.3, 0, 0);
        axis.primarySeries = small;
        axis.secondarySeries = large;

        // Distance mode picks large because 7.3 is greater than 3.
        axis.setSeriesMode(0, false, false);
        assertSame(large, axis.activeSeries);
        // Steps of 2 km, and the maximum closes the axis when it falls between steps.
        assertArrayEquals(new float[] {0, 2, 4, 6, 7.3f}, toArray(axis.getTickValues()), 1e-4f);

        // Time mode picks small because 600000 is greater than 300000.
        axis.setSeriesMode(0, true, false);
        assertSame(small, axis.activeSeries);
        // Time axes step in whole minutes: 10 min in at most 4 segments gives 5 min steps.
        assertArrayEquals(new float[] {0, 300000, 600000}, toArray(axis.getTickValues()), 1e-1f);
        assertEquals(600000f, axis.getMaxValue(), 1e-1f);
    }

    @Test
    public void segmentSearchUsesPrimaryBoundsWhenStackedAndSecondaryOtherwise() {
        YAxisView axis = new YAxisView(context);
        QuadSeries series = series(0, 1, 0, 0);
        series.markersA.add(new LineSegment(0, 10, 100, 110));
        series.markersA.add(new LineSegment(10, 20, 110, 120));
        series.markersA.add(new LineSegment(25, 30, 130, 140));
        axis.primarySeries = series;

        axis.setSeriesMode(0, true, false);
        // The true flag searches the first pair of each segment. 27 lies in 25–30, 22 falls in the
        // gap from 20 to 25, and 105 lies outside every first pair.
        assertTrue(axis.containsValue(27));
        assertFalse(axis.containsValue(22));
        assertFalse(axis.containsValue(105));

        axis.setSeriesMode(0, false, false);
        // The false flag searches the second pair. 105 lies in 100–110, and 27 is below all of
        // 100–140.
        assertTrue(axis.containsValue(105));
        assertFalse(axis.containsValue(27));
    }

    @Test
    public void scalePanelTakesItsRangeFromTheReferenceSeries() {
        PrimaryPanel panel = new PrimaryPanel(context);
        panel.referenceAxis = series(0, 2, 0, 0);
        panel.referenceAxis.addPendingData(new double[] {0, 87, 0, 0});
        panel.referenceAxis.commitPending();
        // valueIndex 1 selects the second entry of each point, so the data span 2 to 87.
        panel.valueIndex = 1;

        panel.updateScale();
        assertEquals(0f, panel.getMinValue(), 1e-4f);
        // The expected scale runs from 0 to 100 rather than the raw 2 to 87.
        assertEquals(100f, panel.getMaxValue(), 1e-4f);

        // The custom range replaces the reference series: the expected 8 to 14 has nothing to do
        // with 2 to 87.
        panel.useCustomRange = true;
        panel.customMin = 10;
        panel.customMax = 12;
        panel.tickScale.minimumDeltaScale = 6f;
        panel.updateScale();
        // The 2-wide range is widened to 6 around its centre: 8 to 14 in steps of 2.
        assertEquals(8f, panel.getMinValue(), 1e-4f);
        assertEquals(14f, panel.getMaxValue(), 1e-4f);
    }
}

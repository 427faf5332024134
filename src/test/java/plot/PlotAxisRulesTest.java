/*
 * Builds axes over small TripleSeries and checks four things: how pixel ranges map to a zoom
 * window, where the data range comes from, how the value axis scales, and how wide the axis is
 * drawn.
 */
package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.chart.layers.TripleSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlotAxisRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Rows are added as pending and committed once at the end. The bottom axis reads each row's
     * first value as x.
     */
    private TripleSeries series(double[]... rows) {
        TripleSeries series = new TripleSeries(context);
        for (double[] row : rows) {
            series.addPendingData(row);
        }
        series.commitPending();
        return series;
    }

    private BottomAxis lineAxisOver0To100() {
        BottomAxis axis = new BottomAxis(context);
        axis.primaryData = series(new double[] {0, 5, 0}, new double[] {100, 9, 0});
        // The axis is 400 px wide, so one pixel is a quarter of a data unit over 0 to 100.
        axis.bounds.set(0, 0, 400, 30);
        axis.scale.calculate(axis.getDataMinX(), axis.getDataMaxX(), axis.ticksNumber, true);
        return axis;
    }

    @Test
    public void zoomMapsPixelsToValuesAndKeepsTheWindowInsideTheData() {
        BottomAxis axis = lineAxisOver0To100();
        assertEquals(0f, axis.getMinX(), 0f);
        assertEquals(100f, axis.getMaxX(), 0f);

        // Pixels 100 to 300 of 400 map to 100/400 × 100 = 25 and 300/400 × 100 = 75.
        axis.zoomTo(100, 300);
        assertFalse(axis.fullRange);
        assertEquals(25f, axis.visibleMin, 1e-4f);
        assertEquals(75f, axis.visibleMax, 1e-4f);

        // -25..25 sticks out on the left: moved to start at the data, width kept.
        axis.zoomTo(-100, 100);
        assertFalse(axis.fullRange);
        assertEquals(0f, axis.visibleMin, 1e-4f);
        assertEquals(50f, axis.visibleMax, 1e-4f);

        // -50..150 covers all data: back to the full range.
        axis.zoomTo(-200, 600);
        assertTrue(axis.fullRange);
        assertEquals(0f, axis.visibleMin, 0f);
        assertEquals(100f, axis.visibleMax, 0f);
    }

    @Test
    public void dataRangeSpansBothSeriesAndDefaultsToZeroToOne() {
        BottomAxis axis = new BottomAxis(context);
        // With no data the range falls back to 0 to 1.
        assertEquals(0f, axis.getDataMinX(), 0f);
        assertEquals(1f, axis.getDataMaxX(), 0f);
        axis.primaryData = series(new double[] {0, 1, 0}, new double[] {100, 1, 0});
        axis.secondaryData = series(new double[] {20, 1, 0}, new double[] {150, 1, 0});
        assertEquals(0f, axis.getDataMinX(), 0f);
        // The minimum 0 comes from the primary series and the maximum 150 from the secondary one.
        assertEquals(150f, axis.getDataMaxX(), 0f);
    }

    @Test
    public void valueAxisScalesToTheFixedRangeOrTheBoundColumn() {
        LeftAxis axis = new LeftAxis(context);
        axis.ticksNumber = 5;
        // With column 1 the values are 3 and 47. With 5 ticks the scale rounds out to 0 to 50.
        axis.data = series(new double[] {0, 3, 0}, new double[] {1, 47, 0});
        axis.column = 1;
        axis.update();
        assertEquals(0f, axis.getMin(), 0f);
        assertEquals(50f, axis.getMax(), 0f);

        // With autoscale off, minValue and maxValue are used as given, whatever the data.
        axis.autoscaleOff = true;
        axis.minValue = 10;
        axis.maxValue = 20;
        axis.update();
        assertEquals(10f, axis.getMin(), 0f);
        assertEquals(20f, axis.getMax(), 0f);
    }

    @Test
    public void axisWidthFitsTheWidestLabelAndShrinksWhenHidden() {
        float density = context.getResources().getDisplayMetrics().density;
        RightAxis axis = new RightAxis(context);
        axis.scale.calculate(0, 100000, 5, true);
        axis.showLabels = false;
        // With labels hidden the width is a fixed 48 dp.
        assertEquals(48f * density, axis.getAxisWidth(), 1e-3f);

        axis.showLabels = true;
        // Only the top tick gets the long label. At text size 200 it is wider than 48 dp, so it
        // decides the width.
        axis.labelFormatter = value -> value == 100000f ? "one hundred thousand metres, the top tick of this axis, written out in full" : "short";
        axis.labelPaint.setTextSize(200f);
        float widest = axis.labelPaint.measureText("one hundred thousand metres, the top tick of this axis, written out in full");
        assertTrue(widest > 48f * density);
        // The width is the tick length, plus padding on both sides, plus the widest label.
        assertEquals(ValueAxis.TICK_LENGTH + 2 * axis.padding + widest, axis.getAxisWidth(), 1e-3f);

        axis.showAxis = false;
        // A hidden axis takes only its padding.
        assertEquals(axis.padding, axis.getAxisWidth(), 0f);
    }
}

/*
 * Builds a DataPlot over a two-point series, then lays it out and draws it at 600 by 400. It then
 * calls the plot's scale-end and scroll handlers directly to follow the bottom axis's visible
 * window as it zooms in, pans to the data end and zooms back out. zoomMode is set by hand before
 * each onScaleEnd to pick zoom in (1) or zoom out (2).
 */
package com.mivatec.dataplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.chart.layers.TripleSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPlotZoomTest {

    @Test
    public void pinchZoomsIntoTheMiddleAndPanningStopsAtTheDataEnd() {
        Context context = ApplicationProvider.getApplicationContext();
        TripleSeries series = new TripleSeries(context);
        series.addPendingData(new double[] {0, 4, 0});
        // Two samples at x 0 and 100, so the full x range is 0 to 100.
        series.addPendingData(new double[] {100, 8, 0});
        DataPlot plot = new DataPlot(context, null);
        plot.setPrimaryData(series, 1);
        plot.updateAxes();
        plot.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        plot.layout(0, 0, 600, 400);
        // Drawing once gives the bottom axis its bounds; their pixel width is what the scroll
        // distances below are measured against.
        plot.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        float width = plot.bottomAxisView.bounds.width();
        assertTrue(width > 0);

        // spreading fingers zoom into the middle half of the axis
        plot.zoomMode = 1;
        // The middle half of 0 to 100 is 25 to 75.
        plot.onScaleEnd(plot.scaleGestureDetector);
        assertFalse(plot.bottomAxisView.fullRange);
        assertEquals(25f, plot.bottomAxisView.visibleMin, 1e-3f);
        assertEquals(75f, plot.bottomAxisView.visibleMax, 1e-3f);
        assertEquals(75f, plot.bottomAxisView.getMaxX(), 1e-3f);

        // a finger moving left by half the axis shows half a window further right
        plot.onScroll(null, null, width / 2, 0);
        // Half the axis width in pixels moves the 50-wide window by 25, from 25–75 to 50–100.
        assertEquals(50f, plot.bottomAxisView.visibleMin, 1e-3f);
        assertEquals(100f, plot.bottomAxisView.visibleMax, 1e-3f);
        plot.onScroll(null, null, width / 2, 0);
        // Another 25 would reach 125, past the data end, so the window stays at 50 to 100.
        assertEquals(50f, plot.bottomAxisView.visibleMin, 1e-3f);
        assertEquals(100f, plot.bottomAxisView.visibleMax, 1e-3f);

        // closing fingers zoom out to the whole data range
        plot.zoomMode = 2;
        plot.onScaleEnd(plot.scaleGestureDetector);
        assertTrue(plot.bottomAxisView.fullRange);
        // Zoomed out, the axis reports the whole 0 to 100 again.
        assertEquals(0f, plot.bottomAxisView.getMinX(), 0f);
        assertEquals(100f, plot.bottomAxisView.getMaxX(), 0f);
    }
}

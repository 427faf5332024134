/*
 * Renders samples as a histogram. addSample queues (time, value) pairs for the inherited data
 * store, and drawLabels walks the inherited cachedData list, giving each sample an equal-width
 * column with a rounded-top bar and a rotated value label. The series, highlight and commit hooks
 * do nothing, and the min/max values and bounds come from inherited arrays indexed by series.
 */
package app.chart.type;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.chart.layers.DataSeries;
import app.chart.view.LabelFormatter;
import app.chart.view.YAxisView;

/** Draws the data as vertical bars with rounded tops and value labels. */
public final class HistogramChartView extends DataSeries {

    /**
     * labelPaint draws labels above a short bar or from the plot bottom, valueLabelPaint draws
     * them inside a tall bar, and barPaint fills the bars.
     */
    private final Paint labelPaint = new Paint(), valueLabelPaint = new Paint(), barPaint = new Paint();
    private final Path barPath = new Path();
    private final Rect textBoundsRect = new Rect();
    /**
     * Only index 1 is set, so getLabel(0) and getUnit(0) return null.
     */
    private final String[] titles = new String[2];
    private final String[] units;
    private final float barCornerRadius;

    public HistogramChartView(Context context) {
        super(1, 2, 10000);
        titles[1] = "Histogramm";
        units = new String[2];
        units[1] = "m";
        // Sizes scale with display density; at density 2 the label text is 28 px and the corner
        // radius is 8 px.
        final float scaledDensity = context.getResources().getDisplayMetrics().density;
        final float labelTextSize = 14 * scaledDensity;
        this.barCornerRadius = scaledDensity * 4;

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(context.getResources().getColor(2131100479));
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);

        valueLabelPaint.setStyle(Paint.Style.FILL);
        valueLabelPaint.setColor(context.getResources().getColor(2131100488));
        valueLabelPaint.setTextSize(labelTextSize);
        valueLabelPaint.setAntiAlias(true);

        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(context.getResources().getColor(2131100523));
        barPaint.setAntiAlias(true);
    }

    public final void addSample(float time, float value) {
        // drawLabels reads only index 1 (the value) of each sample.
        addPendingData(new double[]{time, value});
    }

    /**
     * Bars are drawn in drawLabels, so this override draws nothing.
     */
    @Override
    public final void drawSeries(Canvas canvas, RectF plotArea, float xOrigin, float xRange, float yOrigin, float yRange, Paint strokePaint, Paint fillPaint, Paint eventMarkerPaint, int seriesIndex, int fillColor, int strokeColor) {
    }

    @Override
    public final void drawLabels(Canvas canvas, RectF plotArea, float xOrigin, float xRange, LabelFormatter labelFormatter) {
        // The x range arguments set the vertical scale, with xOrigin at the plot bottom and xRange
        // at the top; a height of 200 with a 0..100 range gives 2 px per unit.
        final float pixelsPerVerticalUnit = plotArea.height() / (xRange - xOrigin);
        final float verticalBaseline = plotArea.height() * (xOrigin) / (xRange - xOrigin);
        if (cachedData != null) {
            // Columns split the plot width evenly, so 300 px with 10 samples gives 30 px columns;
            // nothing is drawn while cachedData is null.
            final float columnWidth = plotArea.width() / cachedData.size();
            int index = 0;
            for (double[] sample : (java.util.List<double[]>) cachedData) {
                final float columnCenterX = index * columnWidth + columnWidth * 0.5f;
                // Equals height minus (value - xOrigin) * scale; value 40 in the example above
                // gives 200 - 80 = 120.
                final float barTop = plotArea.height() - (((float) sample[1] * pixelsPerVerticalUnit) - verticalBaseline);
                // Bars fill 90% of the column; for index 2 with 30 px columns the center is 75 and
                // the bar spans 61.5 to 88.5.
                final float halfWidth = columnWidth * .90f / 2;
                final float left = columnCenterX - halfWidth, right = columnCenterX + halfWidth;
                final float diameter = 2 * barCornerRadius;
                barPath.rewind();
                // The outline goes up the left edge, around the top-left quarter arc (180 to 270
                // degrees), across the top, around the top-right arc (270 to 360), down the right
                // edge, and closes along the bottom.
                barPath.moveTo(left, plotArea.height());
                barPath.lineTo(left, barTop + barCornerRadius);
                barPath.arcTo(left, barTop, left + diameter, barTop + diameter, 180, 90, false);
                barPath.lineTo(right - barCornerRadius, barTop);
                barPath.arcTo(right - diameter, barTop, right, barTop + diameter, 270, 90, false);
                barPath.lineTo(right, plotArea.height());
                barPath.close();
                canvas.drawPath(barPath, barPaint);

                // Draw the value label of each non-zero bar.
                final float mark = (float) sample[1];
                if (mark != 0) {
                    String text = labelFormatter != null ? labelFormatter.format(mark) : Float.toString(mark);
                    final float textLineWidth = labelPaint.measureText(text);
                    // Pairing save with restore keeps this label's translate and rotate from
                    // affecting later bars.
                    canvas.save();
                    // Start the text at the bar top only if it is shorter than half the plot height.
                    if (textLineWidth < plotArea.height() / 2f) {
                        // Translate to the top of the bar and then rotate so we draw the text vertically.
                        canvas.translate(columnCenterX, barTop);
                        // After rotate(-90) the positive x axis points up the screen, so the text
                        // reads bottom to top along the column.
                        canvas.rotate(-90);
                        // A bar reaching the upper half leaves no room above it, so the label ends
                        // half a text size below the bar top; otherwise it starts half a text size
                        // above the top.
                        if (barTop < plotArea.height() / 2f) {
                            labelPaint.getTextBounds(text, 0, text.length(), textBoundsRect);
                            // Subtracting exactCenterY centers the glyphs on the column's center
                            // line.
                            canvas.drawText(text, -textLineWidth - valueLabelPaint.getTextSize() / 2f, 0 - textBoundsRect.exactCenterY(), valueLabelPaint);
                        } else {
                            labelPaint.getTextBounds(text, 0, text.length(), textBoundsRect);
                            canvas.drawText(text, labelPaint.getTextSize() / 2f, 0 - textBoundsRect.exactCenterY(), labelPaint);
                        }
                    } else {
                        // Translate to the bottom of the bar and then rotate so we draw the text vertically.
                        canvas.translate(columnCenterX, plotArea.height());
                        canvas.rotate(-90);
                        // A label at least half the plot height long is anchored at the plot
                        // bottom and starts half a text size above it.
                        labelPaint.getTextBounds(text, 0, text.length(), textBoundsRect);
                        canvas.drawText(text, labelPaint.getTextSize() / 2f, 0 - textBoundsRect.exactCenterY(), labelPaint);
                    }
                    canvas.restore();
                }
                // The index advances for zero-valued samples too, so they keep their column.
                ++index;
            }
        }
    }

    @Override
    public final void drawHighlights(Canvas canvas, RectF plotArea, float xOrigin, float xRange, float yOrigin, float yRange, YAxisView rendererLeftYAxis, float[] selectedXValues, float x, boolean verticalCursorEnabled, boolean horizontalCursorEnabled, boolean rightYAxisCursorEnabled, boolean cursorLocked, boolean popupToRight) {
    }

    @Override
    public final void onDataCommitted() {
    }

    @Override
    public final float getMinValue(int seriesIndex) {
        return (float) mMinValues[seriesIndex];
    }

    @Override
    public final float getMaxValue(int seriesIndex) {
        return (float) mMaxValues[seriesIndex];
    }

    @Override
    public final float getMinBound(int seriesIndex) {
        // Bounds equal the stored extremes, leaving no margin beyond the data.
        return (float) mMinValues[seriesIndex];
    }

    @Override
    public final float getMaxBound(int seriesIndex) {
        return (float) mMaxValues[seriesIndex];
    }

    @Override
    public final float getUnitScale(int seriesIndex) {
        return 0;
    }

    @Override
    public final String getLabel(int seriesIndex) {
        return titles[seriesIndex];
    }

    @Override
    public final String getUnit(int seriesIndex) {
        return units[seriesIndex];
    }
}

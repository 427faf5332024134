/*
 * A value axis drawn along the top edge of plotArea, with ticks placed in proportion to the last
 * tick value; ticks come from yData, or from yDateData in mode 3. setSeriesMode sets the state the
 * rest reads: it picks the value column from the stacked and inverted flags, scales yData to the
 * larger series maximum and records that series as activeSeries, whose segment list containsValue
 * then binary-searches. getLabelSpace reports the height the labels need, allowing for rotation.
 */
package app.chart.view;

import java.util.ArrayList;

public final class YAxisView extends app.chart.view.BaseRenderer {
    public app.chart.layers.DataSeries secondarySeries;
    public app.chart.layers.DataSeries primarySeries;
    public float labelAngle;
    public app.chart.layers.DataSeries activeSeries;
    public final app.chart.view.TickSeries yData;
    public final app.chart.view.DateTicks yDateData;
    public boolean inverted;
    public boolean stacked;

    public YAxisView(final android.content.Context context) {
        super(context);
        this.labelAngle = 0.0f;
        this.yData = new app.chart.view.TickSeries();
        this.yDateData = new app.chart.view.DateTicks();
        // segmentCount 4 is what setSeriesMode passes to yData.setRange.
        this.segmentCount = 4;
    }

    // Binary search for the segment whose range contains the value
    public static int[] searchIndexRange(final int low, final int high, final boolean stacked, final double value, final boolean inverted, final java.util.ArrayList<app.chart.view.LineSegment> list) {
        // Recursive binary search over list[low..high], which must be ordered by non-overlapping
        // ranges. Stacked compares against primaryStart..primaryEnd, otherwise
        // secondaryStart..secondaryEnd, both ends inclusive; inverted is passed along but not
        // compared. Returns {i, i} for the segment hit, or {-1, -1} once the range is empty or the
        // middle index leaves the list. Example: ranges [0,10], [10,20], [20,30] and value 25
        // check index 1, go right, and return {2, 2}.
        final int middle = (int)((high - low) / 2.0f) + low;
        if (low > high) {
            return new int[] { -1, -1 };
        }
        app.chart.view.LineSegment element;
        if (list.size() > 0 && middle < list.size() && middle >= 0) {
            element = list.get(middle);
        }
        else {
            element = null;
        }
        if (element == null) {
            return new int[] { -1, -1 };
        }
        int direction;
        if (stacked) {
            if (value < element.primaryStart) {
                direction = -1;
            }
            else if (value > element.primaryEnd) {
                direction = 1;
            }
            else {
                direction = 0;
            }
        }
        else if (value < element.secondaryStart) {
            direction = -1;
        }
        else if (value > element.secondaryEnd) {
            direction = 1;
        }
        else {
            direction = 0;
        }
        int[] array;
        if (direction != -1) {
            if (direction != 0) {
                if (direction != 1) {
                    array = null;
                }
                else {
                    array = searchIndexRange(middle + 1, high, stacked, value, inverted, list);
                }
            }
            else {
                array = new int[] { middle, middle };
            }
        }
        else {
            array = searchIndexRange(low, middle - 1, stacked, value, inverted, list);
        }
        return array;
    }

    /**
     * Unrotated, the labels need one text size plus the 8-pixel tick and padding on both sides.
     * Rotated by a degrees, the widest label w and text size h need h·cos(a) + w·sin(a), the
     * height of the turned text box, plus the same extras; at 90 degrees that is about w + 8 +
     * 2·padding.
     */
    public final float getLabelSpace() {
        float space;
        if (this.labelAngle == 0.0f) {
            space = this.labelPaint.getTextSize() + 8 + this.padding * 2.0f;
        }
        else {
            final ArrayList<Float> tickValues = this.getTickValues();
            float maxWidth = 0.0f;
            for (int i = 0; i < tickValues.size(); ++i) {
                float measureText;
                if (this.labelFormatter != null) {
                    measureText = this.labelPaint.measureText(this.labelFormatter.format(tickValues.get(i)));
                }
                else {
                    measureText = this.labelPaint.measureText(Float.toString(tickValues.get(i)));
                }
                if (measureText > maxWidth) {
                    maxWidth = measureText;
                }
            }
            final double textSize = this.labelPaint.getTextSize();
            space = (float)(textSize * Math.cos(this.labelAngle / 180.0f * 3.141592653589793) + Math.sin(this.labelAngle / 180.0f * 3.141592653589793) * maxWidth + 8 + this.padding * 2.0f);
        }
        return space;
    }

    /**
     * Mode 3 returns the date list even when it is empty, while getMaxValue then falls back to
     * yData.
     */
    public final ArrayList<Float> getTickValues() {
        return (this.mode == 3) ? this.yDateData.values : this.yData.values;
    }

    public final float getMaxValue() {
        float value;
        if (this.mode == 3 && this.yDateData.values.size() > 0) {
            value = this.yDateData.values.get(this.yDateData.values.size() - 1);
        }
        else if (this.yData.values.size() > 0) {
            value = this.yData.values.get(this.yData.values.size() - 1);
        }
        else {
            value = 0.0f;
        }
        return value;
    }

    /**
     * Null until an active series is chosen; inverted selects markersB, otherwise markersA.
     */
    public final ArrayList<app.chart.view.LineSegment> getActiveSegments() {
        if (this.activeSeries != null) {
            ArrayList<app.chart.view.LineSegment> list;
            if (this.inverted) {
                list = this.activeSeries.markersB;
            }
            else {
                list = this.activeSeries.markersA;
            }
            return list;
        }
        return null;
    }

    /**
     * False with no active series or no segments; otherwise true when the search finds a segment
     * holding value under the current stacked setting.
     */
    public final boolean containsValue(final double value) {
        final java.util.ArrayList<app.chart.view.LineSegment> activeSegments = this.getActiveSegments();
        return activeSegments != null && activeSegments.size() > 0 && searchIndexRange(0, activeSegments.size() - 1, this.stacked, value, this.inverted, activeSegments)[0] != -1;
    }

    /**
     * Stores the flags and maps them to a value kind: stacked gives 0, or 4 when inverted;
     * unstacked gives 1, or 5 when inverted. With one series, yData is scaled to its maximum of
     * that kind; with both, the larger maximum wins and its series becomes active, the primary on
     * a tie. With neither, only the flags change.
     */
    public final void setSeriesMode(final int count, final boolean stacked, final boolean inverted) {
        this.inverted = inverted;
        this.stacked = stacked;
        int valueKind;
        if (this.stacked) {
            valueKind = (this.inverted ? 4 : 0);
        }
        else {
            valueKind = (this.inverted ? 5 : 1);
        }
        if (this.primarySeries != null && this.secondarySeries == null) {
            this.yData.setRange(this.primarySeries.getMaxValue(valueKind), this.segmentCount, count, this.stacked);
            this.activeSeries = this.primarySeries;
        }
        else if (this.primarySeries == null && this.secondarySeries != null) {
            this.yData.setRange(this.secondarySeries.getMaxValue(valueKind), this.segmentCount, count, this.stacked);
            this.activeSeries = this.secondarySeries;
        }
        else if (this.primarySeries != null) {
            final float maxValue = this.primarySeries.getMaxValue(valueKind);
            this.activeSeries = this.primarySeries;
            float maxValue2 = maxValue;
            if (maxValue < this.secondarySeries.getMaxValue(valueKind)) {
                maxValue2 = this.secondarySeries.getMaxValue(valueKind);
                this.activeSeries = this.secondarySeries;
            }
            this.yData.setRange(maxValue2, this.segmentCount, count, this.stacked);
        }
    }

    /**
     * Draws the axis band in plotArea: background, base line, a tick and a label per tick value,
     * placed at value / maximum of the width.
     */
    public final void draw(final android.graphics.Canvas canvas) {
        final android.graphics.RectF area = this.plotArea;
        // A background color of 0, fully transparent, skips the fill; otherwise a new Paint is
        // made on each call.
        if (this.backgroundColor != 0) {
            final android.graphics.Paint fill = new android.graphics.Paint();
            fill.setColor(this.backgroundColor);
            canvas.drawRect(area, fill);
        }
        canvas.drawLine(area.left, area.top, area.right, area.top, this.axisPaint);
        final ArrayList<Float> ticks = this.getTickValues();
        final float max = this.getMaxValue();
        // A last tick of 0 or less draws only the base line, which also keeps value / max from
        // dividing by zero.
        if (max <= 0.0f) {
            return;
        }
        for (int i = 0; i < ticks.size(); ++i) {
            final float value = ticks.get(i);
            // Example: max 200, value 50 and an area 400 wide starting at 20 give x = 20 + 100 =
            // 120.
            final float x = area.left + area.width() * value / max;
            if (this.showTicks) {
                canvas.drawLine(x, area.top, x, area.top + 8, this.tickPaint);
            }
            if (this.showLabel) {
                final String label = (this.labelFormatter != null) ? this.labelFormatter.format(value) : Float.toString(value);
                final float width = this.labelPaint.measureText(label);
                // Labels center on their tick but shift to stay inside the area: a 40-pixel label
                // at x 10 in an area from 0 starts at 0, not -10.
                final float left = Math.max(area.left, Math.min(x - width / 2.0f, area.right - width));
                canvas.drawText(label, left, area.top + 8 + this.padding + this.labelPaint.getTextSize(), this.labelPaint);
            }
        }
    }
}

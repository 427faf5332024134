/*
 * Lays out and draws the horizontal axis for a primary series, a secondary series or both, and
 * tracks a zoom window over it. Tick values come from xData, or in mode 3 from dateTicks, which
 * loadDateRange fills with five calendar ticks around the current time; getMinValue and
 * getMaxValue read the first and last tick. getMinBound and getMaxBound give the data extent from
 * the series, and setVisibleRange turns a pixel span into a dragStart to dragEnd window kept
 * inside that extent. drawAxis renders in plotArea with the inherited paints, formatter and mode.
 */
package app.chart.view;

import android.graphics.Paint;
import android.graphics.RectF;

import app.prefs2.TimeSource;

import java.util.ArrayList;
import java.util.Calendar;

public final class XAxisView extends app.chart.view.BaseRenderer {
    /**
     * Label rotation in degrees; 0 draws labels level and centered, any other value turns them
     * counterclockwise about a pivot near their tick.
     */
    public float labelAngle;
    public final app.chart.view.DateTicks dateTicks;
    public app.chart.layers.DataSeries primarySeries;
    /**
     * dragStart and dragEnd hold the zoom window in axis units, as written by setVisibleRange.
     */
    public float dragStart;
    /**
     * primaryStart and secondaryStart are the ints passed to each series' getMinValue and
     * getMaxValue when the bounds are computed.
     */
    public int primaryStart;
    public app.chart.layers.DataSeries secondarySeries;
    public float dragEnd;
    public final app.chart.view.AxisScale xData;
    /**
     * Narrowest window, in axis units, that setVisibleRange accepts; 0 accepts any width.
     */
    public float minSpan;
    public int secondaryStart;
    /**
     * True when the window spans the whole data extent; setVisibleRange clears it and sets it
     * again when it clamps both ends.
     */
    public boolean clamped;

    public XAxisView(final android.content.Context context) {
        super(context);
        this.xData = new app.chart.view.AxisScale();
        this.dateTicks = new app.chart.view.DateTicks();
        this.minSpan = 0.0f;
        this.labelAngle = 0.0f;
        this.clamped = true;
    }

    /**
     * Draws relative to the top-left of plotArea: the base line along its top edge, then for each
     * tick an 8-pixel mark and a label under it. Ticks appear for the primary series alone in
     * every mode, and for the secondary alone or both series in mode 0 only; other combinations
     * draw just the line. save and restore undo the translation for the caller.
     */
    public final void drawAxis(final android.graphics.Canvas canvas) {
        canvas.save();
        final RectF plotArea = this.plotArea;
        canvas.translate(plotArea.left, plotArea.top);
        canvas.drawLine(0.0f, 0.0f, plotArea.width(), 0.0f, this.axisPaint);
        final android.graphics.Paint tickMarkPaint = this.tickPaint;
        if (this.primarySeries != null && this.secondarySeries == null) {
            final int mode = this.mode;
            if (mode == 0) {
                // Mode 0 spreads ticks evenly from x 0 to the right edge: 5 ticks on a 400-pixel
                // axis give a step of 100 and ticks at 0, 100, 200, 300 and 400.
                final float step = plotArea.width() / (this.xData.ticks.size() - 1.0f);
                final ArrayList<Float> ticks = this.xData.ticks;
                for (int size = ticks.size(), i = 0; i < size; ++i) {
                    final float x = step * i;
                    // Casting to int puts each mark on a whole pixel.
                    canvas.drawLine((float)(int)x, 0.0f, (float)(int)x, 8, tickMarkPaint);
                    final android.graphics.Paint.FontMetrics fontMetrics = this.labelPaint.getFontMetrics();
                    final app.chart.view.LabelFormatter labelFormatter = this.labelFormatter;
                    String string;
                    if (labelFormatter != null) {
                        string = labelFormatter.format(ticks.get(i));
                    }
                    else {
                        // Without a formatter the label is the Float's own text, such as 2.5 or
                        // 1.0E7.
                        final StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(ticks.get(i));
                        string = sb.toString();
                    }
                    final float measureText = this.labelPaint.measureText(string);
                    if (this.labelAngle == 0.0f) {
                        // A level label is centered half a step right of its tick, in the gap
                        // after it, with its baseline one text size plus 8 below the axis: step
                        // 100, tick 200 and text width 30 give a start of 50 + 200 - 15 = 235.
                        canvas.drawText(string, step / 2.0f + x - measureText / 2.0f, this.labelPaint.getTextSize() + 8, this.labelPaint);
                    }
                    else {
                        // A rotated label pivots at the tick, half a text size down; drawn from
                        // -width it ends at the pivot, so after the counterclockwise turn it hangs
                        // down and to the left. Since top is negative, -top / 2 lowers the
                        // baseline by half the ascent.
                        final float offsetY = this.labelPaint.getTextSize() / 2.0f;
                        canvas.save();
                        canvas.translate(x, offsetY);
                        canvas.rotate(-this.labelAngle);
                        canvas.drawText(string, -measureText, -fontMetrics.top / 2.0f, this.labelPaint);
                        canvas.restore();
                    }
                }
            }
            else if (mode == 3) {
                final float width = plotArea.width();
                // Date ticks are spaced evenly by index rather than by time, so months of unequal
                // length still sit equal distances apart; labels start at the tick instead of
                // being centered, and a tick with no matching label gets only its mark.
                final float step = width / (this.dateTicks.values.size() - 1.0f);
                final int size = this.dateTicks.values.size();
                final ArrayList<String> labels = this.dateTicks.labels;
                final int labelCount = labels.size();
                for (int j = 0; j < size; ++j) {
                    final float x = j * step;
                    canvas.drawLine((float)(int)x, 0.0f, (float)(int)x, 8, tickMarkPaint);
                    this.labelPaint.getFontMetrics();
                    if (j < labelCount) {
                        final String s = labels.get(j);
                        this.labelPaint.measureText(s);
                        canvas.drawText(s, x, this.labelPaint.getTextSize() + 8, this.labelPaint);
                    }
                }
            }
            else {
                // Other modes draw one tick per cached point of the primary series, labelled with
                // the point's first element; with step width / count the last tick sits one step
                // short of the right edge, so 4 points on 400 pixels give ticks at 0, 100, 200 and
                // 300. A null cache draws no ticks.
                final ArrayList cachedData = this.primarySeries.cachedData;
                if (cachedData != null) {
                    final int size = cachedData.size();
                    final float step = plotArea.width() / size;
                    for (int k = 0; k < size; ++k) {
                        final double[] array = (double[])cachedData.get(k);
                        final float x = step * k;
                        canvas.drawLine((float)(int)x, 0.0f, (float)(int)x, 8, tickMarkPaint);
                        final android.graphics.Paint.FontMetrics fontMetrics = this.labelPaint.getFontMetrics();
                        final app.chart.view.LabelFormatter labelFormatter = this.labelFormatter;
                        String string;
                        if (labelFormatter != null) {
                            string = labelFormatter.format((float)array[0]);
                        }
                        else {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("");
                            sb.append(array[0]);
                            string = sb.toString();
                        }
                        final float measureText = this.labelPaint.measureText(string);
                        if (this.labelAngle == 0.0f) {
                            canvas.drawText(string, step / 2.0f + x - measureText / 2.0f, this.labelPaint.getTextSize() + 8, this.labelPaint);
                        }
                        else {
                            final float offsetY = this.labelPaint.getTextSize() / 2.0f;
                            canvas.save();
                            // Here a rotated label pivots half a step right of its tick, where a
                            // level label would be centered.
                            canvas.translate(step / 2.0f + x, offsetY);
                            canvas.rotate(-this.labelAngle);
                            canvas.drawText(string, -measureText, -fontMetrics.top / 2.0f, this.labelPaint);
                            canvas.restore();
                        }
                    }
                }
            }
        }
        else if (this.primarySeries == null && this.secondarySeries != null) {
            // The secondary series alone draws ticks only in mode 0, laid out like the primary's
            // mode 0.
            if (this.mode == 0) {
                final float step = plotArea.width() / (this.xData.ticks.size() - 1.0f);
                final ArrayList<Float> ticks = this.xData.ticks;
                for (int size = ticks.size(), i = 0; i < size; ++i) {
                    final float x = step * i;
                    canvas.drawLine((float)(int)x, 0.0f, (float)(int)x, 8, tickMarkPaint);
                    final android.graphics.Paint.FontMetrics fontMetrics = this.labelPaint.getFontMetrics();
                    final app.chart.view.LabelFormatter labelFormatter = this.labelFormatter;
                    String string;
                    if (labelFormatter != null) {
                        string = labelFormatter.format(ticks.get(i));
                    }
                    else {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(ticks.get(i));
                        string = sb.toString();
                    }
                    final float measureText = this.labelPaint.measureText(string);
                    if (this.labelAngle == 0.0f) {
                        canvas.drawText(string, step / 2.0f + x - measureText / 2.0f, this.labelPaint.getTextSize() + 8, this.labelPaint);
                    }
                    else {
                        final float offsetY = this.labelPaint.getTextSize() / 2.0f;
                        canvas.save();
                        canvas.translate(x, offsetY);
                        canvas.rotate(-this.labelAngle);
                        canvas.drawText(string, -measureText, -fontMetrics.top / 2.0f, this.labelPaint);
                        canvas.restore();
                    }
                }
            }
        }
        else if (this.primarySeries != null && this.secondarySeries != null && this.mode == 0) {
            // With both series set, ticks come from xData and only mode 0 draws them.
            final float step = plotArea.width() / (this.xData.ticks.size() - 1.0f);
            final ArrayList<Float> ticks = this.xData.ticks;
            for (int size = ticks.size(), i = 0; i < size; ++i) {
                final float x = step * i;
                canvas.drawLine((float)(int)x, 0.0f, (float)(int)x, 8, tickMarkPaint);
                final android.graphics.Paint.FontMetrics fontMetrics = this.labelPaint.getFontMetrics();
                final app.chart.view.LabelFormatter labelFormatter = this.labelFormatter;
                String string;
                if (labelFormatter != null) {
                    string = labelFormatter.format(ticks.get(i));
                }
                else {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("");
                    sb.append(ticks.get(i));
                    string = sb.toString();
                }
                final float measureText = this.labelPaint.measureText(string);
                if (this.labelAngle == 0.0f) {
                    canvas.drawText(string, step / 2.0f + x - measureText / 2.0f, this.labelPaint.getTextSize() + 8, this.labelPaint);
                }
                else {
                    final float offsetY = this.labelPaint.getTextSize() / 2.0f;
                    canvas.save();
                    canvas.translate(x, offsetY);
                    canvas.rotate(-this.labelAngle);
                    canvas.drawText(string, -measureText, -fontMetrics.top / 2.0f, this.labelPaint);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
    }

    /**
     * Returns the last date tick in mode 3 when there is one, otherwise the last xData tick, or 0
     * when xData is empty too.
     */
    public final float getMaxValue() {
        if (this.mode == 3 && this.dateTicks.values.size() > 0) {
            final ArrayList<Float> values = this.dateTicks.values;
            return values.get(values.size() - 1);
        }
        float value;
        if (this.xData.ticks.size() > 0) {
            final ArrayList<Float> ticks = this.xData.ticks;
            value = ticks.get(ticks.size() - 1);
        }
        else {
            value = 0.0f;
        }
        return value;
    }

    /**
     * Same choice as getMaxValue, taking the first tick.
     */
    public final float getMinValue() {
        if (this.mode == 3 && this.dateTicks.values.size() > 0) {
            return this.dateTicks.values.get(0);
        }
        return (this.xData.ticks.size() > 0) ? this.xData.ticks.get(0) : 0.0f;
    }

    /**
     * Upper data extent: the single set series' maximum, the larger of both maxima when both are
     * set, or 1 when neither is, which with getMinBound's 0 gives an extent of 0 to 1.
     */
    public final float getMaxBound() {
        final app.chart.layers.DataSeries primarySeries = this.primarySeries;
        float value;
        if (primarySeries != null && this.secondarySeries == null) {
            value = primarySeries.getMaxValue(this.primaryStart);
        }
        else {
            if (primarySeries == null) {
                final app.chart.layers.DataSeries secondarySeries = this.secondarySeries;
                if (secondarySeries != null) {
                    return secondarySeries.getMaxValue(this.secondaryStart);
                }
            }
            if (primarySeries != null && this.secondarySeries != null) {
                value = primarySeries.getMaxValue(this.primaryStart);
                if (value < this.secondarySeries.getMaxValue(this.secondaryStart)) {
                    value = this.secondarySeries.getMaxValue(this.secondaryStart);
                }
            }
            else {
                value = 1.0f;
            }
        }
        return value;
    }

    /**
     * Lower data extent, chosen like getMaxBound but taking the smaller minimum, and 0 when no
     * series is set.
     */
    public final float getMinBound() {
        final app.chart.layers.DataSeries primarySeries = this.primarySeries;
        float value;
        if (primarySeries != null && this.secondarySeries == null) {
            value = primarySeries.getMinValue(this.primaryStart);
        }
        else {
            if (primarySeries == null) {
                final app.chart.layers.DataSeries secondarySeries = this.secondarySeries;
                if (secondarySeries != null) {
                    return secondarySeries.getMinValue(this.secondaryStart);
                }
            }
            if (primarySeries != null && this.secondarySeries != null) {
                value = primarySeries.getMinValue(this.primaryStart);
                if (value > this.secondarySeries.getMinValue(this.secondaryStart)) {
                    value = this.secondarySeries.getMinValue(this.secondaryStart);
                }
            }
            else {
                value = 0.0f;
            }
        }
        return value;
    }

    /**
     * Rebuilds dateTicks from the current time: period 0 gives quarter ticks, 1 month ticks and 2
     * week ticks, five values in epoch milliseconds with four labels, counted from the current
     * period's first day at noon. Both lists are cleared first, so any other period leaves them
     * empty and getMinValue and getMaxValue fall back to xData.
     */
    public final void loadDateRange(final int period) {
        final long now = TimeSource.getInstance2().now();
        final app.chart.view.DateTicks dateTicks = this.dateTicks;
        dateTicks.mode = period;
        final ArrayList<Float> values = dateTicks.values;
        values.clear();
        final ArrayList<String> labels = dateTicks.labels;
        labels.clear();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        final int currentPeriod = dateTicks.mode;
        // Five ticks ending at the current period: quarters, months or weeks
        if (currentPeriod == 0) {
            app.chart.view.DateTicks.truncateToPeriod(calendar, currentPeriod);
            // The ticks run from three periods back to one period ahead. For example, a start of
            // Apr 1 gives Jul 1, Oct 1, Jan 1, Apr 1 and Jul 1. The fifth value gets no label.
            calendar.add(Calendar.MONTH, -9);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
        }
        else if (currentPeriod == 1) {
            app.chart.view.DateTicks.truncateToPeriod(calendar, currentPeriod);
            // Month ticks: a start of May 1 gives Feb 1, Mar 1, Apr 1, May 1 and Jun 1.
            calendar.add(Calendar.MONTH, -3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.MONTH, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
        }
        else if (currentPeriod == 2) {
            app.chart.view.DateTicks.truncateToPeriod(calendar, currentPeriod);
            // Week ticks step by whole weeks from three weeks back; Calendar.add carries across
            // month and year ends.
            calendar.add(Calendar.WEEK_OF_YEAR, -3);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
            labels.add(app.chart.view.DateTicks.formatDate(calendar));
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            values.add(Float.valueOf(calendar.getTimeInMillis()));
        }
    }

    /**
     * Turns a drag from start to end pixels into a window in axis units. scale is axis units per
     * pixel of plotArea, and a drag narrower than minSpan once scaled leaves the window unchanged.
     * Example: ticks 0 to 100 on a 200-pixel area give scale 0.5; a drag from 40 to 120 first sets
     * the window to 20..60, then unitsPerPixel 40 / 200 = 0.2 maps the pixels again from that
     * start, giving 28..44.
     */
    public final void setVisibleRange(final float start, final float end) {
        final float range = this.getMaxValue() - this.getMinValue();
        final RectF plotArea = this.plotArea;
        final float scale = range / plotArea.width();
        if ((end - start) * scale < this.minSpan) {
            return;
        }
        final float scaledStart = this.dragStart = scale * start;
        final float scaledEnd = this.dragEnd = scale * end;
        this.clamped = false;
        final float unitsPerPixel = (scaledEnd - scaledStart) / plotArea.width();
        final float dragStart = this.dragStart;
        final float newStart = start * unitsPerPixel + dragStart;
        final float newEnd = unitsPerPixel * end + dragStart;
        // Shift or clamp the window so that it stays within the data bounds
        if (newStart < this.getMinBound() && newEnd < this.getMaxBound()) {
            // Window starts below the data: shift it right so it begins at the minimum, keeping
            // its width; with minimum 30, 28..44 becomes 30..46.
            this.dragEnd = newEnd - newStart + (this.dragStart = this.getMinBound());
        }
        else if (newStart > this.getMinBound() && newEnd > this.getMaxBound()) {
            // Window runs past the data: shift it left so it ends at the maximum, keeping its
            // width.
            this.dragStart = (this.dragEnd = this.getMaxBound()) - (newEnd - newStart);
        }
        else if (newStart < this.getMinBound() && newEnd > this.getMaxBound()) {
            // Window reaches past the data on both sides: pin it to the whole extent and mark it
            // clamped.
            this.dragStart = this.getMinBound();
            this.dragEnd = this.getMaxBound();
            this.clamped = true;
        }
        else {
            // Otherwise, including a start or end exactly on a bound, the window is kept as
            // computed.
            this.dragStart = newStart;
            this.dragEnd = newEnd;
        }
    }
}

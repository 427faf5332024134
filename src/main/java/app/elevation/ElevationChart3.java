/*
 * Turns committed six-slot samples into downsampled point lists and gap markers, then draws one
 * chosen list as a smoothed curve with its background, grid, segment fills, extreme-point label
 * and highlight. onDataCommitted has to run first: it fills the superclass lists pointsA to
 * pointsH and markersA and markersB, and drawHighlights reads from those. drawHighlights picks a
 * list from the pace1, pace2 and useOffsets flags. It leaves the active y-axis segments out while
 * stroking the curve, then paints those segments inside the area under it. The paths, paints and
 * point buffer are fields reused on every draw.
 */
package app.elevation;

import com.mivatec.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

import app.chart.layers.DataSeries;
import app.chart.view.LabelFormatter;
import app.chart.view.LineSegment;
import app.chart.view.SampleAggregator;
import app.chart.view.YAxisView;

import app.workout2.UnitFormatter;

/**
 * Chart layer for the elevation profile; its per-series getters read the superclass range arrays
 * and the label and unit arrays by series index.
 */
public final class ElevationChart3 extends DataSeries {
    public final Context context;
    public final UnitFormatter valueFormatter;
    /**
     * Space kept free above the plot; the constructor replaces this default with 24dp in pixels.
     */
    public float topInset = 24.0F;
    /**
     * drawHighlights uses twice this value as the bottom margin of the plot; the constructor sets
     * it to 4dp in pixels.
     */
    public float leftInset = 4.0F;
    /**
     * Radius of the filled marker on the extreme point; that point's label baseline sits 1.5 radii
     * above its centre.
     */
    public float markerRadius = 4.0F;
    public float pointRadius = 4.0F;
    public final Paint labelPaint = new Paint();
    /**
     * Indexed by series; only index 3 is filled, so getLabel returns null for every other index.
     */
    public final String[] labels;
    /**
     * Indexed by series like labels; only index 3 holds a unit, so getUnit returns null elsewhere.
     */
    public final String[] units;
    public final Paint curvePaint = new Paint();
    public final Paint areaPaint = new Paint();
    public final Paint ringPaint = new Paint();
    public final Paint dotPaint = new Paint();
    public final Paint indicatorPaint = new Paint();
    public final Paint dividerPaint = new Paint();
    public final Paint gridPaint = new Paint();
    public final Paint markerPaint = new Paint();
    public final Paint emptyTextPaint = new Paint();
    /**
     * Plot area recomputed on every drawHighlights call; its right edge also decides which side of
     * the marker the label goes.
     */
    public final RectF plotRect = new RectF();
    /**
     * Stroked curve through the chosen points, extended flat to the left and right bounds.
     */
    public final Path linePath = new Path();
    /**
     * Closed region under the curve, used later as a clip so the segment rectangles fill only
     * below the curve.
     */
    public final Path areaPath = new Path();
    public final Path scratchPath = new Path();
    public final int backgroundColor;
    /**
     * Reused two-slot data point for mapping each y-axis tick value to a screen x coordinate.
     */
    public final double[] pointBuffer = new double[2];

    /**

     * Series with room for 10000 pending samples, as the workout loaders build it.

     */

    public ElevationChart3(Context context) {

    	this(context, 10000);

    }


    /**
     * Converts every dp size to pixels with the display density and sets style, colour and
     * anti-aliasing on each paint. For example, at density 2.0 the curve stroke of 3dp is 6 pixels
     * wide and topInset is 48 pixels.
     */
    public ElevationChart3(Context context, int lineColor) {
        super(2, 6, lineColor);
        new PointBuffer();
        final Paint thickLinePaint = new Paint();
        final Paint thinLinePaint = new Paint();
        final Paint secondaryLinePaint = new Paint();
        final Paint tertiaryLinePaint = new Paint();
        final Paint fillPaint = new Paint();
        this.context = context;
        valueFormatter = new UnitFormatter(context);
        labels = new String[6];
        labels[3] = "Elevation";
        units = new String[6];
        units[3] = "m";
        backgroundColor = context.getResources().getColor(R.color.chart_background);
        final float density = context.getResources().getDisplayMetrics().density;
        final float stroke4dp = 4.0f * density;
        leftInset = stroke4dp;
        final float stroke1dp = 1.0f * density;
        final float stroke2dp = 2.0f * density;
        final float stroke3dp = 3.0f * density;
        final float textSize12 = 12.0f * density;
        final float textSize14 = 14.0f * density;
        pointRadius = stroke4dp;
        markerRadius = stroke4dp;
        topInset = 24.0f * density;
        // Local aliases for member paints; configuring them configures the same objects
        // drawHighlights draws with.
        final Paint area = areaPaint;
        final Paint divider = dividerPaint;
        final Paint curve = curvePaint;
        final Paint ring = ringPaint;
        final Paint dot = dotPaint;
        final Paint indicator = indicatorPaint;
        final Paint grid = gridPaint;
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(context.getResources().getColor(R.color.left_line));
        markerPaint.setAntiAlias(true);
        thickLinePaint.setStyle(Paint.Style.STROKE);
        thickLinePaint.setColor(context.getResources().getColor(R.color.chart_line));
        thickLinePaint.setStrokeWidth(stroke4dp);
        thickLinePaint.setAntiAlias(true);
        thinLinePaint.setStyle(Paint.Style.STROKE);
        thinLinePaint.setColor(context.getResources().getColor(R.color.chart_line));
        thinLinePaint.setStrokeWidth(stroke2dp);
        thinLinePaint.setAntiAlias(true);
        secondaryLinePaint.setStyle(Paint.Style.STROKE);
        secondaryLinePaint.setColor(context.getResources().getColor(R.color.chart_line_secondary));
        secondaryLinePaint.setStrokeWidth(stroke2dp);
        secondaryLinePaint.setAntiAlias(true);
        tertiaryLinePaint.setStyle(Paint.Style.STROKE);
        tertiaryLinePaint.setColor(context.getResources().getColor(R.color.chart_line_tertiary));
        tertiaryLinePaint.setStrokeWidth(stroke2dp);
        tertiaryLinePaint.setAntiAlias(true);
        grid.setStyle(Paint.Style.STROKE);
        grid.setColor(context.getResources().getColor(R.color.chart_grid));
        grid.setStrokeWidth(stroke1dp);
        grid.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(context.getResources().getColor(R.color.left_line));
        labelPaint.setTextSize(textSize12);
        labelPaint.setAntiAlias(true);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(context.getResources().getColor(R.color.accent_line));
        ring.setStrokeWidth(stroke2dp);
        ring.setAntiAlias(true);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(context.getResources().getColor(R.color.line_stroke));
        dot.setAntiAlias(true);
        indicator.setStyle(Paint.Style.STROKE);
        indicator.setColor(context.getResources().getColor(R.color.accent_line));
        indicator.setStrokeWidth(stroke2dp);
        indicator.setAntiAlias(true);
        curve.setStyle(Paint.Style.STROKE);
        curve.setColor(context.getResources().getColor(R.color.line_stroke));
        curve.setStrokeWidth(stroke3dp);
        curve.setAntiAlias(true);
        curve.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.line_stroke));
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(180);
        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setColor(context.getResources().getColor(R.color.line_stroke));
        emptyTextPaint.setTextSize(textSize14);
        emptyTextPaint.setAntiAlias(true);
        // FILL_AND_STROKE with a 1dp stroke makes each segment rectangle cover a hairline past its
        // edges as well as its interior.
        area.setStyle(Paint.Style.FILL_AND_STROKE);
        area.setColor(context.getResources().getColor(R.color.chart_area));
        area.setStrokeWidth(stroke1dp);
        area.setAntiAlias(true);
        divider.setStyle(Paint.Style.STROKE);
        divider.setStrokeWidth(stroke1dp);
        divider.setColor(context.getResources().getColor(R.color.line_stroke));
        divider.setAntiAlias(true);
    }

    /**
     * Makes one pass over cachedData and feeds each sample to eight aggregators: raw slots 0 and 1
     * and offset slots 4 and 5, each at 80 and at 160. All of them are weighted by slot 3 and
     * tagged with the group in slot 2. It also records a marker pair for each group change, then
     * publishes the buckets and marker lists to the superclass fields that drawHighlights reads.
     */
    @Override
    public final void onDataCommitted() {
        double[] previous = null;
        // Starts at 1, so a first sample in group 1 counts as no change.
        int previousGroup = 1;
        double value;
        double x;
        double y;
        int intGroup;

        // Raw-coordinate aggregators span the committed range of series 0 or 1 and pass true as
        // the last argument; the offset ones below span series 4 or 5 and pass false.
        final SampleAggregator xFast1 = new SampleAggregator(mMinValues[0], mMaxValues[0], 80, true);
        final SampleAggregator xSlow1 = new SampleAggregator(mMinValues[0], mMaxValues[0], 160, true);
        final SampleAggregator yFast1 = new SampleAggregator(mMinValues[1], mMaxValues[1], 80, true);
        final SampleAggregator ySlow1 = new SampleAggregator(mMinValues[1], mMaxValues[1], 160, true);
        final SampleAggregator xFast2 = new SampleAggregator(mMinValues[4], mMaxValues[4], 80, false);
        final SampleAggregator xSlow2 = new SampleAggregator(mMinValues[4], mMaxValues[4], 160, false);
        final SampleAggregator yFast2 = new SampleAggregator(mMinValues[5], mMaxValues[5], 80, false);
        final SampleAggregator ySlow2 = new SampleAggregator(mMinValues[5], mMaxValues[5], 160, false);
        final ArrayList<LineSegment> markers1 = new ArrayList<LineSegment>();
        final ArrayList<LineSegment> markers2 = new ArrayList<LineSegment>();

        for (int i = 0, l = cachedData.size(); i < l; i += 1) {
            final double[] point = (double[]) cachedData.get(i);

            x = point[0];
            y = point[1];
            value = point[3];
            // The group is stored as a double in slot 2 and truncated here, so 2.0 becomes 2.
            intGroup = (int) point[2];

            xFast1.add(x, value, intGroup);
            xSlow1.add(x, value, intGroup);
            yFast1.add(y, value, intGroup);
            ySlow1.add(y, value, intGroup);

            x = point[4];
            y = point[5];

            xFast2.add(x, value, intGroup);
            xSlow2.add(x, value, intGroup);
            yFast2.add(y, value, intGroup);
            ySlow2.add(y, value, intGroup);

            // a group change marks a gap between the previous point and this one
            if (intGroup != previousGroup) {
                // The first sample has no predecessor, so a differing group there only updates
                // previousGroup. With groups 1, 1, 2, 2 one marker joins the second and third
                // samples, once in raw slots 0 and 1 and once in offset slots 4 and 5.
                if (previous != null) {
                    markers1.add(new LineSegment(previous[0], point[0], previous[1], point[1]));
                    markers2.add(new LineSegment(previous[4], point[4], previous[5], point[5]));
                }

                previousGroup = intGroup;
            }

            previous = point;
        }

        // A to D come from raw slots and E to H from offset slots. Within each group of four the
        // order is slot-0 column at 80, at 160, then slot-1 column at 80, at 160, the order
        // drawHighlights relies on when it chooses by pace1 and pace2.
        pointsA = xFast1.buckets;
        pointsB = xSlow1.buckets;
        pointsC = yFast1.buckets;
        pointsD = ySlow1.buckets;
        markersA = markers1;
        markersB = markers2;
        pointsE = xFast2.buckets;
        pointsF = xSlow2.buckets;
        pointsG = yFast2.buckets;
        pointsH = ySlow2.buckets;
    }

    /**
     * Redraws the whole chart on each call, in this order: background, grid, curve, segment fills,
     * extreme-point label and highlight. It uses the lists that onDataCommitted last published.
     */
    @Override
    public final void drawHighlights(
        final Canvas canvas,
        final RectF bounds,
        final float minTime,
        final float minValue,
        final float maxTime,
        final float maxValue,
        final YAxisView yAxisView,
        final float[] pointMarker,
        final float highlightLeft,
        final boolean show1,
        final boolean pace2,
        final boolean pace1,
        final boolean speedFormat,
        final boolean useOffsets)
    {
        double x;
        // The plot drops topInset at the top and two leftInset widths at the bottom; setViewport
        // then maps the time and value range onto it, and toScreenPoint and toDataPoint below use
        // that mapping.
        plotRect.left = bounds.left;
        plotRect.top = bounds.top + topInset;
        plotRect.right = bounds.right;
        plotRect.bottom = bounds.bottom - leftInset * 2.0f;
        setViewport(plotRect, minTime, minValue, maxTime, maxValue);
        ArrayList<double[]> points;

        // The paths are fields reused across calls, so they must be emptied before new segments
        // are appended.
        linePath.reset();
        areaPath.reset();
        scratchPath.reset();
        canvas.drawColor(backgroundColor);

        final ArrayList<Float> yValues = yAxisView.getTickValues();

        // Each tick value is mapped as an x data coordinate, giving a vertical grid line across
        // the full bounds rather than just the plot rect.
        for (int i = 0; i < yValues.size(); i += 1) {
            x = yValues.get(i);
            pointBuffer[0] = x;
            pointBuffer[1] = 0.0;
            final float lineX = toScreenPoint(pointBuffer)[0];
            canvas.drawLine(lineX, bounds.top, lineX, bounds.bottom, gridPaint);
        }

        // pace1 picks the slot-0 or slot-1 column, pace2 picks the 80 or 160 aggregation, and
        // useOffsets switches from raw to offset coordinates. For example, pace1 and pace2 both
        // true without offsets give pointsB, the 160 list of slot 0.
        if (useOffsets) {
            if (pace1 && !pace2) {
                points = pointsE;
            }
            else if (pace1 && pace2) {
                points = pointsF;
            }
            else if (!pace1 && !pace2) {
                points = pointsG;
            }
            else if (!pace1 && pace2) {
                points = pointsH;
            }
            else {
                points = null;
            }
        }
        else if (pace1 && !pace2) {
            points = pointsA;
        }
        else if (pace1 && pace2) {
            points = pointsB;
        }
        else if (!pace1 && !pace2) {
            points = pointsC;
        }
        else if (!pace1 && pace2) {
            points = pointsD;
        }
        else {
            points = null;
        }

        // A null list stops after the grid; an empty one shows a centred message instead of a
        // curve.
        if (points == null) {
            return;
        }

        if (points.size() == 0) {
            String message;

            if (pace1) {
                message = context.getString(R.string.elevation_empty_pace);
            }
            else {
                message = context.getString(R.string.elevation_empty_speed);
            }

            final float width = this.emptyTextPaint.measureText(message);

            // The font ascent is negative, so subtracting it lowers the baseline by half the text
            // height. With a bounds height of 200 and an ascent of -20, the baseline sits 110
            // pixels below the top.
            canvas.drawText(
                message,
                bounds.left + (bounds.width() - width) / 2.0f,
                bounds.top + (bounds.height() - emptyTextPaint.getFontMetrics().ascent) / 2.0f,
                emptyTextPaint);
            return;
        }

        float[] point;
        float[] control1;
        float[] control2;

        // paths is a superclass list; clearing it first leaves only this call's line path in it.
        paths.clear();
        // Restored right after the curve is stroked, so the segment exclusions below affect only
        // the curve.
        canvas.save();

        final Paint divider = dividerPaint;

        if (!useOffsets) {
            final ArrayList<LineSegment> segments = yAxisView.getActiveSegments();

            if (segments != null) {
                // Segment positions are scaled by canvas width over the axis maximum, not through
                // the viewport. With a maximum of 5000, a 1000-pixel canvas and a segment from 500
                // to 1000, the excluded strip runs from x 100 to x 200.
                final float totalDistance = yAxisView.getMaxValue();
                final float canvasWidth = canvas.getWidth();
                final float canvasHeight = canvas.getHeight();
                final int l = segments.size();
                double a;
                double b;

                for (int i = 0; i < l; i += 1) {
                    final LineSegment segment = segments.get(i);
                    float left;
                    float right;

                    // pace1 reads each segment's primary bounds, otherwise its secondary ones,
                    // matching the column choice made for the points.
                    if (pace1) {
                        a = segment.primaryStart;
                        b = segment.primaryEnd;
                    }
                    else {
                        a = segment.secondaryStart;
                        b = segment.secondaryEnd;
                    }

                    left = (float) a * canvasWidth / totalDistance;
                    right = (float) b * canvasWidth / totalDistance;

                    if (!useOffsets) {
                        // DIFFERENCE removes the strip from the clip, so the curve is not stroked
                        // over that range.
                        canvas.clipRect(left, 0, right, canvasHeight, Region.Op.DIFFERENCE);
                    }
                    else {
                        canvas.clipRect(left - divider.getStrokeWidth() / 2.0f, 0, left + divider.getStrokeWidth() / 2.0f, canvasHeight, Region.Op.DIFFERENCE);
                    }
                }
            }
        }

        float[] lower = null;
        float[] upper = null;
        final Path path = linePath;

        paths.add(path);

        final int last = points.size();

        // Each step maps the point and the control points from leftControlPoint and
        // rightControlPoint to the screen, so each span between neighbours is a cubic Bezier.
        for (int i = 0; i < last; i += 1) {
            point = toScreenPoint(points.get(i));
            control1 = toScreenPoint(leftControlPoint(i, points));
            control2 = toScreenPoint(rightControlPoint(i, points));

            // Tracks the points with the greatest and the smallest screen y; only lower is used
            // later, for the marker and label. The clones keep the stored values apart from the
            // arrays toScreenPoint returns.
            if (i == 0) {
                lower = point.clone();
                upper = point.clone();
            }
            else {
                if (point[1] > upper[1]) {
                    upper = point.clone();
                }
                if (point[1] < lower[1]) {
                    lower = point.clone();
                }
            }

            if (i == 0) {
                // The line starts at the left bound at the first point's height, so the curve runs
                // flat to the edge; the area starts at x 0 on the bottom edge.
                path.moveTo(bounds.left, point[1]);
                path.lineTo(point[0], point[1]);

                areaPath.moveTo(0, bounds.bottom);
                areaPath.lineTo(0, point[1]);
                areaPath.lineTo(point[0], point[1]);
            }
            else if (i == last - 1) {
                path.cubicTo(control1[0], control1[1], control2[0], control2[1], point[0], point[1]);
                // The last point runs flat to the right bound; the area drops to the bottom at the
                // point itself and closes back to its start.
                path.lineTo(bounds.right, point[1]);

                areaPath.cubicTo(control1[0], control1[1], control2[0], control2[1], point[0], point[1]);
                areaPath.lineTo(point[0], bounds.bottom);
                areaPath.close();
            }
            else {
                path.cubicTo(control1[0], control1[1], control2[0], control2[1], point[0], point[1]);
                areaPath.cubicTo(control1[0], control1[1], control2[0], control2[1], point[0], point[1]);
            }
        }

        canvas.drawPath(path, curvePaint);
        canvas.restore();

        if (lower != null) {
            canvas.drawCircle(lower[0], lower[1], markerRadius, markerPaint);

            // The marker's screen position is mapped back through the viewport to get its data
            // value, which is then formatted as a speed or as a pace.
            final double speed = toDataPoint(lower)[1];
            final String label;

            if (speedFormat) {
                label = valueFormatter.formatSpeed(speed, true);
            }
            else {
                label = valueFormatter.formatSpeedAsPace(speed, true);
            }

            final float w = labelPaint.measureText(label);

            // The label starts at the marker unless it would cross the plot's right edge, and then
            // it ends at the marker instead. For example, a 60-pixel label at x 300 fits before a
            // right edge of 400.
            if (lower[0] + w < plotRect.right) {
                canvas.drawText(label, lower[0], lower[1] - markerRadius * 1.5f, labelPaint);
            }
            else {
                canvas.drawText(label, lower[0] - w, lower[1] - markerRadius * 1.5f, labelPaint);
            }
        }

        if (!useOffsets) {
            canvas.save();
            // Intersecting with the closed area path limits the segment rectangles to the region
            // under the curve, filling the ranges where the curve was not drawn.
            canvas.clipPath(areaPath, Region.Op.INTERSECT);

            final ArrayList<LineSegment> segments = yAxisView.getActiveSegments();

            if (segments != null) {
                final float totalDistance = yAxisView.getMaxValue();
                final float canvasWidth = canvas.getWidth();
                final float canvasHeight = canvas.getHeight();
                final int l = segments.size();
                double a;
                double b;

                for (int i = 0; i < l; i += 1) {
                    final LineSegment segment = segments.get(i);
                    float left;
                    float right;

                    if (pace1) {
                        a = segment.primaryStart;
                        b = segment.primaryEnd;
                    }
                    else {
                        a = segment.secondaryStart;
                        b = segment.secondaryEnd;
                    }

                    left = (float) a * canvasWidth / totalDistance;
                    right = (float) b * canvasWidth / totalDistance;

                    if (!useOffsets) {
                        canvas.drawRect(left, 0, right, canvasHeight, this.areaPaint);
                    }
                    else {
                        canvas.drawLine(left, 0, left, canvasHeight, divider);
                    }
                }
            }

            canvas.restore();
        }

        // The indicator line at highlightLeft spans the full bounds.
        if (show1) {
            canvas.drawLine(highlightLeft, bounds.top, highlightLeft, bounds.bottom, indicatorPaint);
        }

        // The dot also needs a positive y; it is filled first so the ring stroke of the same
        // radius is drawn on top.
        if (show1 && pointMarker != null && pointMarker[1] > 0) {
            canvas.drawCircle(pointMarker[0], pointMarker[1], pointRadius, dotPaint);
            canvas.drawCircle(pointMarker[0], pointMarker[1], pointRadius, ringPaint);
        }
    }

    /**
     * Bounds and values both return the committed range for the series index, narrowed to float.
     */
    @Override
    public final float getMinBound(final int series) {
        return (float) mMinValues[series];
    }

    @Override
    public final float getMaxBound(final int series) {
        return (float) mMaxValues[series];
    }

    @Override
    public final float getMinValue(final int series) {
        return (float) mMinValues[series];
    }

    @Override
    public final float getMaxValue(final int series) {
        return (float) mMaxValues[series];
    }

    /**
     * Only series 3 returns a non-null string here and from getLabel.
     */
    @Override
    public final String getUnit(final int series) {
        return units[series];
    }

    @Override
    public final String getLabel(final int series) {
        return labels[series];
    }

    @Override
    public final float getUnitScale(final int series) {
        return 0.0f;
    }

    @Override
    public final void drawSeries(final Canvas canvas, final RectF bounds, final float minTime, final float minValue, final float maxTime, final float maxValue, final Paint paint1a, final Paint paint1b, final Paint paint1c, final int length1a, final int length1b, final int length1c) {
    }

    @Override
    public final void drawLabels(final Canvas canvas, final RectF bounds, final float minTime, final float minValue, final LabelFormatter formatter) {
    }
}

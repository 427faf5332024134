/*
 * Turns committed samples into bucketed curves and draws an elevation profile as a filled area,
 * with the lowest and highest points labelled, vertical grid lines, segment ranges and an optional
 * cursor. onDataCommitted must run before drawHighlights, because drawHighlights picks one of the
 * eight bucket lists it stores (pointsA to pointsH) from the normalized, scaledMode and showGrid
 * flags. Drawing reuses the instance's Path, RectF and Paint objects on every call, and the paths
 * are reset at the start of each frame. drawSeries and drawLabels draw nothing, and the bound
 * getters return the inherited per-column minima and maxima unchanged.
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

public final class ElevationChart extends DataSeries {

    public final Context context;
    public final UnitFormatter formatter;
    /**
     * Plot area inside the view bounds, rebuilt each frame in drawHighlights; it is the viewport
     * passed to setViewport and the right edge that label placement checks against.
     */
    public final RectF plotRect = new RectF();
    public final Path linePath = new Path();
    public final Path areaPath = new Path();
    public final Path scratchPath = new Path();
    /**
     * Reused two-element data point (x, y), so grid ticks are converted to screen coordinates
     * without an allocation per tick.
     */
    public final double[] scratchPoint = new double[2];
    public final Paint pointPaint = new Paint();
    public final Paint labelPaint = new Paint();
    public final Paint markerStrokePaint = new Paint();
    public final Paint markerFillPaint = new Paint();
    public final Paint cursorPaint = new Paint();
    public final Paint gridPaint = new Paint();
    public final Paint areaPaint = new Paint();
    public final Paint emptyTextPaint = new Paint();
    public final Paint rangePaint = new Paint();
    public final Paint clipPaint = new Paint();

    /**
     * The constructor replaces these initial values with the same dp numbers scaled by screen
     * density, e.g. 24 becomes 72 px at density 3.
     */
    public float topMargin = 24.0f;
    public float bottomMargin = 4.0f;
    public float pointRadius = 4.0f;
    public float markerRadius = 4.0f;
    /**
     * Resolved once at construction and painted over the whole canvas at the start of each
     * drawHighlights.
     */
    public final int backgroundColor;

    /**
     * Only index 3 is filled in both arrays, so getLabel and getUnit return null for the other
     * five indices.
     */
    public final String[] labels;
    public final String[] units;

    /**

     * Series with room for 10000 pending samples, as the workout loaders build it.

     */

    public ElevationChart(Context context) {

    	this(context, 10000);

    }


    /**
     * n is passed straight to the base constructor as its third argument; the one-argument
     * constructor uses 10000.
     */
    public ElevationChart(Context context, int n) {
        super(1, 6, n);
        this.context = context;
        formatter = new UnitFormatter(context);

        labels = new String[6];
        labels[3] = "Elevation";
        units = new String[6];
        units[3] = "m";

        backgroundColor = context.getResources().getColor(R.color.chart_background);

        // Every size below is a dp value multiplied by density, so lines, text and radii keep the
        // same physical size across screens.
        float density = context.getResources().getDisplayMetrics().density;

        float strokeWidth = 2 * density;
        float thickStrokeWidth = 3 * density;
        float thinStrokeWidth = 1 * density;
        float textSize2 = 12 * density;
        float textSize3 = 14 * density;
        bottomMargin = 4 * density;
        topMargin = 24 * density;
        // Both radii reuse the scaled bottom margin, so the min/max dots and the cursor marker are
        // 4 dp in radius.
        pointRadius = bottomMargin;
        markerRadius = bottomMargin;

        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        pointPaint.setAntiAlias(true);

        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(context.getResources().getColor(R.color.chart_speed));
        paint1.setStrokeWidth(bottomMargin);
        paint1.setAntiAlias(true);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(context.getResources().getColor(R.color.chart_speed));
        paint2.setStrokeWidth(strokeWidth);
        paint2.setAntiAlias(true);

        Paint paint3 = new Paint();
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setColor(context.getResources().getColor(R.color.chart_heart_rate));
        paint3.setStrokeWidth(strokeWidth);
        paint3.setAntiAlias(true);

        Paint paint4 = new Paint();
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setColor(context.getResources().getColor(R.color.chart_cadence));
        paint4.setStrokeWidth(strokeWidth);
        paint4.setAntiAlias(true);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(context.getResources().getColor(R.color.chart_grid));
        gridPaint.setStrokeWidth(thinStrokeWidth);
        gridPaint.setAntiAlias(true);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        labelPaint.setTextSize(textSize2);
        labelPaint.setAntiAlias(true);

        markerStrokePaint.setStyle(Paint.Style.STROKE);
        markerStrokePaint.setColor(context.getResources().getColor(R.color.chart_secondary));
        markerStrokePaint.setStrokeWidth(strokeWidth);
        markerStrokePaint.setAntiAlias(true);

        markerFillPaint.setStyle(Paint.Style.FILL);
        markerFillPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        markerFillPaint.setAntiAlias(true);

        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(context.getResources().getColor(R.color.chart_secondary));
        cursorPaint.setStrokeWidth(strokeWidth);
        cursorPaint.setAntiAlias(true);

        Paint paint11 = new Paint();
        paint11.setStyle(Paint.Style.STROKE);
        paint11.setColor(context.getResources().getColor(R.color.chart_elevation));
        paint11.setStrokeWidth(thickStrokeWidth);
        paint11.setAntiAlias(true);
        paint11.setStrokeCap(Paint.Cap.ROUND);

        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        areaPaint.setAntiAlias(true);
        // Alpha 180 of 255 makes the fill about 70 percent opaque, so the grid lines drawn before
        // it still show through.
        areaPaint.setAlpha(180);

        emptyTextPaint.setStyle(Paint.Style.FILL);
        emptyTextPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        emptyTextPaint.setTextSize(textSize3);
        emptyTextPaint.setAntiAlias(true);

        rangePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rangePaint.setColor(context.getResources().getColor(R.color.chart_range));
        rangePaint.setStrokeWidth(thinStrokeWidth);
        rangePaint.setAntiAlias(true);

        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStrokeWidth(thinStrokeWidth);
        clipPaint.setColor(context.getResources().getColor(R.color.chart_speed));
        clipPaint.setAntiAlias(true);
    }

    @Override
    public final void onDataCommitted() {
        // Each value column gets two aggregators, with 30 and 60 as the third argument, giving the
        // two resolutions that drawHighlights chooses between with showGrid; columns 0 and 1 pass
        // true as the fourth argument, columns 4 and 5 pass false.
        SampleAggregator a0 = new SampleAggregator(
                mMinValues[0], mMaxValues[0], 30, true);

        SampleAggregator b0 = new SampleAggregator(
                mMinValues[0], mMaxValues[0], 60, true);

        SampleAggregator a1 = new SampleAggregator(
                mMinValues[1], mMaxValues[1], 30, true);

        SampleAggregator b1 = new SampleAggregator(
                mMinValues[1], mMaxValues[1], 60, true);

        SampleAggregator a4 = new SampleAggregator(
                mMinValues[4], mMaxValues[4], 30, false);

        SampleAggregator b4 = new SampleAggregator(
                mMinValues[4], mMaxValues[4], 60, false);

        SampleAggregator a5 = new SampleAggregator(
                mMinValues[5], mMaxValues[5], 30, false);

        SampleAggregator b5 = new SampleAggregator(
                mMinValues[5], mMaxValues[5], 60, false);

        // Each add passes a value column, then column 3, then column 2 cast to int; in
        // ElevationTrace's six-value sample those two columns hold weight and zone.
        for (int i = 0, n = cachedData.size(); i < n; i++) {
            double[] row = (double[]) cachedData.get(i);
            a0.add(row[0], row[3], (int) row[2]);
            b0.add(row[0], row[3], (int) row[2]);
            a1.add(row[1], row[3], (int) row[2]);
            b1.add(row[1], row[3], (int) row[2]);
            a4.add(row[4], row[3], (int) row[2]);
            b4.add(row[4], row[3], (int) row[2]);
            a5.add(row[5], row[3], (int) row[2]);
            b5.add(row[5], row[3], (int) row[2]);
        }

        // The lists are assigned only after every row has been added: pointsA to pointsD hold
        // columns 0 and 1, pointsE to pointsH hold columns 4 and 5, and the 30 list comes first in
        // each pair.
        pointsA = a0.buckets;
        pointsB = b0.buckets;
        pointsC = a1.buckets;
        pointsD = b1.buckets;
        pointsE = a4.buckets;
        pointsF = b4.buckets;
        pointsG = a5.buckets;
        pointsH = b5.buckets;
    }

    /**
     * Left empty; all of this series' drawing happens in drawHighlights.
     */
    @Override
    public final void drawSeries(Canvas canvas, RectF bounds, float minX, float maxX,
                               float minY, float maxY, Paint primaryPaint, Paint paint2,
                               Paint paint3, int offset, int startIdx, int endIdx) {
    }

    @Override
    public final void drawHighlights(Canvas canvas, RectF bounds, float minX, float maxX,
                                float minY, float maxY, YAxisView yAxisView, float[] marker,
                                float cursorTime, boolean showCursor, boolean showGrid,
                                boolean scaledMode, boolean drawRanges, boolean normalized) {

        // The plot is inset by topMargin at the top and by twice bottomMargin at the bottom,
        // leaving room above the curve for labels; e.g. bounds 0 to 300 at density 2 give a plot
        // from 48 to 284.
        plotRect.set(bounds.left, bounds.top + topMargin, bounds.right, bounds.bottom - bottomMargin * 2);
        setViewport(plotRect, minX, maxX, minY, maxY);

        linePath.reset();
        areaPath.reset();
        scratchPath.reset();

        canvas.drawColor(backgroundColor);

        // Tick values from the y-axis view are mapped as x data values, so each grid line is
        // vertical and spans the full bounds height, not just the plot area.
        ArrayList<Float> ticks = yAxisView.getTickValues();
        for (int i = 0, n = ticks.size(); i < n; i++) {
            double tick = ticks.get(i);
            scratchPoint[0] = tick;
            scratchPoint[1] = 0;
            float x = toScreenPoint(scratchPoint)[0];
            canvas.drawLine(x, bounds.top, x, bounds.bottom, gridPaint);
        }

        // Pick the bucketed series for the current axis and resolution.
        ArrayList<double[]> data = null;
        // normalized selects columns 4 and 5, scaledMode selects the first column of that pair,
        // and showGrid selects the 60 list over the 30 list; e.g. normalized with scaledMode false
        // and showGrid true gives pointsH, column 5 at 60.
        if (normalized) {
            if (scaledMode && !showGrid) data = pointsE;
            else if (scaledMode && showGrid) data = pointsF;
            else if (!scaledMode && !showGrid) data = pointsG;
            else if (!scaledMode && showGrid) data = pointsH;
        } else {
            if (scaledMode && !showGrid) data = pointsA;
            else if (scaledMode && showGrid) data = pointsB;
            else if (!scaledMode && !showGrid) data = pointsC;
            else if (!scaledMode && showGrid) data = pointsD;
        }

        // The four branches cover every flag combination, so data is null only when the chosen
        // list field is null, and then only the background and grid are drawn.
        if (data == null) return;

        // An empty list draws a centered message chosen by scaledMode and skips the curve, labels,
        // ranges and cursor.
        if (data.size() == 0) {
            Context ctx = context;
            String msg = scaledMode ? ctx.getString(R.string.empty_performance) : ctx.getString(R.string.empty_activity);
            float centeredX = bounds.left + (bounds.width() - emptyTextPaint.measureText(msg)) / 2f;
            // Font ascent is negative, so subtracting it centers the glyphs rather than the
            // baseline; e.g. height 200 and ascent -12 put the baseline at top plus 106.
            float centeredY = bounds.top + (bounds.height() - emptyTextPaint.getFontMetrics().ascent) / 2f;
            canvas.drawText(msg, centeredX, centeredY, emptyTextPaint);
            return;
        }

        // This save is undone by the restore after the normalized fill, so the clip strips added
        // below affect only that fill.
        paths.clear();
        canvas.save();

        if (normalized) {
            // Exclude the segment ranges from the area drawn below.
            ArrayList<LineSegment> ranges = yAxisView.getActiveSegments();
            if (ranges != null) {
                float maxVal = yAxisView.getMaxValue();
                float w = canvas.getWidth();
                float h = canvas.getHeight();
                for (int i = 0, n = ranges.size(); i < n; i++) {
                    LineSegment range = ranges.get(i);
                    // A range edge is scaled from value to canvas width over the axis maximum and
                    // measured from the canvas's left edge, not the plot's; e.g. start 500,
                    // maximum 2000 and a 1000-pixel canvas give x 250. scaledMode reads the
                    // primary pair, otherwise the secondary pair.
                    float l = scaledMode ? (float) range.primaryStart * w / maxVal : (float) range.secondaryStart * w / maxVal;
                    float r = scaledMode ? (float) range.primaryEnd * w / maxVal : (float) range.secondaryEnd * w / maxVal;
                    if (normalized) {
                        // In this block only the start edge is used: a strip as wide as
                        // clipPaint's stroke, centered on it, is cut out of the clip, leaving a
                        // thin gap in the fill at each range start.
                        canvas.clipRect(l - clipPaint.getStrokeWidth() / 2f, 0, l + clipPaint.getStrokeWidth() / 2f, h, Region.Op.DIFFERENCE);
                    } else {
                        canvas.clipRect(l, 0, r, h, Region.Op.DIFFERENCE);
                    }
                }
            }
        }

        paths.add(linePath);
        int n = data.size();
        float[] minPt = null, maxPt = null;

        // Each point is joined to the previous one by a cubic curve through control points from
        // the base class, and the same segments go into both the line path and the area path.
        for (int i = 0; i < n; i++) {
            float[] pt = toScreenPoint(data.get(i));
            float[] ctrlL = toScreenPoint(DataSeries.leftControlPoint(i, data));
            float[] ctrlR = toScreenPoint(DataSeries.rightControlPoint(i, data));

            // Screen y grows downward, so minPt keeps the point with the largest y (lowest
            // elevation) and maxPt the one with the smallest y; the strict comparisons keep the
            // first of equal points, and the clones hold copies of the coordinates.
            if (i == 0) {
                minPt = pt.clone();
                maxPt = pt.clone();
            } else {
                if (pt[1] > minPt[1]) minPt = pt.clone();
                if (pt[1] < maxPt[1]) maxPt = pt.clone();
            }

            // The first point gets a flat lead-in from the plot's left edge, while the area path
            // starts at x 0 on the bottom edge; with a single point only this branch runs, so
            // there is no flat tail and the area path is not closed explicitly.
            if (i == 0) {
                linePath.moveTo(bounds.left, pt[1]);
                linePath.lineTo(pt[0], pt[1]);
                areaPath.moveTo(0, bounds.bottom);
                areaPath.lineTo(0, pt[1]);
                areaPath.lineTo(pt[0], pt[1]);
            } else if (i == n - 1) {
                linePath.cubicTo(ctrlL[0], ctrlL[1], ctrlR[0], ctrlR[1], pt[0], pt[1]);
                linePath.lineTo(bounds.right, pt[1]);
                areaPath.cubicTo(ctrlL[0], ctrlL[1], ctrlR[0], ctrlR[1], pt[0], pt[1]);
                areaPath.lineTo(bounds.right, pt[1]);
                areaPath.lineTo(bounds.right, bounds.bottom);
                areaPath.close();
            } else {
                linePath.cubicTo(ctrlL[0], ctrlL[1], ctrlR[0], ctrlR[1], pt[0], pt[1]);
                areaPath.cubicTo(ctrlL[0], ctrlL[1], ctrlR[0], ctrlR[1], pt[0], pt[1]);
            }
        }

        Paint fillPaint = areaPaint;

        if (normalized) {
            canvas.drawPath(areaPath, fillPaint);
        }

        // Restoring removes the range clip strips before the dots and labels are drawn.
        canvas.restore();

        Paint paint = pointPaint;
        Paint labelPaint2 = labelPaint;
        UnitFormatter fmt = formatter;
        float r = pointRadius;

        if (minPt != null) {
            canvas.drawCircle(minPt[0], minPt[1], r, paint);
            // The screen point is converted back to data to get the elevation text, and the label
            // sits 1.5 radii above the dot.
            String lbl = fmt.formatElevation(toDataPoint(minPt)[1], true, false);
            float tw = labelPaint2.measureText(lbl);
            // A label that would run past the plot's right edge is right-aligned to end at the dot
            // instead; e.g. x 900, text width 80 and right edge 960 give 980, so the label starts
            // at 820.
            if (minPt[0] + tw < plotRect.right) {
                canvas.drawText(lbl, minPt[0], minPt[1] - r * 1.5f, labelPaint2);
            } else {
                canvas.drawText(lbl, minPt[0] - tw, minPt[1] - r * 1.5f, labelPaint2);
            }
        }

        if (maxPt != null) {
            canvas.drawCircle(maxPt[0], maxPt[1], r, paint);
            String lbl = fmt.formatElevation(toDataPoint(maxPt)[1], true, false);
            float tw = labelPaint2.measureText(lbl);
            if (maxPt[0] + tw < plotRect.right) {
                canvas.drawText(lbl, maxPt[0], maxPt[1] - r * 1.5f, labelPaint2);
            } else {
                canvas.drawText(lbl, maxPt[0] - tw, maxPt[1] - r * 1.5f, labelPaint2);
            }
        }

        // Without normalization, the area is filled here, after the labels, and the clip to its
        // own outline keeps the range shading inside the region under the curve.
        if (!normalized) {
            canvas.save();
            canvas.clipPath(areaPath);
            canvas.drawPath(areaPath, fillPaint);
            ArrayList<LineSegment> ranges = yAxisView.getActiveSegments();
            if (ranges != null) {
                float maxVal = yAxisView.getMaxValue();
                float w = canvas.getWidth();
                float h = canvas.getHeight();
                for (int i = 0, cnt = ranges.size(); i < cnt; i++) {
                    LineSegment range = ranges.get(i);
                    float l = scaledMode ? (float) range.primaryStart * w / maxVal : (float) range.secondaryStart * w / maxVal;
                    float rr = scaledMode ? (float) range.primaryEnd * w / maxVal : (float) range.secondaryEnd * w / maxVal;
                    if (normalized) {
                        canvas.drawLine(l, 0, l, h, clipPaint);
                    } else {
                        // Each range is shaded from its start x to its end x with rangePaint, and
                        // the area clip trims the shading to the curve.
                        canvas.drawRect(l, 0, rr, h, rangePaint);
                    }
                }
            }
            canvas.restore();
        }

        // cursorTime is used directly as a screen x, without conversion through the viewport.
        if (showCursor) {
            canvas.drawLine(cursorTime, bounds.top, cursorTime, bounds.bottom, cursorPaint);
        }

        // The marker is skipped when its y is zero or negative; the fill is drawn first so the
        // stroke outline stays on top.
        if (showCursor && marker != null && marker[1] > 0) {
            canvas.drawCircle(marker[0], marker[1], markerRadius, markerFillPaint);
            canvas.drawCircle(marker[0], marker[1], markerRadius, markerStrokePaint);
        }
    }

    @Override
    public final void drawLabels(Canvas canvas, RectF bounds, float minX, float maxX, LabelFormatter formatter) {
    }

    @Override
    public final float getUnitScale(int index) { return 0; }

    @Override
    public final String getLabel(int index) { return labels[index]; }

    @Override
    public final String getUnit(int index) { return units[index]; }

    @Override
    public final float getMaxValue(int index) { return (float) mMaxValues[index]; }

    @Override
    public final float getMinValue(int index) { return (float) mMinValues[index]; }

    /**
     * Bounds equal the raw column min and max, with no padding added.
     */
    @Override
    public final float getMaxBound(int index) { return (float) mMaxValues[index]; }

    @Override
    public final float getMinBound(int index) { return (float) mMinValues[index]; }
}

/*
 * Draws an elevation profile as a smoothed line over a background and vertical grid, with the
 * highest on-screen point marked and labelled, plus an optional touch cursor and highlight marker.
 * The constructor builds the paints with sizes in pixels. onDataCommitted turns the cached
 * six-value samples into eight bucketed point lists and two lists of level-change segments.
 * drawHighlights then picks one list from its flags and does all the drawing, while drawSeries and
 * drawLabels draw nothing. Columns 0 and 1 of a sample feed the plain lists, columns 4 and 5 the
 * offset lists, and columns 2 and 3 go to every aggregator.
 */
package app.elevation;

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
import androidx.core.content.ContextCompat;

public final class ElevationChart2 extends DataSeries {
	/**
	 * Index into labels and units, so getLabel(3) and getUnit(3) return the elevation texts.
	 */
	private static final int ID_ELEVATION = 3;
	
	/**
	 * Sizes in density-independent units. The constructor multiplies each by the display density,
	 * so at density 2 the bottom padding of 4 becomes 8 pixels.
	 */
	private static final float BOTTOM_PADDING = 2 * 2;
	private static final float POINT = 4;
	private static final float MARKER = 4;
	private static final float TOP_INSET = 3 * 8;
	private static final float STROKE = 1;
	
	public final Context context;
	
	public final Path linePath = new Path();
	public final Path fillPath = new Path();		
	public final Path gapPath = new Path();
	public final RectF plotRect = new RectF();
	/**
	 * Reused for every grid tick conversion, so the tick loop allocates no input arrays.
	 */
	public final double[] scratch = new double[2];
	
	public final Paint linePaint, peakPaint, markerFillPaint, markerRingPaint, axisPaint, rangePaint;
	public final Paint gridPaint, labelPaint, cursorPaint, emptyTextPaint;
	public final int backgroundColor;
	/**
	 * Replaced by a pixel value in the constructor, and doubled when drawHighlights insets the
	 * plot rect.
	 */
	public float bottomPadding = BOTTOM_PADDING;
	public float pointRadius = POINT, markerRadius = MARKER;
	/**
	 * In pixels after construction, for example 24 dp at density 3 gives 72 px.
	 */
	public float topInset = TOP_INSET;
	
	/**
	 * Only slot 3 is filled, so getLabel and getUnit return null for every other axis.
	 */
	public final String[] labels = new String[6];
	public final String[] units = new String[6];
	public double[] range;
	
	public double originX = 0, originY = 0;

	/**

	 * Series with room for 10000 pending samples, as the workout loaders build it.

	 */

	public ElevationChart2(Context context) {

		this(context, 10000);

	}


	public ElevationChart2(final Context ctx, final int junk) {
		super(3, 6, junk);
		
		// These paints are configured below but not kept.
		final Paint wideStrokePaint = new Paint();
		final Paint thinStrokePaint = new Paint();
		final Paint gapPaint = new Paint();
		final Paint secondaryStrokePaint = new Paint();
		labelPaint = new Paint();
		markerRingPaint = new Paint();
		markerFillPaint = new Paint();
		cursorPaint = new Paint();
		gridPaint = new Paint();
		linePaint = new Paint();
		final Paint fillPaint = new Paint();
		peakPaint = new Paint();
		emptyTextPaint = new Paint();
		rangePaint = new Paint();
		axisPaint = new Paint();
		
		context = ctx;
		
		new UnitFormatter(ctx);

		labels[ID_ELEVATION] = "Elevation";

		units[ID_ELEVATION] = "m";

		// Resolved once here; drawHighlights paints the whole canvas with it at the start of each
		// call.
		backgroundColor = ContextCompat.getColor(ctx, 2131100558);
		
		//Pixels to draw
		final float density = ctx.getResources().getDisplayMetrics().density;
		final float _strokeWidth = STROKE * density;
		final float _thinStrokeWidth = 2 * density;
		final float _wideStrokeWidth = 4 * density;
		final float _bottomPadding = BOTTOM_PADDING * density;
		final float _markerRadius = MARKER * density;
		final float _topInset = TOP_INSET * density;
		final float _pointRadius = POINT * density;
		final float labelSize = 12 * density;
		
		final float _startLabelTextSize = 14 * density;
		
		// From here on the size fields hold pixels, which drawHighlights uses without further
		// scaling.
		bottomPadding = _bottomPadding;
		markerRadius = _markerRadius;
		pointRadius = _pointRadius;
		topInset = _topInset;
		
		// Initialize Paints
		peakPaint.setStyle(android.graphics.Paint.Style.FILL);
		peakPaint.setColor(ctx.getResources().getColor(2131100532));
		peakPaint.setAntiAlias(true);
		wideStrokePaint.setStyle(Paint.Style.STROKE);
		wideStrokePaint.setColor(ctx.getResources().getColor(2131100438));
		wideStrokePaint.setStrokeWidth(_wideStrokeWidth);
		wideStrokePaint.setAntiAlias(true);
		thinStrokePaint.setStyle(Paint.Style.STROKE);
		thinStrokePaint.setColor(ctx.getResources().getColor(2131100438));
		thinStrokePaint.setStrokeWidth(_thinStrokeWidth);
		thinStrokePaint.setAntiAlias(true);
		gapPaint.setStyle(Paint.Style.STROKE);
		gapPaint.setColor(ctx.getResources().getColor(2131100451));
		gapPaint.setStrokeWidth(_thinStrokeWidth);
		gapPaint.setAntiAlias(true);
		secondaryStrokePaint.setStyle(Paint.Style.STROKE);
		secondaryStrokePaint.setColor(ctx.getResources().getColor(2131100442));
		secondaryStrokePaint.setStrokeWidth(_thinStrokeWidth);
		secondaryStrokePaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(ctx.getResources().getColor(2131100567));
		gridPaint.setStrokeWidth(_strokeWidth);
		gridPaint.setAntiAlias(true);
		labelPaint.setStyle(android.graphics.Paint.Style.FILL);
		labelPaint.setColor(ctx.getResources().getColor(2131100532));
		labelPaint.setTextSize(labelSize);
		labelPaint.setAntiAlias(true);	
		markerRingPaint.setStyle(Paint.Style.STROKE);
		markerRingPaint.setColor(ctx.getResources().getColor(2131100457));
		markerRingPaint.setStrokeWidth(_thinStrokeWidth);
		markerRingPaint.setAntiAlias(true);		
		markerFillPaint.setStyle(android.graphics.Paint.Style.FILL);
		markerFillPaint.setColor(ctx.getResources().getColor(2131100529));
		markerFillPaint.setAntiAlias(true);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setColor(ctx.getResources().getColor(2131100457));
		cursorPaint.setStrokeWidth(_thinStrokeWidth);
		cursorPaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(ctx.getResources().getColor(2131100529));
		// The round cap rounds the flat ends that drawHighlights extends to the plot edges.
		linePaint.setStrokeWidth(3 * density);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(ctx.getResources().getColor(2131100529));
		fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(0xB4);
        emptyTextPaint.setStyle(android.graphics.Paint.Style.FILL);
        emptyTextPaint.setColor(ctx.getResources().getColor(2131100532));
		emptyTextPaint.setTextSize(_startLabelTextSize);
        emptyTextPaint.setAntiAlias(true);
		// Used for the rectangles that shade active segments under the curve.
		rangePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rangePaint.setColor(ctx.getResources().getColor(2131100568));
		rangePaint.setStrokeWidth(_strokeWidth);
		rangePaint.setAntiAlias(true);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setStrokeWidth(_strokeWidth);
		axisPaint.setColor(ctx.getResources().getColor(2131100529));
		axisPaint.setAntiAlias(true);
	}	
	
	@Override
	public final void onDataCommitted() {
		// Each of columns 0, 1, 4 and 5 feeds two aggregators that differ only in the third
		// argument, 80 or 160. The bounds come from that column's stored max and min, and the flag
		// is true for the plain columns and false for the offset ones.
		final SampleAggregator firstFast = new SampleAggregator(mMaxValues[0], mMinValues[0], 80, true);
		final SampleAggregator firstSlow = new SampleAggregator(mMaxValues[0], mMinValues[0], 160, true);
		final SampleAggregator secondFast = new SampleAggregator(mMaxValues[1], mMinValues[1], 80, true);
		final SampleAggregator secondSlow = new SampleAggregator(mMaxValues[1], mMinValues[1], 160, true);
		final SampleAggregator offsetFirstFast = new SampleAggregator(mMaxValues[4], mMinValues[4], 80, false);
		final SampleAggregator offsetFirstSlow = new SampleAggregator(mMaxValues[4], mMinValues[4], 160, false);
		final SampleAggregator offsetSecondFast = new SampleAggregator(mMaxValues[5], mMinValues[5], 80, false);
		final SampleAggregator offsetSecondSlow = new SampleAggregator(mMaxValues[5], mMinValues[5], 160, false);
		final ArrayList<LineSegment> segments = new ArrayList<>();
		final ArrayList<LineSegment> offsetSegments = new ArrayList<>();
		// On an empty cache every bucket list and both segment lists come out empty.
		final int count = cachedData.size();
		double[] previous = null;
		// Starting at 1 means a first sample at level 1 opens nothing. A first sample at another
		// level only updates level, because previous is still null.
		int level = 1;
		for (int idx = 0; idx < count; idx++) {
			final double[] sample = (double[]) cachedData.get(idx);
			firstFast.add(sample[0], sample[3], (int) sample[2]);
			firstSlow.add(sample[0], sample[3], (int) sample[2]);
			secondFast.add(sample[1], sample[3], (int) sample[2]);
			secondSlow.add(sample[1], sample[3], (int) sample[2]);
			offsetFirstFast.add(sample[4], sample[3], (int) sample[2]);
			offsetFirstSlow.add(sample[4], sample[3], (int) sample[2]);
			offsetSecondFast.add(sample[5], sample[3], (int) sample[2]);
			offsetSecondSlow.add(sample[5], sample[3], (int) sample[2]);
			// A level change closes a segment between the previous and the current sample.
			if ((int) sample[2] != level) {
				// Example with levels 1, 1, 2, 2, 1 at indexes 0 to 4: index 2 adds a segment from
				// sample 1 to sample 2, and index 4 adds one from sample 3 to sample 4.
				if (previous != null) {
					segments.add(new LineSegment(previous[0], sample[0], previous[1], sample[1]));
					offsetSegments.add(new LineSegment(previous[4], sample[4], previous[5], sample[5]));
				}
				level = (int) sample[2];
			}
			previous = sample;
		}
		// The lists are assigned only after every sample has been aggregated, so the drawing code
		// never reads a half-filled list from this method.
		pointsA = firstFast.buckets;
		pointsB = firstSlow.buckets;
		pointsC = secondFast.buckets;
		pointsD = secondSlow.buckets;
		markersA = segments;
		markersB = offsetSegments;
		pointsE = offsetFirstFast.buckets;
		pointsF = offsetFirstSlow.buckets;
		pointsG = offsetSecondFast.buckets;
		pointsH = offsetSecondSlow.buckets;
	}
	
	@Override
	public final float getMinValue(final int series) {
		// Min and max values and bounds all return the same stored extremes, with no extra margin.
		return (float)mMinValues[series];
	}

	@Override
	public final float getMaxValue(final int series) {
		return (float)mMaxValues[series];
	}
	
	@Override
	public final float getMinBound(int series) {
		return (float)mMinValues[series];
	}

	@Override
	public final float getMaxBound(int series) {
		return (float)mMaxValues[series];
	}

	
	@Override
	public final void drawSeries(final Canvas canvas, final RectF plotRect, final float minX, final float maxX,
			final float minY, final float maxY, final Paint xPaint, final Paint fillPaint, final Paint singlePaint,
			final int primary, final int secondary, final int axis) {
		// Drawing happens in drawHighlights.
	}

	
	@Override
	public final void drawLabels(final Canvas canvas, final RectF plotRect, final float minValueX,
			final float maxValueX, final LabelFormatter xFormatter) {
		// Drawing happens in drawHighlights.
	}
	
	@Override
	public final float getUnitScale(final int axis) {
		return 0;
	}

	@Override
	public final String getLabel(final int axis) {
		return labels[axis];
	}

	@Override
	public final String getUnit(final int axis) {
		return units[axis];
	}
	
	/**
	 * Redraws the whole chart on each call, in order: background, grid, smoothed line with active
	 * segments clipped out, peak marker and label, shaded active segments under the curve, then
	 * the cursor and highlight. Points map into an inset copy of plotRect, while the grid, the
	 * empty-state text and the cursor use the caller's rect.
	 */
	@Override
	public final void drawHighlights(final Canvas canvas, final RectF plotRect, final float minX, final float maxX,
			final float minY, final float maxY, final YAxisView yAxis, final float[] highlight, final float touchX,
			final boolean draw, final boolean nonFree, final boolean grayedIntervals, final boolean grayedPauses, final boolean drawOnlyTrack) {
		
		// Leave room for the label row at the top and padding at the bottom.
		this.plotRect.left = plotRect.left;
		// Example at density 2: the top moves down 48 px and the bottom moves up 8 × 2 = 16 px.
		this.plotRect.top = plotRect.top + topInset;
		this.plotRect.right = plotRect.right;
		this.plotRect.bottom = plotRect.bottom - (bottomPadding * 2.0f);
		
		// Called before any toScreenPoint or toDataPoint call in this method, and with the inset
		// rect rather than the caller's.
		setViewport(this.plotRect, minX, maxX, minY, maxY);
		
		// These paths are fields reused across calls, so without the reset each frame would append
		// to the previous one.
		linePath.reset();
		fillPath.reset();
		gapPath.reset();
		
		// Covers everything already on the canvas before any layer of this chart is drawn.
		canvas.drawColor(backgroundColor);
		
		///
		// Write the marker grid behind everything
		///
		ArrayList<Float> tickValues = yAxis.getTickValues();
		// Each tick value is converted as an x with y 0, so it becomes a vertical line spanning
		// the caller's rect.
		for (int i=0; i<tickValues.size(); i++) {
			float val = tickValues.get(i);
			scratch[0] = (double)val;
			scratch[1] = 0.0D;
			float[] pt = toScreenPoint(scratch);
			canvas.drawLine(pt[0], plotRect.top, pt[0], plotRect.bottom, gridPaint);
		}
		
		// Pick offset or plain values, first or second column, coarse or fine sampling.
		final ArrayList<double[]> selectedPoints;
		// drawOnlyTrack selects the offset lists E to H, otherwise A to D. grayedIntervals selects
		// the first column (0 or 4) over the second (1 or 5), and nonFree selects the 160
		// aggregator over the 80 one. For example, with drawOnlyTrack false, grayedIntervals false
		// and nonFree true, the list is pointsD, column 1 with 160.
		if (drawOnlyTrack) {
			if (grayedIntervals && !nonFree) {
				selectedPoints = pointsE;
			} else if (grayedIntervals && nonFree) {
				selectedPoints = pointsF;
			} else if (!grayedIntervals && !nonFree) {
				selectedPoints = pointsG;
			} else if (!grayedIntervals && nonFree) {
				selectedPoints = pointsH;
			} else {
				selectedPoints = null;
			}
		} else {
			if (grayedIntervals && !nonFree) {
				selectedPoints = pointsA;
			} else if (grayedIntervals && nonFree) {
				selectedPoints = pointsB;
			} else if (!grayedIntervals && !nonFree) {
				selectedPoints = pointsC;
			} else if (!grayedIntervals && nonFree) {
				selectedPoints = pointsD;
			} else {
				selectedPoints = null;
			}
		}
		
		// A list that was never assigned leaves only the background and grid on the canvas.
		if (selectedPoints == null) {
			return;
		}
		
		
		// First make sure we will actually be drawing something.
		if (selectedPoints.size() == 0) {
			// The message text depends only on grayedIntervals.
			final String startString;

			if (grayedIntervals) {
				startString = context.getString(2131952026);
			} else {
				startString = context.getString(2131952025);
			}
			
			// The text is centred horizontally. Ascent is negative, so with a height of 200 and an
			// ascent of -30 the baseline sits at top + 115 and the glyphs span roughly 85 to 115,
			// around the middle.
			float x = plotRect.left + (plotRect.width() - emptyTextPaint.measureText(startString)) / 2;
			float y = plotRect.top + ((plotRect.height() - emptyTextPaint.getFontMetrics().ascent) / 2);
			canvas.drawText(startString, x, y, emptyTextPaint);
			return;
		}
				
		// The shared paths list ends up holding only linePath.
		paths.clear();
	
		// Paired with the restore after the line is drawn, so the clips below affect only the line
		// stroke.
		canvas.save();

		// Exclude the active segments from the line.
		if (!drawOnlyTrack) {
			// A null list means nothing is clipped out of the line.
			final ArrayList<LineSegment> completionRanges = yAxis.getActiveSegments();
			if (completionRanges != null) {
				final float yAxisMax = yAxis.getMaxValue();
				
				final float completionWidth = canvas.getWidth();
				final float height = canvas.getHeight();

				final int srange = completionRanges.size();
				for (int idx = 0; idx < srange; idx++) {
					LineSegment r = completionRanges.get(idx);
					final float s;
					final double e;
					
					if (grayedIntervals) {
						// Segment ends are scaled against the canvas width and the y-axis maximum,
						// not the viewport. For example, a start of 50 with a maximum of 100 on an
						// 800 px canvas gives x = 400.
						s = (float)r.primaryStart * completionWidth / yAxisMax;
						e = r.primaryEnd;
					} else {
						s = (float)r.secondaryStart * completionWidth / yAxisMax;
						e = r.secondaryEnd;
					}
					
					float end = (float)e * completionWidth / yAxisMax;
					if (drawOnlyTrack) {
						final float offset = axisPaint.getStrokeWidth() / 2.0f;
						canvas.clipRect(s - offset, 0, s + offset, height, Region.Op.DIFFERENCE);
					} else {
						// DIFFERENCE cuts the strip from s to end out of the drawable area at full
						// canvas height, so the line leaves a gap there.
						canvas.clipRect(s, 0, end, height, Region.Op.DIFFERENCE);
					}
				}
			}
		}
		
		
		///
		// Begin actual drawing for real
		///
		
		paths.add(linePath);
		
		// Screen y grows downward, so ptymin ends at the highest point of the profile.
		final int tmax = selectedPoints.size();
		float[] ptymax = null;
		float[] ptymin = null;
		
		for (int idx = 0; idx < tmax; idx++) {
			float[] pt1;
			float[] pt2c1;
			float[] pt2c2;
			
			// Each point after the first is joined to the previous one by a cubic curve whose
			// control points come from the two helper calls.
			pt1 = toScreenPoint(selectedPoints.get(idx));
			pt2c1 = toScreenPoint(leftControlPoint(idx, selectedPoints));
			pt2c2 = toScreenPoint(rightControlPoint(idx, selectedPoints));
			
			if (idx == 0) {
				// Copies keep the stored extremes independent of later conversions.
				ptymin = pt1.clone();
				ptymax = pt1.clone();
			} else {
				
				// Only strictly greater or smaller values replace the extremes, so on a tie the
				// earliest point is kept.
				if (pt1[1] > ptymax[1]) {
					ptymax = pt1.clone();
				}
				if (pt1[1] < ptymin[1]) {
					ptymin = pt1.clone();
				}
			}

			
			//Now we know screen coordinate
			if (idx == 0) {
				// The line starts with a flat run from the inset rect's left edge. The fill starts
				// at x 0 on the bottom edge and rises to the first point.
				linePath.moveTo(plotRect.left, pt1[1]);
				linePath.lineTo(pt1[0], pt1[1]);
				fillPath.moveTo(0, plotRect.bottom);
				fillPath.lineTo(0, pt1[1]);
				fillPath.lineTo(pt1[0], pt1[1]);

			} else if (idx == tmax - 1) {
				// The last point extends the line flat to the right edge and drops the fill to the
				// bottom before closing it. With a single point only the first branch runs, so the
				// fill is never closed.
				linePath.cubicTo(pt2c1[0], pt2c1[1], pt2c2[0], pt2c2[1], pt1[0], pt1[1]);
				linePath.lineTo(plotRect.right, pt1[1]);
				fillPath.cubicTo(pt2c1[0], pt2c1[1], pt2c2[0], pt2c2[1], pt1[0], pt1[1]);
				fillPath.lineTo(pt1[0], plotRect.bottom);
				fillPath.close();
			} else {
				linePath.cubicTo(pt2c1[0], pt2c1[1], pt2c2[0], pt2c2[1], pt1[0], pt1[1]);
				fillPath.cubicTo(pt2c1[0], pt2c1[1], pt2c2[0], pt2c2[1], pt1[0], pt1[1]);
			}

		}

		// Draw the graph for real.
		canvas.drawPath(linePath, this.linePaint);
		// Removing the clips here lets the peak marker and label show even inside an active
		// segment.
		canvas.restore();
		
		// Mark the topmost point and label it with its value.
		if (ptymin != null) {
			
			// The screen point is converted back to data and its value truncated to int before the
			// unit text is appended, so 812.7 gives "812" followed by a space and the unit.
			canvas.drawCircle(ptymin[0], ptymin[1], pointRadius, peakPaint);
			final double[] coords = toDataPoint(ptymin);
			String peakLabel = ((int)coords[1]) + " " + context.getString(2131952512);
			final float width = this.labelPaint.measureText(peakLabel);
			
			float px = ptymin[0];
			// The label starts at the point unless it would pass the inset rect's right edge, in
			// which case it ends at the point. Either way it is raised 1.5 point radii above the
			// marker.
			if (px + width < this.plotRect.right) {
				canvas.drawText(peakLabel, px, ptymin[1] - (pointRadius * 1.5f), this.labelPaint);
			} else {
				canvas.drawText(peakLabel, px - width, ptymin[1] - (pointRadius * 1.5f), this.labelPaint);
			}
		}
		
		// Shade the active segments below the line.
		if (!drawOnlyTrack) {
			canvas.save();
			// Intersecting with the closed fill outline limits the full-height rectangles to the
			// area under the curve.
			canvas.clipPath(fillPath, Region.Op.INTERSECT);
			
			final ArrayList<LineSegment> completionRanges = yAxis.getActiveSegments();
			if (completionRanges != null) {
				final float yAxisMax = yAxis.getMaxValue();
				
				final float completionWidth = canvas.getWidth();
				final float height = canvas.getHeight();

				final int srange = completionRanges.size();
				for (int idx = 0; idx < srange; idx++) {
					LineSegment r = completionRanges.get(idx);
					final float s;
					final double e;
					
					if (grayedIntervals) {
						s = (float)r.primaryStart * completionWidth / yAxisMax;
						e = r.primaryEnd;
					} else {
						s = (float)r.secondaryStart * completionWidth / yAxisMax;
						e = r.secondaryEnd;
					}
					
					// Uses the same mapping as the clipping pass, so the shading fills exactly the
					// strips removed from the line.
					float end = (float)e * completionWidth / yAxisMax;
					if (drawOnlyTrack) {
						canvas.drawLine(s, 0, s, height, axisPaint);
					} else {
						canvas.drawRect(s, 0, end, height, rangePaint);
					}
				}
			}
			
			canvas.restore();
		}
		
		// The cursor spans the caller's rect, not the inset one.
		if (draw) {
			// Draw line designating the touch operating
			canvas.drawLine(touchX, plotRect.top, touchX, plotRect.bottom, cursorPaint);
		}
		
		// The marker is skipped when the highlight y is zero or negative. The ring is drawn after
		// the fill so it sits on top.
		if (draw && highlight != null && highlight[1] > 0.0f) {
			canvas.drawCircle(highlight[0], highlight[1], markerRadius, markerFillPaint);
			canvas.drawCircle(highlight[0], highlight[1], markerRadius, markerRingPaint);
		}
		
	}
}

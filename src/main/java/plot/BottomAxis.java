package plot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivatec.dataplot.axis.DashboardAxisCalculator;

import java.util.ArrayList;

import app.chart.layers.DataSeries;
import app.chart.view.AxisScale;
import app.chart.view.LabelFormatter;
import app.prefs2.TimeSource;

/**
 * The x axis under DataPlot's graph. It keeps the visible window (visibleMin to visibleMax, in
 * data units) inside the x range of the bound series, and draws ticks and labels for the chart
 * type: 0 line (the scale's ticks), 1 column (one label per data row), 3 dashboard (date ticks
 * of the chosen time axis).
 */
public class BottomAxis {
	public final RectF bounds = new RectF();
	public final AxisScale scale = new AxisScale();
	public final DashboardAxisCalculator dashboardScale = new DashboardAxisCalculator();
	public final Paint axisLinePaint;
	public final Paint labelPaint;
	public final Paint tickPaint;
	public float padding = 3.0f;
	public LabelFormatter labelFormatter;
	public int chartType;
	public float labelAngle;
	public boolean showLabels = true;
	public boolean showTicks = true;
	public int ticksNumber = 8;
	public DataSeries primaryData;
	public int primaryXColumn;
	public DataSeries secondaryData;
	public int secondaryXColumn;
	/** True while the axis shows the whole data range; zoomTo clears it. */
	public boolean fullRange = true;
	public float visibleMin;
	public float visibleMax;
	/** x of the first data row. */
	public float startValue;

	public BottomAxis(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		padding *= density;

		axisLinePaint = new Paint();
		axisLinePaint.setColor(Color.LTGRAY);
		axisLinePaint.setAntiAlias(true);
		axisLinePaint.setStrokeWidth(density);
		axisLinePaint.setStyle(Paint.Style.STROKE);

		labelPaint = new Paint();
		labelPaint.setColor(Color.LTGRAY);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(18f);

		tickPaint = new Paint();
		tickPaint.setColor(Color.LTGRAY);
		tickPaint.setAntiAlias(true);
		tickPaint.setStrokeWidth(density);
		tickPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Builds the dashboard date ticks ending at the current period: 0 quarters over a year, 1
	 * months over half a year, 2 weeks over a month.
	 */
	public void setTimeAxis(int timeAxis) {
		dashboardScale.calculateAxis(TimeSource.getInstance2().now(), DashboardAxisCalculator.DashboardTimeAxis.values()[timeAxis]);
	}

	/** Ticks the axis shows: the dashboard dates for type 3 (when built), else the scale. */
	private ArrayList<Float> ticks() {
		if (chartType == 3 && !dashboardScale.getAxisValues().isEmpty()) {
			return dashboardScale.getAxisValues();
		}
		return scale.ticks;
	}

	/** The first tick, the left edge of the graph in data units; 0 without ticks. */
	public float getMinX() {
		ArrayList<Float> ticks = ticks();
		return ticks.isEmpty() ? 0.0f : ticks.get(0);
	}

	/** The last tick, the right edge of the graph in data units; 0 without ticks. */
	public float getMaxX() {
		ArrayList<Float> ticks = ticks();
		return ticks.isEmpty() ? 0.0f : ticks.get(ticks.size() - 1);
	}

	/** Smallest x of the bound series (both, when two are bound); 0 with none. */
	public float getDataMinX() {
		if (primaryData != null && secondaryData != null) {
			return Math.min(primaryData.getMinValue(primaryXColumn), secondaryData.getMinValue(secondaryXColumn));
		} else if (primaryData != null) {
			return primaryData.getMinValue(primaryXColumn);
		} else if (secondaryData != null) {
			return secondaryData.getMinValue(secondaryXColumn);
		}
		return 0.0f;
	}

	/** Largest x of the bound series (both, when two are bound); 1 with none. */
	public float getDataMaxX() {
		if (primaryData != null && secondaryData != null) {
			return Math.max(primaryData.getMaxValue(primaryXColumn), secondaryData.getMaxValue(secondaryXColumn));
		} else if (primaryData != null) {
			return primaryData.getMaxValue(primaryXColumn);
		} else if (secondaryData != null) {
			return secondaryData.getMaxValue(secondaryXColumn);
		}
		return 1.0f;
	}

	/**
	 * Shows the stretch between two pixel positions of the axis (0 at its left end). Positions
	 * outside the axis zoom out. The window keeps its width and is moved back inside the data
	 * range where it sticks out on one side; a window that then covers the whole data range
	 * returns to the full range. For a 400 px axis showing 0..100, zoomTo(100, 300) shows 25..75.
	 */
	public void zoomTo(float left, float right) {
		float min = getMinX();
		float perPixel = (getMaxX() - min) / bounds.width();
		float newMin = min + left * perPixel;
		float newMax = min + right * perPixel;
		float dataMin = getDataMinX();
		float dataMax = getDataMaxX();
		float span = newMax - newMin;
		if (newMin < dataMin) {
			newMin = dataMin;
			newMax = dataMin + span;
		} else if (newMax > dataMax) {
			newMax = dataMax;
			newMin = dataMax - span;
		}
		fullRange = newMin <= dataMin && newMax >= dataMax;
		visibleMin = fullRange ? dataMin : newMin;
		visibleMax = fullRange ? dataMax : newMax;
	}

	/**
	 * Draws the axis line along the top of bounds, then a tick and label per tick value. Line and
	 * dashboard ticks are spread evenly over the width, first tick at the left end and last at the
	 * right; line labels are centred on their tick, dashboard labels start at it. Columns get one
	 * slot per data row, tick at the slot's left edge and label at its centre. Labels turn
	 * counter-clockwise by labelAngle and then end at their anchor.
	 */
	public void drawAxis(Canvas canvas) {
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.drawLine(0, 0, bounds.width(), 0, axisLinePaint);
		if (chartType == 0 || chartType == 3) {
			if (primaryData != null || secondaryData != null) {
				ArrayList<Float> ticks = ticks();
				ArrayList<String> dates = chartType == 3 ? dashboardScale.getAxisLables() : null;
				float step = bounds.width() / (ticks.size() - 1.0f);
				for (int index = 0; index < ticks.size(); index++) {
					float x = index * step;
					if (dates == null) {
						drawTick(canvas, x, x, format(ticks.get(index)), true);
					} else {
						// The last date tick has no label.
						drawTick(canvas, x, x, index < dates.size() ? dates.get(index) : null, false);
					}
				}
			}
		} else if (primaryData != null && primaryData.cachedData != null) {
			ArrayList rows = primaryData.cachedData;
			float step = bounds.width() / rows.size();
			for (int index = 0; index < rows.size(); index++) {
				double[] row = (double[]) rows.get(index);
				float x = index * step;
				drawTick(canvas, x, x + step / 2.0f, format((float) row[primaryXColumn]), true);
			}
		}
		canvas.restore();
	}

	private String format(float value) {
		return labelFormatter != null ? labelFormatter.format(value) : Float.toString(value);
	}

	/**
	 * Draws a tick at tickX and the label anchored at labelX: centred on it, or starting at it.
	 */
	private void drawTick(Canvas canvas, float tickX, float labelX, String label, boolean centred) {
		if (showTicks) {
			canvas.drawLine((int) tickX, 0, (int) tickX, ValueAxis.TICK_LENGTH, tickPaint);
		}
		if (!showLabels || label == null) {
			return;
		}
		float width = labelPaint.measureText(label);
		float baseline = labelPaint.getTextSize() + ValueAxis.TICK_LENGTH;
		if (labelAngle == 0.0f) {
			canvas.drawText(label, centred ? labelX - width / 2.0f : labelX, baseline, labelPaint);
		} else {
			canvas.save();
			canvas.translate(labelX, ValueAxis.TICK_LENGTH + labelPaint.getTextSize() / 2.0f);
			canvas.rotate(-labelAngle);
			canvas.drawText(label, -width, -labelPaint.getFontMetrics().top / 2.0f, labelPaint);
			canvas.restore();
		}
	}
}

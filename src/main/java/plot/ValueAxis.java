package plot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.chart.layers.DataSeries;
import app.chart.view.AxisScale;
import app.chart.view.LabelFormatter;

/**
 * A vertical value axis of DataPlot: the bound series column, the tick scale and the paints the
 * plot draws the axis with. The scale comes either from the fixed min and max (autoscale off) or
 * from the visible range of the bound column.
 */
public abstract class ValueAxis {
	/** Length of a tick mark in pixels; DataPlot draws its ticks with the same length. */
	public static final int TICK_LENGTH = 8;

	public final RectF bounds = new RectF();
	public final RectF drawRect = new RectF();
	public final AxisScale scale = new AxisScale();
	public final Paint axisLinePaint;
	public final Paint labelPaint;
	public final Paint tickPaint;
	public float padding = 3.0f;
	public LabelFormatter labelFormatter;
	public DataSeries data;
	public int column;
	public int chartType;
	public boolean showAxis = true;
	public boolean showLabels;
	public boolean showTicks;
	public boolean autoscaleOff;
	public float minValue;
	public float maxValue;
	public int ticksNumber = 8;
	/** Narrowest column the axis takes while it is shown, 48 dp. */
	protected final float minWidth;

	public ValueAxis(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		padding *= density;
		minWidth = 48.0f * density;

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
	 * Recomputes the ticks from the fixed range, or from the bound column's visible range. With
	 * autoscale on and no series the previous ticks stay.
	 */
	public void update() {
		if (autoscaleOff) {
			scale.calculate(minValue, maxValue, ticksNumber, true);
		} else if (data != null) {
			scale.calculate(data.getMinBound(column), data.getMaxBound(column), ticksNumber, true);
		}
	}

	/** The lowest tick, or 0 before any ticks exist. */
	public float getMin() {
		return scale.ticks.isEmpty() ? 0.0f : scale.ticks.get(0);
	}

	/** The highest tick, or 0 before any ticks exist. */
	public float getMax() {
		return scale.ticks.isEmpty() ? 0.0f : scale.ticks.get(scale.ticks.size() - 1);
	}

	/**
	 * Width of the axis column: tick, two paddings and the widest label, at least minWidth. An
	 * axis without labels takes tick and paddings (raised to minWidth); a hidden axis only the
	 * padding. Event selector charts (type 2) draw no labels, so they keep minWidth.
	 */
	public float getAxisWidth() {
		float width = TICK_LENGTH + 2 * padding;
		if (showLabels) {
			if (chartType == 2) {
				width = minWidth;
			} else {
				float widest = 0.0f;
				for (Float tick : scale.ticks) {
					String label = labelFormatter != null ? labelFormatter.format(tick) : Float.toString(tick);
					widest = Math.max(widest, labelPaint.measureText(label));
				}
				width += widest;
			}
		}
		if (width < minWidth) {
			width = minWidth;
		}
		if (!showAxis) {
			width = padding;
		}
		return width;
	}
}

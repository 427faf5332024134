/*
 * Holds the plot area's state for DataPlot; the constructor sets up only the paints and leaves the
 * series, axes, intervals and goal lines null. Series 1 paints share TitleBar's left text colour
 * and series 2 paints its right, so each line matches its title button.
 */
package plot;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivatec.dataplot.axis.GoalLine;
import com.mivatec.dataplot.axis.Interval;

import java.util.ArrayList;

import app.chart.layers.DataSeries;
import app.chart.view.LabelFormatter;

/**
 * The plot area of DataPlot: the bound series and columns, the axes they are scaled by, the
 * interval bands and goal lines, and the paints DataPlot draws them with.
 */
public class GraphArea {
	public final RectF bounds = new RectF();
	public final RectF plotRect = new RectF();
	public final RectF intervalRect = new RectF();
	public int chartType;
	public boolean showGrid = true;
	/** Axis whose grid is drawn: 1 left, 2 right. */
	public int activeAxis = 1;
	public DataSeries primaryData;
	public int primaryXColumn;
	public int primaryYColumn;
	public DataSeries secondaryData;
	public int secondaryXColumn;
	public int secondaryYColumn;
	public ValueAxis leftAxis;
	public ValueAxis rightAxis;
	public BottomAxis bottomAxis;
	public ArrayList<Interval> intervals;
	public ArrayList<GoalLine> lines;
	public LabelFormatter labelFormatter;
	public final Paint series1LinePaint = new Paint();
	public final Paint series2LinePaint = new Paint();
	public final Paint series1FillPaint = new Paint();
	public final Paint series2FillPaint = new Paint();
	public final Paint shadowPaint = new Paint();
	public final Paint gridPaint = new Paint();
	public final Paint labelPaint = new Paint();
	public final Paint linePaint = new Paint();
	public final Paint intervalPaint = new Paint();

	public GraphArea(Context context) {
		series1LinePaint.setAntiAlias(true);
		series1LinePaint.setColor(Color.argb(255, 255, 71, 13));
		// Stroke widths here are raw pixels, 3 wide, and are not scaled by screen density the way
		// BottomAxis scales its strokes.
		series1LinePaint.setStrokeWidth(3);
		series1LinePaint.setStyle(Paint.Style.STROKE);
		series2LinePaint.setAntiAlias(true);
		series2LinePaint.setColor(Color.argb(255, 74, 126, 187));
		series2LinePaint.setStrokeWidth(3);
		series2LinePaint.setStyle(Paint.Style.STROKE);
		// The fills are the line colours at alpha 100, so the area under a line stays see-through.
		series1FillPaint.setAntiAlias(true);
		series1FillPaint.setColor(Color.argb(100, 255, 71, 13));
		series1FillPaint.setStyle(Paint.Style.FILL);
		series2FillPaint.setAntiAlias(true);
		series2FillPaint.setColor(Color.argb(100, 74, 126, 187));
		series2FillPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(Color.argb(200, 0, 0, 0));
		shadowPaint.setStrokeWidth(3);
		shadowPaint.setStyle(Paint.Style.STROKE);
		// The shadow is a black stroke at alpha 200 blurred by an 18 px NORMAL mask, so it draws
		// as a soft halo around whatever path it strokes.
		shadowPaint.setMaskFilter(new BlurMaskFilter(18, BlurMaskFilter.Blur.NORMAL));
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setAntiAlias(true);
		// The grid paint keeps the default FILL style, which drawLine does not use, so width 1
		// gives one-pixel lines.
		gridPaint.setStrokeWidth(1);
		labelPaint.setColor(Color.LTGRAY);
		labelPaint.setAntiAlias(true);
		// Label size 18 px matches BottomAxis's label paint and, like it, is not scaled by
		// density.
		labelPaint.setTextSize(18f);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3);
		linePaint.setStyle(Paint.Style.STROKE);
		// No colour is set, so the interval fill keeps Paint's default opaque black here.
		intervalPaint.setStyle(Paint.Style.FILL);
	}
}

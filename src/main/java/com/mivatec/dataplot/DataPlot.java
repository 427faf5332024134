/*
 * Draws an interactive chart as a single Android view. The chart has a title bar with three
 * buttons, left and right value axes, a bottom axis, a graph area and a zoom shading overlay, each
 * held as a helper object created in init and also gathered into a PlotLayout. Settings arrive
 * from XML attributes or setters as public fields, and applySettings copies them into the helpers'
 * flags and paints. setPrimaryData binds a series to every helper, and updateAxes commits pending
 * rows and recomputes the bottom scale. onDraw recomputes every region's bounds on each frame,
 * then paints the graph, title, axes and zoom shading in that order, while the gesture callbacks
 * pan, zoom and select through the same helper fields.
 */
package com.mivatec.dataplot;

import com.mivatec.R;
import app.util.StringUtils2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;

import layout.PlotLayout;
import app.chart.view.AxisScale;
import plot.BottomAxis;
import plot.GraphArea;
import com.mivatec.dataplot.axis.Interval;
import app.chart.view.LabelFormatter;
import plot.LeftAxis;
import com.mivatec.dataplot.axis.GoalLine;
import plot.RightAxis;
import plot.TitleBar;
import plot.ValueAxis;
import plot.ZoomOverlay;
import app.chart.layers.DataSeries;
import app.chart.layers.TripleSeries;
import com.mivatec.dataplot.touch.ITouchCallback;

/**
 * Acts as its own listener for both gesture detectors, so every gesture callback below runs on
 * this view and changes the shared helper objects directly. Most public fields are staging values:
 * changing them through the plain setters has no visible effect until applySettings copies them
 * into the helpers.
 */
public class DataPlot extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener  {
	public boolean rightAxisShowLabels;
	public LabelFormatter rightAxisLabelFormatter;
	public boolean rightAxisShowTicks;
	/**
	 * When true, onDraw builds the right scale from rightAxisMinValue and rightAxisMaxValue
	 * instead of the bound column's data bounds.
	 */
	public boolean rightAxisAutoscaleOff;
	public float rightAxisMinValue;
	public float rightAxisMaxValue;
	public int rightAxisTicksNumber;
	/**
	 * Nullable on purpose: applySettings copies this and the next two fields unchanged into the
	 * right axis scale, so null reaches the AxisScale as is.
	 */
	public Float rightAxisMaximumScale;
	public Float rightAxisMinimumScale;
	public Float rightAxisMinimumDeltaScale;
	/**
	 * Angle in degrees; onDraw converts it with value / 180 · π when sizing the bottom axis.
	 */
	public int bottomAxisLabelAngle;
	public boolean bottomAxisShowLabels;
	public boolean bottomAxisShowTicks;
	public boolean graphShowGrid;
	public int series1LineColor;
	public int series2LineColor;
	public int series1FillColor;
	public int series2FillColor;
	public int graphShadowColor;
	public int graphGridColor;
	public int graphLabelColor;
	public float graphGridLineWidth;
	public Context context;
	public float graphSeriesLineWidth;
	/**
	 * Display density from the resources. The int-taking width and font setters multiply by it, so
	 * setGlobal_AxisLineWidth(2) on a density of 3 stores 6 pixels.
	 */
	public float density;
	public float graphShadowLineWidth;
	/**
	 * Holds the same helper instances as the fields below; onDraw writes the bounds through this
	 * object and reads them back through the fields.
	 */
	public PlotLayout layout;
	public boolean titleShow;
	/**
	 * Assigned by setPrimaryData and by the edit-mode preview. setLeftAxisLabelFormatter checks it
	 * to choose which formatter the left axis gets.
	 */
	public DataSeries primaryData;
	/**
	 * Within this class, only the edit-mode preview branch of applySettings assigns it;
	 * setRightAxisLabelFormatter checks it the same way the left variant checks primaryData.
	 */
	public DataSeries secondaryData;
	public boolean titleShowLeftAxisTitle;
	public int backgroundColor;
	public boolean titleShowRightAxisTitle;
	public String titleString;
	public float fontSizeLabels;
	public String titleBaseString;
	public float fontSizeTitle;
	public int buttonBackgroundColor;
	public float axisLineWidth;
	public int buttonFocusFrameColor;
	public int axisLineColor;
	public float buttonFocusFrameWidth;
	public float gridLineWidth;
	public float buttonBarHeight;
	public int gridLineColor;
	public float dividerWidth;
	public float tickLineWidth;
	public int dividerColor;
	public int tickLineColor;
	public LeftAxis leftAxisView;
	public boolean leftAxisShow;
	public RightAxis rightAxisView;
	public boolean leftAxisShowLabels;
	public BottomAxis bottomAxisView;
	public boolean leftAxisShowTicks;
	public TitleBar titleView;
	public boolean leftAxisAutoscaleOff;
	public GraphArea graphView;
	public float leftAxisMinValue;
	public ZoomOverlay zoomView;
	public float leftAxisMaxValue;
	public int leftAxisTicksNumber;
	public Float leftAxisMaximumScale;
	public Float leftAxisMinimumScale;
	public GestureDetector gestureDetector;
	public Float leftAxisMinimumDeltaScale;
	public ScaleGestureDetector scaleGestureDetector;
	public boolean rightAxisShow;
	public LabelFormatter leftAxisLabelFormatter;
	/**
	 * Passed to the bottom axis through setTimeAxis in applySettings and in setDashboardTimeAxis.
	 */
	public int dashboardTimeAxis = 2;
	/**
	 * XML accepts 0, 1 or 2. In onDraw, 0 (and 3) draw series against the axes, 1 draws value
	 * labels from the primary series, and 2 hides the axes and the button titles.
	 */
	public int graphChartType = 0;
	public boolean titleShowButtons = true;
	/**
	 * Set by onScale: 1 while the fingers spread apart, 2 while they pinch together. It stays 0
	 * only until the first onScale, and onScaleEnd treats 0 like 2.
	 */
	public int zoomMode = 0;
	/**
	 * 1 between onScaleBegin and onScaleEnd and 0 otherwise; the zoom overlay shades only while it
	 * is 1.
	 */
	public int zoomState = 0;
	/**
	 * Handed to the zoom overlay by reference, so onScale's edits to left and right are what
	 * onDraw shades; onDraw sets its top and bottom.
	 */
	public final RectF zoomRect = new RectF();

	/**
	 * For creation from code. Passes a null attribute set to init, so the XML-driven branches only
	 * see what the styled-attribute lookup returns for that case.
	 */
	public DataPlot(FragmentActivity activity) {
		super(activity);
		init(activity, null);
	}

	/**
	 * Binds one series to the left axis, the bottom axis, the graph and the title. column is the y
	 * column for the left axis, graph and title, and x is always column 0. The block locks on the
	 * series object itself, so callers that also lock it never see the helpers half rewired. The
	 * left axis also gets the stored leftAxisLabelFormatter, which can be null. The graph learns
	 * its left and bottom axes here, which the onDraw series and grid code require. It neither
	 * recomputes scales nor redraws, so callers follow with updateAxes and invalidate.
	 */
	public final void setPrimaryData(DataSeries data, int column) {
		synchronized (data) {
			LeftAxis leftAxis = this.leftAxisView;
			leftAxis.labelFormatter = leftAxisLabelFormatter;
			primaryData = data;
			leftAxis.data = data;
			leftAxis.column = column;
			BottomAxis bottomAxis = this.bottomAxisView;
			bottomAxis.primaryData = data;
			bottomAxis.primaryXColumn = 0;
			GraphArea graph = this.graphView;
			graph.primaryData = data;
			graph.primaryXColumn = 0;
			graph.primaryYColumn = column;
			TitleBar title = this.titleView;
			title.primaryData = data;
			title.primaryColumn = column;
			graph.leftAxis = leftAxis;
			graph.bottomAxis = bottomAxis;
		}
	}

	/**
	 * Copies the staged public fields into the helpers' paints and flags. init calls it once, and
	 * callers must call it again after using the plain setters. All four helpers receive the same
	 * chart type, so the chart type branches in onDraw agree across regions. In the layout editor
	 * it also builds and binds preview data.
	 */
	public final void applySettings() {
		GraphArea graph = this.graphView;
		graph.chartType = graphChartType;
		graph.showGrid = graphShowGrid;
		graph.series1LinePaint.setColor(series1LineColor);
		graphView.series2LinePaint.setColor(series2LineColor);
		graphView.series1FillPaint.setColor(series1FillColor);
		graphView.series2FillPaint.setColor(series2FillColor);
		graphView.shadowPaint.setColor(graphShadowColor);
		graphView.gridPaint.setColor(graphGridColor);
		graphView.labelPaint.setColor(graphLabelColor);
		graphView.labelPaint.setTextSize(fontSizeLabels);
		graphView.gridPaint.setStrokeWidth(graphGridLineWidth);
		graph.series1LinePaint.setStrokeWidth(graphSeriesLineWidth);
		graph.series2LinePaint.setStrokeWidth(graphSeriesLineWidth);
		// Goal lines are drawn with linePaint, so they share the series line width.
		graph.linePaint.setStrokeWidth(graphSeriesLineWidth);
		graphView.shadowPaint.setStrokeWidth(graphShadowLineWidth);

		LeftAxis leftAxis = this.leftAxisView;
		leftAxis.chartType = graphChartType;
		leftAxis.labelPaint.setColor(graphLabelColor);
		leftAxis.showAxis = leftAxisShow;
		leftAxis.showLabels = leftAxisShowLabels;
		leftAxis.showTicks = leftAxisShowTicks;
		leftAxis.labelPaint.setTextSize(fontSizeLabels);
		leftAxis.axisLinePaint.setStrokeWidth(axisLineWidth);
		leftAxis.axisLinePaint.setColor(axisLineColor);
		leftAxis.tickPaint.setStrokeWidth(tickLineWidth);
		leftAxis.tickPaint.setColor(tickLineColor);
		// The left axis onDraw branch reads autoscaleOff and the fixed min and max on every frame,
		// so new values apply on the next draw after this copy.
		leftAxis.autoscaleOff = leftAxisAutoscaleOff;
		leftAxis.minValue = leftAxisMinValue;
		leftAxis.maxValue = leftAxisMaxValue;
		leftAxis.ticksNumber = leftAxisTicksNumber;
		AxisScale leftScale = leftAxis.scale;
		// Null values are copied unchanged into the scale object.
		leftScale.minimumScale = leftAxisMinimumScale;
		leftScale.maximumScale = leftAxisMaximumScale;
		leftScale.minimumDeltaScale = leftAxisMinimumDeltaScale;

		RightAxis rightAxis = this.rightAxisView;
		rightAxis.chartType = graphChartType;
		rightAxis.labelPaint.setColor(graphLabelColor);
		rightAxis.showAxis = rightAxisShow;
		rightAxis.showLabels = rightAxisShowLabels;
		rightAxis.showTicks = rightAxisShowTicks;
		rightAxis.labelPaint.setTextSize(fontSizeLabels);
		rightAxis.axisLinePaint.setStrokeWidth(axisLineWidth);
		rightAxis.axisLinePaint.setColor(axisLineColor);
		rightAxis.tickPaint.setStrokeWidth(tickLineWidth);
		rightAxis.tickPaint.setColor(tickLineColor);
		rightAxis.autoscaleOff = rightAxisAutoscaleOff;
		rightAxis.minValue = rightAxisMinValue;
		rightAxis.maxValue = rightAxisMaxValue;
		rightAxis.ticksNumber = rightAxisTicksNumber;
		AxisScale rightScale = rightAxis.scale;
		rightScale.minimumScale = rightAxisMinimumScale;
		rightScale.maximumScale = rightAxisMaximumScale;
		rightScale.minimumDeltaScale = rightAxisMinimumDeltaScale;

		BottomAxis bottomAxis = this.bottomAxisView;
		bottomAxis.chartType = graphChartType;
		bottomAxis.labelPaint.setColor(graphLabelColor);
		bottomAxis.labelAngle = bottomAxisLabelAngle;
		bottomAxis.showLabels = bottomAxisShowLabels;
		bottomAxis.showTicks = bottomAxisShowTicks;
		bottomAxis.labelPaint.setTextSize(fontSizeLabels);
		bottomAxis.axisLinePaint.setStrokeWidth(axisLineWidth);
		bottomAxis.axisLinePaint.setColor(axisLineColor);
		bottomAxis.tickPaint.setStrokeWidth(tickLineWidth);
		bottomAxis.tickPaint.setColor(tickLineColor);
		// Sets the bottom axis time mode from the staged value, which defaults to 2.
		bottomAxis.setTimeAxis(dashboardTimeAxis);

		TitleBar title = this.titleView;
		title.chartType = graphChartType;
		title.leftTextPaint.setTextSize(fontSizeLabels);
		title.rightTextPaint.setTextSize(fontSizeLabels);
		title.titlePaint.setTextSize(fontSizeTitle);
		title.series1BarPaint.setColor(series1LineColor);
		title.series2BarPaint.setColor(series2LineColor);
		title.titlePaint.setColor(graphLabelColor);
		title.rightTextPaint.setColor(graphLabelColor);
		title.leftTextPaint.setColor(graphLabelColor);
		title.showTitle = titleShow;
		title.showButtons = titleShowButtons;
		title.titleString = titleString;
		title.baseString = titleBaseString;
		// The title's labels flag follows the same titleShow value as the title text.
		title.showLabels = titleShow;
		title.showLeftAxisTitle = titleShowLeftAxisTitle;
		title.showRightAxisTitle = titleShowRightAxisTitle;
		title.buttonBackgroundPaint.setColor(buttonBackgroundColor);
		title.focusFramePaint.setColor(buttonFocusFrameColor);
		title.focusFramePaint.setStrokeWidth(buttonFocusFrameWidth);
		title.dividerPaint.setColor(dividerColor);
		title.dividerPaint.setStrokeWidth(dividerWidth);
		title.buttonBarHeight = buttonBarHeight;

		// In the layout editor, the preview is filled with 400 rows. Column 0 holds the index,
		// column 1 holds 10·sin + 10 and column 2 holds 10·cos + 10, so row 90 is {90, 20, 10}.
		// Column 2 is also bound as the secondary series. Other chart types get the same rows
		// when no series is bound yet, since the bindings below need one.
		if (isInEditMode()) {
			//sample sine/cosine data for the layout editor preview
			if (graphChartType == 0 || primaryData == null) {
				// Overwrites any bound series only for chart type 0. For other types the existing
				// series is kept when there is one, so the bindings below still have data.
				primaryData = new TripleSeries(context);
				for (int index = 0; index < 400; index++) {
					double[] row = new double[3];
					row[0] = index;
					// The loop index is used directly as degrees, so 400 rows cover just over one
					// full sine and cosine period.
					double degrees = row[0] * 1.0;
					row[1] = Math.sin(Math.toRadians(degrees)) * 10.0 + 10.0;
					row[2] = Math.cos(Math.toRadians(degrees)) * 10.0 + 10.0;
					// Rows go to the pending buffer; updateAxes below commits them before anything
					// is measured.
					primaryData.addPendingData(row);
				}
			}
			// Binds column 1 (the sine curve) to the left side through the normal path.
			setPrimaryData(primaryData, 1);
			DataSeries data = primaryData;
			// Repeats the setPrimaryData wiring for the secondary side, using the same series with
			// column 2 as its y. Setting graph.rightAxis also moves onDraw onto the branch that
			// draws both series.
			synchronized (data) {
				RightAxis previewRightAxis = this.rightAxisView;
				previewRightAxis.labelFormatter = rightAxisLabelFormatter;
				secondaryData = data;
				previewRightAxis.data = data;
				previewRightAxis.column = 2;
				BottomAxis previewBottomAxis = this.bottomAxisView;
				previewBottomAxis.secondaryData = data;
				previewBottomAxis.secondaryXColumn = 0;
				GraphArea previewGraph = this.graphView;
				previewGraph.secondaryData = data;
				previewGraph.secondaryXColumn = 0;
				previewGraph.secondaryYColumn = 2;
				TitleBar previewTitle = this.titleView;
				previewTitle.secondaryData = data;
				previewTitle.secondaryColumn = 2;
				previewGraph.rightAxis = previewRightAxis;
				previewGraph.bottomAxis = previewBottomAxis;
			}
			// Must run after both series are bound. While primaryData or secondaryData is null,
			// the left and right setters substitute TenfoldLabelFormatter instead of the one
			// passed.
			setBottomAxisLabelFormatter(new IntegerLabelFormatter());
			setLeftAxisLabelFormatter(new IntegerLabelFormatter());
			setRightAxisLabelFormatter(new IntegerLabelFormatter());
			// Commits the pending preview rows and computes the bottom scale so the preview has
			// ticks on its first draw.
			updateAxes();
			invalidate();
		}
	}

	/**
	 * Creates the gesture detectors and helpers before reading attributes, because applySettings
	 * at the end writes into those helpers. Only attributes actually present are visited, so the
	 * default arguments to the getters apply only to present values. An absent attribute leaves
	 * its field at the Java default (false, 0, null), except fields with initializers such as
	 * titleShowButtons = true and dashboardTimeAxis = 2. A missing background colour therefore
	 * leaves the view transparent.
	 */
	public final void init(Context context, AttributeSet attrs) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		gestureDetector = new GestureDetector(context, this);
		// Long press must stay enabled, or onLongPress, which refreshes axes and releases title
		// buttons, would never fire.
		gestureDetector.setIsLongpressEnabled(true);
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		leftAxisView = new LeftAxis(context);
		rightAxisView = new RightAxis(context);
		bottomAxisView = new BottomAxis(context);
		titleView = new TitleBar(context);
		graphView = new GraphArea(context);
		zoomView = new ZoomOverlay(context);
		// The layout object receives the helpers that were just created, so both paths reach the
		// same instances.
		layout = new PlotLayout(titleView, bottomAxisView, leftAxisView, rightAxisView, graphView, zoomView);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DataPlot, 0, 0);
		int indexCount = array.getIndexCount();
		for (int position = 0; position < indexCount; position++) {
			int index = array.getIndex(position);
			if (index == R.styleable.DataPlot_dp_global_backgroundcolor) {
				backgroundColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_dp_global_fontsizelabel) {
				// Dimension attributes are read as whole pixels here, while the int setters
				// further down scale by density instead.
				fontSizeLabels = array.getDimensionPixelSize(index, 10);
			} else if (index == R.styleable.DataPlot_dp_global_fontsizetitle) {
				fontSizeTitle = array.getDimensionPixelSize(index, 10);
			} else if (index == R.styleable.DataPlot_dp_global_axislinewidth) {
				axisLineWidth = array.getDimensionPixelSize(index, 1);
			} else if (index == R.styleable.DataPlot_dp_global_axislinecolor) {
				axisLineColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_dp_global_gridlinewidth) {
				gridLineWidth = array.getDimensionPixelSize(index, 1);
			} else if (index == R.styleable.DataPlot_dp_global_gridlinecolor) {
				gridLineColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_dp_global_ticklinewidth) {
				tickLineWidth = array.getDimensionPixelSize(index, 1);
			} else if (index == R.styleable.DataPlot_dp_global_ticklinecolor) {
				tickLineColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_dp_global_onclickaxis) {
				array.getBoolean(index, false);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_show) {
				leftAxisShow = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_showlabels) {
				leftAxisShowLabels = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_showticks) {
				leftAxisShowTicks = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_sautoscale) {
				leftAxisAutoscaleOff = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_minvalue) {
				leftAxisMinValue = array.getFloat(index, 0.0F);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_maxvalue) {
				leftAxisMaxValue = array.getFloat(index, 1.0F);
			} else if (index == R.styleable.DataPlot_dp_leftaxis_ticksnumber) {
				leftAxisTicksNumber = array.getInteger(index, 8);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_show) {
				rightAxisShow = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_showlabels) {
				rightAxisShowLabels = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_showticks) {
				rightAxisShowTicks = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_sautoscale) {
				rightAxisAutoscaleOff = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_minvalue) {
				rightAxisMinValue = array.getFloat(index, 0.0F);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_maxvalue) {
				rightAxisMaxValue = array.getFloat(index, 1.0F);
			} else if (index == R.styleable.DataPlot_dp_rightaxis_ticksnumber) {
				rightAxisTicksNumber = array.getInteger(index, 8);
			} else if (index == R.styleable.DataPlot_dp_bottomaxis_label_angle) {
				bottomAxisLabelAngle = array.getInteger(index, 0);
			} else if (index == R.styleable.DataPlot_dp_bottomaxis_showlabels) {
				bottomAxisShowLabels = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_bottomaxis_showticks) {
				bottomAxisShowTicks = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_graph_charttype) {
				// Values other than 0, 1 and 2 are ignored, so the field keeps its previous value,
				// which is 0 on first load. An XML value of 3 gives chart type 0.
				int chartType = array.getInt(index, 1);
				if (chartType == 0) {
					graphChartType = 0;
				} else if (chartType == 1) {
					graphChartType = 1;
				} else if (chartType == 2) {
					graphChartType = 2;
				}
			} else if (index == R.styleable.DataPlot_dp_graph_showgrid) {
				graphShowGrid = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_graph_series1linecolor) {
				series1LineColor = array.getColor(index, Color.RED);
			} else if (index == R.styleable.DataPlot_dp_graph_series2linecolor) {
				series2LineColor = array.getColor(index, Color.BLUE);
			} else if (index == R.styleable.DataPlot_dp_graph_series1fillcolor) {
				series1FillColor = array.getColor(index, Color.LTGRAY);
			} else if (index == R.styleable.DataPlot_dp_graph_series2fillcolor) {
				series2FillColor = array.getColor(index, Color.LTGRAY);
			} else if (index == R.styleable.DataPlot_dp_graph_shadowcolor) {
				graphShadowColor = array.getColor(index, Color.DKGRAY);
			} else if (index == R.styleable.DataPlot_dp_graph_gridcolor) {
				graphGridColor = array.getColor(index, Color.LTGRAY);
			} else if (index == R.styleable.DataPlot_dp_graph_labelcolor) {
				graphLabelColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_dp_graph_showshadow) {
				array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_graph_gridlinewidth) {
				graphGridLineWidth = array.getDimensionPixelSize(index, 1);
			} else if (index == R.styleable.DataPlot_dp_graph_serieslinewidth) {
				graphSeriesLineWidth = array.getDimensionPixelSize(index, 3);
			} else if (index == R.styleable.DataPlot_dp_graph_shadowlinewidth) {
				graphShadowLineWidth = array.getDimensionPixelSize(index, 3);
			} else if (index == R.styleable.DataPlot_dp_title_show) {
				titleShow = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_title_showbuttons) {
				titleShowButtons = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_title_showleftaxistitle) {
				titleShowLeftAxisTitle = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_title_showrightaxistitle) {
				titleShowRightAxisTitle = array.getBoolean(index, true);
			} else if (index == R.styleable.DataPlot_dp_title_titlestring) {
				String string = array.getString(index);
				// A present attribute that resolves to no string leaves the field unchanged rather
				// than clearing it to null.
				if (string != null) {
					titleString = string;
				}
			} else if (index == R.styleable.DataPlot_dp_title_basestring) {
				String string = array.getString(index);
				if (string != null) {
					titleBaseString = string;
				}
			} else if (index == R.styleable.DataPlot_db_title_buttonbackgoundcolor) {
				buttonBackgroundColor = array.getColor(index, Color.LTGRAY);
			} else if (index == R.styleable.DataPlot_db_title_buttonfocusframecolor) {
				buttonFocusFrameColor = array.getColor(index, Color.WHITE);
			} else if (index == R.styleable.DataPlot_db_title_buttonfocusframewidth) {
				buttonFocusFrameWidth = array.getDimensionPixelSize(index, 3);
			} else if (index == R.styleable.DataPlot_db_title_buttondividercolor) {
				dividerColor = array.getColor(index, Color.LTGRAY);
			} else if (index == R.styleable.DataPlot_db_title_buttondividerwidth) {
				dividerWidth = array.getDimensionPixelSize(index, 3);
			} else if (index == R.styleable.DataPlot_db_title_buttonbarheight) {
				buttonBarHeight = array.getDimensionPixelSize(index, 8);
			}
		}
		// The TypedArray is released before applySettings and is not touched afterwards.
		array.recycle();
		applySettings();
	}

	/**
	 * Commits pending rows on both series, has the left and right axes update themselves, then
	 * recomputes the bottom scale. The bottom scale is only recomputed for bottom chart type 0, in
	 * three cases: primary only, secondary only, or both. With fullRange the span is the data's x
	 * range; otherwise it is the current visible window from panning or zooming. startValue is
	 * taken from the first x value of the deciding series. With no series bound, only the commits
	 * and the side axes run.
	 */
	public final void updateAxes() {
		DataSeries primary = primaryData;
		if (primary != null) {
			primary.commitPending();
		}
		DataSeries secondary = this.secondaryData;
		if (secondary != null) {
			secondary.commitPending();
		}
		leftAxisView.update();
		rightAxisView.update();
		BottomAxis bottomAxis = this.bottomAxisView;
		DataSeries axisPrimary = bottomAxis.primaryData;
		AxisScale scale = bottomAxis.scale;
		if (axisPrimary != null && bottomAxis.secondaryData == null) {
			if (bottomAxis.chartType == 0) {
				boolean fullRange = bottomAxis.fullRange;
				if (fullRange) {
					scale.calculate(axisPrimary.getMinValue(bottomAxis.primaryXColumn), bottomAxis.primaryData.getMaxValue(bottomAxis.primaryXColumn), bottomAxis.ticksNumber, bottomAxis.fullRange);
				} else {
					scale.calculate(bottomAxis.visibleMin, bottomAxis.visibleMax, bottomAxis.ticksNumber, fullRange);
				}
				bottomAxis.startValue = bottomAxis.primaryData.getFirstValue(bottomAxis.primaryXColumn);
			}
		} else {
			// Only the secondary series is bound here; the early return keeps it from reaching the
			// combined case below.
			if (axisPrimary == null) {
				DataSeries axisSecondary = bottomAxis.secondaryData;
				if (axisSecondary != null) {
					if (bottomAxis.chartType == 0) {
						boolean fullRange = bottomAxis.fullRange;
						if (fullRange) {
							scale.calculate(axisSecondary.getMinValue(bottomAxis.secondaryXColumn), bottomAxis.secondaryData.getMaxValue(bottomAxis.secondaryXColumn), bottomAxis.ticksNumber, bottomAxis.fullRange);
						} else {
							scale.calculate(bottomAxis.visibleMin, bottomAxis.visibleMax, bottomAxis.ticksNumber, fullRange);
						}
						bottomAxis.startValue = bottomAxis.secondaryData.getFirstValue(bottomAxis.secondaryXColumn);
					}
					return;
				}
			}
			// Both series are bound, and the scale must span the union of their x ranges.
			if (axisPrimary != null && bottomAxis.secondaryData != null && bottomAxis.chartType == 0) {
				boolean fullRange = bottomAxis.fullRange;
				if (fullRange) {
					//x range covering both data series
					float primaryMin = axisPrimary.getMinValue(bottomAxis.primaryXColumn);
					// The smaller of the two minima. With primary x from 0 to 399 and secondary x
					// from 10 to 500, min is 0 and the next call passes 500 as the max.
					float min = primaryMin > bottomAxis.secondaryData.getMinValue(bottomAxis.secondaryXColumn) ? bottomAxis.secondaryData.getMinValue(bottomAxis.secondaryXColumn) : primaryMin;
					float primaryMax = bottomAxis.primaryData.getMaxValue(bottomAxis.primaryXColumn);
					scale.calculate(min, primaryMax < bottomAxis.secondaryData.getMaxValue(bottomAxis.secondaryXColumn) ? bottomAxis.secondaryData.getMaxValue(bottomAxis.secondaryXColumn) : primaryMax, bottomAxis.ticksNumber, bottomAxis.fullRange);
				} else {
					scale.calculate(bottomAxis.visibleMin, bottomAxis.visibleMax, bottomAxis.ticksNumber, fullRange);
				}
				// In the combined case, startValue comes from the primary series even when the
				// secondary series starts earlier.
				bottomAxis.startValue = bottomAxis.primaryData.getFirstValue(bottomAxis.primaryXColumn);
			}
		}
	}

	/**
	 * Marks whichever title button the finger landed in as pressed so onDraw shows its focus
	 * frame. The button rectangles are the ones computed by the last onDraw. Returning true for
	 * every touch claims the gesture, so the detector keeps delivering scroll, tap and long-press
	 * events.
	 */
	@Override
	public final boolean onDown(MotionEvent event) {
		PointF point = new PointF();
		point.x = event.getX();
		point.y = event.getY();
		if (titleView.leftButtonRect.contains(point.x, point.y)) {
			titleView.leftButtonPressed = true;
			invalidate();
		} else if (titleView.centerButtonRect.contains(point.x, point.y)) {
			titleView.centerButtonPressed = true;
			invalidate();
		} else if (titleView.rightButtonRect.contains(point.x, point.y)) {
			titleView.rightButtonPressed = true;
			invalidate();
		}
		return true;
	}

	/**
	 * Each frame first derives all region bounds from the canvas size and current text sizes, then
	 * draws each region inside its own save and restore. The graph is clipped to its area and
	 * translated to it. The title and both side axes are translated to their areas, and the zoom
	 * shading is clipped to its area. Because button rectangles and axis bounds are written here,
	 * hit testing in the touch callbacks is only accurate after at least one draw.
	 */
	@Override
	public final void onDraw(Canvas canvas) {
		// Clearing to transparent first means a background colour of 0 leaves the view see-through
		// instead of keeping old pixels.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawColor(backgroundColor);

		//layout of the components
		PlotLayout plotLayout = this.layout;
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		TitleBar layoutTitle = plotLayout.titleBar;
		RectF titleBounds = layoutTitle.bounds;
		titleBounds.left = 0.0F;
		titleBounds.right = width;
		titleBounds.top = 0.0F;
		LeftAxis layoutLeft = plotLayout.leftAxis;
		float leftLabelHeight = layoutLeft.labelPaint.getTextSize() + layoutLeft.padding;
		RightAxis layoutRight = plotLayout.rightAxis;
		// The title band reserves an extra label height, taken as the larger of the two side axes'
		// text size plus padding.
		float labelHeight = Math.max(leftLabelHeight, layoutRight.labelPaint.getTextSize() + layoutRight.padding);
		titleBounds.bottom = layoutTitle.getTitleHeight() + labelHeight;
		BottomAxis layoutBottom = plotLayout.bottomAxis;
		// The bottom axis stops where the right axis begins; its left edge is set further down
		// once the left width is known.
		layoutBottom.bounds.right = width - layoutRight.getAxisWidth();
		RectF bottomBounds = layoutBottom.bounds;
		bottomBounds.bottom = height;
		float angle = layoutBottom.labelAngle;
		AxisScale bottomScale = layoutBottom.scale;
		float bottomPadding = layoutBottom.padding;
		float bottomHeight;
		// Horizontal labels need text size + 8 + 2·padding; with text 20 and padding 4 that is 36.
		// Angled labels need sin(a)·widest label + cos(a)·text size + 8 + 2·padding. At 90° with a
		// widest label of 60 and padding 4, that gives 76.
		if (angle == 0.0F) {
			bottomHeight = bottomPadding * 2.0F + (layoutBottom.labelPaint.getTextSize() + 8);
		} else if (layoutBottom.chartType == 1) {
			DataSeries bottomData = layoutBottom.primaryData;
			if (bottomData != null) {
				ArrayList rows = bottomData.cachedData;
				if (rows != null) {
					int size = rows.size();
					float maxLabelWidth = 0.0F;
					for (int index = 0; index < size; index++) {
						double[] row = (double[]) rows.get(index);
						LabelFormatter formatter = layoutBottom.labelFormatter;
						float labelWidth;
						if (formatter != null) {
							labelWidth = layoutBottom.labelPaint.measureText(formatter.format((float) row[0]));
						} else {
							labelWidth = layoutBottom.labelPaint.measureText(Float.toString((float) row[0]));
						}
						if (labelWidth > maxLabelWidth) {
							maxLabelWidth = labelWidth;
						}
					}
					double textSize = layoutBottom.labelPaint.getTextSize();
					double textHeight = Math.cos(layoutBottom.labelAngle / 180.0F * 3.141592653589793) * textSize;
					bottomHeight = (float) (Math.sin(layoutBottom.labelAngle / 180.0F * 3.141592653589793) * maxLabelWidth + textHeight + 8 + bottomPadding * 2.0F);
				} else {
					bottomHeight = 0.0F;
				}
			} else {
				bottomHeight = 0.0F;
			}
		} else {
			// For other chart types, the widest formatted tick label of the bottom scale sizes the
			// band.
			int size = bottomScale.ticks.size();
			float maxLabelWidth = 0.0F;
			for (int index = 0; index < size; index++) {
				LabelFormatter formatter = layoutBottom.labelFormatter;
				ArrayList<Float> ticks = bottomScale.ticks;
				float labelWidth;
				if (formatter != null) {
					float tick = ticks.get(index).floatValue();
					labelWidth = layoutBottom.labelPaint.measureText(layoutBottom.labelFormatter.format(tick));
				} else {
					labelWidth = layoutBottom.labelPaint.measureText(Float.toString(ticks.get(index).floatValue()));
				}
				if (labelWidth > maxLabelWidth) {
					maxLabelWidth = labelWidth;
				}
			}
			double textSize = layoutBottom.labelPaint.getTextSize();
			double textHeight = Math.cos(layoutBottom.labelAngle / 180.0F * 3.141592653589793) * textSize;
			bottomHeight = (float) (Math.sin(layoutBottom.labelAngle / 180.0F * 3.141592653589793) * maxLabelWidth + textHeight + 8 + bottomPadding * 2.0F);
		}
		bottomBounds.top = height - bottomHeight;
		RectF leftBounds = layoutLeft.bounds;
		leftBounds.left = 0.0F;
		leftBounds.top = titleBounds.bottom;
		leftBounds.bottom = bottomBounds.top;
		float leftAxisWidth = layoutLeft.getAxisWidth();
		//space needed left of the graph for the first bottom label
		float firstLabelOverhang;
		if (layoutBottom.chartType != 0 || bottomScale.ticks.size() <= 1) {
			firstLabelOverhang = 0.0F;
		} else {
			float textSize = layoutBottom.labelPaint.getTextSize();
			LabelFormatter formatter = layoutBottom.labelFormatter;
			ArrayList<Float> ticks = bottomScale.ticks;
			float labelWidth;
			if (formatter != null) {
				float firstTick = ticks.get(0).floatValue();
				labelWidth = layoutBottom.labelPaint.measureText(layoutBottom.labelFormatter.format(firstTick));
			} else {
				labelWidth = layoutBottom.labelPaint.measureText(Float.toString(ticks.get(0).floatValue()));
			}
			float labelAngle = layoutBottom.labelAngle;
			if (labelAngle == 0.0F) {
				firstLabelOverhang = labelWidth / 2.0F;
			} else if (labelAngle > -90.0F && labelAngle < 90.0F) {
				float horizontal = labelWidth * (float) Math.cos(labelAngle / 180.0F * 3.141592653589793);
				firstLabelOverhang = textSize / 2.0F * (float) Math.sin(layoutBottom.labelAngle / 180.0F * 3.141592653589793) + horizontal;
			} else {
				firstLabelOverhang = labelWidth * (float) Math.cos(labelAngle / 180.0F * 3.141592653589793);
			}
		}
		// The left column takes whichever is wider: the axis's own width or the first label's
		// overhang.
		float leftWidth = Math.max(leftAxisWidth, firstLabelOverhang);
		leftBounds.right = leftBounds.left + leftWidth;
		bottomBounds.left = leftBounds.right;
		RectF rightBounds = layoutRight.bounds;
		rightBounds.left = width - layoutRight.getAxisWidth();
		rightBounds.right = width;
		rightBounds.top = titleBounds.bottom;
		rightBounds.bottom = bottomBounds.top;
		// Graph and zoom overlay share the same rectangle between the axes, under the title and
		// above the bottom axis.
		RectF graphBounds = plotLayout.graph.bounds;
		graphBounds.top = titleBounds.bottom;
		graphBounds.bottom = bottomBounds.top;
		graphBounds.left = leftBounds.right;
		graphBounds.right = rightBounds.left;
		RectF zoomBounds = plotLayout.zoomOverlay.bounds;
		zoomBounds.top = titleBounds.bottom;
		zoomBounds.bottom = bottomBounds.top;
		zoomBounds.left = leftBounds.right;
		zoomBounds.right = rightBounds.left;

		//graph
		GraphArea graph = this.graphView;
		canvas.save();
		RectF graphArea = graph.bounds;
		// Drawing below uses coordinates local to the graph, with (0,0) at its top-left corner and
		// nothing spilling outside.
		canvas.clipRect(graphArea);
		canvas.translate(graphArea.left, graphArea.top);
		float graphHeight = graphArea.height();
		RectF plotRect = graph.plotRect;
		plotRect.left = 0.0F;
		plotRect.top = 0.0F;
		plotRect.right = graphArea.width();
		plotRect.bottom = graphArea.height();
		// Interval bands map values to y through the left axis range only: y = bottom + (v −
		// min)·(top − bottom)/range. With a height of 200 and a range of 0 to 10, the scale is −20
		// px per unit. A band from 2 to 5 then spans y 100 to 160. Bands are skipped when the left
		// axis is missing or its range is not positive.
		ArrayList<Interval> intervals = graph.intervals;
		if (intervals != null) {
			Iterator<Interval> iterator = intervals.iterator();
			RectF intervalRect = graph.intervalRect;
			intervalRect.left = plotRect.left;
			intervalRect.right = plotRect.right;
			ValueAxis axis = graph.leftAxis;
			if (axis != null) {
				float max = axis.getMax();
				float min = graph.leftAxis.getMin();
				float range = max - min;
				if (range > 0.0F) {
					while (iterator.hasNext()) {
						Interval interval = iterator.next();
						Paint paint = graph.intervalPaint;
						paint.setColor(interval.color);
						float top = plotRect.top;
						float bottom = plotRect.bottom;
						float pixelsPerValue = (top - bottom) / range;
						float offset = bottom - pixelsPerValue * min;
						float lowY = interval.min * pixelsPerValue + offset;
						intervalRect.top = pixelsPerValue * interval.max + offset;
						intervalRect.bottom = lowY;
						canvas.drawRect(intervalRect, paint);
					}
				}
			}
		}
		int chartType = graph.chartType;
		Paint gridPaint = graph.gridPaint;
		// Horizontal grid lines follow the active axis: 1 for left, 2 for right, as set by tapping
		// an axis. Chart type 1 only ever uses the left axis, and type 2 draws none.
		if (chartType != 0 && chartType != 3) {
			if (chartType == 1 && graph.leftAxis != null && graph.showGrid && graph.activeAxis == 1) {
				// Lines are evenly spaced from bottom to top, one per tick. Five ticks on a height
				// of 200 give a step of 50 and lines at y 200, 150, 100, 50 and 0.
				float step = plotRect.height() / (graph.leftAxis.scale.ticks.size() - 1.0F);
				for (int index = 0; index < graph.leftAxis.scale.ticks.size(); index++) {
					float rectHeight = plotRect.height();
					float offset = index * step;
					canvas.drawLine(0.0F, (int) (rectHeight - offset), plotRect.width(), (int) (plotRect.height() - offset), gridPaint);
				}
			}
		} else {
			if (graph.leftAxis != null && graph.showGrid && graph.activeAxis == 1) {
				float step = plotRect.height() / (graph.leftAxis.scale.ticks.size() - 1.0F);
				for (int index = 0; index < graph.leftAxis.scale.ticks.size(); index++) {
					float rectHeight = plotRect.height();
					float offset = index * step;
					canvas.drawLine(0.0F, (int) (rectHeight - offset), plotRect.width(), (int) (plotRect.height() - offset), gridPaint);
				}
			}
			if (graph.rightAxis != null && graph.showGrid && graph.activeAxis == 2) {
				float step = plotRect.height() / (graph.rightAxis.scale.ticks.size() - 1.0F);
				for (int index = 0; index < graph.rightAxis.scale.ticks.size(); index++) {
					float rectHeight = plotRect.height();
					float offset = index * step;
					canvas.drawLine(0.0F, (int) (rectHeight - offset), plotRect.width(), (int) (plotRect.height() - offset), gridPaint);
				}
			}
		}
		if (graph.bottomAxis != null) {
			int gridType = graph.chartType;
			// Vertical grid lines appear only for chart types 0 and 3. Their count comes from the
			// bottom axis's dashboard values when that axis is type 3, and from its scale ticks
			// otherwise. The size is re-read on every loop pass.
			if ((gridType == 0 || gridType == 3) && graph.showGrid) {
				float plotWidth = plotRect.width();
				BottomAxis gridAxis = graph.bottomAxis;
				float step = plotWidth / ((gridAxis.chartType == 3 ? gridAxis.dashboardScale.getAxisValues() : gridAxis.scale.ticks).size() - 1.0F);
				int index = 0;
				while (true) {
					BottomAxis currentAxis = graph.bottomAxis;
					if (index >= (currentAxis.chartType == 3 ? currentAxis.dashboardScale.getAxisValues() : currentAxis.scale.ticks).size()) {
						break;
					}
					float x = (int) (index * step);
					canvas.drawLine(x, 0.0F, x, graphHeight, gridPaint);
					index++;
				}
			}
		}
		ArrayList<GoalLine> lines = graph.lines;
		if (lines != null) {
			Iterator<GoalLine> iterator = lines.iterator();
			ValueAxis axis = graph.leftAxis;
			if (axis != null) {
				float max = axis.getMax();
				float min = graph.leftAxis.getMin();
				float range = max - min;
				if (range > 0.0F) {
					while (iterator.hasNext()) {
						iterator.next();
						Paint paint = graph.linePaint;
						paint.setColor(0);
						float top = plotRect.top;
						float bottom = plotRect.bottom;
						float pixelsPerValue = (top - bottom) / range;
						float y = pixelsPerValue * 0.0F + (bottom - pixelsPerValue * min);
						canvas.drawLine(plotRect.left, y, plotRect.right, y, paint);
					}
				}
			}
		}
		int drawType = graph.chartType;
		// Chart type 1 draws only the primary series' labels against the left range, and type 2
		// draws no series content.
		if (drawType != 0 && drawType != 3) {
			if (drawType == 1) {
				DataSeries data = graph.primaryData;
				if (data != null) {
					ValueAxis axis = graph.leftAxis;
					if (axis != null) {
						data.drawLabels(canvas, plotRect, axis.getMin(), graph.leftAxis.getMax(), graph.labelFormatter);
					}
				}
			}
		} else if (graph.leftAxis != null) {
			DataSeries secondary = graph.secondaryData;
			Paint shadowPaint = graph.shadowPaint;
			// The secondary series is drawn first against the right axis range, so the primary
			// series paints over it where they overlap. The final argument is 1 here and 0 for the
			// primary calls.
			if (secondary != null && graph.rightAxis != null) {
				BottomAxis axis = graph.bottomAxis;
				if (axis != null) {
					secondary.drawSeries(canvas, plotRect, axis.getMinX(), graph.bottomAxis.getMaxX(), graph.rightAxis.getMin(), graph.rightAxis.getMax(), graph.series2LinePaint, graph.series2FillPaint, shadowPaint, graph.secondaryXColumn, graph.secondaryYColumn, 1);
				}
			}
			DataSeries primary = graph.primaryData;
			Paint fillPaint = graph.series1FillPaint;
			Paint linePaint = graph.series1LinePaint;
			// This check and the one after it cover the primary series with and without a bound
			// right axis. Exactly one of them draws, always against the left range.
			if (primary != null && graph.leftAxis != null && graph.rightAxis != null) {
				BottomAxis axis = graph.bottomAxis;
				if (axis != null) {
					primary.drawSeries(canvas, plotRect, axis.getMinX(), graph.bottomAxis.getMaxX(), graph.leftAxis.getMin(), graph.leftAxis.getMax(), linePaint, fillPaint, shadowPaint, graph.primaryXColumn, graph.primaryYColumn, 0);
				}
			}
			DataSeries primaryOnly = graph.primaryData;
			if (primaryOnly != null && graph.leftAxis != null && graph.rightAxis == null) {
				BottomAxis axis = graph.bottomAxis;
				if (axis != null) {
					primaryOnly.drawSeries(canvas, plotRect, axis.getMinX(), graph.bottomAxis.getMaxX(), graph.leftAxis.getMin(), graph.leftAxis.getMax(), linePaint, fillPaint, shadowPaint, graph.primaryXColumn, graph.primaryYColumn, 0);
				}
			}
		}
		canvas.restore();

		//title bar with its three buttons
		TitleBar title = this.titleView;
		canvas.save();
		RectF titleArea = title.bounds;
		canvas.translate(titleArea.left, titleArea.top);
		float titleHeight = titleArea.height();
		float titleWidth = titleArea.width();
		PointF center = title.center;
		center.x = titleWidth / 2.0F;
		center.y = titleHeight / 2.0F;
		String titleText = title.titleString;
		Paint titlePaint = title.titlePaint;
		float titleTextWidth = titleText != null ? titlePaint.measureText(titleText) : 0.0F;
		String baseText = title.baseString;
		float baseTextWidth = baseText != null ? titlePaint.measureText(baseText) : 0.0F;
		DataSeries titleSecondary = title.secondaryData;
		Paint rightTextPaint = title.rightTextPaint;
		float rightTitleWidth;
		if (titleSecondary != null && titleSecondary.getLabel(title.secondaryColumn) != null) {
			rightTitleWidth = rightTextPaint.measureText(title.secondaryData.getLabel(title.secondaryColumn));
		} else {
			rightTitleWidth = 0.0F;
		}
		DataSeries subtitleSecondary = title.secondaryData;
		float rightSubtitleWidth = subtitleSecondary != null && subtitleSecondary.getUnit(title.secondaryColumn) != null ? rightTextPaint.measureText(title.secondaryData.getUnit(title.secondaryColumn)) : 0.0F;
		float barHeight = title.getTitleHeight();
		Paint dividerPaint = title.dividerPaint;
		float dividerStroke = dividerPaint.getStrokeWidth();
		float buttonWidth = (titleWidth - dividerStroke * 2.0F) / 3.0F;
		float padding = title.padding;
		float colorBarHeight = title.buttonBarHeight;
		RectF leftButton = title.leftButtonRect;
		// The title's left and top are both 0 from the layout above, so these rectangles are in
		// view coordinates and the touch callbacks can test raw event positions against them.
		float titleLeft = titleArea.left;
		leftButton.left = titleLeft;
		leftButton.top = titleArea.top;
		leftButton.bottom = titleArea.top + barHeight - colorBarHeight;
		leftButton.right = titleLeft + buttonWidth;
		RectF leftText = title.leftTextRect;
		leftText.left = titleLeft + padding;
		leftText.top = leftButton.top;
		leftText.bottom = leftButton.bottom;
		leftText.right = leftButton.right - padding;
		RectF leftBar = title.leftBarRect;
		leftBar.left = leftButton.left;
		leftBar.top = leftButton.bottom;
		float titleTop = titleArea.top;
		leftBar.bottom = titleTop + barHeight;
		leftBar.right = leftButton.right;
		RectF leftFocus = title.leftFocusRect;
		leftFocus.left = titleArea.left;
		leftFocus.top = titleTop;
		leftFocus.bottom = leftBar.bottom;
		leftFocus.right = leftButton.right;
		RectF centerButton = title.centerButtonRect;
		float centerLeft = leftButton.right + dividerStroke;
		centerButton.left = centerLeft;
		centerButton.top = titleArea.top;
		centerButton.bottom = titleArea.top + barHeight;
		centerButton.right = buttonWidth + centerLeft;
		RectF centerText = title.centerTextRect;
		centerText.left = centerLeft + padding;
		centerText.top = centerButton.top;
		centerText.bottom = centerButton.bottom;
		centerText.right = centerButton.right - padding;
		RectF rightButton = title.rightButtonRect;
		rightButton.left = centerButton.right + dividerStroke;
		rightButton.top = titleArea.top;
		rightButton.bottom = titleArea.top + barHeight - colorBarHeight;
		rightButton.right = titleArea.right;
		RectF rightText = title.rightTextRect;
		rightText.left = rightButton.left + padding;
		rightText.top = rightButton.top;
		rightText.bottom = rightButton.bottom;
		rightText.right = rightButton.right - padding;
		RectF rightBar = title.rightBarRect;
		rightBar.left = rightButton.left;
		rightBar.top = rightButton.bottom;
		float rightTop = titleArea.top;
		rightBar.bottom = rightTop + barHeight;
		rightBar.right = rightButton.right;
		RectF rightFocus = title.rightFocusRect;
		rightFocus.left = rightButton.left;
		rightFocus.top = rightTop;
		rightFocus.bottom = rightBar.bottom;
		rightFocus.right = titleArea.right;
		if (title.showButtons) {
			Paint background = title.buttonBackgroundPaint;
			canvas.drawRect(leftButton, background);
			canvas.drawRect(centerButton, background);
			canvas.drawRect(rightButton, background);
			canvas.drawRect(leftBar, title.series1BarPaint);
			canvas.drawRect(rightBar, title.series2BarPaint);
		}
		// Divider lines sit at exactly one and two thirds of the width (100 and 200 for a width of
		// 300), independent of the button gaps computed above.
		float firstDivider = titleArea.width() / 3.0F;
		float secondDivider = titleArea.width() / 3.0F * 2.0F;
		if (title.showButtons) {
			float firstDividerTop = titleArea.top;
			canvas.drawLine(firstDivider, firstDividerTop, firstDivider, firstDividerTop + barHeight, dividerPaint);
			float secondDividerTop = titleArea.top;
			canvas.drawLine(secondDivider, secondDividerTop, secondDivider, secondDividerTop + barHeight, dividerPaint);
			// Chart type 2 hides the axis titles. Each side shows the series label on the first
			// text line (baseline at text size) and its unit on the second (twice text size),
			// clipped to that button's text area.
			if (title.chartType != 2) {
				boolean showLeft = title.showLeftAxisTitle;
				Paint leftTextPaint = title.leftTextPaint;
				if (showLeft) {
					DataSeries data = title.primaryData;
					if (data != null && data.getLabel(title.primaryColumn) != null) {
						canvas.save();
						canvas.clipRect(leftText);
						canvas.drawText(title.primaryData.getLabel(title.primaryColumn), padding, leftTextPaint.getTextSize(), leftTextPaint);
						canvas.restore();
					}
				}
				if (title.showLeftAxisTitle) {
					DataSeries data = title.primaryData;
					if (data != null && data.getUnit(title.primaryColumn) != null) {
						canvas.save();
						canvas.clipRect(leftText);
						canvas.drawText(title.primaryData.getUnit(title.primaryColumn), padding, leftTextPaint.getTextSize() * 2.0F, leftTextPaint);
						canvas.restore();
					}
				}
				if (title.showRightAxisTitle) {
					DataSeries data = title.secondaryData;
					if (data != null && data.getLabel(title.secondaryColumn) != null) {
						canvas.save();
						canvas.clipRect(rightText);
						// The right label is right-aligned when it fits its text area. Otherwise
						// it starts at the area's left edge and the clip cuts off its end. The
						// unit below is always right-aligned.
						if (rightTitleWidth < rightText.width()) {
							canvas.drawText(title.secondaryData.getLabel(title.secondaryColumn), titleWidth - padding - rightTitleWidth, rightTextPaint.getTextSize(), rightTextPaint);
						} else {
							canvas.drawText(title.secondaryData.getLabel(title.secondaryColumn), rightText.left, rightTextPaint.getTextSize(), rightTextPaint);
						}
						canvas.restore();
					}
				}
				if (title.showRightAxisTitle) {
					DataSeries data = title.secondaryData;
					if (data != null && data.getUnit(title.secondaryColumn) != null) {
						canvas.save();
						canvas.clipRect(rightText);
						canvas.drawText(title.secondaryData.getUnit(title.secondaryColumn), titleWidth - padding - rightSubtitleWidth, rightTextPaint.getTextSize() * 2.0F, rightTextPaint);
						canvas.restore();
					}
				}
			}
		}
		// The base string is centred on the first line without a clip. The title string is centred
		// on the second line and clipped to the centre button, so a long title is cut at the
		// button edges.
		if (title.showTitle) {
			String baseLabel = title.baseString;
			if (baseLabel != null) {
				canvas.drawText(baseLabel, center.x - baseTextWidth / 2.0F, titlePaint.getTextSize(), titlePaint);
			}
			canvas.save();
			canvas.clipRect(centerButton);
			String titleLabel = title.titleString;
			if (titleLabel != null) {
				canvas.drawText(titleLabel, center.x - titleTextWidth / 2.0F, titlePaint.getTextSize() * 2.0F, titlePaint);
			}
			canvas.restore();
		}
		boolean leftPressed = title.leftButtonPressed;
		Paint focusPaint = title.focusFramePaint;
		// Focus frames show only while a press set in onDown is still active; scroll, tap and long
		// press clear these flags.
		if (leftPressed && title.showButtons) {
			canvas.drawRect(leftFocus, focusPaint);
		}
		if (title.centerButtonPressed && title.showButtons) {
			canvas.drawRect(centerButton, focusPaint);
		}
		if (title.rightButtonPressed && title.showButtons) {
			canvas.drawRect(rightFocus, focusPaint);
		}
		canvas.restore();

		//left axis
		LeftAxis leftAxis = this.leftAxisView;
		canvas.save();
		RectF leftArea = leftAxis.bounds;
		canvas.translate(leftArea.left, leftArea.top);
		RectF leftRect = leftAxis.drawRect;
		leftRect.left = 0.0F;
		leftRect.top = 0.0F;
		leftRect.right = leftArea.width();
		leftRect.bottom = leftArea.height();
		if (leftAxis.chartType != 2) {
			if (leftAxis.showAxis) {
				float lineX = leftRect.right - 1.0F;
				canvas.drawLine(lineX, 0.0F, lineX, leftRect.height(), leftAxis.axisLinePaint);
			}
			DataSeries leftData = leftAxis.data;
			if (leftData != null) {
				boolean autoscaleOff = leftAxis.autoscaleOff;
				AxisScale scale = leftAxis.scale;
				if (autoscaleOff) {
					scale.calculate(leftAxis.minValue, leftAxis.maxValue, leftAxis.ticksNumber, true);
				} else {
					scale.calculate(leftData.getMinBound(leftAxis.column), leftAxis.data.getMaxBound(leftAxis.column), leftAxis.ticksNumber, true);
				}
				if (leftAxis.showAxis) {
					float step = leftRect.height() / (scale.ticks.size() - 1.0F);
					ArrayList<Float> ticks = scale.ticks;
					for (int index = 0; index < ticks.size(); index++) {
						if (leftAxis.showTicks) {
							float rectWidth = leftRect.width();
							float rectHeight = leftRect.height();
							float offset = index * step;
							canvas.drawLine(rectWidth, (int) (rectHeight - offset), leftRect.width() - 8, (int) (leftRect.height() - offset),
									leftAxis.tickPaint);
						}
						if (leftAxis.showLabels) {
							LabelFormatter formatter = leftAxis.labelFormatter;
							String label;
							if (formatter != null) {
								label = formatter.format(ticks.get(index).floatValue());
							} else {
								label = Float.toString(ticks.get(index).floatValue());
							}
							float labelWidth = leftAxis.labelPaint.measureText(label);
							canvas.drawText(label, leftRect.width() - 8 - leftAxis.padding - labelWidth, leftRect.height() - index * step, leftAxis.labelPaint);
						}
					}
				}
			}
		}
		canvas.restore();

		//right axis
		RightAxis rightAxis = this.rightAxisView;
		canvas.save();
		RectF rightArea = rightAxis.bounds;
		canvas.translate(rightArea.left, rightArea.top);
		RectF rightRect = rightAxis.drawRect;
		rightRect.left = 0.0F;
		rightRect.top = 0.0F;
		rightRect.right = rightArea.width();
		rightRect.bottom = rightArea.height();
		if (rightAxis.chartType != 2) {
			if (rightAxis.showAxis) {
				// The right axis line runs down its left edge, next to the graph.
				canvas.drawLine(0.0F, 0.0F, 0.0F, rightRect.height(), rightAxis.axisLinePaint);
			}
			DataSeries rightData = rightAxis.data;
			if (rightData != null) {
				float min = rightAxis.autoscaleOff ? rightAxis.minValue : rightData.getMinBound(rightAxis.column);
				float max = rightAxis.autoscaleOff ? rightAxis.maxValue : rightAxis.data.getMaxBound(rightAxis.column);
				AxisScale scale = rightAxis.scale;
				// The right scale is also recomputed on every draw, from the fixed min and max or
				// the visible min and max of its column.
				scale.calculate(min, max, rightAxis.ticksNumber, true);
				if (rightAxis.showAxis) {
					float rectHeight = rightRect.height();
					ArrayList<Float> ticks = scale.ticks;
					float step = rectHeight / (ticks.size() - 1.0F);
					for (int index = 0; index < ticks.size(); index++) {
						if (rightAxis.showTicks) {
							float tickHeight = rightRect.height();
							float offset = index * step;
							// Right ticks run 8 px from the graph edge outward, while labels are
							// right-aligned against the outer edge minus padding.
							canvas.drawLine(0.0F, (int) (tickHeight - offset), 8, (int) (rightRect.height() - offset), rightAxis.tickPaint);
						}
						if (rightAxis.showLabels) {
							LabelFormatter formatter = rightAxis.labelFormatter;
							String label;
							if (formatter != null) {
								label = formatter.format(ticks.get(index).floatValue());
							} else {
								label = Float.toString(ticks.get(index).floatValue());
							}
							float labelWidth = rightAxis.labelPaint.measureText(label);
							canvas.drawText(label, rightRect.width() - rightAxis.padding - labelWidth, rightRect.height() - index * step, rightAxis.labelPaint);
						}
					}
				}
			}
		}
		canvas.restore();
		// The bottom axis draws itself, after the side axes, without a save here.
		bottomAxisView.drawAxis(canvas);

		//shading of the zoom selection
		ZoomOverlay zoom = this.zoomView;
		canvas.save();
		RectF zoomArea = zoom.bounds;
		canvas.clipRect(zoomArea);
		// Shading appears only while scrolling is enabled and a pinch is in progress. When
		// spreading (mode 1), the span between the fingers is shaded across the full graph height.
		// When pinching (mode 2), the areas left and right of that span are shaded instead.
		if (zoom.scrollEnabled && zoom.zoomState == 1) {
			int mode = zoom.zoomMode;
			Paint shadePaint = zoom.shadePaint;
			if (mode == 1) {
				RectF rect = zoom.zoomRect;
				rect.top = zoomArea.top;
				rect.bottom = zoomArea.bottom;
				canvas.drawRect(rect, shadePaint);
			} else if (mode == 2) {
				float areaLeft = zoomArea.left;
				float areaTop = zoomArea.top;
				RectF rect = zoom.zoomRect;
				canvas.drawRect(areaLeft, areaTop, rect.left, zoomArea.bottom, shadePaint);
				canvas.drawRect(rect.right, zoomArea.top, zoomArea.right, zoomArea.bottom, shadePaint);
			}
		}
		canvas.restore();
	}

	/**
	 * A long press on any axis or title button recomputes the scales and redraws. A title button
	 * also drops its pressed state, which removes the focus frame that onDown drew. Touches
	 * elsewhere change nothing.
	 */
	@Override
	public final void onLongPress(MotionEvent event) {
		PointF point = new PointF();
		point.x = event.getX();
		point.y = event.getY();
		if (leftAxisView.bounds.contains(point.x, point.y)) {
			updateAxes();
			invalidate();
		} else if (rightAxisView.bounds.contains(point.x, point.y)) {
			updateAxes();
			invalidate();
		} else if (bottomAxisView.bounds.contains(point.x, point.y)) {
			updateAxes();
			invalidate();
		} else if (titleView.leftButtonRect.contains(point.x, point.y)) {
			titleView.leftButtonPressed = false;
			updateAxes();
			invalidate();
		} else if (titleView.centerButtonRect.contains(point.x, point.y)) {
			titleView.centerButtonPressed = false;
			updateAxes();
			invalidate();
		} else if (titleView.rightButtonRect.contains(point.x, point.y)) {
			titleView.rightButtonPressed = false;
			updateAxes();
			invalidate();
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isInEditMode()) {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Turns the pinch into a horizontal span of focusX ± currentSpan/2. A focus of 200 with a span
	 * of 100 gives 150–250. Top and bottom are filled in by onDraw. The shared rectangle and mode
	 * are pushed to the overlay, and the view redraws so the shading follows the fingers.
	 */
	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		if (detector.getScaleFactor() > 1.0F) {
			zoomMode = 1;
		} else {
			zoomMode = 2;
		}
		zoomState = 1;
		float left = detector.getFocusX() - detector.getCurrentSpan() / 2.0F;
		RectF rect = this.zoomRect;
		rect.left = left;
		float focusX = detector.getFocusX();
		rect.right = detector.getCurrentSpan() / 2.0F + focusX;
		ZoomOverlay zoom = this.zoomView;
		zoom.zoomRect = rect;
		zoom.zoomState = zoomState;
		zoom.zoomMode = zoomMode;
		updateAxes();
		invalidate();
		return true;
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		// Starts shading with the mode left over from the previous pinch (0 before the first one);
		// onScale sets the correct mode on its first call.
		zoomState = 1;
		ZoomOverlay zoom = this.zoomView;
		zoom.zoomRect = zoomRect;
		zoom.zoomState = 1;
		zoom.zoomMode = zoomMode;
		updateAxes();
		invalidate();
		return true;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		// Clearing the state first means the redraw below removes the shading.
		zoomState = 0;
		detector.getFocusX();
		detector.getCurrentSpan();
		detector.getFocusX();
		detector.getCurrentSpan();
		//zoom in to the middle half or out to twice the visible width
		if (zoomMode == 1) {
			BottomAxis bottomAxis = this.bottomAxisView;
			RectF bounds = bottomAxis.bounds;
			bottomAxis.zoomTo(bounds.width() * 0.25F, bounds.width() * 0.75F);
		} else {
			BottomAxis bottomAxis = this.bottomAxisView;
			RectF bounds = bottomAxis.bounds;
			bottomAxis.zoomTo(bounds.width() * -0.5F, bounds.width() * 1.5F);
		}
		ZoomOverlay zoom = this.zoomView;
		zoom.zoomRect = zoomRect;
		zoom.zoomState = zoomState;
		zoom.zoomMode = zoomMode;
		updateAxes();
		invalidate();
	}

	/**
	 * Pans the bottom axis's visible window, but only while fullRange is false; otherwise it just
	 * clears button presses and refreshes. The pixel drag becomes a value shift: visible span /
	 * axis width · (−distanceX). A window of 0–100 on 200 px, with the finger moving right 20 px,
	 * shifts by 10 to −10–90. That result is then clamped to 0–100.
	 */
	@Override
	public final boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
		BottomAxis bottomAxis = this.bottomAxisView;
		float shift = -distanceX;
		if (!bottomAxis.fullRange) {
			float valueShift = (bottomAxis.visibleMax - bottomAxis.visibleMin) / bottomAxis.bounds.width() * shift;
			float visibleMax = bottomAxis.visibleMax;
			float newMax = visibleMax - valueShift;
			float visibleMin = bottomAxis.visibleMin;
			float newMin = visibleMin - valueShift;
			// A window pushed below zero is pinned to start at 0 while keeping its span.
			if (newMin < 0.0F) {
				newMax = visibleMax - visibleMin + 0.0F;
				newMin = 0.0F;
			}
			float dataRange = bottomAxis.getDataMaxX() - bottomAxis.getDataMinX();
			float visibleRange = newMax - newMin;
			//keep the visible window inside the data range
			if (dataRange < visibleRange) {
				if (newMin < bottomAxis.getDataMinX() && newMax < bottomAxis.getDataMaxX()) {
					bottomAxis.visibleMax = bottomAxis.getDataMaxX();
					bottomAxis.visibleMin = bottomAxis.visibleMax - visibleRange;
				} else if (newMin > bottomAxis.getDataMinX() && newMax > bottomAxis.getDataMaxX()) {
					bottomAxis.visibleMin = bottomAxis.getDataMinX();
					bottomAxis.visibleMax = bottomAxis.visibleMin + visibleRange;
				} else {
					bottomAxis.visibleMin = newMin;
					bottomAxis.visibleMax = newMax;
				}
			} else if (newMin < bottomAxis.getDataMinX() && newMax < bottomAxis.getDataMaxX()) {
				bottomAxis.visibleMin = bottomAxis.getDataMinX();
				bottomAxis.visibleMax = bottomAxis.visibleMin + visibleRange;
			} else if (newMin > bottomAxis.getDataMinX() && newMax > bottomAxis.getDataMaxX()) {
				bottomAxis.visibleMax = bottomAxis.getDataMaxX();
				bottomAxis.visibleMin = bottomAxis.visibleMax - visibleRange;
			} else {
				bottomAxis.visibleMin = newMin;
				bottomAxis.visibleMax = newMax;
			}
		}
		TitleBar title = this.titleView;
		// Dragging cancels any title button press started in onDown.
		title.leftButtonPressed = false;
		title.centerButtonPressed = false;
		title.rightButtonPressed = false;
		updateAxes();
		invalidate();
		return true;
	}

	/**
	 * Tapping an axis makes it the active one for horizontal grid lines (1 for left, 2 for right)
	 * and plays the standard click sound. Tapping a title button releases it. The centre button
	 * also sets fullRange, so the bottom scale returns to the whole data range and panning stops
	 * until something clears the flag.
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		PointF point = new PointF();
		point.x = event.getX();
		point.y = event.getY();
		if (leftAxisView.bounds.contains(point.x, point.y)) {
			graphView.activeAxis = 1;
			playSoundEffect(0);
			updateAxes();
			invalidate();
		} else if (rightAxisView.bounds.contains(point.x, point.y)) {
			graphView.activeAxis = 2;
			playSoundEffect(0);
			updateAxes();
			invalidate();
		} else if (titleView.leftButtonRect.contains(point.x, point.y)) {
			titleView.leftButtonPressed = false;
			updateAxes();
			invalidate();
		} else if (titleView.centerButtonRect.contains(point.x, point.y)) {
			titleView.centerButtonPressed = false;
			updateAxes();
			bottomAxisView.fullRange = true;
			// The second updateAxes is the one that sees fullRange set to true; the earlier call
			// still used the visible window.
			updateAxes();
			invalidate();
		} else if (titleView.rightButtonRect.contains(point.x, point.y)) {
			titleView.rightButtonPressed = false;
			updateAxes();
			invalidate();
		}
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first. The gesture detector's result decides whether
		// the view keeps receiving the touch stream.
		scaleGestureDetector.onTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	public void setBottomAxisLabelFormatter(LabelFormatter formatter) {
		bottomAxisView.labelFormatter = formatter;
	}

	public void setDashboardTimeAxis(int timeAxis) {
		// Unlike most setters, this pushes the value to the bottom axis at once and redraws.
		dashboardTimeAxis = timeAxis;
		bottomAxisView.setTimeAxis(timeAxis);
		updateAxes();
		invalidate();
	}

	public void setGraphLabelFormatter(LabelFormatter formatter) {
		graphView.labelFormatter = formatter;
	}

	public void setIntervalList(ArrayList<Interval> intervals) {
		graphView.intervals = intervals;
	}

	/**
	 * The formatter is stored either way, and setPrimaryData later copies it to the axis. While no
	 * primary series is bound, the axis gets a TenfoldLabelFormatter instead, so a tick of 1.5
	 * shows as 15.
	 */
	public void setLeftAxisLabelFormatter(LabelFormatter formatter) {
		this.leftAxisLabelFormatter = formatter;
		if (primaryData == null) {
			leftAxisView.labelFormatter = new TenfoldLabelFormatter();
		} else {
			leftAxisView.labelFormatter = formatter;
		}
	}

	public void setLinesList(ArrayList<GoalLine> lines) {
		graphView.lines = lines;
	}

	/**
	 * Mirrors the left variant, using secondaryData.
	 */
	public void setRightAxisLabelFormatter(LabelFormatter formatter) {
		rightAxisLabelFormatter = formatter;
		if (secondaryData == null) {
			rightAxisView.labelFormatter = new TenfoldLabelFormatter();
		} else {
			rightAxisView.labelFormatter = formatter;
		}
	}

	public void setScroll(boolean scroll) {
		// Gates only the zoom shading in onDraw; panning in onScroll does not check it.
		zoomView.scrollEnabled = scroll;
	}

	/**
	 * Writes both the staged field and the title helper, so the new title shows on the next draw
	 * without applySettings.
	 */
	public void setTitle_TitleString(String titleString) {
		this.titleString = titleString;
		titleView.titleString = titleString;
	}

	/**
	 * For inflation from XML; the attributes in attrs are read in init.
	 */
	public DataPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public int getBottomAxis_LabelAngle() {
		return bottomAxisLabelAngle;
	}

	public int getGlobal_AxisLineColor() {
		return axisLineColor;
	}

	public float getGlobal_AxisLineWidth() {
		return axisLineWidth;
	}

	public int getGlobal_Backgroundcolor() {
		return backgroundColor;
	}

	public float getGlobal_FontSizeLabels() {
		return fontSizeLabels;
	}

	public float getGlobal_FontSizeTitle() {
		return fontSizeTitle;
	}

	public int getGlobal_GridLineColor() {
		return gridLineColor;
	}

	public float getGlobal_GridLineWidth() {
		return gridLineWidth;
	}

	public int getGlobal_TickLineColor() {
		return tickLineColor;
	}

	public float getGlobal_TickLineWidth() {
		return tickLineWidth;
	}

	public int getGraph_Charttype() {
		return graphChartType;
	}

	public int getGraph_GridColor() {
		return graphGridColor;
	}

	public float getGraph_GridLineWidth() {
		return graphGridLineWidth;
	}

	public int getGraph_LabelColor() {
		return graphLabelColor;
	}

	public int getGraph_Series1FillColor() {
		return series1FillColor;
	}

	public int getGraph_Series1LineColor() {
		return series1LineColor;
	}

	public int getGraph_Series2FillColor() {
		return series2FillColor;
	}

	public int getGraph_Series2LineColor() {
		return series2LineColor;
	}

	public float getGraph_SeriesLineWidth() {
		return graphSeriesLineWidth;
	}

	public int getGraph_ShadowColor() {
		return graphShadowColor;
	}

	public float getGraph_ShadowLineWidth() {
		return graphShadowLineWidth;
	}

	public String getTitle_TitleString() {
		return titleString;
	}

	@Override
	public final boolean onFling(MotionEvent first, MotionEvent current, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public final void onShowPress(MotionEvent event) {}

	public void setBottomAxis_LabelAngle(int angle) {
		bottomAxisLabelAngle = angle;
	}

	public void setBottomAxis_ShowLables(boolean show) {
		bottomAxisShowLabels = show;
	}

	public void setBottomAxis_ShowTicks(boolean show) {
		bottomAxisShowTicks = show;
	}

	public void setGlobal_AxisLineColor(int color) {
		axisLineColor = color;
	}

	public void setGlobal_AxisLineWidth(int width) {
		// Takes density-independent units and stores pixels, for example 2 at density 2.5 becomes
		// 5. Values loaded from XML are already in pixels.
		axisLineWidth = width * density;
	}

	public void setGlobal_Backgroundcolor(int color) {
		backgroundColor = color;
	}

	public void setGlobal_FontSizeLabels(int size) {
		// Stored in pixels. applySettings applies it to every label paint and the title's side
		// texts.
		fontSizeLabels = size * density;
	}

	public void setGlobal_FontSizeTitle(int size) {
		fontSizeTitle = size * density;
	}

	public void setGlobal_GridLineColor(int color) {
		gridLineColor = color;
	}

	public void setGlobal_GridLineWidth(int width) {
		gridLineWidth = width * density;
	}

	public void setGlobal_OnClickAxis(boolean onClickAxis) {}

	public void setGlobal_TickLineColor(int tickLineColor) {
		this.tickLineColor = tickLineColor;
	}

	public void setGlobal_TickLineWidth(int width) {
		tickLineWidth = width * density;
	}

	public void setGraph_Charttype(int chartType) {
		graphChartType = chartType;
	}

	public void setGraph_GridColor(int color) {
		graphGridColor = color;
	}

	public void setGraph_GridLineWidth(int width) {
		// Stored in pixels as the graph grid stroke; it takes effect at the next applySettings.
		graphGridLineWidth = width * density;
	}

	public void setGraph_LabelColor(int color) {
		graphLabelColor = color;
	}

	public void setGraph_Series1FillColor(int color) {
		series1FillColor = color;
	}

	public void setGraph_Series1LineColor(int color) {
		series1LineColor = color;
	}

	public void setGraph_Series2FillColor(int color) {
		series2FillColor = color;
	}

	public void setGraph_Series2LineColor(int color) {
		series2LineColor = color;
	}

	public void setGraph_SeriesLineWidth(int width) {
		// Stored in pixels and shared by both series lines and the goal line paint once
		// applySettings runs.
		graphSeriesLineWidth = width * density;
	}

	public void setGraph_ShadowColor(int color) {
		graphShadowColor = color;
	}

	public void setGraph_ShadowLineWidth(int width) {
		graphShadowLineWidth = width * density;
	}

	public void setGraph_ShowGrid(boolean show) {
		graphShowGrid = show;
	}

	public void setGraph_ShowShadow(boolean show) {}

	public void setLeftAxis_AutoscaleOff(boolean leftAxisAutoscaleOff) {
		this.leftAxisAutoscaleOff = leftAxisAutoscaleOff;
	}

	public void setLeftAxis_MaxValue(float leftAxisMaxValue) {
		this.leftAxisMaxValue = leftAxisMaxValue;
	}

	public void setLeftAxis_MaximumScale(Float leftAxisMaximumScale) {
		this.leftAxisMaximumScale = leftAxisMaximumScale;
	}

	public void setLeftAxis_MinValue(float leftAxisMinValue) {
		this.leftAxisMinValue = leftAxisMinValue;
	}

	public void setLeftAxis_MinimumDeltaScale(Float leftAxisMinimumDeltaScale) {
		this.leftAxisMinimumDeltaScale = leftAxisMinimumDeltaScale;
	}

	public void setLeftAxis_MinimumScale(Float leftAxisMinimumScale) {
		this.leftAxisMinimumScale = leftAxisMinimumScale;
	}

	public void setLeftAxis_Show(boolean show) {
		leftAxisShow = show;
	}

	public void setLeftAxis_ShowLables(boolean show) {
		leftAxisShowLabels = show;
	}

	public void setLeftAxis_ShowTicks(boolean leftAxisShowTicks) {
		this.leftAxisShowTicks = leftAxisShowTicks;
	}

	public void setLeftAxis_Ticksnumber(int leftAxisTicksNumber) {
		this.leftAxisTicksNumber = leftAxisTicksNumber;
	}

	public void setRightAxis_AutoscaleOff(boolean autoscaleOff) {
		rightAxisAutoscaleOff = autoscaleOff;
	}

	public void setRightAxis_MaxValue(float value) {
		rightAxisMaxValue = value;
	}

	public void setRightAxis_MaximumScale(Float scale) {
		rightAxisMaximumScale = scale;
	}

	public void setRightAxis_MinValue(float value) {
		rightAxisMinValue = value;
	}

	public void setRightAxis_MinimumDeltaScale(Float scale) {
		rightAxisMinimumDeltaScale = scale;
	}

	public void setRightAxis_MinimumScale(Float scale) {
		rightAxisMinimumScale = scale;
	}

	public void setRightAxis_Show(boolean show) {
		this.rightAxisShow = show;
	}

	public void setRightAxis_ShowLables(boolean show) {
		rightAxisShowLabels = show;
	}

	public void setRightAxis_ShowTicks(boolean show) {
		rightAxisShowTicks = show;
	}

	public void setRightAxis_Ticksnumber(int ticksNumber) {
		rightAxisTicksNumber = ticksNumber;
	}

	public void setTilteButtonFocusFrameWidth(float buttonFocusFrameWidth) {
		this.buttonFocusFrameWidth = buttonFocusFrameWidth;
	}

	public void setTilte_DeviderWidth(float dividerWidth) {
		this.dividerWidth = dividerWidth;
	}

	public void setTitle_BaseString(String titleBaseString) {
		this.titleBaseString = titleBaseString;
	}

	public void setTitle_ButtonBackgroundColor(int buttonBackgroundColor) {
		this.buttonBackgroundColor = buttonBackgroundColor;
	}

	public void setTitle_ButtonBarHeight(float buttonBarHeight) {
		this.buttonBarHeight = buttonBarHeight;
	}

	public void setTitle_ButtonFocusFrameColor(int buttonFocusFrameColor) {
		this.buttonFocusFrameColor = buttonFocusFrameColor;
	}

	public void setTitle_DeviderColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public void setTitle_Show(boolean titleShow) {
		this.titleShow = titleShow;
	}

	public void setTitle_ShowButtons(boolean titleShowButtons) {
		this.titleShowButtons = titleShowButtons;
	}

	public void setTitle_ShowLeftAxisTitle(boolean titleShowLeftAxisTitle) {
		this.titleShowLeftAxisTitle = titleShowLeftAxisTitle;
	}

	public void setTitle_ShowRightAxisTitle(boolean titleShowRightAxisTitle) {
		this.titleShowRightAxisTitle = titleShowRightAxisTitle;
	}

	public void setTouchCallback(ITouchCallback callback) {}

	/**
	 * Multiplies by ten, then truncates toward zero: 1.57 becomes 15 and −0.25 becomes −2. The
	 * resulting integer is passed to StringUtils2.concat between two empty strings.
	 */
	public static final class TenfoldLabelFormatter implements LabelFormatter {
		@Override
		public final String format(float value) {
			return StringUtils2.concat("", (int) (value * 10.0), "");
		}
	}

	/**
	 * Truncates toward zero before formatting, so 9.9 gives 9 and −9.9 gives −9. The integer is
	 * passed to StringUtils2.concat between two empty strings.
	 */
	public static final class IntegerLabelFormatter implements LabelFormatter {
		@Override
		public final String format(float value) {
			return StringUtils2.concat("", (int) value, "");
		}
	}
}

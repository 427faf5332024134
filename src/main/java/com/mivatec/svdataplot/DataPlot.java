/*
 * DataPlot is a SurfaceView that draws a chart with a title, a graph area, left, right and bottom
 * axes and a touch overlay; LayoutManager places all six components again on every frame. Styled
 * XML attributes are read into fields when the view is built, and commitAttributes pushes those
 * fields into the components. bindLeftAxis and bindRightAxis attach data series, putting an empty
 * series in place of null. A background thread started by resume and stopped by pause draws a
 * frame whenever redraw has raised a flag. Drag, pinch, tap and long-press gestures shift or zoom
 * the bottom axis, pick the grid axis or notify an ITouchCallback.
 */
package com.mivatec.svdataplot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mivatec.svdataplot.axis.BottomAxis;
import com.mivatec.svdataplot.axis.Graph;
import com.mivatec.svdataplot.axis.IAxisLabelFormatter;
import com.mivatec.svdataplot.axis.LeftAxis;
import com.mivatec.svdataplot.axis.RightAxis;
import com.mivatec.svdataplot.axis.Title;
import com.mivatec.svdataplot.axis.Touch;
import com.mivatec.svdataplot.layout.LayoutManager;
import com.mivatec.svdataplot.series.Series;
import com.mivatec.svdataplot.touch.ITouchCallback;

/**
 * The view is its own gesture and scale listener and its own Runnable, so the same instance
 * receives touch callbacks on the UI thread and runs the render loop on the thread made in resume.
 */
public class DataPlot extends SurfaceView implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {
    private final String TAG = "DataPlot";

    private Title mTitle;
    private Graph mGraph;
    private Touch mTouch;
    private LeftAxis mLeftAxis;
    private RightAxis mRightAxis;
    private BottomAxis mBottomAxis;

    public enum ChartType { LINE, COLUMN, EVENTSELECTOR }

    /**
     * These configuration fields are only pushed into the components by commitAttributes. The
     * exception is the background color, which drawDataPlot reads directly on every frame.
     */
    private int mGlobal_Backgroundcolor;
    private int mGlobal_FontSizeLabels;
    private int mGlobal_FontSizeTitle;
    private int mGlobal_AxisLineWidth;
    private int mGlobal_AxisLineColor;
    private int mGlobal_GridLineWidth;
    private int mGlobal_GridLineColor;
    private int mGlobal_TickLineWidth;
    private int mGlobal_TickLineColor;
    private boolean mGlobal_OnClickAxis;

    private boolean mLeftAxis_Show;
    private boolean mLeftAxis_ShowLables;
    private boolean mLeftAxis_ShowTicks;

    private boolean mRightAxis_Show;
    private boolean mRightAxis_ShowLables;
    private boolean mRightAxis_ShowTicks;

    private int mBottomAxis_LabelAngle;
    private boolean mBottomAxis_ShowLables;
    private boolean mBottomAxis_ShowTicks;

    /**
     * LINE is the only non-trivial default here. Other fields that XML leaves out stay at Java
     * defaults (0, false), because init only visits attributes that are present.
     */
    private ChartType mGraph_Charttype = ChartType.LINE;
    private boolean mGraph_ShowGrid;
    private int mGraph_Series1LineColor;
    private int mGraph_Series2LineColor;
    private int mGraph_Series1FillColor;
    private int mGraph_Series2FillColor;
    private int mGraph_ShadowColor;
    private int mGraph_GridColor;
    private int mGraph_LabelColor;
    private boolean mGraph_ShowShadow;
    private int mGraph_GridLineWidth;
    private int mGraph_SeriesLineWidth;
    private int mGraph_ShadowLineWidth;

    private boolean mTitle_Show;
    private boolean mTitle_ShowLeftAxisTitle;
    private boolean mTitle_ShowRightAxisTitle;
    /**
     * Stays empty when the XML string is absent or resolves to null, so Title never gets null from
     * init.
     */
    private String mTitle_TitleString = "";

    private LayoutManager mLayoutManager;
    /**
     * Null until bindLeftAxis or bindRightAxis runs, or until commitAttributes fills them in edit
     * mode. The formatter setters test these fields for null.
     */
    private Series mSeries1;
    private Series mSeries2;

    /**
     * Kept so that bindLeftAxis and bindRightAxis can reinstall the caller's formatter after a
     * NullSeriesFormatter was used in its place.
     */
    IAxisLabelFormatter mLeftAxisLabelFormatter;
    IAxisLabelFormatter mRightAxisLabelFormatter;
    IAxisLabelFormatter mBottomAxisLabelFormatter;
    IAxisLabelFormatter mGraphLabelFormatter;

    int mWidth;
    int mHeight;

    // thread for redrawing
    private Thread mThread = null;
    /**
     * The render loop condition. It is volatile because resume and pause write it on the caller's
     * thread while run reads it on the render thread.
     */
    private volatile boolean mIsItOk;

    // Callback for touch events
    private Callback mCallback;

    // current zoom
    public enum Zoom { NO, IN, OUT };
    /**
     * Holds the direction from the latest onScale and persists between pinches. If a pinch ends
     * before any onScale call, it is still NO, and onScaleEnd takes the zoom-out branch.
     */
    private Zoom mZoom = Zoom.NO;

    // Touchscreen states
    public enum State { UNDEFINED, STRETCHING };
    private State mState = State.UNDEFINED;

    // stretching zoom rectangle
    private RectF mStretchRect = new RectF();

    // TouchListener for ontouchevent
    private ITouchCallback mTouchCallback;

    // Null series
    private static class NullSeriesFormatter implements IAxisLabelFormatter {
        @Override
        public String Format(float Value) {
            // Multiplies by ten and truncates toward zero. For example, 1.25 gives "12" and -0.37
            // gives "-3".
            return "" + (int) (Value * 10.0);
        }
    }
    /**
     * A series with an empty name and no points. The bind methods hand it to every component in
     * place of null.
     */
    private static Series MakeNullSeries() {
        return new Series("");
   }

    // generic Constructor-function
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Long press is enabled so that onLongPress is reached for axis long clicks.
        mDetector = new GestureDetector(context, this);
        mDetector.setIsLongpressEnabled(true);

        // Sends pinch gestures to onScaleBegin, onScale and onScaleEnd on this view.
        mScaleDetector = new ScaleGestureDetector(context, this);

        // Cached for the render thread, which locks and posts canvases through it and synchronizes
        // on it while drawing.
        mSurfaceHolder = getHolder();
        setZOrderOnTop(false);
        buildDrawingCache();

        mLeftAxis = new LeftAxis(context);
        mRightAxis = new RightAxis(context);
        mBottomAxis = new BottomAxis(context);
        mTitle = new Title(context);
        mGraph = new Graph(context);
        mTouch = new Touch(context);

        // Receives every component so that updateLayout can assign each one its area from the
        // canvas size on each frame.
        mLayoutManager = new LayoutManager(mTitle, mBottomAxis, mLeftAxis, mRightAxis, mGraph, mTouch);

        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SVDataPlot, defStyle,0);
        int nature = 0;
        // getIndexCount covers only attributes actually set, so the default arguments below are
        // fallbacks for present but unresolvable values. They are not defaults for missing
        // attributes.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.SVDataPlot_global_backgroundcolor) mGlobal_Backgroundcolor = a.getColor(attr, Color.WHITE);
            else if (attr == R.styleable.SVDataPlot_global_fontsizelabel) mGlobal_FontSizeLabels = a.getDimensionPixelSize(attr, 10);
            else if (attr == R.styleable.SVDataPlot_global_fontsizetitle) mGlobal_FontSizeTitle = a.getDimensionPixelSize(attr, 10);
            else if (attr == R.styleable.SVDataPlot_global_axislinewidth) mGlobal_AxisLineWidth = a.getDimensionPixelSize(attr, 1);
            else if (attr == R.styleable.SVDataPlot_global_axislinecolor) mGlobal_AxisLineColor = a.getColor(attr, Color.WHITE);
            else if (attr == R.styleable.SVDataPlot_global_gridlinewidth) mGlobal_GridLineWidth = a.getDimensionPixelSize(attr, 1);
            else if (attr == R.styleable.SVDataPlot_global_gridlinecolor) mGlobal_GridLineColor = a.getColor(attr, Color.WHITE);
            else if (attr == R.styleable.SVDataPlot_global_ticklinewidth) mGlobal_TickLineWidth = a.getDimensionPixelSize(attr, 1);
            else if (attr == R.styleable.SVDataPlot_global_ticklinecolor) mGlobal_TickLineColor = a.getColor(attr, Color.WHITE);
            else if (attr == R.styleable.SVDataPlot_global_onclickaxis) mGlobal_OnClickAxis = a.getBoolean(attr, false);

            else if (attr == R.styleable.SVDataPlot_leftaxis_show) mLeftAxis_Show = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_leftaxis_showlabels) mLeftAxis_ShowLables = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_leftaxis_showticks) mLeftAxis_ShowTicks = a.getBoolean(attr, true);

            else if (attr == R.styleable.SVDataPlot_rightaxis_show) mRightAxis_Show = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_rightaxis_showlabels) mRightAxis_ShowLables = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_rightaxis_showticks) mRightAxis_ShowTicks = a.getBoolean(attr, true);

            else if (attr == R.styleable.SVDataPlot_bottomaxis_label_angle) mBottomAxis_LabelAngle = a.getInteger(attr, 0);
            else if (attr == R.styleable.SVDataPlot_bottomaxis_showlabels) mBottomAxis_ShowLables= a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_bottomaxis_showticks) mBottomAxis_ShowTicks = a.getBoolean(attr, true);

            else if (attr == R.styleable.SVDataPlot_graph_charttype) {
                // Maps 0, 1 and 2 to LINE, COLUMN and EVENTSELECTOR. Any other value leaves the
                // chart type unchanged.
                nature = a.getInt(attr, 1);
                switch(nature) {
                    case 0: mGraph_Charttype = ChartType.LINE; break;
                    case 1: mGraph_Charttype = ChartType.COLUMN; break;
                    case 2: mGraph_Charttype = ChartType.EVENTSELECTOR; break;
                }
            }
            else if (attr == R.styleable.SVDataPlot_graph_showgrid) mGraph_ShowGrid = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_graph_series1linecolor) mGraph_Series1LineColor = a.getColor(attr, Color.RED);
            else if (attr == R.styleable.SVDataPlot_graph_series2linecolor) mGraph_Series2LineColor = a.getColor(attr, Color.BLUE);
            else if (attr == R.styleable.SVDataPlot_graph_series1fillcolor) mGraph_Series1FillColor = a.getColor(attr, Color.LTGRAY);
            else if (attr == R.styleable.SVDataPlot_graph_series2fillcolor) mGraph_Series2FillColor = a.getColor(attr, Color.LTGRAY);
            else if (attr == R.styleable.SVDataPlot_graph_shadowcolor) mGraph_ShadowColor = a.getColor(attr, Color.DKGRAY);
            else if (attr == R.styleable.SVDataPlot_graph_gridcolor) mGraph_GridColor = a.getColor(attr, Color.LTGRAY);
            else if (attr == R.styleable.SVDataPlot_graph_labelcolor) mGraph_LabelColor = a.getColor(attr, Color.WHITE);
            else if (attr == R.styleable.SVDataPlot_graph_showshadow) mGraph_ShowShadow = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_graph_gridlinewidth) mGraph_GridLineWidth = a.getDimensionPixelSize(attr, 1);
            else if (attr == R.styleable.SVDataPlot_graph_serieslinewidth) mGraph_SeriesLineWidth = a.getDimensionPixelSize(attr, 3);
            else if (attr == R.styleable.SVDataPlot_graph_shadowlinewidth) mGraph_ShadowLineWidth = a.getDimensionPixelSize(attr, 3);

            else if (attr == R.styleable.SVDataPlot_title_show) mTitle_Show = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_title_showleftaxistitle) mTitle_ShowLeftAxisTitle = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_title_showrightaxistitle) mTitle_ShowRightAxisTitle = a.getBoolean(attr, true);
            else if (attr == R.styleable.SVDataPlot_title_titlestring) {
                // getString can return null, which would otherwise replace the non-null empty
                // title.
                String attr_str = a.getString(attr);

                if (attr_str != null)
                    mTitle_TitleString = attr_str;
            }
        }
        // The TypedArray is recycled before commitAttributes, because nothing after the loop reads
        // it.
        a.recycle();

        // Pushes the parsed values into the components, and in the layout editor it also creates
        // sample series.
        commitAttributes();
    }

    /**
     * Used when the view is created in code. All three constructors pass their arguments to init,
     * so every instance is set up the same way.
     */
    public DataPlot(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DataPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DataPlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void bindLeftAxis(Series series) {
        // The lock is taken on the series object itself, or on this view when the series is null,
        // before the series is shared with the components.
        synchronized (series != null ? series : this) {
            Series Series;
            if (series == null) {
                Series = DataPlot.MakeNullSeries();
                // An empty series gets the NullSeriesFormatter instead of the caller's formatter.
                mLeftAxis.setFormatter(new NullSeriesFormatter());
            } else {
                Series = series;
                // Restores whatever setLeftAxisLabelFormatter stored, which may still be null if
                // it was never called.
                mLeftAxis.setFormatter(mLeftAxisLabelFormatter);
            }
            mSeries1 = Series;
            mLeftAxis.setSeries(Series);
            // Series 1 is shared by the left axis, the bottom axis, the graph and the title. The
            // axis references are then given to the graph again. No redraw is requested here.
            mBottomAxis.setSeries1(Series);
            mGraph.setSeries1(Series);
            mTitle.setSeries1(Series);
            mGraph.setLeftAxis(mLeftAxis);
            mGraph.setBottomAxis(mBottomAxis);
        }
    }

    public void bindRightAxis(Series series) {
        // This mirrors bindLeftAxis for slot 2: the right axis, the bottom axis's second series,
        // the graph's second series and the title.
        synchronized (series != null ? series : this) {
            Series Series;
            if (series == null) {
                Series = DataPlot.MakeNullSeries();
                mRightAxis.setFormatter(new NullSeriesFormatter());
            } else {
                Series = series;
                mRightAxis.setFormatter(mRightAxisLabelFormatter);
            }
            mSeries2 = Series;
            mRightAxis.setSeries(Series);
            mBottomAxis.setSeries2(Series);
            mGraph.setSeries2(Series);
            mTitle.setSeries2(Series);
            mGraph.setRightAxis(mRightAxis);
            mGraph.setBottomAxis(mBottomAxis);
        }
    }

    /**
     * These getters and setters only read or write the fields. Apart from the background color, a
     * new value reaches the components only on the next commitAttributes call, and nothing here
     * requests a redraw.
     */
    public int getGlobal_Backgroundcolor() {
        return mGlobal_Backgroundcolor;
    }

    public void setGlobal_Backgroundcolor(int global_Backgroundcolor) {
        mGlobal_Backgroundcolor = global_Backgroundcolor;
    }

    public int getGlobal_FontSizeLabels() {
        return mGlobal_FontSizeLabels;
    }

    public void setGlobal_FontSizeLabels(int global_FontSizeLabels) {
        mGlobal_FontSizeLabels = global_FontSizeLabels;
    }

    public int getGlobal_FontSizeTitle() {
        return mGlobal_FontSizeTitle;
    }

    public void setGlobal_FontSizeTitle(int global_FontSizeTitle) {
        mGlobal_FontSizeTitle = global_FontSizeTitle;
    }

    public int getGlobal_AxisLineWidth() {
        return mGlobal_AxisLineWidth;
    }

    public void setGlobal_AxisLineWidth(int global_AxisLineWidth) {
        mGlobal_AxisLineWidth = global_AxisLineWidth;
    }

    public int getGlobal_AxisLineColor() {
        return mGlobal_AxisLineColor;
    }

    public void setGlobal_AxisLineColor(int global_AxisLineColor) {
        mGlobal_AxisLineColor = global_AxisLineColor;
    }

    public int getGlobal_GridLineWidth() {
        return mGlobal_GridLineWidth;
    }

    public void setGlobal_GridLineWidth(int global_GridLineWidth) {
        mGlobal_GridLineWidth = global_GridLineWidth;
    }

    public int getGlobal_GridLineColor() {
        return mGlobal_GridLineColor;
    }

    public void setGlobal_GridLineColor(int global_GridLineColor) {
        mGlobal_GridLineColor = global_GridLineColor;
    }

    public int getGlobal_TickLineWidth() {
        return mGlobal_TickLineWidth;
    }

    public void setGlobal_TickLineWidth(int global_TickLineWidth) {
        mGlobal_TickLineWidth = global_TickLineWidth;
    }

    public int getGlobal_TickLineColor() {
        return mGlobal_TickLineColor;
    }

    public void setGlobal_TickLineColor(int global_TickLineColor) { mGlobal_TickLineColor = global_TickLineColor; }

    public boolean isGlobal_OnClickAxis() {
        return mGlobal_OnClickAxis;
    }

    public void setGlobal_OnClickAxis(boolean global_OnClickAxis) {
        mGlobal_OnClickAxis = global_OnClickAxis;
    }

    public boolean isLeftAxis_Show() {
        return mLeftAxis_Show;
    }

    public void setLeftAxis_Show(boolean leftAxis_Show) {
        mLeftAxis_Show = leftAxis_Show;
    }

    public boolean isLeftAxis_ShowLables() {
        return mLeftAxis_ShowLables;
    }

    public void setLeftAxis_ShowLables(boolean leftAxis_ShowLables) {
        mLeftAxis_ShowLables = leftAxis_ShowLables;
    }

    public boolean isLeftAxis_ShowTicks() {
        return mLeftAxis_ShowTicks;
    }

    public void setLeftAxis_ShowTicks(boolean leftAxis_ShowTicks) {
        mLeftAxis_ShowTicks = leftAxis_ShowTicks;
    }

    public boolean isRightAxis_Show() {
        return mRightAxis_Show;
    }

    public void setRightAxis_Show(boolean rightAxis_Show) { mRightAxis_Show = rightAxis_Show; }

    public boolean isRightAxis_ShowLables() {
        return mRightAxis_ShowLables;
    }

    public void setRightAxis_ShowLables(boolean rightAxis_ShowLables) {
        mRightAxis_ShowLables = rightAxis_ShowLables;
    }

    public boolean isRightAxis_ShowTicks() {
        return mRightAxis_ShowTicks;
    }

    public void setRightAxis_ShowTicks(boolean rightAxis_ShowTicks) {
        mRightAxis_ShowTicks = rightAxis_ShowTicks;
    }

    public int getBottomAxis_LabelAngle() {
        return mBottomAxis_LabelAngle;
    }

    public void setBottomAxis_LabelAngle(int bottomAxis_LabelAngle) {
        mBottomAxis_LabelAngle = bottomAxis_LabelAngle;
    }

    public boolean isBottomAxis_ShowLables() {
        return mBottomAxis_ShowLables;
    }

    public void setBottomAxis_ShowLables(boolean bottomAxis_ShowLables) {
        mBottomAxis_ShowLables = bottomAxis_ShowLables;
    }

    public boolean isBottomAxis_ShowTicks() {
        return mBottomAxis_ShowTicks;
    }

    public void setBottomAxis_ShowTicks(boolean bottomAxis_ShowTicks) {
        mBottomAxis_ShowTicks = bottomAxis_ShowTicks;
    }

    public ChartType getGraph_Charttype() {
        return mGraph_Charttype;
    }

    /**
     * The chart type goes to the graph, all three axes and the title at commit. It also selects
     * which sample data commitAttributes builds in edit mode.
     */
    public void setGraph_Charttype(ChartType graph_Charttype) {
        mGraph_Charttype = graph_Charttype;
    }

    public boolean isGraph_ShowGrid() {
        return mGraph_ShowGrid;
    }

    public void setGraph_ShowGrid(boolean graph_ShowGrid) {
        mGraph_ShowGrid = graph_ShowGrid;
    }

    public int getGraph_Series1LineColor() {
        return mGraph_Series1LineColor;
    }

    public void setGraph_Series1LineColor(int graph_Series1LineColor) {
        mGraph_Series1LineColor = graph_Series1LineColor;
    }

    public int getGraph_Series2LineColor() {
        return mGraph_Series2LineColor;
    }

    public void setGraph_Series2LineColor(int graph_Series2LineColor) {
        mGraph_Series2LineColor = graph_Series2LineColor;
    }

    public int getGraph_Series1FillColor() {
        return mGraph_Series1FillColor;
    }

    public void setGraph_Series1FillColor(int graph_Series1FillColor) {
        mGraph_Series1FillColor = graph_Series1FillColor;
    }

    public int getGraph_Series2FillColor() {
        return mGraph_Series2FillColor;
    }

    public void setGraph_Series2FillColor(int graph_Series2FillColor) {
        mGraph_Series2FillColor = graph_Series2FillColor;
    }

    public int getGraph_ShadowColor() {
        return mGraph_ShadowColor;
    }

    public void setGraph_ShadowColor(int graph_ShadowColor) {
        mGraph_ShadowColor = graph_ShadowColor;
    }

    public int getGraph_GridColor() {
        return mGraph_GridColor;
    }

    public void setGraph_GridColor(int graph_GridColor) {
        mGraph_GridColor = graph_GridColor;
    }

    public int getGraph_LabelColor() {
        return mGraph_LabelColor;
    }

    public void setGraph_LabelColor(int graph_LabelColor) {
        mGraph_LabelColor = graph_LabelColor;
    }

    public boolean isGraph_ShowShadow() {
        return mGraph_ShowShadow;
    }

    public void setGraph_ShowShadow(boolean graph_ShowShadow) { mGraph_ShowShadow = graph_ShowShadow; }

    public int getGraph_GridLineWidth() {
        return mGraph_GridLineWidth;
    }

    public void setGraph_GridLineWidth(int graph_GridLineWidth) {
        mGraph_GridLineWidth = graph_GridLineWidth;
    }

    public int getGraph_SeriesLineWidth() {
        return mGraph_SeriesLineWidth;
    }

    public void setGraph_SeriesLineWidth(int graph_SeriesLineWidth) {
        mGraph_SeriesLineWidth = graph_SeriesLineWidth;
    }

    public int getGraph_ShadowLineWidth() {
        return mGraph_ShadowLineWidth;
    }

    public void setGraph_ShadowLineWidth(int graph_ShadowLineWidth) {
        mGraph_ShadowLineWidth = graph_ShadowLineWidth;
    }

    public boolean isTitle_Show() {
        return mTitle_Show;
    }

    public void setTitle_Show(boolean title_Show) {
        mTitle_Show = title_Show;
    }

    public boolean isTitle_ShowLeftAxisTitle() {
        return mTitle_ShowLeftAxisTitle;
    }

    public void setTitle_ShowLeftAxisTitle(boolean title_ShowLeftAxisTitle) { mTitle_ShowLeftAxisTitle = title_ShowLeftAxisTitle; }

    public boolean isTitle_ShowRightAxisTitle() {
        return mTitle_ShowRightAxisTitle;
    }

    public void setTitle_ShowRightAxisTitle(boolean title_ShowRightAxisTitle) { mTitle_ShowRightAxisTitle = title_ShowRightAxisTitle; }

    public String getTitle_TitleString() {
        return mTitle_TitleString;
    }

    public void setTitle_TitleString(String title_TitleString) {
        mTitle_TitleString = title_TitleString;
    }

    /**
     * Unlike the property setters, this is applied to the bottom axis at once.
     */
    public void setBottomAxisLabelFormatter(IAxisLabelFormatter bottomAxisLabelFormatter) {
        mBottomAxisLabelFormatter = bottomAxisLabelFormatter;
        mBottomAxis.setFormatter(mBottomAxisLabelFormatter);
    }

    public void setLeftAxisLabelFormatter(IAxisLabelFormatter leftAxisLabelFormatter) {
        mLeftAxisLabelFormatter = leftAxisLabelFormatter;
        // Only a never-bound slot counts as null. After bindLeftAxis(null), mSeries1 holds an
        // empty series, so the given formatter is installed.
        if (mSeries1 == null)
            mLeftAxis.setFormatter(new NullSeriesFormatter());
        else
            mLeftAxis.setFormatter(mLeftAxisLabelFormatter);
    }

    public void setRightAxisLabelFormatter(IAxisLabelFormatter rightAxisLabelFormatter) {
        mRightAxisLabelFormatter = rightAxisLabelFormatter;
        // The same null test as on the left side, for series 2 and the right axis.
        if (mSeries2 == null)
            mRightAxis.setFormatter(new NullSeriesFormatter());
        else
            mRightAxis.setFormatter(mRightAxisLabelFormatter);
    }

    public void setGraphLabelFormatter(IAxisLabelFormatter graphLabelFormatter) {
        mGraphLabelFormatter = graphLabelFormatter;
        // Applied to the graph right away, with no series check.
        mGraph.setFormatter(mGraphLabelFormatter);
    }

    public void setTouchCallback(ITouchCallback touchCallback) {
        // Read only by onLongPress, which skips the callback while it is null.
        mTouchCallback = touchCallback;
    }

    public void setScroll(boolean enable) {
        // Passed straight to the touch overlay component.
        mTouch.setScroll(enable);
    }

    public void zoomIn() {
        // These navigation methods change the bottom axis's view, then only raise the redraw flag.
        // The actual drawing happens later on the render thread.
        mBottomAxis.zoomIn();
        redraw();
    }
    public void zoomOut() {
        mBottomAxis.zoomOut();
        redraw();
    }
    public void shiftLeft() {
        mBottomAxis.shiftLeft();
        redraw();
    }
    public void shiftRight() {
        mBottomAxis.shiftRight();
        redraw();
    }
    public void centerFit() {
        mBottomAxis.centerFit();
        redraw();
    }


    /**
     * Call this after any group of property setters so that they take effect. The label color is
     * used for text on the graph, on all three axes and on the title. The label font size is
     * shared by the graph, the axes and the axis titles.
     */
    public void commitAttributes() {
        mGraph.setChartType(mGraph_Charttype);
        mGraph.setShowGrid(mGraph_ShowGrid);
        mGraph.setSeries1LineColor(mGraph_Series1LineColor);
        mGraph.setSeries2LineColor(mGraph_Series2LineColor);
        mGraph.setSeries1FillColor(mGraph_Series1FillColor);
        mGraph.setSeries2FillColor(mGraph_Series2FillColor);
        mGraph.setShadowColor(mGraph_ShadowColor);
        mGraph.setGridColor(mGraph_GridColor);
        mGraph.setTextColor(mGraph_LabelColor);
        mGraph.setTextSize(mGlobal_FontSizeLabels);
        mGraph.setShowShadow(mGraph_ShowShadow);
        mGraph.setGridLineWidth(mGraph_GridLineWidth);
        mGraph.setSeriesLineWidth(mGraph_SeriesLineWidth);
        mGraph.setShadowLineWidth(mGraph_ShadowLineWidth);

        mLeftAxis.setChartType(mGraph_Charttype);
        mLeftAxis.setTextColor(mGraph_LabelColor);
        mLeftAxis.setShowAxis(mLeftAxis_Show);
        mLeftAxis.setShowText(mLeftAxis_ShowLables);
        mLeftAxis.setShowTicks(mLeftAxis_ShowTicks);
        mLeftAxis.setTextSize(mGlobal_FontSizeLabels);
        mLeftAxis.setAxisLineWidth(mGlobal_AxisLineWidth);
        mLeftAxis.setAxisLineColor(mGlobal_AxisLineColor);
        mLeftAxis.setTickLineWidth(mGlobal_TickLineWidth);
        mLeftAxis.setTickLineColor(mGlobal_TickLineColor);

        mRightAxis.setChartType(mGraph_Charttype);
        mRightAxis.setTextColor(mGraph_LabelColor);
        mRightAxis.setShowAxis(mRightAxis_Show);
        mRightAxis.setShowText(mRightAxis_ShowLables);
        mRightAxis.setShowTicks(mRightAxis_ShowTicks);
        mRightAxis.setTextSize(mGlobal_FontSizeLabels);
        mRightAxis.setAxisLineWidth(mGlobal_AxisLineWidth);
        mRightAxis.setAxisLineColor(mGlobal_AxisLineColor);
        mRightAxis.setTickLineWidth(mGlobal_TickLineWidth);
        mRightAxis.setTickLineColor(mGlobal_TickLineColor);

        mBottomAxis.setChartType(mGraph_Charttype);
        mBottomAxis.setTextColor(mGraph_LabelColor);
        mBottomAxis.setTextAngle(mBottomAxis_LabelAngle);
        mBottomAxis.setShowText(mBottomAxis_ShowLables);
        mBottomAxis.setShowTicks(mBottomAxis_ShowTicks);
        mBottomAxis.setTextSize(mGlobal_FontSizeLabels);
        mBottomAxis.setAxisLineWidth(mGlobal_AxisLineWidth);
        mBottomAxis.setAxisLineColor(mGlobal_AxisLineColor);
        mBottomAxis.setTickLineWidth(mGlobal_TickLineWidth);
        mBottomAxis.setTickLineColor(mGlobal_TickLineColor);

        mTitle.setChartType(mGraph_Charttype);
        mTitle.setAxisTitleSize(mGlobal_FontSizeLabels);
        mTitle.setTitleSize(mGlobal_FontSizeTitle);
        // The axis titles reuse the series line colors, so each title matches its series' line.
        mTitle.setLeftAxisTitleColor(mGraph_Series1LineColor);
        mTitle.setRightAxisTitleColor(mGraph_Series2LineColor);
        mTitle.setTitleColor(mGraph_LabelColor);
        mTitle.setTitleString(mTitle_TitleString);
        mTitle.setShowText(mTitle_Show);
        mTitle.setShowLeftAxisTitle(mTitle_ShowLeftAxisTitle);
        mTitle.setShowRightAxisTitle(mTitle_ShowRightAxisTitle);

        // Sample data for the layout editor preview. It is only built when the view reports edit
        // mode.
        if (this.isInEditMode()) {
            if (mGraph_Charttype == ChartType.LINE) {
                mSeries1 = new Series("Sinus");
                // 400 points at x = 0..399 with y = sin(x degrees), giving one full wave plus a
                // part wave. For example, x = 90 gives 1 and x = 180 gives about 0.
                for(int i=0; i<400; i++)
                    mSeries1.addPoint(new PointF(i,(float) Math.sin(Math.toRadians((double)i*(1.0f)))));

                // A two-point straight line from (0, 12) to (400, 13), which puts a separate range
                // on the right axis.
                mSeries2 = new Series("Gerade");
                mSeries2.addPoint(new PointF(0, 12.0f));
                mSeries2.addPoint(new PointF(400, 13.0f));
            }
            else if (mGraph_Charttype == ChartType.COLUMN) {
                mSeries1 = new Series("Workouts");
                mSeries1.addPoint(new PointF(0, 0.0f));
                mSeries1.addPoint(new PointF(1, 3.0f));
                mSeries1.addPoint(new PointF(2, 1.0f));
                mSeries1.addPoint(new PointF(3, 2.0f));
                mSeries1.addPoint(new PointF(4, 1.0f));
            }
            else if (mGraph_Charttype == ChartType.EVENTSELECTOR) {
                mSeries1 = new Series("Workouts");
                // For EVENTSELECTOR the y values are packed ARGB color ints rather than
                // measurements.
                mSeries1.addPoint(new PointF(0, Color.argb(255,255,0,0)));
                mSeries1.addPoint(new PointF(1, Color.argb(255,255,255,0)));
                mSeries1.addPoint(new PointF(2, Color.argb(255,0,255,0)));
                mSeries1.addPoint(new PointF(3, Color.argb(255,255,0,0)));
                mSeries1.addPoint(new PointF(3.3f, Color.argb(255,255,0,0)));
            }
        }
        // Outside edit mode, this rebinds whatever series are already held. A slot that was never
        // bound is passed on as null, because there is no empty-series substitution here as in the
        // bind methods.
        mLeftAxis.setSeries(mSeries1);
        mRightAxis.setSeries(mSeries2);
        mBottomAxis.setSeries1(mSeries1);
        mBottomAxis.setSeries2(mSeries2);
        mGraph.setSeries1(mSeries1);
        mGraph.setSeries2(mSeries2);
        mGraph.setLeftAxis(mLeftAxis);
        mGraph.setRightAxis(mRightAxis);
        mGraph.setBottomAxis(mBottomAxis);
        mTitle.setSeries1(mSeries1);
        mTitle.setSeries2(mSeries2);
    }



    private void  drawDataPlot(Canvas canvas) {
        // CLEAR wipes every pixel, including alpha, so a translucent background color does not
        // blend with the previous frame's content.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawColor(mGlobal_Backgroundcolor);

        // The layout is recomputed from the canvas size on each frame, so a change in surface size
        // is picked up on the next draw.
        mLayoutManager.updateLayout(canvas.getWidth(), canvas.getHeight());

        // The graph is drawn first so that the title and axes paint over it. The touch overlay is
        // drawn last, on top of everything.
        mGraph.draw(canvas);
        mTitle.draw(canvas);
        mLeftAxis.draw(canvas);
        mRightAxis.draw(canvas);
        mBottomAxis.draw(canvas);
        mTouch.draw(canvas);
    }

    private SurfaceHolder mSurfaceHolder;

    /**
     * Starts true so that the first pass of the render loop draws a frame.
     */
    private boolean mRedraw = true;

    @Override
    public void run() {
        // Polls the flag continuously and draws only when a redraw was requested and the surface
        // is valid. The loop ends after pause clears mIsItOk.
        while (mIsItOk) {
            if (mRedraw && mSurfaceHolder.getSurface().isValid()) {
                // The flag is cleared before drawing, so a redraw() call that arrives during
                // drawing triggers one more frame instead of being lost.
                mRedraw = false;
                Canvas canvas = null;
                try {
                    // lockCanvas can return null. In that case nothing is drawn, and the finally
                    // block skips the unlock.
                    canvas = mSurfaceHolder.lockCanvas();
                    synchronized (mSurfaceHolder) {
                        if (canvas != null)
                            drawDataPlot(canvas);
                    }

                } finally {
                    if (canvas != null)
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Only raises the flag. This makes it cheap to call from gesture handlers, and the frame is
     * produced by run.
     */
    public void redraw() {
        mRedraw = true;
    }

    /**
     * Clearing the flag lets run leave its loop. The join waits for it to finish, and an
     * interrupted join is retried until the thread has ended. pause relies on a thread started by
     * resume, because it uses mThread without a check.
     */
    public void pause() {
        mIsItOk = false;
        while (true) {
            try {
                mThread.interrupt();
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            mThread = null;
            break;
        }
    }

    /**
     * The flag is set before start so that the new loop does not exit at once. Each call makes a
     * new thread, and redraw forces an initial frame.
     */
    public void resume() {
        mIsItOk = true;
        mThread = new Thread(this);
        mThread.setName("DataPlot");
        mThread.start();
        redraw();
    }

    // -- Touch stuff ----------------------------------------------------------------------
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every event goes to the scale detector first, and its result is ignored. The
        // GestureDetector's return value decides whether the event is consumed.
        mScaleDetector.onTouchEvent(event);
        return mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // A factor above 1 means the fingers are moving apart. For example, a span going from 200
        // to 220 gives 1.1, which selects IN.
        if (detector.getScaleFactor() > 1) mZoom = Zoom.IN; else mZoom = Zoom.OUT;
        mState = State.STRETCHING;
        // Only the horizontal edges are set. For example, focus 300 and span 200 give left 200 and
        // right 400; top and bottom keep their earlier values.
        mStretchRect.left = detector.getFocusX() - detector.getCurrentSpan() / 2f;
        mStretchRect.right = detector.getFocusX() + detector.getCurrentSpan() / 2f;

        mTouch.setStretchRectangle(mStretchRect);
        mTouch.setState(mState);
        mTouch.setZoom(mZoom);
        redraw();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // No new rectangle is computed here, so the overlay shows the previous rectangle and zoom
        // direction until the first onScale.
        mState = State.STRETCHING;
        mTouch.setStretchRectangle(mStretchRect);
        mTouch.setState(mState);
        mTouch.setZoom(mZoom);
        redraw();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mState = State.UNDEFINED;
        // The final finger span is turned into a pixel range. min and max put it in left-to-right
        // order for the callback.
        float leftval = detector.getFocusX() - detector.getCurrentSpan() / 2f;
        float rightval = detector.getFocusX() + detector.getCurrentSpan() / 2f;

        // The listener is notified only when one is set, and it is notified before the zoom is
        // applied.
        if (mCallback != null) {
            mCallback.onXStretchFinish(Math.min(leftval, rightval), Math.max(leftval, rightval));
        }

        // Apply the zoom direction determined during scaling
        if (mZoom == Zoom.IN) {
            // One pinch always gives exactly one zoom step, however far the fingers moved.
            mBottomAxis.zoomIn();
            if (mCallback != null)
                mCallback.onZoomIn();
        } else {
            mBottomAxis.zoomOut();
            if (mCallback != null)
                mCallback.onZoomOut();
        }

        // Pushes the UNDEFINED state and the final rectangle so the overlay can show that the
        // gesture has ended.
        mTouch.setStretchRectangle(mStretchRect);
        mTouch.setState(mState);
        mTouch.setZoom(mZoom);
        redraw();
    }

    /**
     * The listener that onScaleEnd notifies with the stretch range in pixels and the zoom
     * direction it applied.
     */
    public interface Callback {
        void onZoomIn();
        void onZoomOut();
        void onShift(float Percent);
        void onXStretchFinish(float Left, float Right);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down keeps the GestureDetector delivering the later scroll, tap and
        // long-press callbacks for this gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are consumed but have no effect.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        PointF clickpoint = new PointF();

        clickpoint.x = e.getX();
        clickpoint.y = e.getY();

        // The axis areas are tested in the order left, right, bottom, and the first hit wins. A
        // redraw is requested even when no touch callback is set.
        if (mLeftAxis.getArea().contains(clickpoint.x, clickpoint.y)) {
            if (mTouchCallback != null)
                mTouchCallback.onLongClickLeftAxis();
            redraw();
        }
        else if (mRightAxis.getArea().contains(clickpoint.x, clickpoint.y)) {
            if (mTouchCallback != null)
                mTouchCallback.onLongClickRightAxis();
            redraw();
        }
        else if (mBottomAxis.getArea().contains(clickpoint.x, clickpoint.y)) {
            if (mTouchCallback != null)
                mTouchCallback.onLongClickXAxis();
            redraw();
        }

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x, so it is negated. For example, dragging
        // 15 px to the right gives distanceX -15 and shifts the viewport by +15.
        mBottomAxis.shiftViewPort(-distanceX);
        redraw();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        PointF clickpoint = new PointF();

        clickpoint.x = e.getX();
        clickpoint.y = e.getY();

        // A tap on the left axis selects grid axis 1, and a tap on the right axis selects 2. Taps
        // anywhere else, the bottom axis included, are consumed without effect.
        if (mLeftAxis.getArea().contains(clickpoint.x, clickpoint.y)) {
            mGraph.setGridAxis(1);
            playSoundEffect(SoundEffectConstants.CLICK);
            redraw();
        }
        else if (mRightAxis.getArea().contains(clickpoint.x, clickpoint.y)) {
            mGraph.setGridAxis(2);
            playSoundEffect(SoundEffectConstants.CLICK);
            redraw();
       }

        return true;
    }
}

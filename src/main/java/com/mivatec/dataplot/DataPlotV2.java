/*
 * Custom Android view that charts up to three data series on separate ChartLayer objects sharing
 * one YAxisView, and forwards the cursor's data point to a PathListener. Construction runs
 * readAttributes, which reads XML styling, creates the axis and then calls createSubplots; that
 * builds the layer array and the PlotLayoutV2 and copies the styling into the axis through
 * initPreview. Callers attach series with the setXSubplot methods, which register this view as
 * each series' listener and bind the series to the layer with the matching idx; refresh then
 * commits pending data. onDraw sizes the layout to the canvas and draws the layers and axis, or a
 * centred placeholder bitmap when the axis has fewer than two tick values.
 */
package com.mivatec.dataplot;

import com.mivatec.R;
import app.broadcast.SharedHelpers;

import com.jalsarix.global.types.UnitLength;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.chart.view.ChartLayer;
import app.chart.view.LabelFormatter;
import app.chart.view.YAxisView;

import app.chart.layers.DataSeries;
import app.chart.layers.QuadSeries;

import app.route.listeners.PathListener;

import layout.PlotLayoutV2;

import androidx.core.content.ContextCompat;

public class DataPlotV2 extends View implements DataSeries.Listener {
    /**
     * Receiver for cursor and data-point reports; stays null until setDataValueCallback, and the
     * update methods do nothing while it is null.
     */
    public PathListener dataValueCallback;

    public Paint paint;
    public float density;

    public Context _mCtx;

    public Bitmap placeholder;
    /**
     * Both rectangles are reused on every onDraw that shows the placeholder, so drawing allocates
     * no new rectangles.
     */
    public final Rect placeholderImageBounds = new Rect();
    public final RectF plotClipArea = new RectF();

    public int global_background;
    public float global_FontSizeLabels;
    public float global_FontSizeTitle;
    public float global_AxisLineWidth;
    public int global_AxisLineColor;
    public float global_GridLineWidth;
    public int global_GridLineColor;
    public float global_TickLineWidth;
    public int global_TickLineColor;
    public int bottom_AxisLabelAngle;
    public boolean bottom_AxisShowLabel;
    public boolean bottom_AxisShowTicks;
    public int bottom_AxisColor;
    public int bottom_AxisBackgroundColor;

    /**
     * Read by createSubplots to size the layer array; the switch there builds layers only for the
     * values 1, 2 and 3.
     */
    public int global_SubplotsCount;
    public int _mUnitLength;
    public boolean _mIsNetto;
    public boolean _mIsTimeBased;
    public boolean _mIsSpeedBased;
    public DataSeries _mPrimary;
    public DataSeries _mSecondary;
    public DataSeries _mTertiary;
    public PlotLayoutV2 _mPlotLayout;
    public YAxisView _mYAxis;
    /**
     * Rebuilt by every createSubplots call, so per-layer flags set earlier (zoomed, yAxis) are not
     * carried over to the new layers.
     */
    public ChartLayer[] _mSubplots;

    public DataPlotV2(FragmentActivity ctx) {
        super(ctx);
        readAttributes(ctx, null);
    }

    public DataPlotV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Layers are matched to series by their idx field, not by array position, so the array order
     * and the idx values given here decide which setXSubplot call reaches which layer.
     */
    public final void createSubplots() {
        _mSubplots = new ChartLayer[this.global_SubplotsCount];
        switch (global_SubplotsCount) {
            case 1: {
                _mSubplots[0] = new ChartLayer(_mCtx, 0);
                break;
            }
            case 2: {
                // With two layers there is no layer at index 0, so a series passed to
                // setFirstSubplot is not attached to any layer.
                _mSubplots[1] = new ChartLayer(_mCtx, 2);
                _mSubplots[0] = new ChartLayer(_mCtx, 1);
                break;
            }
            case 3: {
                _mSubplots[2] = new ChartLayer(_mCtx, 2);
                _mSubplots[1] = new ChartLayer(_mCtx, 1);
                _mSubplots[0] = new ChartLayer(_mCtx, 0);
                break;
            }
        }
        // The layout takes the axis and the new layer array together, so _mYAxis must already be
        // set; readAttributes creates it just before the first call.
        _mPlotLayout = new PlotLayoutV2(_mYAxis, _mSubplots);
        initPreview();

        // New layers start from the view's current speed and time flags, so a change of layer
        // count keeps those modes.
        for (ChartLayer subplot : _mSubplots) {
            subplot.bSpeed = this._mIsSpeedBased;
            subplot.bTimeBased = this._mIsTimeBased;
        }
    }

    /**
     * The argument must not be null, since its listener is set at once. Clearing the old series'
     * listener first stops a replaced series from still notifying this view.
     */
    public final void setFirstSubplot(DataSeries _mPrimary) {
        if (this._mPrimary != null) {
            this._mPrimary.listener = null;
            this._mPrimary = null;
        }

        this._mPrimary = _mPrimary;
        this._mPrimary.listener = this;

        _mYAxis.primarySeries = this._mPrimary;

        // attach the series to the subplot with index 0
        for (ChartLayer subplot : _mSubplots)
            if (subplot.idx == 0)
                subplot.series = this._mPrimary;
    }

    /**
     * Same pattern as setFirstSubplot, for the layer with idx 1; a null argument fails when its
     * listener is set.
     */
    public final void setSecondSubplot(DataSeries _mSecondary) {
        if (this._mSecondary != null) {
            this._mSecondary.listener = null;
            this._mSecondary = null;
        }

        this._mSecondary = _mSecondary;
        this._mSecondary.listener = this;

        _mYAxis.secondarySeries = this._mSecondary;

        // attach the series to the subplot with index 1
        for (ChartLayer subplot : _mSubplots)
            if (subplot.idx == 1)
                subplot.series = this._mSecondary;
    }

    /**
     * Same pattern for the layer with idx 2; a null argument fails when its listener is set.
     */
    public final void setThirdSubplot(DataSeries _mTertiary) {
        if (this._mTertiary != null) {
            this._mTertiary.listener = null;
            this._mTertiary = null;
        }

        this._mTertiary = _mTertiary;
        this._mTertiary.listener = this;

        _mYAxis.secondarySeries = this._mTertiary;

        // attach the series to the subplot with index 2
        for (ChartLayer subplot : _mSubplots)
            if (subplot.idx == 2)
                subplot.series = this._mTertiary;
    }

    /**
     * Commits the data each series holds as pending, then recomputes the axis from the current
     * unit length, time and netto flags; series not yet set are skipped.
     */
    public final void refresh() {
        if (_mPrimary != null) {
            _mPrimary.commitPending();
        }
        if (_mSecondary != null) {
            _mSecondary.commitPending();
        }
        if (_mTertiary != null) {
            _mTertiary.commitPending();
        }
        _mYAxis.setSeriesMode(_mUnitLength, _mIsTimeBased, _mIsNetto);
    }

    /**
     * Copies the stored styling fields into the axis paints and flags. This runs only from
     * createSubplots, so the style setters further down take effect on the axis only at the next
     * createSubplots call.
     */
    public final void initPreview() {

        _mYAxis.mode = 0;

        _mYAxis.labelPaint.setColor(bottom_AxisColor);
        _mYAxis.backgroundColor = bottom_AxisBackgroundColor;
        _mYAxis.labelAngle = bottom_AxisLabelAngle;
        _mYAxis.showLabel = bottom_AxisShowLabel;
        _mYAxis.showTicks = bottom_AxisShowTicks;
        _mYAxis.labelPaint.setTextSize(global_FontSizeLabels);

        _mYAxis.axisPaint.setStrokeWidth(global_AxisLineWidth);
        _mYAxis.axisPaint.setColor(global_AxisLineColor);

        _mYAxis.tickPaint.setStrokeWidth(global_TickLineWidth);
        _mYAxis.tickPaint.setColor(global_TickLineColor);

        /// PREVIEW MODE

        if (this.isInEditMode()) {
            int cntPoints = 400;
            _mTertiary = new QuadSeries(_mCtx);
            for (int i = 0; i < cntPoints; ++i)
                _mTertiary.addPendingData(new double[] {i, 10.0 + 10.0 * Math.sin(Math.toRadians(1 * i * 1.0)), 1, 10.0 + 10.0 * Math.cos(Math.toRadians(1 * i * 1.0)) });

            _mPrimary = new QuadSeries(_mCtx);
            for (int i = 0; i < cntPoints; ++i)
                _mPrimary.addPendingData(new double[] {i, 10.0 + 10.0 * Math.sin(Math.toRadians(1 * i * 1.0)), 1, 10.0 + 10.0 * Math.cos(Math.toRadians(1 * i * 1.0)) });

            _mSecondary = new QuadSeries(_mCtx);
            for (int i = 0; i < cntPoints; ++i)
                _mSecondary.addPendingData(new double[] {i, 10.0 + 10.0 * Math.sin(Math.toRadians(1 * i * 1.0)), 1, 10.0 + 10.0 * Math.cos(Math.toRadians(1 * i * 1.0)) });

            setThirdSubplot(_mTertiary);
            setFirstSubplot(_mPrimary);
            setSecondSubplot(_mSecondary);

            setBottomAxisLabelFormatter(new IntegerLabelFormatter());

            // Commits the sample points added above and recomputes the axis; invalidate then
            // requests a redraw in the editor.
            refresh();
            invalidate();
        }
    }

    /**
     * Called from both constructors. The subplot count is 3 unless the XML sets
     * dp_global_subplotsnumber.
     */
    public final void readAttributes(Context ctx, AttributeSet attrs) {
        _mCtx = ctx;
        global_SubplotsCount = 3;
        paint = new Paint();

        // At this point the scaled fields still hold their initial values, before any attribute is
        // read.
        density = ctx.getResources().getDisplayMetrics().density;
        global_FontSizeLabels *= density;
        global_FontSizeTitle *= density;
        global_AxisLineWidth *= density;
        global_GridLineWidth *= density;
        global_TickLineWidth *= density;
        density = ctx.getResources().getDisplayMetrics().density;
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.DataPlot, 0, 0);

        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            // Only attributes actually present in the XML appear in this loop, so fields for
            // absent attributes keep their Java defaults, not the fallback values passed to the
            // getters.
            if (attr == R.styleable.DataPlot_dp_global_backgroundcolor)
                global_background = ta.getColor(attr, Color.WHITE);

            else if (attr == R.styleable.DataPlot_dp_global_fontsizelabel)
                global_FontSizeLabels = ta.getDimensionPixelSize(attr, 10);

            else if (attr == R.styleable.DataPlot_dp_global_fontsizetitle)
                global_FontSizeTitle = ta.getDimensionPixelSize(attr, 10);

            ///

            else if (attr == R.styleable.DataPlot_dp_global_axislinewidth)
                global_AxisLineWidth = ta.getDimensionPixelSize(attr, 1);

            else if (attr == R.styleable.DataPlot_dp_global_axislinecolor)
                global_AxisLineColor = ta.getColor(attr, Color.WHITE);

            ///

            else if (attr == R.styleable.DataPlot_dp_global_gridlinewidth)
                global_GridLineWidth = ta.getDimensionPixelSize(attr, 1);

            else if (attr == R.styleable.DataPlot_dp_global_gridlinecolor)
                global_GridLineColor = ta.getColor(attr, Color.WHITE);

            ///

            else if (attr == R.styleable.DataPlot_dp_global_ticklinewidth)
                global_TickLineWidth = ta.getDimensionPixelSize(attr, 1);

            else if (attr == R.styleable.DataPlot_dp_global_ticklinecolor)
                global_TickLineColor = ta.getColor(attr, Color.WHITE);

            ///

            else if (attr == R.styleable.DataPlot_dp_global_onclickaxis)
                ta.getBoolean(attr, false);

            ///

            else if (attr == R.styleable.DataPlot_dp_bottomaxis_label_angle)
                bottom_AxisLabelAngle = ta.getInteger(attr, 0);

            else if (attr == R.styleable.DataPlot_dp_bottomaxis_showlabels)
                bottom_AxisShowLabel = ta.getBoolean(attr, true);

            else if (attr == R.styleable.DataPlot_dp_bottomaxis_showticks)
                bottom_AxisShowTicks = ta.getBoolean(attr, true);

            else if (attr == R.styleable.DataPlot_dp_bottomaxis_fontcolor)
                bottom_AxisColor = ta.getColor(attr, Color.BLACK);

            else if (attr == R.styleable.DataPlot_dp_bottomaxis_backgroundcolor)
                bottom_AxisBackgroundColor = ta.getColor(attr, Color.WHITE);

            else if (attr == R.styleable.DataPlot_dp_global_subplotsnumber)
                global_SubplotsCount = ta.getInt(attr, 1);

            else if (attr == R.styleable.DataPlot_dp_global_placeholderdrawable) {
                // A placeholder is decoded only when the attribute names a resource; with -1 the
                // field stays null and onDraw shows nothing in its place.
                final int drawableId = ta.getResourceId(attr, -1);
                if (drawableId != -1)
                    placeholder = drawableToBitmap(ContextCompat.getDrawable(_mCtx, drawableId));
            }

        }
        // The TypedArray must be recycled once all values are read; no value is taken from it
        // after this line.
        ta.recycle();

        // The axis must exist before createSubplots, because PlotLayoutV2 and initPreview both read
        // _mYAxis.
        _mYAxis = new YAxisView(_mCtx);

        createSubplots();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.isInEditMode()) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The CLEAR mode wipes the canvas to full transparency before the background fill, so a
        // translucent global_background is not laid over the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(global_background);

        // Layout bounds follow the canvas size on every draw, so a resized view is laid out again
        // without a separate size callback.
        _mPlotLayout.setBounds(canvas.getWidth(), canvas.getHeight());

        // Re-linking the axis on each draw covers layers that createSubplots has just rebuilt.
        for (ChartLayer subplot : _mSubplots) {
            subplot.yAxis = _mYAxis;
        }

        if (hasMultipleSubplots()) {
            for (ChartLayer subplot : _mSubplots) {
                subplot.draw(canvas);
            }

            _mYAxis.draw(canvas);
        } else if (placeholder != null) {
            placeholderImageBounds.set(0, 0, placeholder.getWidth(), placeholder.getHeight());
            // Centres the bitmap at its own pixel size, unscaled: on a 1080×600 canvas a 200×100
            // bitmap gets left 440, top 250, right 640, bottom 350.
            plotClipArea.left = (canvas.getWidth() - placeholderImageBounds.width()) / 2.0f;
            plotClipArea.right = plotClipArea.left + placeholderImageBounds.width();
            plotClipArea.top = (canvas.getHeight() - placeholderImageBounds.height()) / 2.0f;
            plotClipArea.bottom = plotClipArea.top + placeholderImageBounds.height();
            canvas.drawBitmap(placeholder, placeholderImageBounds, plotClipArea, paint);
        }
    }

    /**
     * Takes effect at once, since it writes straight into the axis, unlike the bottom-axis style
     * setters.
     */
    public void setBottomAxisLabelFormatter(LabelFormatter labelFormatter) {
        this._mYAxis.labelFormatter = labelFormatter;
    }

    public void setBottomAxisNetto(boolean netto) {
        this._mIsNetto = netto;

        _mYAxis.setSeriesMode(_mUnitLength, _mIsTimeBased, _mIsNetto);
    }

    /**
     * Pushes the new flag both to the axis mode and to every current layer.
     */
    public void setBottomAxisTimeBase(boolean timeBased) {
        this._mIsTimeBased = timeBased;

        _mYAxis.setSeriesMode(_mUnitLength, _mIsTimeBased, _mIsNetto);

        for (ChartLayer subplot : _mSubplots)
            subplot.bTimeBased = _mIsTimeBased;
    }

    public boolean getBottomAxisTimeBase() {
        return _mIsTimeBased;
    }

    public boolean getSpeed() {
        return _mIsSpeedBased;
    }

    /**
     * Rebuilds every layer and the layout; series stay in the fields but are bound only to layers
     * that exist when a setXSubplot method is called, so they must be set again afterwards.
     */
    public void setGlobal_SubplotsNumber(int subplotNumber) {
        this.global_SubplotsCount = subplotNumber;

        createSubplots();
    }

    /**
     * Recomputes the axis with the current unit, time and netto values and copies the speed flag
     * to every current layer.
     */
    public void setSpeed(boolean speed) {
        this._mIsSpeedBased = speed;

        _mYAxis.setSeriesMode(_mUnitLength, _mIsTimeBased, _mIsNetto);

        for (ChartLayer subplot : _mSubplots)
            subplot.bSpeed = _mIsSpeedBased;
    }

    /**
     * Applies only to the layers that exist now; layers made by a later createSubplots do not get
     * this flag.
     */
    public void setZoomed(boolean zoomed) {
        for (ChartLayer subplot : _mSubplots)
            subplot.zoomed = zoomed;
    }

    /**
     * Decides what onDraw shows: the chart needs at least two tick values from the axis, and
     * otherwise the placeholder, if any, is drawn.
     */
    public final boolean hasMultipleSubplots() {
        return _mYAxis.getTickValues().size() > 1;
    }

    // callback
    public void setDataValueCallback(PathListener callback) {
        this.dataValueCallback = callback;
    }

    /**
     * Hands the data point under the cursor to the callback by series: 1 altitude, 2 speed (as
     * speed or pace by the speed flag), 3 heart rate. dragging is false on release.
     */
    public final void updatePathMeasurement(double[] point, int seriesId, boolean dragging) {
        if (dataValueCallback == null) {
            return;
        }
        // Series ids other than 1, 2 and 3 are dropped without a callback.
        if (seriesId == 1) {
            dataValueCallback.onElevationData(point, dragging);
        } else if (seriesId == 2) {
            dataValueCallback.onSpeedPaceData(point, _mIsSpeedBased, dragging);
        } else if (seriesId == 3) {
            dataValueCallback.onHeartrateData(point, dragging);
        }
    }

    /** The bottom-axis value (time or distance) under the cursor. */
    public final void updateCursorPosition(double value, boolean dragging) {
        if (dataValueCallback != null) {
            dataValueCallback.onMarker(value, dragging);
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap; any other drawable is rendered into a new ARGB_8888
     * bitmap at its intrinsic size. Returns null for a null drawable.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result;
        if (drawable == null) {
            result = null;
        } else if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width;
            int height;
            // Drawables without an intrinsic size report -1, so a 1×1 bitmap keeps createBitmap
            // from failing on a non-positive size.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                width = 1;
                height = 1;
            } else {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return result;
    }

    /*
     * GET / SET
     */

    public float getGlobal_FontSizeTitle() {
        return global_FontSizeTitle;
    }

    public float getGlobal_FontSizeLabels() {
        return global_FontSizeLabels;
    }

    /**
     * Converts the given dp value to pixels with the display density: 12 at density 2.0 stores 24.
     */
    public void setGlobal_FontSizeLabels(int global_FontSizeLabels) {
        this.global_FontSizeLabels = global_FontSizeLabels * density;
    }

    /**
     * Same dp-to-pixel conversion as the label size; the title size is stored here and read only
     * by its getter.
     */
    public void setGlobal_FontSizeTitle(int global_FontSizeTitle) {
        this.global_FontSizeTitle = global_FontSizeTitle * density;
    }

    public int getGlobal_Backgroundcolor() {
        return global_background;
    }

    public void setGlobal_Backgroundcolor(int global_background) {
        this.global_background = global_background;
    }

    public float getGlobal_AxisLineWidth() {
        return global_AxisLineWidth;
    }

    /**
     * dp value scaled by density, as for the font sizes; reaches the axis paint only when
     * initPreview runs.
     */
    public void setGlobal_AxisLineWidth(int global_AxisLineWidth) {
        this.global_AxisLineWidth = global_AxisLineWidth * density;
    }

    public int getGlobal_AxisLineColor() {
        return global_AxisLineColor;
    }

    public void setGlobal_AxisLineColor(int global_AxisLineColor) {
        this.global_AxisLineColor = global_AxisLineColor;
    }

    public float getGlobal_GridLineWidth() {
        return global_GridLineWidth;
    }

    public void setGlobal_GridLineWidth(int global_GridLineWidth) {
        this.global_GridLineWidth = global_GridLineWidth * density;
    }

    public int getGlobal_GridLineColor() {
        return global_GridLineColor;
    }

    public void setGlobal_GridLineColor(int global_GridLineColor) {
        this.global_GridLineColor = global_GridLineColor;
    }

    public float getGlobal_TickLineWidth() {
        return global_TickLineWidth;
    }

    public void setGlobal_TickLineWidth(int global_TickLineWidth) {
        this.global_TickLineWidth = global_TickLineWidth * density;
    }

    public int getGlobal_TickLineColor() {
        return global_TickLineColor;
    }

    public void setGlobal_TickLineColor(int global_TickLineColor) {
        this.global_TickLineColor = global_TickLineColor;
    }

    /**
     * Accepts the flag but keeps no state.
     */
    public void setGlobal_OnClickAxis(boolean enable) {
    }

    public int getBottomAxis_LabelAngle() {
        return bottom_AxisLabelAngle;
    }

    /**
     * Stored only; like the other bottom-axis setters, reaches the axis at the next initPreview.
     */
    public void setBottomAxis_LabelAngle(int bottom_AxisLabelAngle) {
        this.bottom_AxisLabelAngle = bottom_AxisLabelAngle;
    }

    public void setBottomAxis_ShowLables(boolean bottom_ShowLabels) {
        this.bottom_AxisShowLabel = bottom_ShowLabels;
    }

    public void setBottomAxis_ShowTicks(boolean bottom_ShowTicks) {
        this.bottom_AxisShowTicks = bottom_ShowTicks;
    }

    public void setBottomAxisFontColor(int bottom_AxisColor) {
        this.bottom_AxisColor = bottom_AxisColor;
    }

    public void setBottomAxisBackgroundColor(int bottom_AxisBackgroundColor) {
        this.bottom_AxisBackgroundColor = bottom_AxisBackgroundColor;
    }

    public boolean getBottomAxisNetto() {
        return _mIsNetto;
    }

    /**
     * Recomputes the axis mode from the current flags without committing pending series data,
     * unlike refresh.
     */
    public final void updateChart() {
        _mYAxis.setSeriesMode(_mUnitLength, _mIsTimeBased, _mIsNetto);
    }

    /**
     * Only stores the value; the axis uses it at the next setSeriesMode call from refresh,
     * updateChart or a mode setter.
     */
    public void setUnitLength(int unitLength) {
        _mUnitLength = unitLength;
    }

    /**
     * Stores the enum's ordinal, so the int passed on depends on the declaration order of
     * UnitLength's constants.
     */
    public void setUnitLength(UnitLength unitLength) {
        setUnitLength(unitLength.ordinal());
    }

    /**
     * Formats axis values as whole numbers.
     */
    public static final class IntegerLabelFormatter implements LabelFormatter {
        @Override
        public final String format(float value) {
            // The cast truncates toward zero: 3.9 becomes "3" and -2.7 becomes "-2".
            int iValue = (int) value;
            return SharedHelpers.appendIntAndString(new StringBuilder(), iValue, "");
        }
    }

}

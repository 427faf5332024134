package app.chart.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.layers.DataSeries;

/** Chart view with axis label bands around the plot area. */
public final class AxisChartView extends BaseRenderer {

    public final RectF xLabelBounds = new RectF(), yLabelBounds = new RectF(),
                        titleBounds = new RectF(), legendBounds = new RectF();

    public final RectF plotBounds = new RectF(), gridBounds = new RectF(), tickBounds = new RectF(),
                barBounds = new RectF(), clipBounds = new RectF();

    public String primaryLabel, secondaryLabel;
    public float scale = 1f;
    public int leftPadding, topPadding;
    public boolean showBottomLabels, showTopLabels;
    public boolean showLeftLabels, showRightLabels;
    public boolean showGrid;
    public boolean showAxisLines = true;
    public boolean showTicks = true;
    public DataSeries primaryAxis, secondaryAxis;

    public final Paint axisPaint = new Paint(), primaryTextPaint = new Paint(), primaryLinePaint = new Paint(),
            fillPaint = new Paint(), markerFillPaint = new Paint(),
            gridPaint = new Paint(), strokePaint = new Paint(), secondaryStrokePaint = new Paint();

    public final PointF scratchPoint = new PointF();
    public final RectF rangeBounds = new RectF();

    public AxisChartView(Context context) {
        super(context);

        axisPaint.setColor(Color.LTGRAY);
        primaryTextPaint.setColor(Color.rgb(255, 71, 13));
        primaryLinePaint.setColor(Color.rgb(74, 126, 187));
        gridPaint.setColor(Color.LTGRAY);

        axisPaint.setAntiAlias(true);
        primaryTextPaint.setAntiAlias(true);
        primaryLinePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        secondaryStrokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        markerFillPaint.setStyle(Paint.Style.FILL);
    }

    /** Measures the height needed by the axis label band. */
    public final float measureLabelBand() {
        Paint.FontMetrics axisMetrics = primaryTextPaint.getFontMetrics();
        // FontMetrics.ascent is negative above the baseline, so the absolute values add up to the
        // full line height; for example, ascent -11 and descent 3 give 14.
        float axisTextHeight = Math.abs(axisMetrics.descent) + Math.abs(axisMetrics.ascent);

        Paint.FontMetrics metrics = axisPaint.getFontMetrics();
        float textHeight = Math.abs(metrics.descent) + Math.abs(metrics.ascent);

        // With axis lines and top or bottom labels both shown, the band is sized for the taller of
        // the two fonts. For example, heights 14 and 12 give 2 * 14 + 2 * padding.
        if (showAxisLines && (showBottomLabels || showTopLabels)) {
            if (axisTextHeight > textHeight) {
                return axisTextHeight * 2 + padding + padding;
            } else {
                return textHeight * 2 + padding + padding;
            }
        } else if (!showAxisLines && (showBottomLabels || showTopLabels)) {
            // Without axis lines, only the primaryTextPaint height counts, even if axisPaint is
            // taller.
            return axisTextHeight * 2 + padding + padding;
        } else if (showAxisLines && (!showBottomLabels && !showTopLabels)) {
            return textHeight * 2 + padding + padding;
        } else {
            // With no axis lines and no top or bottom labels, the band shrinks to a single
            // padding with no text height.
            return padding;
        }
    }

}

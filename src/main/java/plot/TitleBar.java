package plot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.layers.DataSeries;

/**
 * The title band of DataPlot: three buttons (left series title, centre title, right series
 * title) with colour bars under the outer two, and the paints and rects DataPlot lays them out
 * and draws them with.
 */
public class TitleBar {
	public final RectF bounds = new RectF();
	public final PointF center = new PointF();
	public final RectF leftButtonRect = new RectF();
	public final RectF leftTextRect = new RectF();
	public final RectF leftBarRect = new RectF();
	public final RectF leftFocusRect = new RectF();
	public final RectF centerButtonRect = new RectF();
	public final RectF centerTextRect = new RectF();
	public final RectF rightButtonRect = new RectF();
	public final RectF rightTextRect = new RectF();
	public final RectF rightBarRect = new RectF();
	public final RectF rightFocusRect = new RectF();
	public final Paint titlePaint = new Paint();
	public final Paint leftTextPaint = new Paint();
	public final Paint rightTextPaint = new Paint();
	public final Paint series1BarPaint = new Paint();
	public final Paint series2BarPaint = new Paint();
	public final Paint buttonBackgroundPaint = new Paint();
	public final Paint dividerPaint = new Paint();
	public final Paint focusFramePaint = new Paint();
	public float padding = 3.0f;
	public float buttonBarHeight = 1.0f;
	public int chartType;
	public boolean showTitle = true;
	public boolean showButtons = true;
	public boolean showLabels;
	public boolean showLeftAxisTitle;
	public boolean showRightAxisTitle;
	public boolean leftButtonPressed;
	public boolean centerButtonPressed;
	public boolean rightButtonPressed;
	public String titleString;
	public String baseString;
	public DataSeries primaryData;
	public int primaryColumn;
	public DataSeries secondaryData;
	public int secondaryColumn;

	public TitleBar(Context context) {
		padding *= context.getResources().getDisplayMetrics().density;
		titlePaint.setColor(Color.LTGRAY);
		titlePaint.setAntiAlias(true);
		leftTextPaint.setColor(Color.argb(255, 255, 71, 13));
		leftTextPaint.setAntiAlias(true);
		rightTextPaint.setColor(Color.argb(255, 74, 126, 187));
		rightTextPaint.setAntiAlias(true);
		buttonBackgroundPaint.setColor(Color.LTGRAY);
		dividerPaint.setStyle(Paint.Style.STROKE);
		focusFramePaint.setStyle(Paint.Style.STROKE);
		series1BarPaint.setStyle(Paint.Style.FILL);
		series2BarPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Height of the button band: padding, then two text lines (title and base, or series title
	 * and unit) of whichever font is taller, then padding again. With no title and no axis titles
	 * only the first padding remains.
	 */
	public float getTitleHeight() {
		float height = padding;
		Paint.FontMetrics axisMetrics = leftTextPaint.getFontMetrics();
		Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
		float axisLine = Math.abs(axisMetrics.descent) + Math.abs(axisMetrics.ascent);
		float titleLine = Math.abs(titleMetrics.descent) + Math.abs(titleMetrics.ascent);
		boolean axisTitles = showLeftAxisTitle || showRightAxisTitle;
		if (showTitle && axisTitles) {
			height += Math.max(axisLine, titleLine) * 2.0f + padding;
		} else if (axisTitles) {
			height += axisLine * 2.0f + padding;
		} else if (showTitle) {
			height += titleLine * 2.0f + padding;
		}
		return height;
	}
}

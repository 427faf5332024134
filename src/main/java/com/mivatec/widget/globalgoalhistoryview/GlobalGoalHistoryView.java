/*
 * Draws a goal history chart from an array of values, using twelve zeros when none have been set.
 * It draws a max label at the top left, a dashed goal line, a filled area of curved segments
 * between points, a dot for each point with the last one highlighted by a vertical bar, five ticks
 * on the left, and an optional x-axis label on the right. The vertical scale runs from 0 up to the
 * larger of the largest value and the goal. Before the fill is drawn, a circle around each point
 * is clipped out, which leaves a clear ring around every dot. The max label is formatted by goal
 * type whenever a formatter has been set.
 */
package com.mivatec.widget.globalgoalhistoryview;

import com.mivatec.R;
import app.broadcast.SharedHelpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.goals.GlobalGoalAdapter;

import app.workout2.UnitFormatter;

public class GlobalGoalHistoryView extends View {
    public Paint textPaint;
    public Paint valuePaint;
    public Paint goalPaint;

    /**
     * These defaults stay in raw pixels unless a layout attribute replaces them, in which case
     * getDimensionPixelSize has already converted the value.
     */
    public float yAxisWidth = 10;
    public float dotRadius = 10;
    public float freespaceWidth = 1;
    public float lineWidth = 1;
    public float fontSize = 10;
    public double goal = 22;
    public float dashLength = 10;
    public Paint dotPaint;
    public Paint areaPaint;
    public Paint gridPaint;

    /**
     * Null until a caller sets it, after which onDraw reads it directly on every pass.
     */
    public double[] values;
    public MaxLabelFormatter maxLabelFormatter;
    public String xAxisLabel;

    /**
     * These are reused on every draw so that onDraw creates no new rects or paths.
     */
    public final Rect textBounds = new Rect();
    public final RectF plotArea = new RectF();
    public final RectF headerRect = new RectF();
    public final RectF xAxisLabelRect = new RectF();
    public final RectF yAxisRect = new RectF();
    public final Path fillPath = new Path();
    public final Path dotClipPath = new Path();

    public GlobalGoalHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int valueColor = Color.argb(255, 255, 71, 13);
        int textColor = Color.argb(255, 66, 66, 66);
        int goalColor = Color.argb(255, 158, 158, 158);

        int oldValueDotsColor = Color.argb(255, 66, 66, 66);
        int graphFillColor = Color.argb(100, 66, 66, 66);
        int yAxisColor = Color.argb(100, 66, 66, 66);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlobalGoalHistoryView, 0, 0);

        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_LineWidth) {
                lineWidth = a.getDimensionPixelSize(attr, 5);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorValue) {
                valueColor = a.getColor(attr, Color.RED);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorText) {
                textColor = a.getColor(attr, Color.GRAY);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorGoal) {
                goalColor = a.getColor(attr, Color.LTGRAY);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorOldValueDots) {
                oldValueDotsColor = a.getColor(attr, Color.GRAY);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorGraphFill) {
                graphFillColor = a.getColor(attr, Color.LTGRAY);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_ColorYAxis) {
                yAxisColor = a.getColor(attr, Color.LTGRAY);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_FontSize) {
                fontSize = a.getDimensionPixelSize(attr, 10);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_YAxisWidth) {
                yAxisWidth = a.getDimensionPixelSize(attr, 10);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_DotRadius) {
                dotRadius = a.getDimensionPixelSize(attr, 10);
            } else if (attr == R.styleable.GlobalGoalHistoryView_GlobalGoalHistoryView_FreespaceWidth) {
                freespaceWidth = a.getDimensionPixelSize(attr, 10);
            }
        }
        a.recycle();

        float scale = context.getResources().getDisplayMetrics().density;
        // Only dashLength is scaled by density here.
        dashLength *= scale;

        if (isInEditMode()) {
            lineWidth = scale * 2;
            xAxisLabel = "Last 12 months";
        }

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(valueColor);
        valuePaint.setStrokeWidth(lineWidth);

        goalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        goalPaint.setStyle(Paint.Style.STROKE);
        goalPaint.setColor(goalColor);
        goalPaint.setStrokeWidth(lineWidth);
        // Dashes and gaps are the same length. For example, 10 dp at a density of 3 gives 30 px of
        // line followed by 30 px of gap.
        goalPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(fontSize);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);

        areaPaint = SharedHelpers.setColorAndNewPaint(dotPaint, oldValueDotsColor, Paint.ANTI_ALIAS_FLAG);
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(graphFillColor);
        // setAlpha replaces the alpha of the fill color, so the fill is drawn at 200 whatever
        // alpha graphFillColor carried.
        areaPaint.setAlpha(200);


        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(yAxisColor);
        gridPaint.setStrokeWidth(lineWidth);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The zero array is kept in the field, so later draws reuse it until setValues replaces
        // it.
        if (values == null) {
            values = new double[12];
        }

        float totalWidth = getWidth();
        float totalHeight = getHeight();

        // max starts at 0 and is raised to at least the goal. For example, values peaking at 18
        // with a goal of 22 give a max of 22.
        double max = 0;
        for (double value : values) {
            if (max < value) {
                max = value;
            }
        }
        if (max < goal) {
            max = goal;
        }

        final RectF yAxisRect = this.yAxisRect;
        yAxisRect.top = 0;
        // textBounds still holds the bounds measured on the previous draw at this point, and is
        // empty on the first draw, because it is refreshed only further down. Only the rect's
        // width is read later.
        yAxisRect.bottom = textBounds.height();
        yAxisRect.left = 0;
        yAxisRect.right = yAxisWidth;

        // Without a formatter the label is the double's own text, such as 22.0.
        String maxStrValue = "" + max;
        if (maxLabelFormatter != null) {
            // Only GoalViewHolder is accepted here; any other MaxLabelFormatter implementation
            // throws ClassCastException.
            GlobalGoalAdapter.GoalViewHolder holder = (GlobalGoalAdapter.GoalViewHolder) maxLabelFormatter;
            Context context = getContext();
            UnitFormatter unitFormatter = new UnitFormatter(context);
            switch (holder.item.goal.type) {
                case 0:
                    maxStrValue = unitFormatter.formatDistanceDecimals(max, 0, true);
                    break;
                case 1:
                    // milliseconds shown as whole hours
                    maxStrValue = (int) ((long) max / 3600000L) + context.getString(2131952619);
                    break;
                case 2:
                    maxStrValue = unitFormatter.formatEnergy(max, true);
                    break;
                case 3:
                case 4:
                    maxStrValue = unitFormatter.formatElevation(max, true, true);
                    break;
                default:
                    maxStrValue = SharedHelpers.appendIntAndString(new StringBuilder(), (int) max, "");
                    break;
            }
        }

        // Both the header row and the x-axis label row take their height from the bounds of this
        // label.
        textPaint.getTextBounds(maxStrValue, 0, maxStrValue.length(), textBounds);
        final String xAxisLabel = this.xAxisLabel;
        RectF xAxisLabelRect = this.xAxisLabelRect;

        if (xAxisLabel != null) {
            xAxisLabelRect.top = totalHeight - textBounds.height();
        } else {
            xAxisLabelRect.top = totalHeight;
        }
        xAxisLabelRect.bottom = totalHeight;
        xAxisLabelRect.left = yAxisRect.right;
        xAxisLabelRect.right = totalWidth;

        final RectF headerRect = this.headerRect;
        headerRect.top = 0;
        headerRect.bottom = textBounds.height();
        headerRect.left = yAxisRect.right;
        headerRect.right = totalWidth;


        // The baseline sits at the header height and starts at x 0, so the label can run across
        // the y-axis column.
        canvas.drawText(maxStrValue, 0, headerRect.height(), textPaint);

        final RectF plotArea = this.plotArea;
        plotArea.top = headerRect.bottom;
        plotArea.left = yAxisRect.right;
        plotArea.bottom = xAxisLabelRect.top;
        plotArea.right = totalWidth;

        float goalY = valueToY(plotArea, dotRadius, max, goal);
        // The goal line runs between the first and last dot centers, each inset by dotRadius.
        canvas.drawLine(plotArea.left + dotRadius, goalY, plotArea.right - dotRadius, valueToY(plotArea, dotRadius, max, goal), goalPaint);

        // Points are spread evenly between the two inset ends. For example, 12 values on a 230 px
        // plot with a dotRadius of 5 step by (230 - 10) / 11 = 20 px.
        float dx = (plotArea.width() - dotRadius * 2) / (values.length - 1);

        // This is the y of value 0, pushed down by half a line width.
        float bottomY = valueToY(plotArea, dotRadius, max, 0) + lineWidth / 2;

        // The save lets the restore below drop every clip before the dots and ticks are drawn.
        canvas.save();
        for (int point = 0; point < values.length; point++) {
            float x = plotArea.left + dotRadius + dx * point;
            float y = valueToY(plotArea, dotRadius, max, values[point]);

            final Path dotClipPath = this.dotClipPath;
            dotClipPath.reset();
            dotClipPath.moveTo(x, y);
            // Dots are drawn at half of dotRadius, so removing a circle of that size plus
            // freespaceWidth leaves a clear ring of freespaceWidth around each dot.
            dotClipPath.addCircle(x, y, freespaceWidth + dotRadius / 2, Path.Direction.CW);

            canvas.clipPath(dotClipPath, Region.Op.DIFFERENCE);
        }

        if (xAxisLabel != null) {
            float width = textPaint.measureText(xAxisLabel);

            // The label is drawn right-aligned, and only when it fits. Its baseline is raised by
            // the max label's descent, and it is still subject to the dot clips.
            if (xAxisLabelRect.width() > width) {
                canvas.drawText(xAxisLabel, xAxisLabelRect.right - width, xAxisLabelRect.bottom - textBounds.bottom, textPaint);
            }
        }

        float prevX = 0;
        float prevY = 0;
        for (int point = 0; point < values.length; point++) {
            float x = plotArea.left + dotRadius + dx * point;
            float y = valueToY(plotArea, dotRadius, max, values[point]);

            if (point > 0) {
                final Path areaPath = this.fillPath;
                areaPath.reset();
                areaPath.moveTo(prevX, bottomY);
                areaPath.lineTo(prevX, prevY);
                // Each segment starts freespaceWidth right of the previous point and ends
                // freespaceWidth left of the current one, with both control points level with
                // their ends so the curve is flat at each end. For example, points at x 20 and 40
                // with freespaceWidth 2 run from 22 to 38 with control x values of 33 and 29.
                float xOffset = (x - prevX) / 2;
                areaPath.cubicTo(prevX + freespaceWidth + xOffset, prevY, x - freespaceWidth - xOffset, y, x - freespaceWidth, y);
                areaPath.lineTo(x - freespaceWidth, bottomY);
                areaPath.close();

                canvas.drawPath(areaPath, areaPaint);
            }

            prevX = x + freespaceWidth;
            prevY = y;
        }
        canvas.restore();

        for (int point = 0; point < values.length; point++) {
            float x = plotArea.left + dotRadius + dx * point;
            float y = valueToY(plotArea, dotRadius, max, values[point]);

            // Every point except the last uses dotPaint. The last one also gets a bar from the
            // baseline up to the lower edge of its cleared ring.
            if (point < values.length - 1) {
                canvas.drawCircle(x, y, dotRadius / 2, dotPaint);
            } else {
                canvas.drawCircle(x, y, dotRadius / 2, valuePaint);
                canvas.drawLine(x, bottomY, x, dotRadius / 2 + y + freespaceWidth, valuePaint);
            }
        }

        // The five ticks sit at the y positions of max, three quarters, half, a quarter and zero,
        // and each is half as wide as the y-axis column.
        float dy = (plotArea.height() - dotRadius * 2) / 4;
        float ax = yAxisRect.left;
        float bx = ax + yAxisRect.width() / 2;

        for (int hdots = 0; hdots < 5; hdots++) {
            float ay = plotArea.top + dotRadius + dy * hdots;
            canvas.drawLine(ax, ay, bx, ay, gridPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

        // The preferred height is the resolved width less 100 px, so a width of 400 asks for 300.
        int minh = MeasureSpec.getSize(w) - 100;
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    /**
     * Maps values linearly so that max lands dotRadius below the plot top and 0 lands dotRadius
     * above the plot bottom. For example, with a top of 20, a height of 200 and a radius of 5, 0
     * maps to 215, max to 25 and half of max to 120.
     */
    public static float valueToY(RectF plotArea, float dotRadius, double max, double value) {
        float y = plotArea.height() - dotRadius * 2;
        return dotRadius + y + plotArea.top - (float) value * y / (float) max;
    }

    public void setValues(double[] varray) {
        this.values = varray;
    }


    public void setGoal(double goal) {
        this.goal = goal;
    }

    public void setMaxLabelFormatter(MaxLabelFormatter maxLabelFormatter) {
        this.maxLabelFormatter = maxLabelFormatter;
    }

    /**
     * The interface declares no methods, and onDraw only tests it for null before casting it.
     */
    public interface MaxLabelFormatter {

    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }
}

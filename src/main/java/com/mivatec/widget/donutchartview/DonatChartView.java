/*
 * Draws a donut gauge: a full track circle, an arc from twelve o'clock sized by value/goal, the
 * whole percent centered in the hole, and, below 100 %, a small triangle outside the ring at the
 * target/goal angle. Colors and line width come from layout attributes, and value, target and goal
 * are read on each draw. onMeasure asks for a height 100 px less than the width.
 */
package com.mivatec.widget.donutchartview;

import com.mivatec.R;
import app.broadcast.SharedHelpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DonatChartView extends View {
    public Paint centerPaint;
    public float lineWidth = 1;

    public int valueColor;
    public int targetColor;
    public int goalColor;
    public double value = 45;
    public double target = 70;
    public double goal = 100;

    public Paint ringPaint;
    public Paint arrowPaint;
    public Paint trackPaint;
    public Paint textPaint;

    /**
     * Both paddings are given in dp here and are turned into pixels in the constructor.
     */
    public float outerPadding = 1;
    public float innerPadding = 2;

    /**
     * These are reused on every draw so that onDraw creates no new path or rect objects.
     */
    public final Path arcPath = new Path();
    public final Rect textBounds = new Rect();
    public final Path arrowPath = new Path();


    public DonatChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        valueColor = Color.argb(255, 255, 71, 13);
        targetColor = Color.argb(255, 66, 66, 66);
        goalColor = Color.argb(255, 158, 158, 158);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.donatchartview, 0, 0);

        int N = a.getIndexCount();
        // Only attributes actually set in the layout show up in this index loop, so any that are
        // absent keep the colors and width assigned above.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.donatchartview_DonatChartView_LineWidth) {
                lineWidth = a.getDimensionPixelSize(attr, 5);
            } else if (attr == R.styleable.donatchartview_DonatChartView_ColorValue) {
                valueColor = a.getColor(attr, Color.RED);
            } else if (attr == R.styleable.donatchartview_DonatChartView_ColorTarget) {
                targetColor = a.getColor(attr, Color.GRAY);
            } else if (attr == R.styleable.donatchartview_DonatChartView_ColorGoal) {
                goalColor = a.getColor(attr, Color.LTGRAY);
            }
        }
        // Recycling must come after the last read from the array.
        a.recycle();

        // Only the two paddings are scaled, since lineWidth already comes from
        // getDimensionPixelSize in pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        outerPadding *= scale;
        innerPadding *= scale;

        // The layout preview shows sample numbers of 30 out of 100 with a target of 50.
        if (isInEditMode()) {
            target = 50;
            goal = 100;
            value = 30;
            lineWidth = scale * 6;
        }

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(valueColor);
        ringPaint.setStrokeWidth(lineWidth);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStyle(Paint.Style.FILL);


        trackPaint = SharedHelpers.setColorAndNewPaint(arrowPaint, targetColor, Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(goalColor);
        trackPaint.setStrokeWidth(lineWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);

        centerPaint = SharedHelpers.setColorAndNewPaint(textPaint, valueColor, Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(targetColor);
    }


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

        // Preferred height is width minus 100 px, for example width 400 gives height 300. getSize
        // is not used because it keeps the state bits, so they are masked off w first.
        int minh = (w & MEASURED_SIZE_MASK) - 100;
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // The padding and stroke on each side are taken off both axes, and the smaller result sets
        // the donut size, so the donut fits the shorter side.
        float innerw = w - outerPadding * 2 - innerPadding * 2 - lineWidth * 2;
        float innerh = h - outerPadding * 2 - innerPadding * 2 - lineWidth * 2;

        float size = Math.min(innerw, innerh);

        float ccx = w / 2;
        float ccy = h / 2;
        float rx;

        // Both angles are fractions of a full turn. For example, value 45 with goal 100 sweeps 162
        // degrees, and target 70 puts the arrow at 252 degrees.
        float angle = (float) (value / goal) * 360.0f;
        float targetAngle = (float) (target / goal) * 360.0f;


        // An angle at or past a full turn is held just under 360, so a value at or above the goal
        // draws an almost closed ring.
        if (angle >= 360.0f)
            angle = 359.9f;
        if (targetAngle >= 360.0f)
            targetAngle = 359.9f;

        // The cast truncates, so 45.9 of 100 shows 45, and anything above the goal shows 100. A
        // goal of 0 with a positive value gives an infinite ratio, which is then capped to 100
        // here and to 359.9 above.
        int percent100 = (int) ((float) (value / goal) * 100.0f);
        percent100 = percent100 > 100 ? 100 : percent100;


        // size becomes a radius, and rx is pulled in by half a stroke so the stroke's outer edge
        // sits at size. For example, an inner width of 200 and a line width of 10 give size 100
        // and rx 95.
        size /= 2;
        rx = size;

        rx -= lineWidth / 2;

        // The arc bounds are a square of half-side dx centered on the view, so the arc lies
        // exactly on the track circle.
        float y = ccy - size + lineWidth / 2;
        float dx = size - lineWidth / 2;
        float dy = size - lineWidth / 2;

        canvas.drawCircle(ccx, ccy, rx, trackPaint);

        arcPath.reset();
        arcPath.moveTo(y, ccx);
        // The sweep starts at -90, which is twelve o'clock, and runs clockwise by angle.
        arcPath.addArc(ccx - dx, y, ccx + dx, ccy + dy, -90, angle);
        canvas.drawPath(arcPath, ringPaint);


        String numberstr = "" + percent100 + "%";

        // The text size is two thirds of the hole's inner radius. For example, rx 95 with a line
        // width of 10 gives an inner radius of 90 and a text size of 60.
        textPaint.setTextSize(2 * (rx - lineWidth / 2) / 3);
        textPaint.getTextBounds(numberstr, 0, numberstr.length(), textBounds);
        // The text bounds are measured relative to the baseline origin, so subtracting their exact
        // center places the middle of the glyphs at the view's center.
        canvas.drawText(numberstr, ccx - textBounds.exactCenterX(), ccy - textBounds.exactCenterY(), textPaint);

        if (percent100 < 100) {
            // arrow just outside the ring, rotated to the target angle
            float arrowSize = 1.5f * lineWidth;
            // The rotation is wrapped in save and restore so that it applies only to the arrow.
            canvas.save();
            arrowPath.reset();
            // The path is built at three o'clock with its tip on the stroke's outer edge and its
            // base arrowSize further out, so it points inward. For example, a line width of 10
            // gives a 15 px arrow.
            arrowPath.moveTo(ccx + rx + 0.5f * lineWidth, ccy);
            arrowPath.lineTo(ccx + rx + 0.5f * lineWidth + arrowSize, ccy - arrowSize/2);
            arrowPath.lineTo(ccx + rx + 0.5f * lineWidth + arrowSize, ccy + arrowSize / 2);
            arrowPath.close();
            // Rotating by the target angle less 90 moves the three o'clock arrow onto the arc's
            // frame, so a target of 0 sits at twelve o'clock.
            canvas.rotate(-90 + targetAngle, ccx, ccy);
            canvas.drawPath(arrowPath, arrowPaint);
            canvas.restore();
        }
    }

    /**
     * The setters store their values for the next draw, and nothing is invalidated here.
     */
    public void setValue(double value) {
        this.value = value;
    }


    public void setTarget(double target) {
        this.target = target;
    }

    public void setGoal(double goal) {
        this.goal = goal;
    }
}

/*
 * Draws a horizontal row of dots in which the current dot is filled and kept at the view's center,
 * so the row slides sideways as the current index changes. The constructor turns the size fields
 * into pixels and builds three paints, and onDraw reads numberOfDots and currentDot on every pass.
 * The setters only store their values, so the new state shows up on the next draw.
 */
package com.mivatec.views.dotindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class DotsIndicatorView extends View {
    public int numberOfDots = 0;

    public int currentDot = 0;

    public float dotSpacing = 20;
    public float dotRadius = 5;
    public float ringStrokeWidth = 2;
    public float inactiveStrokeWidth = 1.5f;

    public Paint inactivePaint;
    public Paint ringPaint;
    public Paint activePaint;

    public DotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout preview gets two dots with the second one current, because onDraw draws
        // nothing for fewer than two dots.
        if (isInEditMode()) {
            numberOfDots = 2;
            currentDot = 1;
        }

        // The sizes above act as scaled-density units, so at a scaledDensity of 2 the spacing of
        // 20 becomes 40 px and the radius of 5 becomes 10 px.
        float pixelfactor = getResources().getDisplayMetrics().scaledDensity;
        dotSpacing *= pixelfactor;
        dotRadius *= pixelfactor;
        ringStrokeWidth *= pixelfactor;
        inactiveStrokeWidth *= pixelfactor;

        inactivePaint = new Paint();
        inactivePaint.setAntiAlias(true);
        inactivePaint.setColor(ContextCompat.getColor(context, 2131100424));
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeWidth(inactiveStrokeWidth);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ContextCompat.getColor(context, 2131100423));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);


        activePaint = new Paint();
        activePaint.setAntiAlias(true);
        activePaint.setColor(ContextCompat.getColor(context, 2131100424));
        activePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // A count of zero or one draws nothing at all, not even a single ring.
        if (numberOfDots > 1) {
            float centerX = w / 2;
            float centerY = h / 2;

            // The start is shifted left by currentDot spacings so the current dot lands on
            // centerX. For example, with currentDot 2 and a spacing of 40 the start is centerX -
            // 80, and dots far from the current one can fall outside the view.
            float startx = centerX - dotSpacing * currentDot;
            for (int i = 0; i < numberOfDots; i++) {
                float ringx = startx + dotSpacing * i;
                // The ring is drawn first, and the filled or outlined dot is then drawn on top of
                // it at the same radius.
                canvas.drawCircle(ringx, centerY, dotRadius, ringPaint);

                if (i == currentDot) {
                    canvas.drawCircle(ringx, centerY, dotRadius, activePaint);
                } else {
                    canvas.drawCircle(ringx, centerY, dotRadius, inactivePaint);
                }
            }
        }
    }


    public void setCurrentDot(int currentDot) {
        this.currentDot = currentDot;
    }


    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
    }
}

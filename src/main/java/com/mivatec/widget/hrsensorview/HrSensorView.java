/*
 * Draws a state dot inside a square as large as the view's shorter side and, once a sensor is
 * connected, a battery bar just right of that square. Each setter stores its value and
 * invalidates, so the next onDraw repaints from the two fields.
 */
package com.mivatec.widget.hrsensorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Heart rate sensor indicator of the workout header: a dot coloured by the sensor state (0 none,
 * 1 connecting, 2 and above connected) and a bar for the sensor battery level in percent.
 */
public class HrSensorView extends View {
    public int hrState;
    /**
     * -1 means no level is known yet; the bar is drawn only for values of 0 and above.
     */
    public int batteryState = -1;
    public final Paint statePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HrSensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        batteryPaint.setColor(Color.rgb(67, 160, 71));
    }

    public void setHrState(int state) {
        hrState = state;
        invalidate();
    }

    public void setBatteryState(int level) {
        batteryState = level;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float size = Math.min(getWidth(), getHeight());
        // Any state at or below 0 is drawn as no sensor, and any state above 1 as connected.
        if (hrState <= 0) {
            statePaint.setColor(Color.LTGRAY);
        } else if (hrState == 1) {
            statePaint.setColor(Color.rgb(255, 179, 0));
        } else {
            statePaint.setColor(Color.rgb(229, 57, 53));
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 3f, statePaint);
        // The bar appears only while connected, so a stale battery level is hidden once the sensor
        // drops.
        if (hrState > 1 && batteryState >= 0) {
            // Levels above 100 are clamped; for example, 40 gives 0.4, so the bar rises from the
            // bottom to 60% of the view height and is size/6 wide.
            final float level = Math.min(batteryState, 100) / 100f;
            canvas.drawRect(size, getHeight() * (1f - level), size + size / 6f, getHeight(), batteryPaint);
        }
    }
}

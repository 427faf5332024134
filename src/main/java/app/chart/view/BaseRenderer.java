package app.chart.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Parent of the chart's panels, axes and layers: the paints, padding and label settings they share.
 * The padding is given in dp and scaled to px by the screen density.
 */
public abstract class BaseRenderer {
    public Paint labelPaint;
    public final Paint axisPaint;
    public final Paint tickPaint;
    public float padding = 3.0f;
    public int mode;
    public LabelFormatter labelFormatter;
    public final RectF plotArea = new RectF();
    public int segmentCount = 4;
    public int backgroundColor = Color.TRANSPARENT;
    public boolean showLabel = true;
    public boolean showTicks = true;
    public boolean showAxis = true;

    public BaseRenderer(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        padding *= density;

        labelPaint = new Paint();
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(18f);

        axisPaint = new Paint();
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(density);
        axisPaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint();
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(density);
        tickPaint.setStyle(Paint.Style.STROKE);
    }
}

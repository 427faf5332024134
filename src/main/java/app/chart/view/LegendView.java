/*
 * Sets up a legend renderer's translucent fill paint, a reusable text bounds rectangle and two
 * selection indices, all public for other code to read and change.
 */
package app.chart.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public final class LegendView extends BaseRenderer {
    public final Paint backgroundPaint;
    public RectF textBounds;
    public int selectedIndex = 0, hoverIndex = 0;

    public boolean isHighlighted;

    public LegendView(Context context) {
        super(context);

        Paint textPaint = new Paint();
        textBounds = new RectF();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15);
        textPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        // An alpha of 100 out of 255 makes the gray fill about 39% opaque.
        backgroundPaint.setColor(Color.argb(100, 204, 204, 204));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
    }

}

/*
 * Draws a single line of text in a corner of an osmdroid map canvas, with margins in pixels and
 * the text size scaled by screen density. Alignment flags pick the corner; when the map is
 * rotated, the canvas is counter-rotated so the text stays upright on screen.
 */
package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import org.osmdroid.views.Projection;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public final class TextOverlay extends Overlay {
    public final DisplayMetrics metrics;
    public final Paint paint;
    public int marginX = 10;
    public int marginY = 10;
    public boolean bottomAligned = true;
    public boolean rightAligned = false;
    public String text;

    public TextOverlay(final Context context) {
        this.metrics = context.getResources().getDisplayMetrics();
        (this.paint = new Paint()).setAntiAlias(true);
        // 12 times density: on a density-2.0 screen the text is 24 px tall.
        this.paint.setTextSize(this.metrics.density * 12.0f);
    }

    @Override
    public final void draw(final Canvas canvas, final Projection projection) {
        // Null or empty text draws nothing.
        if (this.text != null && this.text.length() != 0) {
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            float n;
            if (this.rightAligned) {
                // With right alignment, x is the right edge of the text, marginX pixels from the
                // canvas edge.
                n = width - this.marginX;
                this.paint.setTextAlign(Paint.Align.RIGHT);
            } else {
                n = (float)this.marginX;
                this.paint.setTextAlign(Paint.Align.LEFT);
            }
            float textSize;
            if (this.bottomAligned) {
                // The baseline sits marginY above the bottom, so descenders can reach below that
                // margin.
                textSize = height - this.marginY;
            } else {
                // Adding the text size puts the top of the text roughly marginY below the top
                // edge.
                textSize = this.marginY + this.paint.getTextSize();
            }
            // The inverted scale-rotate matrix undoes the map's rotation; save and restore are
            // only called when it is applied, and always as a pair.
            if (projection.getOrientation() != 0.0f) {
                canvas.save();
                canvas.concat(projection.getInvertedScaleRotateCanvasMatrix());
            }
            canvas.drawText(this.text, n, textSize, this.paint);
            if (projection.getOrientation() != 0.0f) {
                canvas.restore();
            }
        }
    }

    @Override
    public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass is skipped so the text is drawn once per frame.
        if (!shadow) {
            draw(canvas, mapView.getProjection());
        }
    }
}

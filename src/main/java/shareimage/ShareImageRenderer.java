package shareimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the layers of the shared workout image: the track overlay scaled to the square, and the
 * stats strip with two title lines above one column per {value, unit} row.
 */
public final class ShareImageRenderer {

    /** A size-by-size transparent layer holding overlay stretched over it; empty for a null overlay. */
    public static Bitmap renderOverlay(Context context, int size, Bitmap overlay) {
        size = Math.max(size, 1);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (overlay != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            new Canvas(out).drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                    new Rect(0, 0, size, size), paint);
        }
        return out;
    }

    /** A strip a quarter of size high, in the width of size, on a half-transparent dark ground. */
    public static Bitmap renderStats(Context context, int size, String[][] stats, String title1, String title2) {
        size = Math.max(size, 4);
        int height = size / 4;
        Bitmap out = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.argb(160, 0, 0, 0));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float margin = size / 30f;
        paint.setTextSize(height / 8f);
        if (title1 != null) {
            canvas.drawText(title1, margin, margin + paint.getTextSize(), paint);
        }
        if (title2 != null) {
            canvas.drawText(title2, margin, margin + 2.2f * paint.getTextSize(), paint);
        }
        if (stats != null && stats.length > 0) {
            float column = (size - 2 * margin) / stats.length;
            for (int i = 0; i < stats.length; i++) {
                float x = margin + i * column;
                paint.setTextSize(height / 5f);
                canvas.drawText(stats[i][0], x, height - margin - height / 7f, paint);
                paint.setTextSize(height / 10f);
                canvas.drawText(stats[i][1], x, height - margin, paint);
            }
        }
        return out;
    }
}

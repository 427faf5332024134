/*
 * Builds a Maps marker whose icon is a drawable resource with white text centered on it, using the
 * largest font size that fits inside the icon. The icon is rendered into a bitmap and copied into
 * an immutable one for the descriptor, and the working bitmap is then recycled.
 */
package app.route.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class TextMarkerFactory {

    static{
        new Paint();
    }

    public static MarkerOptions createTextMarker(Context context, double latitude, double longitude, String text, int resID, float zIndex) {
        Bitmap bitmap;
        MarkerOptions sendMarkerId = new MarkerOptions().position(new LatLng(latitude, longitude)).zIndex(zIndex);

        // Anchoring at 0.5, 0.5 centers the icon on the coordinate instead of pointing its bottom
        // edge at it.
        sendMarkerId.anchor(0.5f, 0.5f);
        int padding = (int)(2 * context.getResources().getDisplayMetrics().density);
        Drawable d = context.getResources().getDrawable(resID);
        // The usable text width leaves 2 dp on each side: at density 2, a 48 px wide icon leaves
        // 40 px.
        int tw = d.getIntrinsicWidth() - 2 * padding;

        Paint tp = new Paint();
        tp.setColor(Color.WHITE);
        tp.setAntiAlias(true);
        tp.setTextSize(32f);
        Rect t = new Rect();
        tp.getTextBounds(text, 0, text.length(), t);


        int ts;
        // A drawable without intrinsic width gets text size 0, and a bitmap side without
        // intrinsic size is made 1 px.
        if (d.getIntrinsicWidth() <= 0) {
            ts = 0;
        }
        else {
            // binary search for the largest text size that fits the icon width
            float a = 2;
            float b = 100;

            // a only moves up to sizes whose measured text is narrower than tw, and the loop stops
            // once the interval is half a point or less.
            while (b - a > 0.5f) {
                float m = (a + b) / 2f;
                tp.setTextSize(m);
                if (tp.measureText(text) < tw)
                    a = m;
                else
                    b = m;
            }
            // The result is also capped at the usable width in pixels, then truncated to an
            // integer size.
            float len = (float)tw;
            if (a <= len)
                ts = (int)a;
            else
                ts = (int)len;
        }
        tp.setTextSize(ts);
        tp.getTextBounds(text, 0, text.length(), t);

        bitmap = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(canvas);
        // The text's bounding box is centered horizontally, and its baseline is lowered by half
        // the text height so it sits at about the icon's vertical middle.
        canvas.drawText(text,
                d.getIntrinsicWidth() / 2 - t.centerX(), d.getIntrinsicHeight() / 2 + t.height() / 2, tp);

        // The copy is immutable, so recycling the drawn bitmap afterwards leaves the marker icon
        // intact.
        sendMarkerId.icon(BitmapDescriptorFactory.fromBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        bitmap.recycle();
        return sendMarkerId;
    }
}

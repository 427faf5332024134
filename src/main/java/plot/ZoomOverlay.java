package plot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The pinch-zoom overlay over DataPlot's graph: the selection rect and state that DataPlot shades
 * while a pinch is in progress (state 1), and whether scrolling is on.
 */
public class ZoomOverlay {
	public final RectF bounds = new RectF();
	public RectF zoomRect = new RectF();
	/** 1 while a pinch is in progress, else 0. */
	public int zoomState;
	/** 1 spreading (zoom in), 2 pinching (zoom out). */
	public int zoomMode;
	public boolean scrollEnabled;
	public final Paint shadePaint = new Paint();

	public ZoomOverlay(Context context) {
		shadePaint.setColor(Color.argb(100, 204, 204, 204));
		shadePaint.setStyle(Paint.Style.FILL);
		shadePaint.setAntiAlias(true);
	}
}

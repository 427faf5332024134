/*
 * Holds the shared drawing state for a chart of up to two series: stroke and fill paints per
 * series, a blur paint, grid and label paints, the plot and bounds rectangles, the panels and x
 * axis, and lists of goal lines and intervals. Only the constructor has code, and it creates and
 * styles the paints; nothing is drawn or laid out here. needsLayout starts true and renderMode
 * starts at 1.
 */
package app.chart.view;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public final class ChartRenderer extends app.chart.view.BaseRenderer {
    public boolean needsLayout;
    public final android.graphics.Paint blurPaint;
    public final android.graphics.Paint fillPaint;
    public final android.graphics.Paint gridPaint;
    public final android.graphics.Paint primaryFillPaint;
    public final android.graphics.Paint primaryStrokePaint;
    public final android.graphics.Paint secondaryFillPaint;
    public final android.graphics.Paint secondaryStrokePaint;
    public final android.graphics.Paint strokePaint;
    public app.chart.layers.DataSeries primarySeries;
    public int primaryStart;
    public app.chart.layers.DataSeries secondarySeries;
    public int secondaryStart;
    public int primaryEnd;
    public int secondaryEnd;
    public int renderMode;
    public final android.graphics.RectF plotRect;
    public final android.graphics.RectF bounds;
    public app.chart.view.PrimaryPanel primaryPanel;
    public app.chart.view.SecondaryPanel secondaryPanel;
    public app.chart.view.XAxisView xAxis;
    public ArrayList<com.mivatec.dataplot.axis.GoalLine> highlights;
    public ArrayList<com.mivatec.dataplot.axis.Interval> annotations;

    public ChartRenderer(final android.content.Context context) {
        super(context);
        this.plotRect = new android.graphics.RectF();
        this.needsLayout = true;
        this.renderMode = 1;
        new android.graphics.Path();
        new android.graphics.Path();
        this.bounds = new android.graphics.RectF();
        this.primaryStrokePaint = new android.graphics.Paint();
        this.secondaryStrokePaint = new android.graphics.Paint();
        this.blurPaint = new android.graphics.Paint();
        this.primaryFillPaint = new android.graphics.Paint();
        this.secondaryFillPaint = new android.graphics.Paint();
        // Anti-aliasing smooths the lines and filled edges drawn with the series and blur paints;
        // fillPaint and strokePaint keep the Paint default.
        this.primaryStrokePaint.setAntiAlias(true);
        this.secondaryStrokePaint.setAntiAlias(true);
        this.primaryFillPaint.setAntiAlias(true);
        this.secondaryFillPaint.setAntiAlias(true);
        this.blurPaint.setAntiAlias(true);
        this.primaryStrokePaint.setColor(Color.argb(255, 255, 71, 13));
        this.secondaryStrokePaint.setColor(Color.argb(255, 74, 126, 187));
        // Each fill uses the RGB of its series' stroke at alpha 100 of 255, so filled areas stay
        // see-through beneath the fully opaque lines.
        this.primaryFillPaint.setColor(Color.argb(100, 255, 71, 13));
        this.secondaryFillPaint.setColor(Color.argb(100, 74, 126, 187));
        this.blurPaint.setColor(Color.argb(200, 0, 0, 0));
        this.primaryStrokePaint.setStrokeWidth(3.0f);
        this.secondaryStrokePaint.setStrokeWidth(3.0f);
        this.blurPaint.setStrokeWidth(3.0f);
        this.primaryStrokePaint.setStyle(Paint.Style.STROKE);
        this.secondaryStrokePaint.setStyle(Paint.Style.STROKE);
        this.primaryFillPaint.setStyle(Paint.Style.FILL);
        this.secondaryFillPaint.setStyle(Paint.Style.FILL);
        this.blurPaint.setStyle(Paint.Style.STROKE);
        // The NORMAL blur spreads each blurPaint stroke 18 pixels inside and outside its edge, so
        // the 3-pixel black line at alpha 200 becomes a soft halo.
        this.blurPaint.setMaskFilter(new BlurMaskFilter(18.0f, BlurMaskFilter.Blur.NORMAL));
        (this.gridPaint = new Paint()).setColor(-3355444);
        // Grid and label paints share one color and a 1-pixel stroke.
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setStrokeWidth(1.0f);
        (this.labelPaint = new Paint()).setColor(-3355444);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setStrokeWidth(1.0f);
        (this.fillPaint = new Paint()).setStyle(Paint.Style.FILL);
        (this.strokePaint = new Paint()).setStyle(Paint.Style.STROKE);
    }
}

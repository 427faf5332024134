package app.chart.view;

import app.chart.layers.DataSeries;

/**
 * One layer with its series, its y axis and a bounds rect; idx is fixed at construction. offset, flagD
 * and values are the cursor position, whether it shows, and the touched point.
 */
public final class ChartLayer extends app.chart.view.BaseRenderer {
    public app.chart.view.YAxisView yAxis;
    public DataSeries series;
    public final int idx;
    public float offset;
    public boolean bSpeed;
    public boolean bTimeBased;
    public boolean zoomed;
    public float[] values;
    public boolean flagD;
    public final android.graphics.RectF bounds;

    public ChartLayer(final android.content.Context context, final int index) {
        super(context);
        this.bounds = new android.graphics.RectF();
        this.idx = index;
    }

    /**
     * Draws the series in bounds, clipped to them (a series fills its whole canvas first): x from
     * 0 to the axis maximum in the axis' unit (time or distance, net or gross), y over the
     * series' elevation column 3.
     */
    public final void draw(final android.graphics.Canvas canvas) {
        if (this.series == null || this.yAxis == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(this.bounds);
        this.series.drawHighlights(canvas, this.bounds, 0.0f, this.yAxis.getMaxValue(),
                this.series.getMinValue(3), this.series.getMaxValue(3), this.yAxis, this.values,
                this.offset, this.flagD, this.zoomed, this.bTimeBased, this.bSpeed, this.yAxis.inverted);
        canvas.restore();
    }
}

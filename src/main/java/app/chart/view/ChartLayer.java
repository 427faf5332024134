package app.chart.view;

import app.chart.layers.DataSeries;

/**
 * One layer with its series, its y axis and a bounds rect; index is fixed at construction.
 */
public final class ChartLayer extends app.chart.view.BaseRenderer {
    public app.chart.view.YAxisView yAxis;
    public DataSeries series;
    public final int index;
    public float offset;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public float[] values;
    public boolean flagD;
    public final android.graphics.RectF bounds;

    public ChartLayer(final android.content.Context context, final int index) {
        super(context);
        this.bounds = new android.graphics.RectF();
        this.index = index;
    }
}

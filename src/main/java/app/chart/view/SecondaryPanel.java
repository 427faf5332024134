/*
 * Like the primary panel: a scale chart view with its own bounds rectangle, empty when created.
 */
package app.chart.view;

public final class SecondaryPanel extends app.chart.view.ScaleChartView {
    public final android.graphics.RectF bounds;

    public SecondaryPanel(final android.content.Context context) {
        super(context);
        this.bounds = new android.graphics.RectF();
    }
}

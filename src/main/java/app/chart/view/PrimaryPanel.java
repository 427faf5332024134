/*
 * A scale chart view that adds its own bounds rectangle, empty when created.
 */
package app.chart.view;

public final class PrimaryPanel extends app.chart.view.ScaleChartView {
    public final android.graphics.RectF bounds;

    public PrimaryPanel(final android.content.Context context) {
        super(context);
        this.bounds = new android.graphics.RectF();
    }
}

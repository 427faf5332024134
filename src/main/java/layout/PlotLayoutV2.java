package layout;

import android.graphics.RectF;

import app.chart.view.ChartLayer;
import app.chart.view.YAxisView;

/**
 * Lays out DataPlotV2: the value axis as a band along the bottom, the layers stacked above it in
 * equal shares, each below a separator (LayoutManagerV2's rules).
 */
public final class PlotLayoutV2 {
    private final YAxisView axis;
    private final ChartLayer[] layers;
    private final float separatorHeight = 5.0f;

    public PlotLayoutV2(YAxisView axis, ChartLayer[] layers) {
        this.axis = axis;
        this.layers = layers;
    }

    public final void setBounds(int width, int height) {
        final float axisHeight = axis.getLabelSpace();
        axis.plotArea.set(0.0f, height - axisHeight, width, height);

        final float layerHeight = (height - axisHeight - separatorHeight * layers.length) / layers.length;
        for (int i = 0; i < layers.length; i++) {
            final RectF rect = layers[i].bounds;
            rect.left = 0.0f;
            rect.right = width;
            rect.top = i * layerHeight + (i + 1) * separatorHeight;
            rect.bottom = rect.top + layerHeight;
        }
    }
}

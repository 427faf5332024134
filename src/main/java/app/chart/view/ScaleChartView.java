package app.chart.view;

import android.content.Context;
import android.util.DisplayMetrics;

import app.chart.layers.DataSeries;

public abstract class ScaleChartView extends BaseRenderer {

    public final AxisScale tickScale;
    public DataSeries referenceAxis;
    public boolean useCustomRange;
    /**
     * This is a base of 48 before density scaling: 36 on low, 72 on high, 96 on xhigh and 144 on
     * xxhigh.
     */
    public float defaultBarWidth = 4 * 12F;
    public float customMin, customMax;
    public int valueIndex;

    public ScaleChartView(Context context) {
        super(context);

        tickScale = new AxisScale();
        // Scale the default width with the screen density.
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            // Only these exact bucket values match. Any other densityDpi, including medium, keeps
            // the base of 48.
            case DisplayMetrics.DENSITY_LOW:
                defaultBarWidth *= 0.75f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                defaultBarWidth *= 1.5f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                defaultBarWidth *= 2;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                defaultBarWidth *= 3;
                break;
            default:
                break;
        }
    }

    /** Measures how much space is needed to display the value labels. */
    public final float measureAxisWidth() {
        float width;

        // For mode 0, 1 or 3, the width is padding plus the widest tick label. For example,
        // padding 10 and a widest label of 30 give 2 * 10 + 8 + 30 = 58. Other rows use
        // defaultBarWidth.
        if (showLabel) {
            switch (mode) {
                case 0:
                case 1:
                    width = 2 * padding + 8;

                    float textWidth = 0;

                    // With no tick values, textWidth stays 0 and only the padding remains.
                    for (int y = 0, size = tickScale.ticks.size(); y < size; y++) {
                        float w;

                        // Labels are measured in the same form they are shown: through
                        // labelFormatter when set, otherwise as the raw float.
                        if (labelFormatter != null) {
                            w = labelPaint.measureText(labelFormatter.format(tickScale.ticks.get(y)));
                        }
                        else {
                            w = labelPaint.measureText(Float.toString(tickScale.ticks.get(y)));
                        }

                        if (w > textWidth) {
                            textWidth = w;
                        }

                    }

                    width += textWidth;
                    break;
                case 3:
                    width = 2 * padding + 8;

                    textWidth = 0;

                    for (int y = 0, size = tickScale.ticks.size(); y < size; y++) {
                        float w;

                        if (labelFormatter != null) {
                            w = labelPaint.measureText(labelFormatter.format(tickScale.ticks.get(y)));
                        }
                        else {
                            w = labelPaint.measureText(Float.toString(tickScale.ticks.get(y)));
                        }

                        if (w > textWidth) {
                            textWidth = w;
                        }

                    }

                    width += textWidth;
                    break;
                default:
                    width = defaultBarWidth;
                    break;
            }
        }
        else {
            width = 2 * padding + 8;
        }

        // The width is never allowed below defaultBarWidth at this point.
        if (width < defaultBarWidth) {
            width = defaultBarWidth;
        }

        // This runs after the clamp, so when showAxis is false the result is padding even
        // if that is below defaultBarWidth.
        if (!showAxis) {
            width = padding;
        }

        return width;
    }

    /**
     * The last tick is taken as the maximum. An empty scale returns 0.
     */
    public final float getMaxValue() {
        int valueCount = tickScale.ticks.size();
        return valueCount > 0 ? tickScale.ticks.get(valueCount - 1) : 0f;
    }

    /**
     * The first tick is taken as the minimum. An empty scale returns 0.
     */
    public final float getMinValue() {
        return tickScale.ticks.size() > 0 ? tickScale.ticks.get(0) : 0f;
    }

    /**
     * A custom range takes precedence over referenceAxis. With neither set, tickScale keeps its
     * previous values.
     */
    public final void updateScale() {
        if (useCustomRange) {
            tickScale.calculate(customMin, customMax, segmentCount, true);
        }
        else if (referenceAxis != null) {
            float maxBound = referenceAxis.getMaxBound(valueIndex), minBound = referenceAxis.getMinBound(valueIndex);
            tickScale.calculate(minBound, maxBound, segmentCount, true);
        }
    }
}

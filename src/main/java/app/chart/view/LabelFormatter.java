/*
 * Turns an axis tick value into the text drawn as its label.
 */
package app.chart.view;

public interface LabelFormatter {
    String format(final float value);
}

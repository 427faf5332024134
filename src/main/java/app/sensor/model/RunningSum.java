/*
 * Keeps the sum of the last 45 differences, previous minus now, and drops the oldest difference
 * once the window overflows. A null previous, or enabled already false, clears enabled and adds
 * nothing.
 */
package app.sensor.model;

import java.util.LinkedList;

public final class RunningSum {
    private static final int DEFAULT_WINDOW = 45;

    public final LinkedList<Double> values = new LinkedList<Double>();
    public double sum;
    public boolean enabled;
    public final int windowSize = DEFAULT_WINDOW;

    public void addSample(double now, Double previous) {
        if (!enabled || previous == null) {
            enabled = false;
            return;
        }
        double delta = previous - now;
        sum += delta;
        values.add(delta);
        if (values.size() > windowSize) {
            sum -= values.remove();
        }
    }
}

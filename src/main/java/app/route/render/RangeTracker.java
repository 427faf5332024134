/*
 * Supplies the lower and upper speed bounds that select line colors.
 */
package app.route.render;

public interface RangeTracker {

    double getLowerBound();

    double getUpperBound();

    boolean update();

    void setLowerBound(double value);

    void setUpperBound(double value);
}

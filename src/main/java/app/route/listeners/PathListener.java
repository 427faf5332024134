package app.route.listeners;

/**
 * Callbacks to draw a path, its outline and fill from value arrays.
 */
public interface PathListener {

    void drawPath(double[] values, boolean option, boolean secondOption);

    void drawOutline(double[] values, boolean option);

    void drawFill(double[] values, boolean option);

    void setWidth(double width, boolean option);
}

package app.route.listeners;

/**
 * Receives the chart values under the cursor by series (elevation, speed or pace, heart rate) and
 * the cursor's position on the bottom axis (time or distance). dragging is false on release.
 */
public interface PathListener {

    void onSpeedPaceData(double[] values, boolean speedBased, boolean dragging);

    void onHeartrateData(double[] values, boolean dragging);

    void onElevationData(double[] values, boolean dragging);

    void onMarker(double value, boolean dragging);
}

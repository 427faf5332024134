package app.workout.metrics;

/**
 * Read-only view of the workout screen's large header height, whether the header is enlarged, and
 * its footer height.
 */
public interface WorkoutInfoProvider {
    int getLargeHeaderHeight();

    boolean isHeaderEnlarged();

    int getFooterHeight();
}

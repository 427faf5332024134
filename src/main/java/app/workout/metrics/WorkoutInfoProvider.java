package app.workout.metrics;

/**
 * Read-only view of the current workout's sport type, whether a location exists, and its lap
 * count.
 */
public interface WorkoutInfoProvider {
    int getSportType();

    boolean hasLocation();

    int getLapCount();
}

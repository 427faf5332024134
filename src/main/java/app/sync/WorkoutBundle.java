package app.sync;

import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import java.util.ArrayList;

/**
 * Container for workout data during parsing.
 * Groups summary metadata and related data collections (track points and segments).
 */
public final class WorkoutBundle {
    /**
     * WorkoutSync.readJson always creates both lists, but it never sets tags, which stays null.
     */
    public WorkoutSummary summary;
    public ArrayList<TrackPoint> routePoints;
    public ArrayList<WorkoutSegment> dataPoints;
    public ArrayList<String> tags;
}

package app.workout.model;

import android.content.Context;

/**
 * Holds one workout while it is recorded, edited or loaded: its summary (the workout row's
 * header), the recording state and the store it is saved through.
 */
public class TrackRecorder {
    public final Context context;
    public final MatDbProviderUtils store;
    public final WorkoutSummary summary = new WorkoutSummary();
    /** 1 while recording, 2 while paused. */
    public int state;

    public TrackRecorder(Context context) {
        this.context = context;
        this.store = new MatDbProviderUtils(context);
    }

    public WorkoutSummary getSummary() {
        return summary;
    }

    public WorkoutSummary getSession() {
        return summary;
    }

    public WorkoutSummary getWorkout() {
        return summary;
    }

    /** Writes the summary back to its stored row. */
    public void refresh() {
        if (summary.id >= 0) {
            store.updateWorkoutHolder(this);
        }
    }
}

package androidx.activity;

import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbEnergyCalculator;
import com.jalsarix.db.MatDbWorkoutHeader;

/**
 * Energy of a workout from its flat, uphill and downhill splits and the user's weight, as the
 * database's energy calculator works it out; in joules (kJ times 1000), the unit the workout's
 * calories field holds. An unknown sport or weight gives 0.
 */
public final class CalorieCalculator {

    public static double calculate(WorkoutSummary summary, double weight) {
        MatDbWorkoutHeader header = new MatDbWorkoutHeader();
        header.setSport(summary.sport);
        header.setDurationflat(summary.durationFlat);
        header.setDurationclimbing(summary.durationClimbing);
        header.setDurationdescent(summary.durationDescent);
        header.setSegmentsDuration(summary.segmentsDuration);
        header.setDistsegments(summary.distSegments);
        header.setDistflat(summary.distFlat);
        header.setDistclimbing(summary.distClimbing);
        header.setDistdescent(summary.distDescent);
        header.setToteleclimbing(summary.totEleClimbing);
        header.setToteledescent(summary.totEleDescent);
        return Math.max(MatDbEnergyCalculator.getEnergy(header, 0.0, null, 0.0, weight), 0);
    }
}

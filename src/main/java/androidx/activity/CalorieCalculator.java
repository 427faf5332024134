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
        header.setSport(summary.sportId);
        header.setDurationflat(summary.flatTimeMillis);
        header.setDurationclimbing(summary.uphillTimeMillis);
        header.setDurationdescent(summary.downhillTimeMillis);
        header.setSegmentsDuration(summary.totalTimeMillis);
        header.setDistsegments(summary.trackDistance);
        header.setDistflat(summary.flatDistance);
        header.setDistclimbing(summary.uphillDistance);
        header.setDistdescent(summary.downhillDistance);
        header.setToteleclimbing(summary.ascent);
        header.setToteledescent(summary.descent);
        return Math.max(MatDbEnergyCalculator.getEnergy(header, 0.0, null, 0.0, weight), 0);
    }
}

/*
 * Turns workout markers queued on pointBatchQueue into distance-labelled map markers, then asks
 * the layer to show them. Each run appends the newly drained markers to pointBatch, builds one
 * holder per new entry in markerHolders, and always ends with a map refresh.
 */
package app.map;

import com.mivatec.R;

import java.util.ArrayList;

import app.route.render.TextMarkerFactory;
import app.workout.model.WorkoutMarker;

public final class DrainDistanceTask implements Runnable {
    public final MarkerLayer owner;

    @Override
    public final void run() {
        // pointBatch grows across runs, so its index keeps counting from earlier batches.
        final ArrayList pointBatch = owner.pointBatch;
        int n = 0;
        drain:{
            synchronized (pointBatch) {
                // n marks where this run's entries begin, so only the newly drained markers are
                // converted.
                n = owner.pointBatch.size();
                final int drainTo = owner.pointBatchQueue.drainTo(owner.pointBatch);
                if (drainTo == 0) {
                    // Leaving the block still reaches the final refresh below, even when nothing
                    // was drained.
                    break drain;
                }
                for (int i = n; i < n + drainTo; ++i) {
                    final WorkoutMarker workoutMarker = (WorkoutMarker) owner.pointBatch.get(i);
                    MarkerLayer.MarkerHolder markerHolder;
                    // Label is the distance in whole kilometres or, for other units, rounded miles
                    if (owner.distanceUnit == 0) {
                        // The kilometre label is truncated: 2,500 m gives "2", and 999 m gives
                        // "0".
                        markerHolder = new MarkerLayer.MarkerHolder(TextMarkerFactory.createTextMarker(owner.context, workoutMarker.lat, workoutMarker.lon, String.valueOf((int) (workoutMarker.distance / 1000.0)), R.drawable.km_marker, 2.0f));
                    } else {
                        // The mile label is rounded: 2,500 m / 1609.344 ≈ 1.55, which gives "2".
                        markerHolder = new MarkerLayer.MarkerHolder(TextMarkerFactory.createTextMarker(owner.context, workoutMarker.lat, workoutMarker.lon, String.valueOf((int) Math.round(workoutMarker.distance / 1609.344)), R.drawable.km_marker, 2.0f));
                    }
                    synchronized (owner.markerHolders) {
                        owner.markerHolders.add(markerHolder);
                    }
                    // Because i is an absolute index, an intermediate refresh happens whenever the
                    // overall count crosses a multiple of 100, not every 100 entries of this run.
                    if (i % 100 == 0) {
                        owner.addMarkersToMap(owner.map);
                    }
                }
            }
        }
        owner.addMarkersToMap(owner.map);
    }

    public DrainDistanceTask(final MarkerLayer owner) {
        this.owner = owner;
    }
}

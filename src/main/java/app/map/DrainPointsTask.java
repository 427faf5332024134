/*
 * Drains queued workout markers into drainedBatch and builds photo or note marker holders in
 * pendingHolders, then hands them to AddMarkersTask on the UI thread. Holder creation stays on the
 * calling thread; only the map calls are posted to the activity. Requires the layer's context to
 * be an Activity.
 */
package app.map;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.mivatec.R;

import java.util.ArrayList;

import app.route.render.TextMarkerFactory;
import app.workout.model.WorkoutMarker;

public final class DrainPointsTask implements Runnable {
    public final MarkerLayer owner;

    @Override
    public final void run() {
        final ArrayList drainedBatch = owner.drainedBatch;
        int n = 0;
        drain:{
            synchronized (drainedBatch) {
                // n is the start index of this run's entries, since drainedBatch keeps entries
                // from earlier runs.
                n = owner.drainedBatch.size();
                final int drainTo = owner.drainQueue.drainTo(owner.drainedBatch);
                if (drainTo == 0) {
                    break drain;
                }
                // Clearing running stops the loop part way; the entries already drained stay in
                // drainedBatch but are not converted.
                for (int i = n; i < n + drainTo && owner.running; ++i) {
                    final WorkoutMarker workoutMarker = (WorkoutMarker) owner.drainedBatch.get(i);
                    // Only type 1 (photo) and type 2 (note) produce holders; any other type is
                    // skipped, but it still counts toward the batching check below.
                    if (workoutMarker.markerType == 1) {
                        final MarkerLayer.MarkerHolder markerHolder = new MarkerLayer.MarkerHolder(TextMarkerFactory.createTextMarker(owner.context, workoutMarker.lat, workoutMarker.lon, "", R.drawable.photo_marker, 0.0f));
                        synchronized (owner.pendingHolders) {
                            owner.pendingHolders.add(markerHolder);
                        }
                    } else if (workoutMarker.markerType == 2) {
                        final MarkerLayer.MarkerHolder markerHolder2 = new MarkerLayer.MarkerHolder(TextMarkerFactory.createTextMarker(owner.context, workoutMarker.lat, workoutMarker.lon, "", R.drawable.note_marker, 0.0f));
                        synchronized (owner.pendingHolders) {
                            owner.pendingHolders.add(markerHolder2);
                        }
                    }
                    // Push the collected markers to the map in batches
                    if (i % MarkerLayer.MARKERS_PER_RUN != 0) {
                        continue;
                    }
                    // The map is read here, at posting time; a later change to owner.map does not
                    // affect this task.
                    final GoogleMap map = owner.map;
                    ((Activity) owner.context).runOnUiThread(new AddMarkersTask(owner, map));
                }
            }
        }
        ((Activity) owner.context).runOnUiThread(new AddMarkersTask(owner, owner.map));
    }

    public DrainPointsTask(final MarkerLayer owner) {
        this.owner = owner;
    }
}

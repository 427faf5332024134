/*
 * Adds map markers for every pending holder in the owning layer that has none yet, and is meant to
 * run on the UI thread, where it is posted from DrainPointsTask.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;

public final class AddMarkersTask implements Runnable {
    public final MarkerLayer owner;
    public final GoogleMap map;

    @Override
    public final void run() {
        // A null map, for example before the map is ready, makes the run a no-op; the holders stay
        // pending for a later run.
        if (map == null) {
            return;
        }
        // Locks the same list that DrainPointsTask locks while appending, so the list is never
        // iterated while it is being changed.
        synchronized (owner.pendingHolders) {
            for (final MarkerLayer.MarkerHolder markerHolder : owner.pendingHolders) {
                // The null check makes repeated runs idempotent: holders that already have a
                // marker are skipped rather than added twice.
                if (markerHolder.marker == null) {
                    markerHolder.marker = map.addMarker(markerHolder.options);
                }
            }
        }
    }

    public AddMarkersTask(final MarkerLayer owner, final GoogleMap map) {
        this.owner = owner;
        this.map = map;
    }
}

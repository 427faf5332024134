/*
 * Holds a map fragment and a flag; when run, and only if the fragment is still resumed, it asks
 * the fragment to fit the map to the workout track using that flag.
 */
package app.map;

public final class CenterMapRunnable implements Runnable {

    public final WorkoutMapFragment host;
    public final boolean flag;

    public CenterMapRunnable(WorkoutMapFragment host, boolean flag) {
        this.host = host;
        this.flag = flag;

    }

    @Override
    public void run() {
        final WorkoutMapFragment fragment = host;
        if (fragment.isResumed()) {
            int i = WorkoutMapFragment.INITIAL_VALUE;
            fragment.zoomToTrack(flag);
        }
    }
}

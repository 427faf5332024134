/*
 * Holds a LinkedList of locations, the last Location and two flags, with ready set true by the
 * constructor. SpeedComparator orders Location objects by getSpeed, ascending, through
 * Float.compare.
 */
package app.speed;

import android.location.Location;

import java.util.Comparator;
import java.util.LinkedList;

public final class LocationBuffer {
    public final LinkedList locations;
    public Location lastLocation;
    public boolean hasFix = false;
    public boolean ready = false;

    public static final class SpeedComparator implements Comparator {
        @Override public final int compare(Object first, Object second) {
            return Float.compare(((Location) first).getSpeed(), ((Location) second).getSpeed());
        }
    }
    public LocationBuffer() {
        this.ready = true;
        this.locations = new LinkedList();
    }
}

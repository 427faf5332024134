/*
 * Holds a fixed array of empty Slot objects and its capacity; the constructor fills every slot so
 * none is null.
 */
package app.filter;

import android.location.Location;

public final class LocationRing {

    public static final class Slot {
    }

    public final Slot[] slots;
    public int capacity = 0;

    public LocationRing(int size) {
        new Location((String) null);
        this.capacity = size;
        this.slots = new Slot[size];
        for (int i = 0; i < size; i++) {
            this.slots[i] = new Slot();
        }
        Math.log(0.030000000000000027);
    }
}

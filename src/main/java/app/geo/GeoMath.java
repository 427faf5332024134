package app.geo;

import android.location.Location;

/** Distances between location fixes for the location filter. */
public final class GeoMath {

    /** The distance from a to b in metres, on the WGS84 ellipsoid. */
    public static double distance(Location a, Location b) {
        return a.distanceTo(b);
    }
}

/*
 * Immutable route sample for the renderers: either a position with its speed or, from the
 * no-argument constructor, a gap marker that makes renderers start a new line.
 */
package app.route.render;

import com.google.android.gms.maps.model.LatLng;

import app.workout.model.TrackPoint;

public final class RoutePoint {

    public final boolean hasPoint;

    public final LatLng position;

    public final double speed;

    public RoutePoint() {
        this.hasPoint = false;
        this.position = null;
        this.speed = -1.0;
    }

    public RoutePoint(TrackPoint point) {
        this.hasPoint = true;
        this.position = new LatLng(point.latitude, point.longitude);
        this.speed = point.speed;
    }
}

package app.workout.model;

import android.location.Location;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackPoint implements Serializable {


    public static double distanceBetweenPoints(TrackPoint p1, TrackPoint p2) {
        return haversineDistance(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }

    public static double distanceBetweenLocations(Location l1, Location l2) {
        return haversineDistance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    /**
     * Great-circle distance in metres. The constant is 2R with R = 6,372,800 m. Points one degree
     * of latitude apart give about 111,227 m.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);
        double a = (Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)) + Math.sin(dLon / 2.0) * (Math.sin(dLon / 2.0) * (Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))));
        return Math.asin(Math.sqrt(a)) * 12745600.0;
    }

    public static double toRadians(double degrees) {
        return (degrees / 180.0) * Math.PI;
    }

    public double accuracy;
    public double altitude;
    public double bearing;
    public double distance;
    public double gpsAltitude;
    public double latitude;
    public double longitude;
    public double speed;
    public long duration;
    public long gpsTime;
    public long pointId = -1;
    public long routeId = -1;
    public long timeRelative;
    public int segment;
    public int type;
    public boolean hasWebAltitude;

    /**
     * Fills fields from the keys that toJson and writeJson produce. "jsonversion" is not read.
     * Keys that are absent leave their fields unchanged. Returns false for an empty object. On an
     * exception it still returns true if at least one entry was handled before the failure.
     */
    public final boolean readJson(m2.i_2 parser) {
        boolean resul = false;
        try {
            while (parser.z() != m2.l_2.END_OBJECT) {
                String name = parser.h();
                // The key names here must match those written by toJson and writeJson, or the
                // value is silently skipped.
                if ("lat".equals(name)) {
                    parser.z();
                    this.latitude = parser.j();
                }
                if ("lon".equals(name)) {
                    parser.z();
                    this.longitude = parser.j();
                }
                if ("altitude".equals(name)) {
                    parser.z();
                    this.altitude = parser.j();
                }
                if ("gpsaltitude".equals(name)) {
                    parser.z();
                    this.gpsAltitude = parser.j();
                }
                if ("timerelative".equals(name)) {
                    parser.z();
                    this.timeRelative = parser.r();
                }
                if ("duration".equals(name)) {
                    parser.z();
                    this.duration = parser.r();
                }
                if ("distance".equals(name)) {
                    parser.z();
                    this.distance = parser.j();
                }
                if ("segment".equals(name)) {
                    parser.z();
                    this.segment = parser.p();
                }
                if ("speed".equals(name)) {
                    parser.z();
                    this.speed = parser.j();
                }
                if ("typenumber".equals(name)) {
                    parser.z();
                    this.type = parser.p();
                }
                if ("gpstime".equals(name)) {
                    parser.z();
                    this.gpsTime = parser.r();
                }
                if ("accuracy".equals(name)) {
                    parser.z();
                    this.accuracy = parser.j();
                }
                if ("bearing".equals(name)) {
                    parser.z();
                    this.bearing = parser.j();
                }
                if ("haswebaltitude".equals(name)) {
                    parser.z();
                    this.hasWebAltitude = parser.e();
                }
                resul = true;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return resul;
    }

    /**
     * org.json rejects NaN and infinite doubles. After such a value the remaining keys are
     * missing, and the partial object is still returned.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("jsonversion", 1);
            json.put("lat", this.latitude);
            json.put("lon", this.longitude);
            json.put("altitude", this.altitude);
            json.put("gpsaltitude", this.gpsAltitude);
            json.put("timerelative", this.timeRelative);
            json.put("duration", this.duration);
            json.put("distance", this.distance);
            json.put("segment", this.segment);
            json.put("speed", this.speed);
            json.put("typenumber", this.type);
            json.put("gpstime", this.gpsTime);
            json.put("accuracy", this.accuracy);
            json.put("bearing", this.bearing);
            json.put("haswebaltitude", this.hasWebAltitude);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return json;
    }

    public final boolean writeJson(m2.f_2 writer) {
        boolean resul = false;
        try {
            writer.D();
            // The inner catch lets i() still run after a failed field write. The result is true
            // only if every field call returned normally.
            try {
                writer.t(1, "jsonversion");
                writer.w("lat", this.latitude);
                writer.w("lon", this.longitude);
                writer.w("altitude", this.altitude);
                writer.w("gpsaltitude", this.gpsAltitude);
                writer.u(this.timeRelative, "timerelative");
                writer.u(this.duration, "duration");
                writer.w("distance", this.distance);
                writer.t(this.segment, "segment");
                writer.w("speed", this.speed);
                writer.t(this.type, "typenumber");
                writer.u(this.gpsTime, "gpstime");
                writer.w("accuracy", this.accuracy);
                writer.w("bearing", this.bearing);
                writer.g("haswebaltitude", this.hasWebAltitude);
                resul = true;
            } catch (Exception exc1) {
                exc1.printStackTrace();
            }
            writer.i();
        } catch (Exception exc2) {
            exc2.printStackTrace();
        }
        return resul;
    }

    public final double getGpsAltitude() {
        double d = this.gpsAltitude;
        return d;
    }

    public final double getLatitude() {
        double d = this.latitude;
        return d;
    }

    public final double getLongitude() {
        double d = this.longitude;
        return d;
    }

    public final int getSegment() {
        int i = this.segment;
        return i;
    }

    public final long getTimeRelative() {
        long j = this.timeRelative;
        return j;
    }

}

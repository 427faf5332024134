/*
 * Holds one recorded position with its altitudes, timing, distance, speed, accuracy, bearing and
 * segment number, and converts it to and from JSON. The static helpers give the great-circle
 * distance between two points or two Locations by the haversine formula, both going through
 * haversineDistance. toJson builds an org.json object and writeJson streams the same keys through
 * a Jackson generator; readJson accepts the keys both of them write, reading from a Jackson
 * parser.
 */
package app.workout.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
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
     * Computes a = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2) and returns asin(√a) times the
     * constant. Example: one degree of latitude along a meridian gives asin(√a) = 0.0087266, so
     * the result is about 111226.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);
        double a = (Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)) + Math.sin(dLon / 2.0) * (Math.sin(dLon / 2.0) * (Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))));
        return Math.asin(Math.sqrt(a)) * 12745600.0;
    }

    /**
     * Same result as Math.toRadians up to rounding; 90 gives π/2.
     */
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
    /**
     * pointId and routeId start at -1; none of the JSON methods read or write them.
     */
    public long pointId = -1;
    public long routeId = -1;
    public long timeRelative;
    /**
     * Points sharing a segment number are drawn as one connected stroke by the route renderers.
     */
    public int segment;
    public int type;
    public boolean hasWebAltitude;

    /**
     * Fills fields from the keys that toJson and writeJson produce. "jsonversion" is not read.
     * Keys that are absent leave their fields unchanged. Returns false for an empty object or when
     * reading fails with an exception.
     */
    public final boolean readJson(JsonParser parser) {
        boolean resul = false;
        try {
            // The loop ends at the first END_OBJECT token it reaches, so a nested object value
            // stops the read early. A matching name consumes its value token in the same pass; an
            // unknown key's value comes round on the next pass under the same name and matches
            // nothing.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                if ("lat".equals(name)) {
                    parser.nextToken();
                    this.latitude = parser.getDoubleValue();
                }
                if ("lon".equals(name)) {
                    parser.nextToken();
                    this.longitude = parser.getDoubleValue();
                }
                if ("altitude".equals(name)) {
                    parser.nextToken();
                    this.altitude = parser.getDoubleValue();
                }
                if ("gpsaltitude".equals(name)) {
                    parser.nextToken();
                    this.gpsAltitude = parser.getDoubleValue();
                }
                if ("timerelative".equals(name)) {
                    parser.nextToken();
                    this.timeRelative = parser.getLongValue();
                }
                if ("duration".equals(name)) {
                    parser.nextToken();
                    this.duration = parser.getLongValue();
                }
                if ("distance".equals(name)) {
                    parser.nextToken();
                    this.distance = parser.getDoubleValue();
                }
                if ("segment".equals(name)) {
                    parser.nextToken();
                    this.segment = parser.getIntValue();
                }
                if ("speed".equals(name)) {
                    parser.nextToken();
                    this.speed = parser.getDoubleValue();
                }
                if ("typenumber".equals(name)) {
                    parser.nextToken();
                    this.type = parser.getIntValue();
                }
                if ("gpstime".equals(name)) {
                    parser.nextToken();
                    this.gpsTime = parser.getLongValue();
                }
                if ("accuracy".equals(name)) {
                    parser.nextToken();
                    this.accuracy = parser.getDoubleValue();
                }
                if ("bearing".equals(name)) {
                    parser.nextToken();
                    this.bearing = parser.getDoubleValue();
                }
                if ("haswebaltitude".equals(name)) {
                    parser.nextToken();
                    this.hasWebAltitude = parser.getBooleanValue();
                }
                // Set after any token, so an object with only unknown keys still returns true.
                resul = true;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // A failure midway leaves the fields already read changed.
            resul = false;
        }
        return resul;
    }

    /**
     * Writes every field except pointId and routeId, with a version of 1. put throws for NaN or
     * infinite doubles; the catch then returns the object without that key and all later ones.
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

    /**
     * Writes one object with the same keys as toJson at the generator's current position. A
     * failure in writeStartObject skips everything else and returns false.
     */
    public final boolean writeJson(JsonGenerator writer) {
        boolean resul = false;
        try {
            writer.writeStartObject();
            // The inner catch lets writeEndObject() still run after a failed field write. The result
            // is true only if every field call returned normally.
            try {
                writer.writeNumberField("jsonversion", 1);
                writer.writeNumberField("lat", this.latitude);
                writer.writeNumberField("lon", this.longitude);
                writer.writeNumberField("altitude", this.altitude);
                writer.writeNumberField("gpsaltitude", this.gpsAltitude);
                writer.writeNumberField("timerelative", this.timeRelative);
                writer.writeNumberField("duration", this.duration);
                writer.writeNumberField("distance", this.distance);
                writer.writeNumberField("segment", this.segment);
                writer.writeNumberField("speed", this.speed);
                writer.writeNumberField("typenumber", this.type);
                writer.writeNumberField("gpstime", this.gpsTime);
                writer.writeNumberField("accuracy", this.accuracy);
                writer.writeNumberField("bearing", this.bearing);
                writer.writeBooleanField("haswebaltitude", this.hasWebAltitude);
                resul = true;
            } catch (Exception exc1) {
                exc1.printStackTrace();
            }
            writer.writeEndObject();
        } catch (Exception exc2) {
            exc2.printStackTrace();
        }
        return resul;
    }

    public final double getGpsAltitude() {
        return this.gpsAltitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final int getSegment() {
        return this.segment;
    }

    public final long getTimeRelative() {
        return this.timeRelative;
    }

}

/*
 * Holds one recorded track point (position, altitudes, timing, distance, speed, accuracy, bearing)
 * and offers static great-circle distance and bearing helpers. Points can be copied, reset to
 * defaults, and converted to and from JSON in two forms: an org.json JSONObject, or a streaming
 * Jackson parser and generator. Both writers emit the same keys that both readers look for, plus a
 * "jsonversion" of 1 that the readers ignore.
 */
package com.jalsarix.db;

import android.location.Location;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatDbWaypoint implements Serializable {
	private static final long serialVersionUID = 8019617619664547755L;
	/**
	 * -1 marks an id not yet assigned; reset restores it.
	 */
	private long mWaypointId = -1;
	private long mId = -1;
	private double mLat = 0;
	private double mLon = 0;
	private double mAltitude = 0;
	private double mGpsaltitude = 0;
	private long mTimeRelativ = 0;
	/**
	 * No initializer, so it starts at the Java default of 0, the same value reset sets.
	 */
	private long mDuration;
	private double mDistance = 0;
	private int mSegment = 0;
	private double mSpeed = 0;
	private int mTypeNumber = 0;
	private long mGpsTime = 0;
	private double mAccuracy = 0;
	private double mBearing = 0;
	private boolean mHasWebaltitude = false;

	public MatDbWaypoint() {

	}

	/**
	 * Copies every field from the source point through its getters, so the new point is
	 * independent of later changes to the source.
	 */
	public MatDbWaypoint(MatDbWaypoint matDbWaypoint) {
		mWaypointId = matDbWaypoint.getWaypointId();
		mId = matDbWaypoint.getId();
		mLat = matDbWaypoint.getLat();
		mLon = matDbWaypoint.getLon();
		mAltitude = matDbWaypoint.getAltitude();
		mGpsaltitude = matDbWaypoint.getGpsaltitude();
		mTimeRelativ = matDbWaypoint.getTimeRelative();
		mDuration = matDbWaypoint.getDuration();
		mDistance = matDbWaypoint.getDistance();
		mSegment = matDbWaypoint.getSegment();
		mSpeed = matDbWaypoint.getSpeed();
		mGpsTime = matDbWaypoint.getGpsTime();
		mHasWebaltitude = matDbWaypoint.getHasWebaltitude();
		mTypeNumber = matDbWaypoint.getTypeNumber();
		mAccuracy = matDbWaypoint.getAccuracy();
		mBearing = matDbWaypoint.getBearing();
		mHasWebaltitude = matDbWaypoint.getHasWebaltitude();
	}

	/**
	 * Returns the point to the same state as a newly constructed one, so a caller can reuse a
	 * single instance.
	 */
	public void reset() {
		mWaypointId = -1;
		mId = -1;
		mLat = 0;
		mLon = 0;
		mAltitude = 0;
		mGpsaltitude = 0;
		mTimeRelativ = 0;
		mDuration = 0;
		mDistance = 0;
		mSegment = 0;
		mSpeed = 0;
		mTypeNumber = 0;
		mGpsTime = 0;
		mAccuracy = 0;
		mBearing = 0;
		mHasWebaltitude = false;
	}

	public void setWaypointId(long nr) {
		mWaypointId = nr;
	}

	public long getWaypointId() {
		return mWaypointId;
	}

	public void setId(long nr) {
		mId = nr;
	}

	public long getId() {
		return mId;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double nr) {
		mLat = nr;
	}

	public double getLon() {
		return mLon;
	}

	public void setLon(double nr) {
		mLon = nr;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double nr) {
		mAltitude = nr;
	}

	public double getGpsaltitude() {
		return mGpsaltitude;
	}

	public void setGpsaltitude(double nr) {
		mGpsaltitude = nr;
	}

	public long getTimeRelative() {
		return mTimeRelativ;
	}

	public void setTimeRelative(long nr) {
		mTimeRelativ = nr;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long nr) {
		mDuration = nr;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double nr) {
		mDistance = nr;
	}

	public int getSegment() {
		return mSegment;
	}

	public void setSegment(int nr) {
		mSegment = nr;
	}

	public double getSpeed() {
		return mSpeed;
	}

	public void setSpeed(double nr) {
		mSpeed = nr;
	}

	public int getTypeNumber() {
		return mTypeNumber;
	}

	public void setTypeNumber(int nr) {
		mTypeNumber = nr;
	}

	public long getGpsTime() {
		return mGpsTime;
	}

	public void setGpsTime(long nr) {
		mGpsTime = nr;
	}

	public void setAccuracy(double nr) {
		mAccuracy = nr;
	}

	public double getAccuracy() {
		return mAccuracy;
	}

	public void setBearing(double nr) {
		mBearing = nr;
	}

	public double getBearing() {
		return mBearing;
	}

	public void setHasWebaltitude(boolean hasWebaltitude) {
		mHasWebaltitude = hasWebaltitude;
	}

	public boolean getHasWebaltitude() {
		return (mHasWebaltitude);
	}

	// Static
	private static double toRadians(double degrees) {
		// Degrees to radians: 90 gives PI/2.
		return degrees / 180.0 * Math.PI;
	}

	/**
	 * Haversine distance on a sphere of radius 6372.8 km, returned in meters. Worked example:
	 * points 1 degree of latitude apart on the same meridian give latDistance ≈ 0.017453 rad and c
	 * ≈ 0.017453, so the result is 6372.8 × 0.017453 × 1000 ≈ 111226 m. Longitude differences
	 * shrink with cos(latitude) through the second term of a.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		final double R = 6372.8;

		double latDistance = toRadians(lat2 - lat1);
		double lonDistance = toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(toRadians(lat1))
				* Math.cos(toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return R * c * 1000;
	}
	public static double getDistance(Location Loc1,Location Loc2) {
		return (getDistance(Loc1.getLatitude(),Loc1.getLongitude(), Loc2.getLatitude(),Loc2.getLongitude()));
	}
	public static double getDistance(MatDbWaypoint wp1, MatDbWaypoint wp2) {
		return (getDistance(wp1.getLat(),wp1.getLon(), wp2.getLat(),wp2.getLon()));
	}
	/**
	 * Combines the horizontal great-circle distance with the altitude difference by Pythagoras, so
	 * altitudes must be in meters. Example: a horizontal distance of 400 and a climb of 300 give
	 * 500.
	 */
	public static double getRealDistance(double lat1, double lon1,double alt1, double lat2, double lon2,double alt2) {
		double hdistance=getDistance(lat1, lon1, lat2, lon2);
		return (Math.sqrt(Math.pow((alt2 - alt1), 2) + Math.pow((hdistance), 2)));
	}
	public static double getRealDistance(Location Loc1,Location Loc2) {
		double hdistance=getDistance(Loc1.getLatitude(),Loc1.getLongitude(), Loc2.getLatitude(),Loc2.getLongitude());
		return (Math.sqrt(Math.pow((Loc1.getAltitude() - Loc2.getAltitude()), 2) + Math.pow((hdistance), 2)));
	}
	/**
	 * Uses mAltitude, not mGpsaltitude, for the vertical part.
	 */
	public static double getRealDistance(MatDbWaypoint wp1, MatDbWaypoint wp2) {
		double hdistance=getDistance(wp1.getLat(),wp1.getLon(),wp2.getLat(),wp2.getLon());
		return (Math.sqrt(Math.pow((wp1.getAltitude() - wp2.getAltitude()), 2) + Math.pow((hdistance), 2)));
	}
	/**
	 * Initial bearing from BasisLoc towards ZielLoc in degrees, where 0 is north and 90 is east.
	 * atan2 keeps the result in -180..180, so a westward target is negative, and callers needing
	 * 0..360 must add 360. Example: two points on the equator with the target east gives x = 0 and
	 * y > 0, which is 90.
	 */
	public static double getBearing(Location BasisLoc,Location ZielLoc) {
		double l1 = Math.toRadians(BasisLoc.getLongitude());
		double l2 = Math.toRadians(ZielLoc.getLongitude());
		double f1 = Math.toRadians(BasisLoc.getLatitude());
		double f2 = Math.toRadians(ZielLoc.getLatitude());
		double dl = l2 - l1;

		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);

		return Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * Streaming reader that expects the parser to sit on the object's START_OBJECT and reads until
	 * the matching END_OBJECT. For each known field name it advances to the value token and reads
	 * it. Unknown fields and their scalar values fall through without a match. Fields absent from
	 * the input keep their current values.
	 */
	public boolean initJson(JsonParser jp) {
		boolean success = false;

		try {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				if ("lat".equals(fieldname)) {
					jp.nextToken();
					mLat = jp.getDoubleValue();
				}
				if ("lon".equals(fieldname)) {
					jp.nextToken();
					mLon = jp.getDoubleValue();
				}
				if ("altitude".equals(fieldname)) {
					jp.nextToken();
					mAltitude = jp.getDoubleValue();
				}
				if ("gpsaltitude".equals(fieldname)) {
					jp.nextToken();
					mGpsaltitude = jp.getDoubleValue();
				}
				if ("timerelative".equals(fieldname)) {
					jp.nextToken();
					mTimeRelativ = jp.getLongValue();
				}
				if ("duration".equals(fieldname)) {
					jp.nextToken();
					mDuration = jp.getLongValue();
				}
				if ("distance".equals(fieldname)) {
					jp.nextToken();
					mDistance = jp.getDoubleValue();
				}
				if ("segment".equals(fieldname)) {
					jp.nextToken();
					mSegment = jp.getIntValue();
				}
				if ("speed".equals(fieldname)) {
					jp.nextToken();
					mSpeed = jp.getDoubleValue();
				}
				if ("typenumber".equals(fieldname)) {
					jp.nextToken();
					mTypeNumber = jp.getIntValue();
				}
				if ("gpstime".equals(fieldname)) {
					jp.nextToken();
					mGpsTime = jp.getLongValue();
				}
				if ("accuracy".equals(fieldname)) {
					jp.nextToken();
					mAccuracy = jp.getDoubleValue();
				}
				if ("bearing".equals(fieldname)) {
					jp.nextToken();
					mBearing = jp.getDoubleValue();
				}
				if ("haswebaltitude".equals(fieldname)) {
					jp.nextToken();
					mHasWebaltitude = jp.getBooleanValue();
				}

				// Set on any token inside the object, so an empty object returns false.
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Every one of the 14 keys is required. A missing or mistyped key throws at that line, the
	 * fields assigned before it stay overwritten, and the method returns false without resetting
	 * them.
	 */
	public boolean initJson(JSONObject obj) {
		boolean success = false;

		if (obj == null) {
			return (false);
		}
		try {
			mLat = obj.getDouble("lat");
			mLon = obj.getDouble("lon");
			mAltitude = obj.getDouble("altitude");
			mGpsaltitude = obj.getDouble("gpsaltitude");
			mTimeRelativ = obj.getLong("timerelative");
			mDuration = obj.getLong("duration");
			mDistance = obj.getDouble("distance");
			mSegment = obj.getInt("segment");
			mSpeed = obj.getDouble("speed");
			mTypeNumber = obj.getInt("typenumber");
			mGpsTime = obj.getLong("gpstime");
			mAccuracy = obj.getDouble("accuracy");
			mBearing = obj.getDouble("bearing");
			mHasWebaltitude = obj.getBoolean("haswebaltitude");
			success = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return (success);
	}

	/**
	 * org.json rejects NaN or infinite doubles with JSONException. In that case the keys written
	 * so far are returned and the rest are missing.
	 */
	public JSONObject getJsonObject() {
		JSONObject wobj = new JSONObject();

		try {
			wobj.put("jsonversion", 1);

			wobj.put("lat", mLat);
			wobj.put("lon", mLon);
			wobj.put("altitude", mAltitude);
			wobj.put("gpsaltitude", mGpsaltitude);
			wobj.put("timerelative", mTimeRelativ);
			wobj.put("duration", mDuration);
			wobj.put("distance", mDistance);
			wobj.put("segment", mSegment);
			wobj.put("speed", mSpeed);
			wobj.put("typenumber", mTypeNumber);
			wobj.put("gpstime", mGpsTime);
			wobj.put("accuracy", mAccuracy);
			wobj.put("bearing", mBearing);
			wobj.put("haswebaltitude", mHasWebaltitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (wobj);
	}

	/**
	 * Writes one complete object into a generator owned and flushed by the caller. On IOException
	 * it returns false, and the generator may be left mid-object.
	 */
	public boolean getJsonObject(JsonGenerator jgen) {
		boolean success = true;
		try {
			jgen.writeStartObject();
			// Write Version
			jgen.writeNumberField("jsonversion", 1);

			jgen.writeNumberField("lat", mLat);
			jgen.writeNumberField("lon", mLon);
			jgen.writeNumberField("altitude", mAltitude);
			jgen.writeNumberField("gpsaltitude", mGpsaltitude);
			jgen.writeNumberField("timerelative", mTimeRelativ);
			jgen.writeNumberField("duration", mDuration);
			jgen.writeNumberField("distance", mDistance);
			jgen.writeNumberField("segment", mSegment);
			jgen.writeNumberField("speed", mSpeed);
			jgen.writeNumberField("typenumber", mTypeNumber);
			jgen.writeNumberField("gpstime", mGpsTime);
			jgen.writeNumberField("accuracy", mAccuracy);
			jgen.writeNumberField("bearing", mBearing);
			jgen.writeBooleanField("haswebaltitude", mHasWebaltitude);
			jgen.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return (success);
	}
}

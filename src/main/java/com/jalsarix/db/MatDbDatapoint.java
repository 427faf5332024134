/*
 * Stores one workout sample: heart rate, duration, distance, segment and web distance. It can be
 * filled from, or written to, either an org.json object or a streaming Jackson parser or
 * generator. All four JSON paths use the same lower-case keys and skip the id and workout id, so
 * those two must be set separately through their setters. Failures are printed and reported
 * through a boolean result, or by returning a partly filled object, instead of being thrown.
 */
package com.jalsarix.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatDbDatapoint implements Serializable {
	/**
	 * -1 marks an id that has not been assigned; both ids start at -1 and reset restores -1.
	 */
	private long mId = -1;
	private long mWorkoutId = -1;
	private int mHeartrate;
	private long mDuration;
	private double mDistance;
	private int mSegment;
	private double mWebdistance;
	
	private static final long serialVersionUID = -1538543139055178517L;
	
	public MatDbDatapoint() {
		super();
	}
	
	/**
	 * Returns every field to its starting value so one instance can be reused for the next sample.
	 */
	public void reset() {
		mId = -1;
		mWorkoutId = -1;
		mHeartrate = 0;
		mDuration = 0;
		mDistance = 0;
		mSegment = 0;
		mWebdistance = 0;
	}
	
	public void setId(long id) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setWorkoutId(long workoutId) {
		mWorkoutId = workoutId;
	}
	
	public long getWorkoutId() {
		return mWorkoutId;
	}
	
	public int getHeartrate() {
		return mHeartrate;
	}
	
	public void setHeartrate(int heartrate) {
		mHeartrate = heartrate;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public void setDuration(long duration) {
		mDuration = duration;
	}
	
	public double getDistance() {
		return mDistance;
	}
	
	public void setDistance(double distance) {
		mDistance = distance;
	}
	
	public int getSegment() {
		return mSegment;
	}

	public void setSegment(int segment) {
		mSegment = segment;
	}
	
	public double getWebdistance() {
		return mWebdistance;
	}
	
	public void setWebdistance(double webdistance) {
		mWebdistance = webdistance;
	}
	
	/**
	 * Expects the parser to be just past the object's START_OBJECT, because the loop begins by
	 * advancing and stops at the first END_OBJECT. For each recognised key it steps onto the value
	 * and reads it; other keys such as jsonversion are passed over. The result is true once any
	 * token has been handled, so an empty object gives false. On an exception the fields read so
	 * far keep their new values.
	 */
	public boolean initJson(JsonParser parser){
		boolean isOK = false;
		try {
			while (parser.nextToken() != JsonToken.END_OBJECT) {  
				String name = parser.getCurrentName();   
			    if ("heartrate".equals(name)) {  
			        parser.nextToken();       
			        mHeartrate = parser.getIntValue();  
			    }
			    if ("duration".equals(name)) {  
			        parser.nextToken();       
			        mDuration = parser.getLongValue();  
			    }
			    if ("distance".equals(name)) {  
			        parser.nextToken();       
			        mDistance = parser.getDoubleValue();  
			    }
			    if ("segment".equals(name)) {  
			        parser.nextToken();       
			        mSegment = parser.getIntValue();  
			    }
			    if ("webdistance".equals(name)) {  
			        parser.nextToken();       
			        mWebdistance = parser.getDoubleValue();  
			    }
			    isOK = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
	    } 	
		return isOK;
	}
	
	/**
	 * Requires all five keys. Fields are assigned in order, so a missing key such as segment
	 * leaves heartrate, duration and distance already overwritten before it returns false.
	 */
	public boolean initJson(JSONObject jObj) {
		boolean isOK = false;
		if (jObj == null) {
			return false;
		}
		
		try {
			mHeartrate = jObj.getInt("heartrate");
			mDuration = jObj.getLong("duration");
			mDistance = jObj.getDouble("distance");
			mSegment = jObj.getInt("segment");
			mWebdistance = jObj.getDouble("webdistance");
			
			isOK = true;	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isOK;
	}

	/**
	 * Writes jsonversion 1 along with the five value fields, which is exactly the set that
	 * initJson(JSONObject) reads back.
	 */
	public JSONObject getJsonObject() {
		JSONObject jObj = new JSONObject();
		
		try {
			jObj.put("jsonversion", 1);
			jObj.put("heartrate", mHeartrate);
			jObj.put("duration", mDuration);
			jObj.put("distance", mDistance);
			jObj.put("segment", mSegment);
			jObj.put("webdistance", mWebdistance);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return jObj;
	}
	
	/**
	 * Emits one complete object into a caller-owned generator; an IOException midway can leave a
	 * half-written object in the output while returning false.
	 */
	public boolean getJsonObject(JsonGenerator jGen) {
		boolean isOK = false;
		try {
			jGen.writeStartObject();
			
			jGen.writeNumberField("jsonversion", 1);
			jGen.writeNumberField("heartrate", mHeartrate);
			jGen.writeNumberField("duration", mDuration); 
			jGen.writeNumberField("distance", mDistance);
			jGen.writeNumberField("segment", mSegment);
			jGen.writeNumberField("webdistance", mWebdistance);
			
			jGen.writeEndObject();
			isOK = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    return isOK;
	}	
		
}

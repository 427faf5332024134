/*
 * Holds one timestamped heart-rate sample in public fields, and can copy it with clone or convert
 * it to and from an org.json object under the keys mLocalTime and mHr. JSON errors are printed and
 * swallowed, so a failed read can leave t updated while hr keeps its old value.
 */
package com.jalsarix.db;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Depricated_MatHrPoint implements Serializable {
	private static final long serialVersionUID = 4346668812432632022L;
	public Depricated_MatHrPoint(long t, int hr) {
		super();
		this.t = t;
		this.hr = hr;
	}
	public Depricated_MatHrPoint() {
		super();
	}
	@Override
	public Depricated_MatHrPoint clone() {
		return new Depricated_MatHrPoint(t, hr);
	}
	public long t; // timestamp of point
	public int hr; // heart rate
	
	public JSONObject getJsonObject(){
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("mLocalTime", t);
			jObj.put("mHr", hr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	public void setJsonObject(JSONObject jObj){
		try {
			t = jObj.getLong("mLocalTime");
			hr = jObj.getInt("mHr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Abstract contract for a coaching component: subclasses supply status and message texts, a JSON
 * form, a reaction to each Trigger and a reset that takes an Android Context.
 */
package com.mivatec.goals;

import android.content.Context;

import org.json.JSONObject;

@Deprecated
public abstract class Coach {
	
	public enum Type {
		NONE, PARAMETER, USER, FIXED, DURATION, DISTANCE, ENERGY, CLIMBING, TRAINING,
	}	
	
	public abstract String getStatus();	
	public abstract String getMesage();	
	public abstract String getSubMesage();
	
	public abstract String toString();
	public abstract JSONObject getJsonObject();	
	
	public abstract void trigger(Trigger trigger);		
	public abstract void reset(Context context);	
}

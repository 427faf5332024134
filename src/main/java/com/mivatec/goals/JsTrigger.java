/*
 * Holds one shared set of ten named numeric values, each starting at 0.0, which the typed setters
 * update through setVariable and callers read as a map from getVariableList. getInstance creates
 * the single instance on first use, and the private constructor seeds every key so that
 * setVariable can refuse unknown ones.
 */
package com.mivatec.goals;

import java.io.Serializable;
import java.util.HashMap;

public class JsTrigger implements Serializable {

	private static final long serialVersionUID = 1L;
	private HashMap<String, Double> mListVariable;
	
	/**
	 * Static, so it is not part of the serialized form.
	 */
	private static JsTrigger mTrigger;
	
	public void setSegmentsDuration(double segmentsDuration) {
		setVariable("mSegmentsDuration", segmentsDuration);
	}
	
	public void setDistsegments(double distsegments) {
		setVariable("mDistsegments", distsegments);
	}
	
	
	public void setToteleclimbing(double toteleclimbing) {
		setVariable("mToteleclimbing", toteleclimbing);
	}
	
	public void setEnergy(double energy) {
		setVariable("mEnergy", energy);
	}
	
	public void setHr(double hr) {
		setVariable("mHr", hr);
	}
	
	public void setSpeed(double spd) {
		setVariable("mSpeed", spd);
	}
	
	public void setHrMax(double hr) {
		setVariable("mHrMax", hr);
	}
	
	public void setSpeedMax(double spd) {
		setVariable("mSpeedMax", spd);
	}

	public void setHasEnergy(double energy) {
		setVariable("mHasEnergy", energy);
	}
	
	public void setHasHr(double hr) {
		setVariable("mHasHr", hr);
	}
	
	public static JsTrigger getInstance() {
		if (mTrigger == null) {
			mTrigger = new JsTrigger();
		}
		return mTrigger;
	}
	
	private JsTrigger() {
		mListVariable = new HashMap<String, Double>();
		mListVariable.put("mSegmentsDuration", 0.0);
		mListVariable.put("mDistsegments", 0.0);
		mListVariable.put("mToteleclimbing", 0.0);
		mListVariable.put("mEnergy", 0.0);
		mListVariable.put("mHr", 0.0);
		mListVariable.put("mSpeed", 0.0);
		mListVariable.put("mHrMax", 0.0);
		mListVariable.put("mSpeedMax", 0.0);
		mListVariable.put("mHasEnergy", 0.0);
		mListVariable.put("mHasHr", 0.0);
	}
	
	/**
	 * Only overwrites keys the constructor seeded; any other key is ignored, so this method never
	 * adds an entry.
	 */
	public void setVariable(String key, double value) {
		if (mListVariable.containsKey(key)) {
			mListVariable.put(key, value);
		}
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made through it are seen by every holder
	 * of the instance.
	 */
	public HashMap<String, Double> getVariableList() {
		return mListVariable;
	}
}

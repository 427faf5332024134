/*
 * Collects a series' points into one or more parts. Each added point goes into the current part
 * and widens the series bounds. newPart starts a new part, so later points go there while the
 * bounds keep spanning all parts. Changes and iterator creation lock on the parts list.
 */
package com.mivatec.svdataplot.series;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Series implements ISeries {
	private List<ISeriesPart> mParts = Collections.synchronizedList(new ArrayList<ISeriesPart>());
	/**
	 * The part that receives new points; construction, clear and newPart always replace it with a
	 * part that has already been added to the list.
	 */
	private SeriesPart mCurrentPart;
	
	/**
	 * The displayed min and max are a separate range set by setMinMaxDisplayed; clear does not
	 * reset them.
	 */
	private float xMax = 0, xMin = 0, yMax = 0, yMin = 0, yMaxDisplayed = 0, yMinDisplayed = 0;
	private boolean mIsMinMaxDislayedSet;
	private String mName = "";
	private String mUnit = "";
	private int mGraphType = 0;
	
	/**
	 * The point count across all parts; when it is zero, the next point replaces the bounds
	 * instead of widening them.
	 */
	private int mPoints = 0;


	//////////////////////////////////////////////////////////////////////////
	// public setter/getter
	//////////////////////////////////////////////////////////////////////////
	public void setMinMaxDisplayed(float min, float max){
		yMinDisplayed = min;
		yMaxDisplayed = max;
		mIsMinMaxDislayedSet = true;
	}
	
	public boolean isMinMaxDisplayedSet(){
		return mIsMinMaxDislayedSet;
	}
	
	public float getMinDisplayed(){
		return yMinDisplayed;
	}
	
	public float getMaxDisplayed(){
		return yMaxDisplayed;
	}
	
	public int getPoints(){
		return mPoints;
	}
	

	public Iterator<ISeriesPart> getPartIterator(){
		// The lock covers only creating the iterator, not walking it.
		synchronized (mParts){
			return mParts.iterator();	
		}
	}
	
	
	public void setGraphType(int type){
		mGraphType = type;
	}
	

	public int getGraphType(){
		return mGraphType;
	}
	
	
	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String unit) {
		mUnit = unit;
	}
	
	
	public float getxMax() {
		return xMax;
	}
	
	
	public float getxMin() {
		return xMin;
	}
	

	public float getyMax(){
		return yMax;
	}
	

	public float getyMin(){
		return yMin;
	}
	
	public String getName(){
		return mName;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////////////////
	public Series(String name){
		synchronized (mParts){
			mName = name;
			
			SeriesPart p = new SeriesPart(name);
			mParts.add(p);
			mCurrentPart = p;
		}
	}
	
	
	/**
	 * Leaves one empty, unnamed part, so addPoint always has a target after a reset.
	 */
	public void clear(){
		synchronized (mParts){
			mParts.clear();
			SeriesPart p = new SeriesPart("");
			mParts.add(p);
			mCurrentPart = p;
			
			xMax = 0;
			xMin = 0;
			yMax = 0;
			yMin = 0;
			
			mPoints = 0;
		}
	}
	
	/**
	 * Returns the new part's index in the list; for example, the first newPart after construction
	 * returns 1.
	 */
	public int newPart(String name){
		synchronized (mParts){
			SeriesPart p = new SeriesPart(name);
			mParts.add(p);
			mCurrentPart = p;
			
			return mParts.size() - 1;
		}
	}
	
	
	public synchronized void addPoint(PointF point){
		addPoint(point.x, point.y);
	}
	
	
	/**
	 * The method locks this object and the parts list. Example: points (3,5), then (1,7) give xMin
	 * 1, xMax 3, yMin 5, yMax 7.
	 */
	public synchronized void addPoint(float x, float y) {
		synchronized (mParts){
			// When the series has no points yet, the point sets all four bounds instead of
			// widening the defaults.
			if (mPoints == 0) {
				xMax = x;
				xMin = x;
				yMax = y;
				yMin = y;
			} else {
				if (xMax < x)
					xMax = x;
				if (xMin > x)
					xMin = x;
				if (yMax < y)
					yMax = y;
				if (yMin > y)
					yMin = y;
			}
	
			// The part also tracks its own bounds, so part and series bounds can differ once there
			// are several parts.
			mCurrentPart.addPoint(x, y);
			mPoints++;
		}
	}
}

/*
 * Holds the points of one segment in a synchronized list and keeps the x and y bounds of
 * everything added to it. addPoint updates the bounds and the list under the list's lock.
 */
package com.mivatec.svdataplot.series;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SeriesPart implements ISeriesPart {
	/**
	 * Room for 5120 points is reserved up front, so the list does not resize until it grows past
	 * that.
	 */
	private List<PointF> mList = Collections.synchronizedList(new ArrayList<PointF>(5120));;
	
	/**
	 * These stay at 0 until the first point arrives.
	 */
	private float xMax = 0, xMin = 0, yMax = 0, yMin = 0;
	private String mName = "";
	private String mUnit = "";
	

	//////////////////////////////////////////////////////////////////////////
	// public setter/getter
	//////////////////////////////////////////////////////////////////////////
	public void setIterator(Iterator<PointF> iterator){
		
	}
	
	
	public Iterator<PointF> getIterator(){
		// The lock covers only creating the iterator, not walking it.
		synchronized (mList){
			return mList.iterator();	
		}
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
	public SeriesPart(String name){
		this.mName = name;
	}
	
	public int size(){
		return mList.size();
	}
	
	public void addPoint(PointF p){
		// Only the coordinates are passed on, so the caller's PointF is not stored.
		addPoint(p.x, p.y);
	}
	
	
	public void addPoint(float x, float y) {
		synchronized (mList){
			// On an empty list the first point sets all four bounds. Example: adding (2,9) and
			// then (4,1) gives x 2..4 and y 1..9.
			if (mList.size() == 0) {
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
	
			mList.add(new PointF(x, y));
		}
	}

}

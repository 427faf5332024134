/*
 * A named data series with a unit, a graph type, the x and y bounds of its data, and an iterator
 * over the parts that hold its points.
 */
package com.mivatec.svdataplot.series;

import java.util.Iterator;

public interface ISeries {	
	public abstract int getGraphType();
	
	public abstract String getName();
	
	public abstract float getxMax();
	public abstract float getxMin();
	public abstract float getyMax();
	public abstract float getyMin();
	
	public abstract String getUnit();
	public abstract void setUnit(String unit);

	/**
	 * Each part has its own point iterator.
	 */
	public abstract Iterator<ISeriesPart> getPartIterator();
}

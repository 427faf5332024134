/*
 * One segment of a series, giving its points in order through an iterator.
 */
package com.mivatec.svdataplot.series;

import android.graphics.PointF;

import java.util.Iterator;

public interface ISeriesPart {

	public abstract Iterator<PointF> getIterator();

}

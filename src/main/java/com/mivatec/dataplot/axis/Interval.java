/*
 * Describes a horizontal band from min to max in axis units, with the colour Graph fills it in.
 */
package com.mivatec.dataplot.axis;

public class Interval {

	public float min;
	public float max;
	public int color;

	public Interval(float min, float max, int color) {
		super();
		this.min = min;
		this.max = max;
		this.color = color;
	}

	public float getWidth() {
		return max - min;
	}
}

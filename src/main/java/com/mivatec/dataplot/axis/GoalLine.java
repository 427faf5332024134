/*
 * Pairs a goal value with the int color used to show it.
 */
package com.mivatec.dataplot.axis;

public class GoalLine {

	public GoalLine(float vVal, int vColor) {
		val = vVal;
		color = vColor;
	}

	public float val;
	public int color;

}

package com.mivatec.svdataplot.axis;

/**
 * Interface to make an own string from parameter
 */
public interface IAxisLabelFormatter {
	
	/**
	 * Transform the given value to a String
	 * @param paramLabelValue the value which should be transformed
	 * @return the transformed String from the value
	 */
	public String Format(float paramLabelValue);
}

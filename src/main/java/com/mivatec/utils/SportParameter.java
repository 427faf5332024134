/*
 * Holds one sport's constructor values in public fields; Sport's parameter constructor copies all
 * of them except autoPauseType.
 */
package com.mivatec.utils;

/**
 * Container class, used to store
 * sports specific control values
 */
public class SportParameter {
	// Constructor init's
	public SportParameter(int pnumber, double pscaleValuesType, int pname, int pdrawable, int pDrawableWhite, Sport.Type ptype, int pspeedfilterdepth, boolean pIsPaceType, final int pAutoPauseType) {
		number = pnumber;
		scaleValuesType = pscaleValuesType;
		name = pname;
		drawable = pdrawable;
		drawableWhite = pDrawableWhite;
		type = ptype;
		speedfilterdepth = pspeedfilterdepth;
		isPacetype = pIsPaceType;
        autoPauseType = pAutoPauseType;
	}
	
	// Varilables
	public int number;
	/**
	 * Becomes Sport.scaleVMax, from which Sport derives its default speed thresholds.
	 */
	public double scaleValuesType;
	public int name;
	public int drawable;
	public int drawableWhite;
	public Sport.Type type;
	public int speedfilterdepth;
	public boolean isPacetype;
    public int autoPauseType;
}

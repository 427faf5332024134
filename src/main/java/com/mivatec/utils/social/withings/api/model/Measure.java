package com.mivatec.utils.social.withings.api.model;

/**
 * One measure of a Withings measure group: the value is value * 10^unit in the type's unit
 * (type 1 weight in kg, type 6 fat ratio in percent).
 */
public class Measure {

    public int value;
    public int type;
    public int unit;

	public Measure(int value, int type, int unit) {
		super();
		this.value = value;
		this.type = type;
		this.unit = unit;
	}

}

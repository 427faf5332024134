/*
 * Six quantity kinds: distance, duration, speed, altitude, heart rate, energy.
 */
package com.jalsarix.global.types;

public enum UnitType {

	DISTANCE,
	DURATION,
	SPEED,
	ALTITUDE,
	HEARTRATE,
	ENERGY

}

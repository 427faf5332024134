/*
 * Choice between Celsius and Fahrenheit temperature units.
 */
package com.jalsarix.global.types;

public enum UnitTemperature {

	CELSIUS,
	FAHRENHEIT

}

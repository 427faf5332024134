/*
 * Choice of energy unit: joule or calories.
 */
package com.jalsarix.global.types;

public enum UnitEnergy {

	JOULE,
	CALORIES;

}

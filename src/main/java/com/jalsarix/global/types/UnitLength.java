/*
 * Choice between metric and imperial length units.
 */
package com.jalsarix.global.types;

public enum UnitLength {

	METRIC,
	IMPERIAL

}

/*
 * Choice between kilogram and pound weight units.
 */
package com.jalsarix.global.types;

public enum UnitWeight {

	KG,
	POUND

}

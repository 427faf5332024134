/*
 * Names four calendar periods, from day to year, as enum constants.
 */
package com.mivatec.fragments.statistics;

public enum Periode {
	DAY,
	WEEK,
	MONTH,
	YEAR;

}

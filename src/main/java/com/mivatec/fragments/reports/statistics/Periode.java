/*
 * Four calendar periods, from a day up to a year.
 */
package com.mivatec.fragments.reports.statistics;

public enum Periode {

	DAY, WEEK, MONTH, YEAR
}

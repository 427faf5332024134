/*
 * GPS error kinds; MatGpsStatus holds one, and clear() sets it to NO.
 */
package com.jalsarix.global.utils;

public enum MatGpsError {

	NO,
	GEOTIMEOUT,
	STATUSTIMEOUT,
	COMPLETETIMEOUT;

}

/*
 * Int codes equal to MatGpsError ordinals; getWarningDialogueLevel switches on them.
 */
package com.jalsarix.global.utils;

public class GpsErrorInt {

	/*
	* Equivalent to {@link MatGpsError}
	*/

	public static final int NO = 0;
	public static final int GEOTIMEOUT = 1;
	public static final int STATUSTIMEOUT = 2;
	public static final int COMPLETETIMEOUT = 3;

}

/*
 * GPS fix states held by MatGpsStatus, which starts at GPSOFF and clears back to it.
 */
package com.jalsarix.global.utils;

public enum MatGpsStateEnum {

	GPSOFF,
	GPSON,
	GPSBADFIX,
	GPSFIX

}

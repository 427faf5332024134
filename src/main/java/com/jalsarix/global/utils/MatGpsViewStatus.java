package com.jalsarix.global.utils;

/**
 * Declaration order matches the int codes in GpsViewStatusInt; reordering breaks that match.
 */
public enum MatGpsViewStatus {

	OFF, //gar.nix
	SEARCHING, //kein Fix
	POOR, // fix und schlechte genauigkeit
	MODERATE, //fix und mittlere genauigkeit
	GOOD, //guter fix
	INACCURATE; //kein genauer fix

}

/*
 * Four speech output states: off, on, initializing or failed.
 */
package com.jalsarix.global.types;

public enum TTSStatus {

	OFF,
	ON,
	INITIALIZING,
	FAILED

}

/*
 * Four recording states: recording, not recording, paused or counting down.
 */
package com.jalsarix.global.utils;

public enum RecordingState {

	RECORDING,
	NOTRECORDING,
	PAUSE,
	COUNTDOWN

}

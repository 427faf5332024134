/*
 * Recording states, passed through onRecordingState to notifyRecordingStateChanged.
 */
package com.mivatec.datahub;

public enum RecordingState
{
	RECORDING,
	NOTRECORDING,
	PAUSE,
	COUNTDOWN
}

/*
 * Derives a display state from the last recording state and lock flag given through the two
 * setters. The state is recomputed on every getRecordingUIState call, so the setters may be called
 * in any order; the defaults are not recording and locked.
 */
package com.mivatec.fragments.workout;

import com.jalsarix.global.utils.RecordingState;

/**
 * Class that calculates the UI state based on the recording state
 * and the lock flag.
 * UIState is always calculated based on RecordingState.
 */
public class UIState {
	
	/**
	 * The recording and paused states are each split by the lock flag, plus a single not-recording
	 * state.
	 */
	public enum RecordingUIState {
		NOTRECORDING,
		RECORDINGLOCKED,
		RECORDINGUNLOCKED,
		PAUSEDLOCKED,
		PAUSEDUNLOCKED
	}
	
	private RecordingState mRecordingState = RecordingState.NOTRECORDING;
	private boolean mRecordingLocked = true;
	
	private RecordingUIState mRecordingUIState = RecordingUIState.NOTRECORDING;

	RecordingUIState getRecordingUIState() {
		UpdateUIState();
		return mRecordingUIState;
	}
	
	public void setRecordingState(RecordingState recordingState) {
		this.mRecordingState = recordingState;
	}

	public void setRecordingLocked(boolean recordingLocked) {
		this.mRecordingLocked = recordingLocked;
	}
	
	private void UpdateUIState() {
		RecordingUIState tmpRecordingUIState = RecordingUIState.NOTRECORDING;
		
		// For example, PAUSE with the lock cleared yields PAUSEDUNLOCKED.
		switch (mRecordingState) {
		case NOTRECORDING:
			tmpRecordingUIState = RecordingUIState.NOTRECORDING;
			break;
		case RECORDING:
			if (mRecordingLocked) {
				tmpRecordingUIState = RecordingUIState.RECORDINGLOCKED;
			} else {
				tmpRecordingUIState = RecordingUIState.RECORDINGUNLOCKED;
			}
			break;
		case PAUSE:
			if (mRecordingLocked) {
				tmpRecordingUIState = RecordingUIState.PAUSEDLOCKED;
			} else {
				tmpRecordingUIState = RecordingUIState.PAUSEDUNLOCKED;
			}
			break;
		// COUNTDOWN maps to RECORDINGLOCKED whatever the lock flag, and any value not listed keeps
		// NOTRECORDING.
		case COUNTDOWN:
			tmpRecordingUIState = RecordingUIState.RECORDINGLOCKED;
		default:
			break;
		}
		
		mRecordingUIState = tmpRecordingUIState;
	}
}

/*
 * Declares requests for the current goal and workout ids, and messages that set or clear the last
 * recording workout id and set the goal id.
 */
package com.mivatec.services;

public interface BroadcastCommunicatorApplicationCallback {

	public void requestGoalId();

	public void requestWorkoutId();

	public void sendIsStarted(boolean workoutRunning);

	public void sendSetLastRecordingWorkoutId(long workoutId);

	public void sendResetLastRecordingWorkoutId();

	public void sendSetGoalId(long goalId);

}

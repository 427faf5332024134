/*
 * Listener that receives a goal's setup string, the changed Goal and text to be spoken.
 */
package com.mivatec.goals;

public interface GoalCallback {
	public void onSetup(String setup);
	public void onGoalChanged(Goal goal);
	public void onTTS(String tts);
}

package com.mivatec.fragments.workout;

/** 
 * Interface definition for a callback to be invoked on a resize.
 */
public interface ResizeCallback {
	/**
	 * Carries no dimensions and only signals that a resize happened.
	 */
	public void onResize();
}

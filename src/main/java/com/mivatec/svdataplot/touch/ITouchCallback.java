package com.mivatec.svdataplot.touch;

/**
 * @brief Receives long clicks on the plot axes.
 *
 */
public interface ITouchCallback {
	public void onLongClickXAxis();
	public void onLongClickLeftAxis();
	public void onLongClickRightAxis();
}

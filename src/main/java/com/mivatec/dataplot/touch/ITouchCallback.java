/*
 * Callback notified of long clicks on the left, right or x axis.
 */
package com.mivatec.dataplot.touch;

public interface ITouchCallback {
    public void onLongClickLeftAxis();
    public void onLongClickRightAxis();
    public void onLongClickXAxis();
}

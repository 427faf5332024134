/*
 * Receives chart gestures: zoom in, zoom out, horizontal shift by x, and the start and end index
 * when an x-stretch finishes.
 */
package com.mivatec.dataplot;

public interface Callback {
    void    onZoomIn();
    void    onZoomOut();
    void    onShift(float x);
    void    onXStretchFinish(float startIndex, float endIndex);
}

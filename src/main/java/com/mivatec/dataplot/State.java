/*
 * Plot interaction state: undefined, or a stretch in progress.
 */
package com.mivatec.dataplot;

public enum State {
    UNDEFINED,
    STRETCHING
}

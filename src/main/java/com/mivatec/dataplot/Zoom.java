/*
 * Zoom direction of a plot step: none, in or out.
 */
package com.mivatec.dataplot;

public enum Zoom {
    NO,
    IN,
    OUT
}

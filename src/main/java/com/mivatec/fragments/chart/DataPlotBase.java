/*
 * Declares two constants, TIME and WAY, for choosing a data plot's base.
 */
package com.mivatec.fragments.chart;

public enum DataPlotBase {
	TIME, WAY;
}

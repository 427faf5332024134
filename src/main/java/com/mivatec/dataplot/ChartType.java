/*
 * The kinds of chart a plot can be, set on axes through setChartType.
 */
package com.mivatec.dataplot;

public enum ChartType {
    LINE,
    COLUMN,
    EVENTSELECTOR,
    DASHBOARD;
}

/*
 * Callback that receives a DataSeries when statistics are selected.
 */
package app.workout2;

import app.chart.layers.DataSeries;

public interface StatsListener {

    void onStatsSelected(final DataSeries series);

}

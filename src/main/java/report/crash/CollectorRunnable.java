/*
 * Runs one crash-data collector as a Runnable. It holds the collector, the CollectorSet that
 * supplies context and configuration, the report builder and the report data, and passes all four
 * into collect when run.
 */
package report.crash;

import kotlin.jvm.internal.Intrinsics;

import org.acra.ACRA;
import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.collector.CollectorException;

public final class CollectorRunnable implements Runnable {
    public final Collector collector;
    public final CollectorSet collectorSet;
    public final ReportBuilder builder;
    public final org.acra.data.CrashReportData crashReportData;

    public CollectorRunnable(Collector collector, CollectorSet collectorSet, ReportBuilder builder, org.acra.data.CrashReportData crashReportData) {
        this.collector = collector;
        this.collectorSet = collectorSet;
        this.builder = builder;
        this.crashReportData = crashReportData;
    }

    @Override
    public final void run() {
        Collector collector = this.collector;
        // Each captured field is null-checked first. A null throws before any collection happens,
        // outside the try below.
        Intrinsics.checkNotNullParameter(collector, "$collector");
        CollectorSet collectorSet = this.collectorSet;
        Intrinsics.checkNotNullParameter(collectorSet, "this$0");
        ReportBuilder builder = this.builder;
        Intrinsics.checkNotNullParameter(builder, "$builder");
        org.acra.data.CrashReportData crashReportData = this.crashReportData;
        Intrinsics.checkNotNullParameter(crashReportData, "$crashReportData");
        // No exception leaves run(). CollectorException is logged with an empty message, and
        // any other Throwable is logged with the collector's class name.
        try {
            // Context and configuration come from the CollectorSet, so every runnable built from
            // the same set collects against the same application state.
            collector.collect(collectorSet.context, collectorSet.config, builder, crashReportData);
        } catch (CollectorException e) {
            ACRA.log.w(ACRA.LOG_TAG, "", e);
        } catch (Throwable th) {
            ACRA.log.w(ACRA.LOG_TAG, "Error in collector " + collector.getClass().getSimpleName(), th);
        }
    }
}

package report.crash;

import org.acra.collector.Collector;

import ta.i_2;

/**
 * Runs one collector against the shared report data.
 */
public final class CollectorRunnable implements Runnable {
    public final Collector collector;
    public final CollectorSet collectorSet;
    public final ib.b_2 builder;
    public final CrashReportData crashReportData;

    public CollectorRunnable(Collector collector, CollectorSet this$0, ib.b_2 builder, CrashReportData crashReportData) {
        this.collector = collector;
        this.collectorSet = this$0;
        this.builder = builder;
        this.crashReportData = crashReportData;
    }

    @Override
    public final void run() {
        Collector collector = this.collector;
        // Each captured field is checked for null before the collector runs.
        i_2.e(collector, "$collector");
        CollectorSet this$0 = this.collectorSet;
        i_2.e(this$0, "this$0");
        ib.b_2 builder = this.builder;
        i_2.e(builder, "$builder");
        CrashReportData crashReportData = this.crashReportData;
        i_2.e(crashReportData, "$crashReportData");
        // No exception leaves run(). org.acra.collector.c_2 is logged with an empty message, and
        // any other Throwable is logged with the collector's class name.
        try {
            gb.a_2 instance = gb.a_2.a;
            collector.collect(this$0.context, this$0.config, builder, crashReportData);
        } catch (org.acra.collector.c_2 e) {
            gb.a_2.c.M(gb.a_2.b, "", e);
        } catch (Throwable th) {
            gb.a_2.c.M(gb.a_2.b, "Error in collector " + collector.getClass().getSimpleName(), th);
        }
    }
}

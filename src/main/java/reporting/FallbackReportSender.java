package reporting;

import android.content.Context;
import android.os.Bundle;

/**
 * Used when no working sender exists. Each report is only logged as unsent and then dropped.
 */
public final class FallbackReportSender implements ReportSender {

    @Override
    public void init()
    {
    } // init

    @Override
    public void send(Context context, lb.a_2 report, Bundle extras)
    {
        logUnsent(context, report);
    } // send

    public void logUnsent(Context context, lb.a_2 report) {
        gb.a_2.c.L(gb.a_2.b, context.getPackageName() + " reports will NOT be sent - no valid ReportSender was found!");
    } // logUnsent

} // FallbackReportSender

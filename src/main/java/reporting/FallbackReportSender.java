/*
 * Report sender that sends nothing: init is empty, and send only logs an ACRA warning with the
 * app's package name saying that reports will not be sent.
 */
package reporting;

import android.content.Context;
import android.os.Bundle;

import org.acra.ACRA;
import org.acra.data.CrashReportData;

public final class FallbackReportSender implements ReportSender {

    @Override
    public void init()
    {
    } // init

    @Override
    public void send(Context context, CrashReportData report, Bundle extras)
    {
        logUnsent(context, report);
    } // send

    public void logUnsent(Context context, CrashReportData report) {
        ACRA.log.w(ACRA.LOG_TAG, context.getPackageName() + " reports will NOT be sent - no valid ReportSender was found!");
    } // logUnsent

} // FallbackReportSender

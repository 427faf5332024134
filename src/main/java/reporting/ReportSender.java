package reporting;

import android.content.Context;
import android.os.Bundle;

import org.acra.data.CrashReportData;

/**
 * Abstraction for crash report senders.
 */
public interface ReportSender {

    /**
     * Initializes the sender.
     */
    void init();

    /**
     * Sends a report with crash data.
     *
     * @param context An application context.
     * @param report  The content of the report to send.
     * @param extras  Additional sending arguments.
     * @throws ReportSenderException in case of transmission error.
     */
    void send(Context context, CrashReportData report, Bundle extras) throws ReportSenderException;

} // ReportSender

package reporting;

import org.acra.sender.ReportSenderFactory;

/**
 * Default SenderIsEnabled checks.
 */
public final class SenderChecks {

    /**
     * Enables every sender factory for every configuration. Both arguments are ignored.
     */
    public static boolean accepts(ReportSenderFactory factory, kb.d_2 config) {
        return true;
    }
}

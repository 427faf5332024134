/*
 * Enabled check that accepts every sender factory, ignoring both the factory and the
 * configuration.
 */
package reporting;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSenderFactory;

/**
 * Default SenderIsEnabled checks.
 */
public final class SenderChecks {

    public static boolean accepts(ReportSenderFactory factory, CoreConfiguration config) {
        return true;
    }
}

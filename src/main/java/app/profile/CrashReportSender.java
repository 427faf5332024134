package app.profile;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.SendingConductor;
import org.acra.util.BundleWrapper;

/**
 * The fields are Object so that either constructor fits. createSenders and sendReports cast them
 * to Context and CoreConfiguration, so they only work on instances built with the second
 * constructor; the first holds an account's name, type and an extra string.
 */
public final class CrashReportSender {
    public final Object context;
    public final Serializable config;
    public final Object reportStore;

    public CrashReportSender(String user, String pass, String extra) {
        context = user;
        config = pass;
        reportStore = extra;
    }

    public CrashReportSender(Context context, CoreConfiguration config) {
        this.context = context;
        this.config = config;
        this.reportStore = new SendingConductor(context, config);
    }

    /**
     * One sender per ReportSenderFactory the configuration finds.
     */
    public final List<ReportSender> createSenders(boolean interruption) {
        return ((SendingConductor) reportStore).getSenderInstances(interruption);
    }

    /**
     * Sends the stored reports (at most 5 a call) and, when one was not silent, shows the
     * configured success or failure message. Failures are logged and swallowed.
     */
    public final void sendReports(Bundle bundle, boolean interruption) {
        ((SendingConductor) reportStore).sendReports(interruption, BundleWrapper.wrap(bundle));
    }
}

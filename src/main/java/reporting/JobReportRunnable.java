/*
 * Job body for ACRA's JobSenderService: run copies the persisted extras into a regular Bundle and
 * has a SendingConductor send the stored reports with the given configuration. Only after
 * sendReports returns does it call jobFinished with false, so the job is not rescheduled.
 */
package reporting;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.acra.config.CoreConfiguration;
import org.acra.sender.JobSenderService;
import org.acra.sender.SendingConductor;
import org.acra.util.BundleWrapper;

public final class JobReportRunnable implements Runnable {

    public final JobSenderService service;
    public final CoreConfiguration config;
    public final PersistableBundle extras;
    public final JobParameters params;

    public JobReportRunnable(JobSenderService service, CoreConfiguration config, PersistableBundle extras, JobParameters params) {
        this.service = service;
        this.config = config;
        this.extras = extras;
        this.params = params;
    }

    @Override public void run() {
        new SendingConductor(service, config).sendReports(false, BundleWrapper.wrap(new Bundle(extras)));
        service.jobFinished(params, false);
    }
} // JobReportRunnable

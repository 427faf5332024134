package reporting;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.acra.sender.JobSenderService;

public final class JobReportRunnable implements Runnable {

    public final JobSenderService service;
    public final kb.d_2 config;
    public final PersistableBundle extras;
    public final JobParameters params;

    public JobReportRunnable(JobSenderService service, kb.d_2 config, PersistableBundle extras, JobParameters params) {
        this.service = service;
        this.config = config;
        this.extras = extras;
        this.params = params;
    }

    /**
     * Sends the reports using a Bundle copy of the job extras, then finishes the job without
     * asking for a reschedule.
     */
    @Override public void run() {
        new t9.d_2(service, config).b(new Bundle(extras), false);
        service.jobFinished(params, false);
    }
} // JobReportRunnable

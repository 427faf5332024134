/*
 * Prepares the service for a new recording with the given sport id, then hands start-up to the
 * track recorder's worker thread. The time baseline is marked first. Next the sport id and its
 * type are stored, the GPS monitor's counters and warning flags are reset, and the location filter
 * is unpaused. Only then is the worker task posted.
 */
package app.broadcast;

import android.content.SharedPreferences;
import android.os.Handler;

import app.worker.WorkerTask;
import app.workout2.GpsMonitor;
import app.workout2.SportType;
import app.workout2.SportTypes;
import com.mivatec.services.DataCollectorHolder;
import com.mivatec.services.DataCollectorService;
import com.mivatec.services.TrackRecorder;
import app.prefs2.TimeSource;

public final class ServiceStartTask implements Runnable {
    public final int sportId;
    public final DataCollectorService service;

    public ServiceStartTask(DataCollectorService service, int sportId) {
        super();
        this.service = service;
        this.sportId = sportId;
    }

    @Override
    public final void run() {
        DataCollectorService svc = service;

        TimeSource.getInstance2().markBaseline();

        int idx = sportId;
        svc.sportId = idx;
        // getById must return a type for this id; a null result throws here.
        SportType sportType = SportTypes.getById(idx);
        svc.sportType = sportType.type;

        GpsMonitor monitor = svc.gpsMonitor;

        // Each total/valid sample pair starts at 20 of 20 and both ratios at 1.0, so no counts
        // from an earlier workout carry over.
        monitor.gpsTotalSamples = 20L;
        monitor.gpsFixSamples = 20L;
        monitor.speedTotalSamples = 20L;
        monitor.speedValidSamples = 20L;
        monitor.hrTotalSamples = 20L;
        monitor.hrValidSamples = 20L;
        monitor.speedRatio = 1.0;
        monitor.hrRatio = 1.0;

        SharedPreferences prefs = monitor.preferences;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SP_KEY_GPSMONITOR_DONTASKFORRATING", false);
        editor.putBoolean("SP_KEY_GPSMONITOR_WARN", false);
        // apply() saves the cleared flags asynchronously.
        editor.apply();

        GpsMonitor gpsMonitor = svc.gpsMonitor;
        int type = svc.sportType;
        gpsMonitor.wasInteractive = type == 0;

        svc.locationFilter.setPaused(false);

        TrackRecorder recorder = svc.trackRecorder;
        DataCollectorHolder holder = new DataCollectorHolder(svc);

        WorkerTask r = new WorkerTask(2, recorder, holder);
        Handler h = recorder.workerHandler;
        // With no worker handler, the task is dropped and recording start-up does not run.
        if (h != null) {
            h.post(r);
        }
    }
}

/*
 * Performs one of two service actions on whatever thread runs it. A nonzero mode pauses the
 * workout; zero reports the weather fetcher's state.
 */
package app.broadcast;

import app.prefs2.TimeSource;
import com.mivatec.services.DataCollectorService;
import com.mivatec.services.WeatherFetcher;

public final class DataCollectorModeTask implements Runnable {
    public final int mode;
    public final DataCollectorService service;

    public DataCollectorModeTask(DataCollectorService service, int mode) {
        super();
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        if (mode != 0) {
            DataCollectorService service = this.service;
            // With debug logging on, a "50,<adjusted time>" line goes to the backup log before the
            // location filter is paused.
            if (service.debugLogging) {
                long timestamp = TimeSource.getInstance2().currentAdjusted();
                TrackLogWriter writer = service.backupLogger;
                writer.writeLine("50," + timestamp);
            }

            DataCollectorService svc = this.service;
            svc.locationFilter.setPaused(true);
            svc.pauseWorkout(false);
        } else {
            DataCollectorService service = this.service;
            WeatherFetcher fetcher = service.weatherFetcher;
            // A service without a weather fetcher reports 0.
            int status = fetcher != null ? fetcher.status : 0;
            service.eventReceiver.sendServiceWeatherState(status);
        }
    }
}

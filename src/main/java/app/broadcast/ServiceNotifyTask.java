/*
 * Answers one of two status queries through the service's event receiver. A nonzero kind looks up
 * weather for the current location and sends it. Zero sends the GPS status from the last tracking
 * fix.
 */
package app.broadcast;

import app.sensor.model.TrackingState;
import app.sensor.model.WeatherData;
import com.mivatec.services.DataCollectorService;

public final class ServiceNotifyTask implements Runnable {
    public final int kind;
    public final DataCollectorService service;

    public ServiceNotifyTask(DataCollectorService service, int kind) {
        super();
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        DataCollectorService service = this.service;
        if (kind != 0) {
            WeatherData weather =
                    service.weatherFetcher.getWeather(service.currentLocation);
            service.eventReceiver.sendWeather(weather);
        } else {
            TrackingState lastFix = service.lastFix;
            // Before any fix exists, status 3 is sent with location mode, view mode and both
            // satellite counts at 0 and the enabled flag false.
            if (lastFix != null) {
                int status = lastFix.gpsStatus;
                int locationMode = lastFix.locationMode;
                boolean enabled = lastFix.gpsEnabled;
                int gpsViewMode = lastFix.gpsViewMode;
                int satellitesInView = lastFix.satellitesInView;
                int satellitesUsedInFix = lastFix.satellitesUsedInFix;
                service.eventReceiver.sendGpsStatus(status, locationMode, enabled, gpsViewMode, satellitesInView, satellitesUsedInFix);
            } else {
                service.eventReceiver.sendGpsStatus(3, 0, false, 0, 0, 0);
            }
        }
    }
}

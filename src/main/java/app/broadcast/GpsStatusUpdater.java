/*
 * Refreshes the service's shared satellite snapshot from a GPS status event code and passes it to
 * the location filter. The event code given at construction picks the branch. Codes 1 and 2 set a
 * fixed GPS state. Codes 3 and 4 read the current GpsStatus and count the satellites. The snapshot
 * object, the cached GpsStatus and eventCount live on the listener and are reused across runs.
 */
package app.broadcast;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import com.mivatec.services.DataCollectorService;

import java.util.Iterator;

import app.prefs2.TimeSource;
import app.sensor.model.TrackingState;
import androidx.core.content.ContextCompat;

public final class GpsStatusUpdater implements java.lang.Runnable {
    public final DataCollectorService.GpsStatusListener listener;
    public final int type;

    public GpsStatusUpdater(DataCollectorService.GpsStatusListener gpsStatusListener, int type) {
        this.listener = gpsStatusListener;
        this.type = type;
    }

    @Override
    public final void run() {
        DataCollectorService.GpsStatusListener listener = this.listener;
        DataCollectorService service = listener.service;
        // Returns before doing anything when either the location manager or the filter is null, so
        // a run that is queued after these are cleared does nothing.
        if (service.locationManager == null || service.locationFilter == null) {
            return;
        }
        // Any exception is swallowed, so a failing provider check or status read can leave the
        // snapshot half filled, and nothing is logged.
        try {
            long time = TimeSource.getInstance().now();
            int state = service.getState();
            int type = this.type;
            // One TrackingState instance is reused for every event. reset() clears the previous
            // values before each fill, and the filter always receives this same object.
            TrackingState status = listener.satelliteState;
            if (type == 1) {
                status.reset();
                status.timestamp = time;
                status.gpsState = 1;
                status.networkConnected = service.connectivityReceiver.isConnected();
                status.gpsEnabled = service.locationManager.isProviderEnabled("gps");
                service.locationFilter.onSatellites(time, status);
                // Detail records are written only while debug logging is on and the service state
                // is not 1.
                if (state != 1 && service.debugLogging) {
                    service.backupLogger.writeDetailRecord(time, status);
                }
                // eventCount keeps the last level across runs, and the marker written at the end
                // records it.
                listener.eventCount = 1;
            } else if (type == 2) {
                status.reset();
                status.timestamp = time;
                status.gpsState = 0;
                status.networkConnected = service.connectivityReceiver.isConnected();
                status.gpsEnabled = service.locationManager.isProviderEnabled("gps");
                service.locationFilter.onSatellites(time, status);
                if (state != 1 && service.debugLogging) {
                    service.backupLogger.writeDetailRecord(time, status);
                }
                listener.eventCount = 0;
            } else if (type == 3 || type == 4) {
                // Without fine location permission the method returns here, which skips the filter
                // call and the event marker as well.
                if (ContextCompat.checkSelfPermission(service.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    return;
                }
                GpsStatus gpsStatus = listener.status;
                // The first call lets the manager create the GpsStatus. Later calls pass the
                // cached object so that it is refilled in place.
                if (gpsStatus == null) {
                    listener.status = service.locationManager.getGpsStatus(null);
                } else {
                    service.locationManager.getGpsStatus(gpsStatus);
                }
                listener.satellites = listener.status.getSatellites();
                status.reset();
                status.timestamp = time;
                Iterator<GpsSatellite> iterator = listener.satellites.iterator();
                int visible = 0;
                int used = 0;
                while (iterator.hasNext()) {
                    GpsSatellite satellite = iterator.next();
                    // Visibility and use in the fix are counted separately. For example, three
                    // satellites with SNR 0, 25 and 31, one of them used in the fix, give visible
                    // 2 and used 1.
                    if (satellite.getSnr() != 0.0F) {
                        visible++;
                    }
                    if (satellite.usedInFix()) {
                        used++;
                    }
                }
                status.satellitesInView = visible;
                status.satellitesUsedInFix = used;
                // With at least one satellite in the fix, the state and the event count become 3.
                // With none, both become 1.
                if (used != 0) {
                    listener.eventCount = 3;
                    status.gpsState = 3;
                } else {
                    listener.eventCount = 1;
                    status.gpsState = 1;
                }
                status.networkConnected = service.connectivityReceiver.isConnected();
                status.gpsEnabled = service.locationManager.isProviderEnabled("gps");
                service.locationFilter.onSatellites(time, status);
                if (state != 1 && service.debugLogging) {
                    service.backupLogger.writeDetailRecord(time, status);
                }
            }
            // The marker is written for every code, including an unmatched one, which leaves
            // eventCount as the previous run set it.
            if (state != 1 && service.debugLogging) {
                service.backupLogger.writeEventMarker(listener.eventCount, time);
            }
        } catch (Exception exception) {
        }
    }
}

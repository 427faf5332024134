package app.filter;

/**
 * The service a LocationFilter reports to; the filter hands each committed fix, pause, resume and
 * GPS status back to it.
 */
public interface ServiceCallback {
}

package app.broadcast;

/**
 * The recording service as the event receiver holds it: set while the service runs, so the
 * service-only broadcasts reach it.
 */
public interface ServiceHost {
}

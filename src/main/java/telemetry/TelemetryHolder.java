package telemetry;

/**
 * Process-wide holder whose parts the location filter, speed smoother and recording service check
 * to be present before each step. All parts exist for the life of the process.
 */
public final class TelemetryHolder {
    private static final TelemetryHolder INSTANCE = new TelemetryHolder();

    public final TelemetryCallback callback = new TelemetryCallback();
    public final Object settings = new Object();
    public final Object snapshot = new Object();

    public static TelemetryHolder getInstance() {
        return INSTANCE;
    }

    /** The callback part of the holder. */
    public static final class TelemetryCallback {
    }
}

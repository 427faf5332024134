/*
 * Holds the mutable state of a training session and maps GPS error, location mode, GPS view mode
 * and internet state to a status code. reset clears the counters and timing for a new session. It
 * sets phase to 0 and lastStatus to -1, unlike a new instance's 1 and 0, and leaves active and
 * paused untouched.
 */
package app.sensor.model;

public final class TrainingState {
    public int sampleCount = 0;
    public boolean active;
    public boolean paused;
    public int phase = 1;
    public int lastZone = 0;
    public double average;
    public double lastValue = 0;
    public int counter = 0;
    public long startTimeMs;
    public int lastStatus;
    public int pendingStatus;
    public int pendingCount;
    public void reset() {
        sampleCount = 0;
        phase = 0;
        lastZone = 0;
        average = 0;
        lastValue = 0;
        counter = 0;
        lastStatus = -1;
        pendingStatus = 0;
        pendingCount = 0;
        startTimeMs = 0;
    }
    /**
     * Results with internet on and off pair up as 3/2, 5/4, 7/6 and 1/8. A gpsError outside 0 to
     * 3, or a locationMode that gpsError does not handle, yields 0. viewModeInRange counts only GPS
     * view modes 2 to 4, and only gpsError 0 and 2 consult it.
     */
    public static int computeStatusCode(int gpsError, int locationMode, int gpsViewMode, boolean internetOn) {
        // Example: computeStatusCode(2, 3, 4, false) finds view mode 4 in range and returns 8.
        // With view mode 1 it returns 6.
        boolean viewModeInRange = (gpsViewMode == 2 || gpsViewMode == 3 || gpsViewMode == 4);
        switch (gpsError) {
            case 0:
                // There are no braces here. Both branches of the inner if return, so locationMode
                // 0 never reaches the next test.
                if (locationMode == 0)
                    if (internetOn) {
                        return 3;
                    } else {
                        return 2;
                    }
                // gpsError 0 groups -1 with 1, 2 and 3, whereas gpsError 1 to 3 groups -1 with 0.
                if (locationMode == -1 || locationMode == 1 || locationMode == 2 || locationMode == 3) {
                    if (viewModeInRange) {
                        return internetOn ? 1 : 8;
                    } else if (internetOn) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                // gpsError 0 never yields 5 or 4, because location mode 2 is grouped with 1 and 3.
                return 0;
            case 1:
                // gpsError 1 never consults the view mode. Location modes 1 and 3 give 7 or 6, and
                // mode 2 gives 5 or 4.
                if (locationMode == -1 || locationMode == 0)
                    if (internetOn) {
                        return 3;
                    } else {
                        return 2;
                    }
                if (locationMode == 1) {
                    if (internetOn) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                if (locationMode == 2) {
                    if (internetOn) {
                        return 5;
                    } else {
                        return 4;
                    }
                } else if (locationMode == 3) {
                    if (internetOn) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                return 0;
            // gpsError 2 matches gpsError 1, except that modes 1 and 3 give 1 or 8 when the view
            // mode is in range.
            case 2:
                if (locationMode == -1 || locationMode == 0) {
                    return internetOn ? 3 : 2;
                }
                if (locationMode == 1 || locationMode == 3) {
                    if (viewModeInRange) {
                        return internetOn ? 1 : 8;
                    }
                    return internetOn ? 7 : 6;
                }
                if (locationMode == 2) {
                    return internetOn ? 5 : 4;
                }
                return 0;
            // gpsError 3 treats location mode 2 like -1 and 0, giving 3 or 2, where gpsError 1 and
            // 2 give 5 or 4.
            case 3:
                if (locationMode == -1) {
                    return internetOn ? 3 : 2;
                }
                if (locationMode == 0) {
                    return internetOn ? 3 : 2;
                }
                if (locationMode == 1) {
                    if (internetOn)
                        return 7;
                    return 6;
                } else if (locationMode == 2) {
                    if (internetOn) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else if (locationMode == 3) {
                    if (internetOn) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                return 0;
        }
        return 0;
    }
}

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
    /**
     * Leaves active and paused untouched. Sets phase to 0 and lastStatus to -1, which differ from
     * the field initializers (1 and 0).
     */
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
     * Paused and running results pair up as 3/2, 5/4, 7/6 and 1/8. A phase outside 0 to 3, or an
     * averageStatus that phase does not handle, yields 0. withinZone counts only zones 2 to 4, and
     * only phases 0 and 2 consult it.
     */
    public static int computeStatusCode(int samplePhase, int averageStatus, int lastZone, boolean paused) {
        boolean withinZone = (lastZone == 2 || lastZone == 3 || lastZone == 4);
        switch (samplePhase) {
            case 0:
                // There are no braces here. Both branches of the inner if return, so averageStatus
                // 0 never reaches the next test.
                if (averageStatus == 0)
                    if (paused) {
                        return 3;
                    } else {
                        return 2;
                    }
                // Phase 0 groups -1 with 1, 2 and 3, whereas phases 1 to 3 group -1 with 0.
                if (averageStatus == -1 || averageStatus == 1 || averageStatus == 2 || averageStatus == 3) {
                    if (withinZone) {
                        return paused ? 1 : 8;
                    } else if (paused) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                return 0;
            case 1:
                if (averageStatus == -1 || averageStatus == 0)
                    if (paused) {
                        return 3;
                    } else {
                        return 2;
                    }
                if (averageStatus == 1) {
                    if (paused) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                if (averageStatus == 2) {
                    if (paused) {
                        return 5;
                    } else {
                        return 4;
                    }
                } else if (averageStatus == 3) {
                    if (paused) {
                        return 7;
                    } else {
                        return 6;
                    }
                }
                return 0;
            case 2:
                if (averageStatus == -1 || averageStatus == 0) {
                    return paused ? 3 : 2;
                }
                if (averageStatus == 1 || averageStatus == 3) {
                    if (withinZone) {
                        return paused ? 1 : 8;
                    }
                    return paused ? 7 : 6;
                }
                if (averageStatus == 2) {
                    return paused ? 5 : 4;
                }
                return 0;
            case 3:
                if (averageStatus == -1) {
                    return paused ? 3 : 2;
                }
                if (averageStatus == 0) {
                    return paused ? 3 : 2;
                }
                if (averageStatus == 1) {
                    if (paused)
                        return 7;
                    return 6;
                } else if (averageStatus == 2) {
                    if (paused) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else if (averageStatus == 3) {
                    if (paused) {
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

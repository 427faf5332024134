package logging;

import app.sync.SyncResult;

/**
 * Logger of the backup and sync runs. Sync steps report plain lines and their results through it;
 * a subclass decides where the lines go (FileErrorLogger collects them for upload).
 */
public abstract class AppLogger {
    public final int level;

    public AppLogger(int level) {
        this.level = level;
    }

    public void info(String tag, String message) {
        logVerbose(tag, message);
    }

    public void error(String tag, String message) {
        logError(tag, message);
    }

    /** Every step result goes to logResultError, which tells successes from failures by code. */
    public void logResult(String tag, SyncResult<?> result) {
        logResultError(tag, result);
    }

    public void logFailure(String tag, SyncResult<?> result, Exception e) {
        logException(tag, result, e);
    }

    public abstract void logStackOverflow(StackOverflowError error);

    public abstract void logResultError(String tag, SyncResult<?> result);

    public abstract void logException(String tag, SyncResult<?> result, Exception e);

    public abstract void logError(String tag, String message);

    public abstract void logVerbose(String tag, String message);
}

/*
 * Checked exception whose message is fixed to "No time stamp".
 */
package app.broadcast;

public final class NoTimeStampException extends Exception {
    public NoTimeStampException() {
        super("No time stamp");
    }
}

/*
 * Checked exception that carries only a message and no cause.
 */
package acra.support;

public final class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }
}

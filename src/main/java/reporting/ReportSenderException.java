package reporting;

/**
 * Exception thrown by {@link ReportSender#send} when something goes wrong.
 */
public final class ReportSenderException extends Exception {

    /**
     * Keeps the underlying failure as the cause for callers of send.
     */
    public ReportSenderException(String message, Exception cause) {
        super(message, cause);
    }
} // ReportSenderException

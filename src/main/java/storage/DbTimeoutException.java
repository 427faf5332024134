package storage;

/** Thrown when the database could not be opened in time. */
public class DbTimeoutException extends RuntimeException {

    public DbTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}

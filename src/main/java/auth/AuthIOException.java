/*
 * Wraps a GoogleAuthException in an IOException so it can be thrown where only IOException is
 * declared, as in the request interceptor. The wrapped exception is set as the cause, and getCause
 * and getAuthException both return it cast back.
 */
package auth;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

/**
 * Exception thrown to wrap {@link com.google.android.gms.auth.GoogleAuthException}.
 */
public class AuthIOException extends IOException {
    public AuthIOException(GoogleAuthException authEx) {
        super();
        initCause(authEx);
    }

    public GoogleAuthException getAuthException() {
        return (GoogleAuthException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getAuthException();
    }
}

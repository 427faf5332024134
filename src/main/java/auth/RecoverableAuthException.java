/*
 * Wraps a UserRecoverableAuthException. getAuthException, getRecoverableException and getCause all
 * return the cause stored by AuthIOException, cast to the recoverable type.
 */
package auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Exception thrown to wrap {@link com.google.android.gms.auth.UserRecoverableAuthException}.
 */
public class RecoverableAuthException extends AuthIOException {
    public RecoverableAuthException(UserRecoverableAuthException userAuthEx) {
        super(userAuthEx);
    }

    @Override
    public GoogleAuthException getAuthException() {
        // Delegates to getRecoverableException, so a subclass that overrides that method also
        // changes this result.
        return getRecoverableException();
    }

    public UserRecoverableAuthException getRecoverableException() {
        return (UserRecoverableAuthException) super.getAuthException();
    }

    @Override
    public Throwable getCause() {
        return getRecoverableException();
    }
}

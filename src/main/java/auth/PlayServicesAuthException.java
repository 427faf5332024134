/*
 * Narrows RecoverableAuthException to the Play Services availability case. All three accessors
 * return the same wrapped exception cast to GooglePlayServicesAvailabilityException; the
 * constructor accepts only that type, so the cast holds.
 */
package auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

/**
 * Exception thrown to wrap
 * {@link com.google.android.gms.auth.GooglePlayServicesAvailabilityException}.
 */
public final class PlayServicesAuthException extends RecoverableAuthException {
    public PlayServicesAuthException(GooglePlayServicesAvailabilityException playServicesAvailEx) {
        super(playServicesAvailEx);
    }

    @Override
    public GoogleAuthException getAuthException() {
        return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
    }

    @Override
    public GooglePlayServicesAvailabilityException getRecoverableException() {
        // The covariant return type lets callers get the availability exception without casting.
        return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
    }

    @Override
    public Throwable getCause() {
        return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
    }
}

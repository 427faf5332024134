package app.sync;

import app.backup2.Provider;
import org.json.JSONObject;

/**
 * Outcome of one sync or provider step.
 * <p>
 * Storage and manifest steps (app.backup, app.drive, app.sync2) report through {@link #code}: 1 is success,
 * any other value is the failing step's error code (50 for an unreadable local content, 402/421/422 for the
 * lock steps, ...), with {@link #message} saying what happened and {@link #data} carrying the payload.
 * Provider steps (app.backup2) report through {@link #status}, a {@link Provider.Result}, and hand the
 * server's answer back in {@link #json} / {@link #response} and a refreshed token's answer in {@link #token}.
 */
public class SyncResult<T> {

    /** 1 on success, otherwise the error code of the failing step. 0 until a step sets it. */
    public int code;
    /** Payload of the step (a Manifest, a LockFile, a list of LockFiles, a file name, a Boolean ...). */
    public T data;
    /** Human-readable log line of the step's outcome. */
    public String message;

    /** Provider outcome; null until the provider sets it. */
    public Provider.Result status;
    /** Token answer of a refresh (its JSON text), applied with Provider.setToken. */
    public String token;
    /** JSON answer of an activity fetch or login. */
    public JSONObject json;
    /** JSON answer of a token request. */
    public JSONObject response;

    public SyncResult() {
    }

}

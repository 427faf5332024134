package app.core.util;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;

/**
 * The signed-in session of a screen between its start and stop: listeners hear that the session
 * is ready when it starts with a Google account signed in, and that it closed when it stops.
 */
public final class SessionManager {

    public interface Listener {
        void onSessionReady();

        void onSessionClosed();
    }

    public final Activity activity;
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public boolean started;

    public SessionManager(Activity activity) {
        this.activity = activity;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            for (Listener listener : listeners) {
                listener.onSessionReady();
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            for (Listener listener : listeners) {
                listener.onSessionClosed();
            }
        }
    }
}

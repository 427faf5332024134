package settings;

/**
 * Callbacks of the settings side to the main screen.
 */
public final class PrefsCallbacks {

    public interface Listener {
        void onBackupStart();
    }
}

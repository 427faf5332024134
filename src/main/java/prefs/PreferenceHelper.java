package prefs;

/** Hooks a preference screen's host offers the screens it shows. */
public final class PreferenceHelper {

    /** A host asked to reload what it shows. */
    public interface PreferenceCallback {
        void onRefresh();
    }
}

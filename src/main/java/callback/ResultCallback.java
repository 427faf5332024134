package callback;

/** A screen that hosts an editor fragment; the fragment calls onResult when its editing is done. */
public interface ResultCallback {
    void onResult();
}

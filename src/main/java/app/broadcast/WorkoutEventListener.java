package app.broadcast;

/**
 * Callback interface for workout start, pause, resume, readiness, cancel, error, finish, messages
 * and coded item lists.
 */
public interface WorkoutEventListener {
    void onStart2();

    void onPause2();

    void onResume2();

    void onReady();

    void onMessage(String message);

    void onCancel();

    void onError();

    void onFinish();

    void onItemsReceived(int code, String[] items);
}

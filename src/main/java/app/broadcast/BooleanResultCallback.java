/*
 * Callback that receives a single boolean result from an operation.
 */
package app.broadcast;

public interface BooleanResultCallback {
    void onResult(boolean value);
}

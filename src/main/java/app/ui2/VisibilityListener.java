/*
 * KeyboardVisibilityListener calls this only when the keyboard state flips, passing the new state.
 */
package app.ui2;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}

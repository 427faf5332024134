package ui;

/**
 * A yes/no result handed to the main screen: true locks the drawer closed. It is the workout
 * screen's BooleanCallback, so either name reaches the main screen.
 */
public interface ValueListener extends app.ui2.BooleanCallback {
    void onResult(boolean locked);
}

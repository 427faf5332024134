package ui;

/**
 * A yes/no result handed to the main screen: true locks the drawer closed.
 */
public interface ValueListener {
    void onResult(boolean locked);
}

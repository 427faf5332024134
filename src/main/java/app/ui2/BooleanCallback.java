/*
 * Callback that receives a single yes-or-no result through onResult.
 */
package app.ui2;

public interface BooleanCallback {
    void onResult(boolean should);
}

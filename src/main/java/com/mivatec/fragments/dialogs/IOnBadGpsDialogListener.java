/*
 * Callback carrying one integer dialog result to whoever implements it.
 */
package com.mivatec.fragments.dialogs;

public interface IOnBadGpsDialogListener {
    void onBadGpsDialogResult(int result);
}

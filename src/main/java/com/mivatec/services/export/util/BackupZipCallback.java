/*
 * Callback that receives progress text through onStateMassage and error text through onError.
 */
package com.mivatec.services.export.util;

public interface BackupZipCallback {

    void onStateMassage(String message);

    void onError(String message);
}

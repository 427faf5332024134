package app.tasks;

import com.google.android.datatransport.runtime.TransportContext;

/**
 * Callback pair reporting, for a TransportContext, either a percent with a boolean result or an
 * error code.
 */
public interface ResultListener {

  void onResult(TransportContext t, int percent, boolean result);

  void onStatus(TransportContext t, int error);
}

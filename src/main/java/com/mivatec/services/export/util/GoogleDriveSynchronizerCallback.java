/*
 * Receives status text and error text as plain strings.
 */
package com.mivatec.services.export.util;

public interface GoogleDriveSynchronizerCallback {
	public void onStateMassage(String state_message);

	public void onError(String error_message);
}

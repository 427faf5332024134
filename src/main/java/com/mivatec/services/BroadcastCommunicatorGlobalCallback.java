/*
 * Has a single callback that reports whether an internet connection is present.
 */
package com.mivatec.services;

public interface BroadcastCommunicatorGlobalCallback {

	public void onInternetConnection(boolean connected);

}

/*
 * Three connection states: disconnected, connecting and connected.
 */
package com.mivatec.services.socialshare;

public enum GoogleFitStatus {
	DISCONNECTED,
	CONNECTING,
	CONNECTED
}

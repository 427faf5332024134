package com.mivatec.services.socialshare;

/**
 * The handler returns INITIALIZING or FINALIZING to READY when the network result arrives.
 */
public enum TwitterStatus {
	READY,			// Ready for login or send a tweet.
	INITIALIZING,	// Before the login.
	FINALIZING		// The middle of the login.
}

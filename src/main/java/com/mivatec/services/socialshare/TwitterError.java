/*
 * Outcomes the service reports to the listener after posting and after each token step.
 */
package com.mivatec.services.socialshare;

public enum TwitterError {
	SEND_TWEET_SUCCESS, 
	DUPLICATE_ERROR, 
	FAILED_ERROR, 
	CANCELLED,
	GETTING_REQUEST_TOKEN_ERROR,
	GETTING_REQUEST_TOKEN_SUCCESS,
	GETTING_ACCESS_TOKEN_ERROR,
	GETTING_ACCESS_TOKEN_SUCCESS
}

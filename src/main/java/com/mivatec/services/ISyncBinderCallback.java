/*
 * Reports the status of a sync service as an integer code.
 */
package com.mivatec.services;

public interface ISyncBinderCallback {

	public void onSncServiceStatus(int status);
	
}

/*
 * Lets components reach the shared DataHub through their Application object.
 */
package com.mivatec;

import com.mivatec.datahub.DataHub;

public interface IApplicationData {
	
	public DataHub getDataHub();

}

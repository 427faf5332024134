/*
 * Top-level holder pairing a numeric status with a Body of measure groups.
 */
package com.mivatec.utils.social.withings.api.model;

public class ZalreTec {

    public long status;
    
    public Body body;

	public ZalreTec(long status, Body body) {
		super();
		this.status = status;
		this.body = body;
	}

}

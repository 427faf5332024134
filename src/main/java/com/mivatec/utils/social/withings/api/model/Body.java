/*
 * Plain data holder pairing an update time and a more value with the list of Measuregrp entries;
 * every field stays public and mutable.
 */
package com.mivatec.utils.social.withings.api.model;

import java.util.List;

public class Body {

    public long updatetime;
    public int more;
    
    public List<Measuregrp> measuregrp = null;

	public Body(long updatetime, int more, List<Measuregrp> measuregrp) {
		super();
		this.updatetime = updatetime;
		this.more = more;
		this.measuregrp = measuregrp;
	}

}

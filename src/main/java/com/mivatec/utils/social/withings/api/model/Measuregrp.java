/*
 * Public, mutable data holder for one group of Measure values, carrying its group id, attrib, date
 * and category, all filled in by the constructor.
 */
package com.mivatec.utils.social.withings.api.model;

import java.util.List;

public class Measuregrp {

    public long grpid;
    
    public int attrib;
    
    public long date;
    
    public int category;
    
    public List<Measure> measures = null;

	public Measuregrp(long grpid, int attrib, long date, int category, List<Measure> measures) {
		super();
		this.grpid = grpid;
		this.attrib = attrib;
		this.date = date;
		this.category = category;
		this.measures = measures;
	}

}

/*
 * Pairs a name with a numeric value; toString renders it as "name=value", for example "x=1.5".
 */
package com.mivatec.goals;

import java.io.Serializable;

public class Variable implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Name;
	public double Value;
	
	public Variable() {
		super();
	}

    public Variable(String name, double value) {
        Name = name;
        Value = value;
    }

    @Override
	public String toString() {
		return Name+"="+Value;		
	}

}

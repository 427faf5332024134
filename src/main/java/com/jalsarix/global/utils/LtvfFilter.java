/*
 * Fixed-size ring buffer that averages the values it holds. Writing starts at slot 0 and reset()
 * zeroes both counters, so slots 0 to fillstate-1 always hold live values. getLtvf returns NaN
 * when the buffer is empty.
 */
package com.jalsarix.global.utils;

public class LtvfFilter {

	private double[] buffer;
	private int writepos = 0; //write posotion pointer
	private int fillstate = 0; //number of values in ringbiffer

	public LtvfFilter( int buffersize ) {
		this.buffer = new double[buffersize];
	}

	public void add( double value ) {
		buffer[ writepos ] = value;
		writepos++;
		if ( writepos >= buffer.length ) {
			writepos = 0;
		}

		fillstate++;
		if ( fillstate >= buffer.length ) {
			fillstate = buffer.length;
		}
	}

	public boolean isFilled() {
		return ( fillstate == buffer.length );
	}

	public double getLtvf() {
		double ltvf = 0d;
		for ( int i = 0; i < fillstate; i++ ) {
			ltvf += buffer[ i ];
		}
		return ltvf / fillstate;
	}

	public void reset() {
		writepos = 0;
		fillstate = 0;
	}

}

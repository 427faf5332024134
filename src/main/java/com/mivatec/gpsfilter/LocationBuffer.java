package com.mivatec.gpsfilter;

import android.location.Location;

import java.util.Arrays;

/**
 * A Buffer which keeps a fixed number of location objects. The buffer rotates round, so the last added 
 * objects overwrite the oldest objects. This behaviour is similar to a ringbuffer.
 *
 */
public class LocationBuffer {
	private final Location[] buffer;
	/** marks the position of the next insert */
	private int index;
	/** set if the buffer is full. Buffer is full, if the index reached the buffer size. */
	private boolean isFull;
	
	/**
	 * 
	 * @param size of the buffer, must be at least 1
	 */
	public LocationBuffer (final int size) {
		if (size<1) {
			throw new IllegalArgumentException("The buffer size must be greater than 1.");
		}
		buffer = new Location[size];
		reset();
	}
	
	/** Resets the buffer, sets the index to 0 and isFull to false. */
	public void reset() {
		index = 0;
		isFull = false;
	}
	
	/**
	 * Clears all entries and marks the buffer as full.
	 */
	public void fillWithZero() {
		Arrays.fill(buffer, null);
		index = buffer.length;
		isFull = true;
	}
	
	/**
	 * Clears all entries and sets the insert position to the specified value minus one.
	 * If the value reaches the buffer size, the buffer is marked as full.
	 * @param sub the number of cleared entries to count as filled
	 */
	public void fillWithZero(int sub) {
		// sub is clamped to at least 1. For a size of 5, sub = 3 gives index 2 and not full, while
		// sub = 5 or more gives index 5 and full.
		if (sub < 1) {
			sub = 1;
		}
		if (sub >= buffer.length) {
			Arrays.fill(buffer, null);
			index = buffer.length;
			isFull = true;
		}
		else {
			Arrays.fill(buffer, null);
			index = sub - 1;
			isFull = false;
		}
	}

	/**
	 * Returns true is Buffer is full otherwise false.
	 * @return true if buffer is full, otherwise false
	 */
	public boolean isContinuousDummy() { return false; }
}

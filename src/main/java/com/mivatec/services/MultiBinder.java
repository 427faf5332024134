/*
 * Holds the last value of type T and pushes every new value to each bound listener. A listener
 * receives the current value at the moment it binds, so it never has to wait for the next update.
 */
package com.mivatec.services;

import com.jalsarix.global.interfaces.IValueRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiBinder<T> {

	/**
	 * Used only as the list's initial capacity; the list still grows past ten listeners.
	 */
	private int limit = 10;
	private List<IValueRunnable<T>> listeners = Collections.synchronizedList(new ArrayList<IValueRunnable<T>>(limit));
	private T mLastT;

	public MultiBinder(T lastT) {
		super();
		mLastT = lastT;
	}

	public MultiBinder<T> bind(IValueRunnable<T> sensor) {
		if (!listeners.contains(sensor)) {
			listeners.add(sensor);
		}
		// Delivers the last value even if the listener was already bound, so binding twice just
		// repeats the current value.
		sensor.setValue(mLastT);
		return this;
	}

	public boolean unbind(IValueRunnable<T> sensor) {
		return listeners.remove(sensor);
	}

	public void setValue(T value) {
		mLastT = value;
		// Iteration holds the synchronized list's lock, as the list wrapper requires, so bind and
		// unbind from other threads wait until delivery ends.
		synchronized (listeners) {
			for (IValueRunnable<T> listener : listeners) {
				listener.setValue(value);
			}
		}
	}

	public T getLastValue() {
		return mLastT;
	}
}

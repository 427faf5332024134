/*
 * A checked exception signalling a missing timestamp; its four constructors pass through to
 * Exception's matching ones.
 */
package com.mivatec.services;

public class NoTimestampException extends Exception {
	
	public NoTimestampException() {
		super();
	}

	public NoTimestampException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoTimestampException(String detailMessage) {
		super(detailMessage);
	}

	public NoTimestampException(Throwable throwable) {
		super(throwable);
	}
	
}

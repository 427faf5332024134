/*
 * Unchecked exception that carries only a detail message.
 */
package com.mivatec.utils;

public class IllegalCursorMovementException extends RuntimeException {
    public IllegalCursorMovementException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.mivatec.utils.MivatecNumberPicker;

public class MivatecNumberPicker {
}

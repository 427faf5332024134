/*
 * Holds the maps-receive permission name as a constant string.
 */
package com.mivatec;

public final class Manifest {

	final public static class permission {
		
		final public static String MAPS_RECEIVE = "com.mivatec.permission.MAPS_RECEIVE";

	}
}

package com.jalsarix.global.utils;

/**
 * Progress and failure states of a weather lookup, from deactivated through waiting for GPS.
 */
public enum WeatherServiceState{
	DEACTIVATED,			// service is deactivated
	LOADING,				// weather data will be loaded
	VALIDDATA,				// data is valid 
	UNVALIDDATA,			// data will be not used
	NONETWORK,				// internet connection not available 
	XMLFORAMTERROR,			// xml-format error
	WAITFORGPS,				// waits for valid time and location information
	SERVERUNREACHABLE,			// service don't reachable
	SERVERERROR				// connected service returns error message
}

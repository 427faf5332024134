/*
 * Holds a public title string and int value, both set by the constructor.
 */
package com.mivatec.utils;

public class SpinnerItem {

	// Constructor init's
	public SpinnerItem(String pTitle, int pValue)
	{
		title = pTitle;
		value = pValue;
	}
	
	// Varilables
	public String title;
	public int value;	
}

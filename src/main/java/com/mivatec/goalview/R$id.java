/*
 * Holds one int view id constant; the class cannot be instantiated.
 */
package com.mivatec.goalview;

public final class R$id
{

	public final static int coach_title_textview=0x7f0a0188;


	private R$id()
	{
	}
}

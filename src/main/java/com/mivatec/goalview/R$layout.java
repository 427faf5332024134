/*
 * Holds int constants for two layouts; the class cannot be instantiated.
 */
package com.mivatec.goalview;

public final class R$layout
{

	public final static int main=0x7f0d00a2;
	public final static int test=0x7f0d012c;


	private R$layout()
	{
	}
}

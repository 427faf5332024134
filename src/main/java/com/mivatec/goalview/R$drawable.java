/*
 * Groups int constants for drawables under their names, such as a numbered animation set and a
 * launcher icon; the private constructor keeps the class from being instantiated.
 */
package com.mivatec.goalview;

public final class R$drawable
{

	public final static int animation00=0x7f080079;
	public final static int animation01=0x7f08007a;
	public final static int animation02=0x7f08007b;
	public final static int animation03=0x7f08007c;
	public final static int animation04=0x7f08007d;
	public final static int animation05=0x7f08007e;
	public final static int animation06=0x7f08007f;
	public final static int animation07=0x7f080080;
	public final static int animation08=0x7f080081;
	public final static int animation09=0x7f080082;
	public final static int animation_location=0x7f080083;
	public final static int ic_launcher=0x7f080107;


	private R$drawable()
	{
	}
}

/*
 * Static helpers that turn numbers into strings with fixed digit counts by manual rounding and
 * concatenation, without locale formatting.
 */
package com.mivatec.utils;

public class StringFormatUtils {

	private static boolean OLD = false;
	
	/**
	 * Pads to two digits, with the sign placed before the zero: 7 gives "07" and -7 gives "-07",
	 * while 123 and -12 pass through unchanged.
	 */
	public static String format02d(int i){
		if (i<0) {
			if (i > -10 ) {return "-0" + Math.abs(i);}
			return "" + i;
		}
		if (i < 10 ) {return "0" + i;}
		return "" + i;
	}
	
	public static String format01f(float f){
		return "" + (float)(Math.round(f * 10) / 10f) ;
	}
	
	public static String format0f(float f){
		return "" + (int) Math.round(f);
	}
	
	public static String format0f(double f){
		return "" + Math.round(f);
	}
	
	/**
	 * The value is rounded to two decimals and then split: 3.14159 -> a=3, b=14 -> "3.14".
	 * 3.05 -> b=5, padded to "3.05".
	 */
	public static String format02f(double d, String separator){
		long r = Math.round(d * 100);
		int a = (int)(r / 100);
		int b = (int)Math.abs(r % 100);
		// Restores the sign that integer division drops when the whole part is zero: -0.3 gives
		// r=-30, a=0, b=30, so the result is "-0.30".
		String sign = (r < 0 && a == 0) ? "-" : "";
		Math.round(d* 100f);
		if (b<10) {
			return sign + a + separator + "0" +  b;
		}	
		return sign + a + separator + b;
	}
	
	public static String format0nf(double d, int i, String separator){
		if (OLD ) {
			return String.format("%." + i  + "f", d);
		}else {
			double a = Math.pow(10, i);
			int b =  (int)d;
			// c is the rounded fraction in units of 10^-i, and a carry into the whole part moves
			// into b: for d=2.999 and i=2, a=100, b=2 and c=100, which becomes b=3 and c=0, padded
			// to "3.00".
			int c = (int)Math.abs(Math.round(d * a) - (int)a * b);
			if (i > 0 && c >= (int)a) {
				b += d < 0 ? -1 : 1;
				c -= (int)a;
			}
			String s = "";
			if (c!=0) {s = "" + c;}
			int j = 0;
			int k = c;
			while (k!=0) {
				k = k / 10;
				j++;
			}
			// pad the fraction with leading zeros up to i digits
			int padding = i - j;
			while (padding > 0) {
				s = "0" + s;
				padding--;
			}
			if (i>0 ) {
				if (d < 0 && b >= 0) {
					// fix problem 0.0
					return "-" +  b + separator + s;
				}else {
					return b + separator + s;
				}

			}
			if (d < 0 && b >= 0) {
				// fix problem 0.0
				return "-" +  b;
			}else {
				return "" + b;
			}

		}
	}

}

/*
 * Holds style resource ids as fixed integer literals in public static fields; none of them refers
 * to R, so they do not follow changes in the generated style ids.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class StyleIds {
	public static int style7f0d0000 = 2131558400;
	public static int style7f0d0001 = 2131558401;
	public static int style7f0d0004 = 2131558404;
	public static int style7f0d0006 = 2131558406;
	public static int style7f0d0008 = 2131558408;
	public static int style7f0d000a = 2131558410;
	public static int style7f0d000b = 2131558411;
	public static int style7f0d000c = 2131558412;
	public static int style7f0d000d = 2131558413;
	public static int style7f0d000e = 2131558414;
	public static int style7f0d000f = 2131558415;
}

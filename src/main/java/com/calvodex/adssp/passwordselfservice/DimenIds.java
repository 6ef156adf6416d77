package com.calvodex.adssp.passwordselfservice;

/**
 * Base 0x7f0f0000 is 2131689472, so dimen7f0f0002 is 2131689472 + 2.
 */
public abstract class DimenIds {
	public static int dimen7f0f0002 = 2131689474;
	public static int dimen7f0f0003 = 2131689475;
}

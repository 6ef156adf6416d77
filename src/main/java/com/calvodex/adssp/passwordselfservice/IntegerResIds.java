/*
 * Exposes the R.bool isTablet flag as a static int.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class IntegerResIds {

    public static int isTablet = R.bool.isTablet;
}

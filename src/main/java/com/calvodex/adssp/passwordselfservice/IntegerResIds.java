package com.calvodex.adssp.passwordselfservice;

/**
 * Not final, so readers get the value at run time, not an inlined constant.
 */
public abstract class IntegerResIds {

    public static int maxDotsCount = 2131034120;

    public static int isTablet = R.bool.isTablet;
}

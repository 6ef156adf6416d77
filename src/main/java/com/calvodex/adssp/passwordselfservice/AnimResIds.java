package com.calvodex.adssp.passwordselfservice;

/**
 * Static ints that are not final, so each use reads the current value at run time.
 */
public abstract class AnimResIds {

    public static int slideInAnim = 2130771980;
    public static int slideOutAnim = 2130771981;

}

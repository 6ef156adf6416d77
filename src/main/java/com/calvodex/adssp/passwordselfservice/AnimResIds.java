/*
 * Exposes the slide-in and slide-out R.anim values as static ints.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class AnimResIds {

    public static int slideInAnim = R.anim.slide_in;
    public static int slideOutAnim = R.anim.slide_out;

}

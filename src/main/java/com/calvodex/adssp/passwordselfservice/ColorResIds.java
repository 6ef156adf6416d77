/*
 * Gathers colour references as public static ints. Most are fixed integer literals, while the dot
 * and numbered fields read R.color directly. None are final, so any code can reassign them and
 * every later reader sees the new value.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class ColorResIds {

    public static int colorText = 2131099712;
    public static int colorTextTitle = 2131099714;
    public static int colorBackground = 2131099718;
    public static int colorBackgroundSecondary = 2131099734;
    public static int colorBorder = 2131099735;
    public static int colorBorderSecondary = 2131099744;
    public static int colorPrimary = 2131099745;
    public static int colorAlert = 2131099753;
    public static int colorSuccess = 2131099754;
    public static int hpText = 2131099769;
    /**
     * SplashScreenActivity reads these two to colour the dot indicator: inactive for every dot,
     * then active for the current page.
     */
    public static int colorDotActive = R.color.colorDotActive;
    public static int colorDotInactive = R.color.colorDotInactive;
    public static int colorQuestionCaption = 2131099772;
    public static int colorQuestionText = 2131099773;

    public static int colorAccent1 = R.color.colorAccent1;
    public static int colorBorder1 = R.color.colorBorder1;
    public static int colorText5 = R.color.colorText5;
}

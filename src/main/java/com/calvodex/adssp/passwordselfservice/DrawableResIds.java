/*
 * Holds int constants that other screens read for sizing and icons. The strength-bar and spacing
 * fields hold R.dimen values, and the icon fields hold fixed integer literals. None are final, so
 * an assignment anywhere changes what every later reader gets.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class DrawableResIds {
    /**
     * Despite the class name, these two hold dimension resources, so they belong in a dimension
     * lookup rather than a drawable one.
     */
    public static int strength_bar_margin = R.dimen.strength_bar_margin;
    public static int strength_bar_height = R.dimen.strength_bar_height;

    /**
     * Plain literals rather than R references, so they keep these values whatever the generated R
     * class holds. A change there is not picked up here.
     */
    public static int iconFpKey = 2131165268;
    public static int iconDa = 2131165269;
    public static int iconUr = 2131165281;
    public static int iconUp = 2131165282;
    public static int iconSp = 2131165283;
    public static int iconSu = 2131165284;
    public static int iconUpdn = 2131165286;
    public static int iconSpass = 2131165297;
    public static int iconEdit = 2131165299;
    public static int icNew = 2131165353;
    public static int iconSystemAccounts = 2131165495;
    public static int iconUnixAccounts = 2131165496;
    public static int iconWindowsAccounts = 2131165497;
    public static int iconCardPassword = 2131165498;
    public static int iconFpChromeNotification = 2131165612;
    public static int iconChromeNotification = 2131165613;
    public static int iconMenuNotification = 2131165615;
    public static int iconProductInst1 = 2131165618;
    public static int iconProductInst2 = 2131165619;
    public static int iconPgs = 2131165637;
    public static int iconPgt = 2131165638;
    public static int iconPgtwl = 2131165639;

    /**
     * More R.dimen values, used for the back button, icon, footer, option and spinner sizing.
     */
    public static int backButtonHeight = R.dimen.backButtonHeight;
    public static int backButtonMarginBottom = R.dimen.backButtonMarginBottom;
    public static int backButtonMarginStart = R.dimen.backButtonMarginStart;
    public static int backButtonWidth = R.dimen.backButtonWidth;
    public static int drawableIcon11 = R.dimen.drawableIcon11;
    public static int drawableIcon12 = R.dimen.drawableIcon12;
    public static int drawableIcon13 = R.dimen.drawableIcon13;
    public static int drawableIcon14 = R.dimen.drawableIcon14;
    public static int drawableIcon15 = R.dimen.drawableIcon15;
    public static int drawableIcon18 = R.dimen.drawableIcon18;
    public static int footerTopMargin = R.dimen.footerTopMargin;
    public static int optionBottomPadding = R.dimen.optionBottomPadding;
    public static int spinnerMarginEnd = R.dimen.spinnerMarginEnd;
    public static int spinnerMarginStart = R.dimen.spinnerMarginStart;
    public static int spinnerMarginTop = R.dimen.spinnerMarginTop;
    /**
     * The field name is camel case while the resource is drawable_icon16, so search for both when
     * renaming.
     */
    public static int drawableIcon16 = R.dimen.drawable_icon16;
}

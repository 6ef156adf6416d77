/*
 * Static, non-final aliases for drawable ids in R, each set once when the class loads.
 */
package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class DrawableRes {
    /**
     * The login button name maps to the plain button background drawable, not one named after
     * login.
     */
    public static int loginButtonBackground = R.drawable.button_background_plain;
    public static int backButtonBackground = R.drawable.back_button_background;
    public static int closeButtonBackground = R.drawable.close_button_background;
    public static int editTextBackground = R.drawable.edit_text_background;
    /**
     * fieldBackground and field_background hold the same id, so either name selects the same
     * drawable.
     */
    public static int fieldBackground = R.drawable.field_background;
    public static int field_background = R.drawable.field_background;
    public static int fingerprintAuthIcon = R.drawable.fingerprint_auth_icon;
    public static int ic_done = R.drawable.ic_done;
    public static int ic_dot = R.drawable.ic_dot;
    public static int notification_icon = R.drawable.notification_icon;
    public static int optionSelected = R.drawable.option_selected;
    public static int optionUnselected = R.drawable.option_unselected;
    public static int options_collapsed = R.drawable.options_collapsed;
    public static int options_expanded = R.drawable.options_expanded;
    /**
     * pushAuthIcon, qrAuthIcon and totpAuthIcon each map to the drawable of the matching name.
     */
    public static int pushAuthIcon = R.drawable.push_auth_icon;
    public static int qrAuthIcon = R.drawable.qr_auth_icon;
    public static int totpAuthIcon = R.drawable.totp_auth_icon;
}

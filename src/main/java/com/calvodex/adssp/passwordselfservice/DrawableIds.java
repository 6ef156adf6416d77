/*
 * Static, non-final copies of drawable ids from R, read when the class first loads and open to
 * reassignment by other code.
 */
package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class DrawableIds {
    public static int profile_button_normal = R.drawable.profile_button_normal;
    public static int profile_button_pressed = R.drawable.profile_button_pressed;
    public static int radio_selected = R.drawable.radio_selected;
    public static int radio_unselected = R.drawable.radio_unselected;
    public static int selectedModeIcon = R.drawable.selected_mode_icon;
    public static int unselectedModeIcon = R.drawable.unselected_mode_icon;
}

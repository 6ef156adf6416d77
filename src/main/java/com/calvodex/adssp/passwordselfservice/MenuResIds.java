package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class MenuResIds {
    public static int helpMenu = R.menu.help_menu;
}

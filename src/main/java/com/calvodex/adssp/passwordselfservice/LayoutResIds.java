/*
 * Static aliases for layout ids in R, read once at class load: four slide pages, plus slideMain
 * and helpScreen.
 */
package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class LayoutResIds {
    public static int firstSlidePage = R.layout.first_slide_page;
    public static int fourthSlidePage = R.layout.fourth_slide_page;
    public static int helpScreen = R.layout.help_screen;
    public static int secondSlidePage = R.layout.second_slide_page;
    public static int slideMain = R.layout.slide_main;
    public static int thirdSlidePage = R.layout.third_slide_page;
}

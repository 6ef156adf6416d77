/*
 * Supplies the colors, the alert icon and the cancelable setting for the update dialog, each read
 * from resources through the Singleton context on every call. AppUpdateAlertHandler hands an
 * instance to the layout binding and uses getThemeColor for the update button, so a subclass that
 * overrides these getters restyles the alert.
 */
package com.zoho.zanalytics;

import android.graphics.drawable.Drawable;

public class AppUpdateAlertUI {

    public int getWhiteColor(){
        return Singleton.instance.getContext().getResources().getColor(R.color.janalytics_wite);
    }

    public int getBlackColor(){
        return Singleton.instance.getContext().getResources().getColor(R.color.janalytics_black);
    }

    public int getTranslucentBlackColor(){
        return Singleton.instance.getContext().getResources().getColor(R.color.janalytics_70_black);
    }

    public Drawable getAlertIconDrawable(){
        return Singleton.instance.getContext().getResources().getDrawable(R.drawable.ic_version_alert);
    }

    public int getThemeColor(){
        return Singleton.instance.getContext().getResources().getColor(R.color.janalytics_version_alert_theme);
    }

    public int getContentColor(){
        // Returns the same color resource as getWhiteColor.
        return Singleton.instance.getContext().getResources().getColor(R.color.janalytics_wite);
    }

    /**
     * The handler passes this to setCancelable, so returning false keeps the alert from being
     * dismissed by back or an outside tap.
     */
    public boolean isCancelable(){
        return true;
    }
}

package com.calvodex.adssp.passwordselfservice.notification;

import android.content.Context;

/**
 * <p>
 * The Class GCMReceiver.
 * </p>
 *
 */
public class GCMReceiver extends com.google.android.gcm.GCMBroadcastReceiver {


    /*
     * Returns the name of the service that handles the GCM messages.
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {

        // Must match GCMIntentService's fully qualified name, so moving or renaming that class
        // requires changing this string.
        return "com.calvodex.adssp.passwordselfservice.notification.GCMIntentService";
    }


}

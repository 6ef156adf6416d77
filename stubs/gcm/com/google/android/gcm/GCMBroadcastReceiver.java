// Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the legacy GCM client library
// (gcm.jar, minified in the app as com.google.android.a.b), which no Maven registry serves.
// It hands each GCM intent on to the service named by getGCMIntentServiceClassName.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}

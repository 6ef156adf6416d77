/*
 * Runs queued background jobs by reflection. Each job intent names a class and a method, and the
 * service calls that method with the application context and the intent. The class is built
 * through its public no-argument constructor. Any failure is only printed, so a bad job is dropped
 * without notice. When the app's task is removed, the home activity is stored as the last paused
 * activity.
 */
package com.calvodex.adssp.passwordselfservice.common.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;

import app.passwordpolicy.AppUtils;

public class BackgroundJobService extends JobIntentService {
    /**
     * Static field, so the context set by the latest job stays reachable after the job ends.
     */
    static Context appContext;

    @Override
    protected void onHandleWork(Intent intent) {
        String method;
        Class ourClass;
        Method ourMethod;
        Object ourClassObject;
        try {
            Log.d("ADSSPApplication","Started job now....");
            appContext = getApplicationContext();
            if(intent!=null&&intent.getExtras()!=null && intent.hasExtra("Method")&&intent.hasExtra("Class"))
            {
                // Instantiates the requested class and invokes the named method on it
                method = intent.getStringExtra("Method");
                ourClass = Class.forName(intent.getStringExtra("Class"));
                ourClassObject = ourClass.newInstance();
                // getMethod finds only public methods, and the method must take exactly (Context,
                // Intent). Any other signature throws NoSuchMethodException, which the catch below
                // swallows.
                ourMethod = ourClass.getMethod(method,Context.class,Intent.class);
                ourMethod.invoke(ourClassObject,appContext,intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ADSSPApplication","Application closed....");
        AppUtils.setPausedActivityName(getApplicationContext(),"com.calvodex.adssp.passwordselfservice.HomeActivity");
        super.onTaskRemoved(rootIntent);
    }
}

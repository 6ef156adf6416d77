package com.zoho.zanalytics.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.zoho.zanalytics.Utils;

/**
 * Base of the engine: keeps the application and the configuration, and follows the activities
 * (Utils' lifecycle callbacks record screens and sessions and keep the current activity).
 */
public abstract class EngineBase {
    private Application application;
    private boolean callbacksRegistered;

    protected void start2(Application application, AnalyticsConfig config) throws ConfigException {
        this.application = application;
        if (config != null) {
            Utils.configValues.putAll(config.values);
        }
        if (!callbacksRegistered) {
            application.registerActivityLifecycleCallbacks(Utils.lifecycleCallbacks);
            callbacksRegistered = true;
        }
    }

    public Context getContext() {
        return application;
    }

    public Activity getCurrentActivity() {
        return Utils.getActivity();
    }

    /** The key sent as "zak": the configured application ID. */
    public String getApiKey() {
        return Utils.getStringResource("zanal_config_appid");
    }
}

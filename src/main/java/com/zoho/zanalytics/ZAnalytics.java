package com.zoho.zanalytics;

import android.app.Application;

/**
 * Whether analytics and crash reporting are on. Analytics is on unless the configuration value
 * zanal_config_enabled is "false"; crash reports are sent at once unless the current user opted
 * out of crash reporting (crashOptIn "false").
 */
class ZAnalytics {
    static boolean isEnabled() {
        return ConfigLoaders.isConfigEnabled("zanal_config_enabled");
    }

    static boolean isDisabled() {
        return !isEnabled();
    }

    static boolean isOptedIn() {
        UInfo user = UInfoProcessor.getActiveUser();
        return user == null || !"false".equals(user.getCrashOptIn());
    }

    /** Brings the engine to the disabled state (no stats kept, no sync). */
    static void handleDisabled(Application application) {
        if (Singleton.instance != null && Singleton.instance.enabled) {
            Singleton.instance.setEnabled(application, false);
        }
    }
}

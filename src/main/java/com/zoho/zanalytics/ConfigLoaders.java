/*
 * Reads build flags from string resources, and holds a static shake-feedback listener that other
 * code sets and reads through getShakeListener.
 */
package com.zoho.zanalytics;

class ConfigLoaders {

    static ShakeForFeedbackOnDisableListener shakeListener;

    static ShakeForFeedbackOnDisableListener getShakeListener() {
        return shakeListener;
    }

    /**
     * A missing resource counts as enabled; otherwise only the exact text "true" enables, so
     * "TRUE" or "1" returns false.
     */
    static boolean isConfigEnabled(String key) {
        String resource = Utils.getStringResource(key);
        if (resource == null) {
            return true;
        }
        if (resource.equals("true")) {
            return true;
        }
        return false;
    }

    static String getBuildType() {
        return Utils.getStringResource("zanal_config_build_type");
    }
}

package com.zoho.zanalytics;

/** Told when shake-for-feedback is switched off. */
public interface ShakeForFeedbackOnDisableListener {
    void onDisable();
}

package com.zoho.zanalytics;

/** The host's listener on a feedback ticket: sent, failed, and the image picker opened. */
public interface SupportStatus {
    void onSuccess();

    void onFailure();

    void onImagePickerOpened();
}

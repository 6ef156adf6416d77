package com.zoho.zanalytics;

/** What happened to an update alert, as told to AppUpdateAlert.AlertInfoCallBack. */
public enum AppUpdateAlertEvents {
    IMPRESSION_EVENT, UPDATE_EVENT, REMIND_ME_LATER_EVENT, IGNORE_EVENT, CUSTOM_UPDATE,
    CRITERIA_FOR_IMPRESSION_FAILED_EVENT, IMPRESSION_FAILED_EVENT
}

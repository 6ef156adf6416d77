package com.zoho.zanalytics;

import java.util.HashMap;

/** One pending update as the server describes it; languages maps a locale ("en_US") to its texts. */
public class AppUpdateAlertData {
    public String updateId, currentVersion, metadata, reminder, option, storeUrl, feature, featureTitle;
    public String remindLaterText, updateNowText, neverAgainText;
    public HashMap<String, HashMap<String, String>> languages = new HashMap<>();
}

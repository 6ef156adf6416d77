package com.zoho.zanalytics;

import java.util.HashMap;

/** Events the SDK's own screens record, kept like the host's and sent with the stats. */
class ZAnalyticsEvents {
    static void trackEvent(String eventName, HashMap<String, String> properties) {
        EventProcessor.addEvent(eventName, "ZAnalytics", properties, false);
    }
}

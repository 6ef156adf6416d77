package com.zoho.zanalytics;

import java.util.HashMap;

/**
 * Usage counters for the rate-us prompt: events, screen visits and session time. The prompt itself
 * belongs to the SDK's screens; this keeps only the counts it would be decided on.
 */
class ZRateUs {
    static boolean enabled = false;
    static final HashMap<String, Integer> eventCounts = new HashMap<>();
    static final HashMap<String, Integer> screenCounts = new HashMap<>();
    static long sessionDuration = 0;

    static synchronized void onEvent(String eventName, String eventGroup) {
        String key = eventGroup == null ? eventName : eventGroup + ":" + eventName;
        Integer count = eventCounts.get(key);
        eventCounts.put(key, count == null ? 1 : count + 1);
    }

    static synchronized void trackScreen(String screenName) {
        Integer count = screenCounts.get(screenName);
        screenCounts.put(screenName, count == null ? 1 : count + 1);
    }

    static synchronized void addSessionDuration(int duration) {
        sessionDuration += duration;
    }
}

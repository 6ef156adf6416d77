/*
 * Keeps the process-wide current Session. recordSessionStart fills in battery, edge, orientation
 * and start time; recordSessionEnd stamps the end time and exit battery and, when ZRateUs is
 * enabled, adds the duration; resetSession swaps in an empty Session. Only getSession and
 * resetSession hold sessionLock.
 */
package com.zoho.zanalytics;

import android.app.Activity;

class SessionProcessor {
    private static final Object sessionLock = new Object();
    private static Session currentSession = new Session();

    static Session getSession() {
        synchronized (sessionLock) {
            return currentSession;
        }
    }

    static void recordSessionStart(Activity activity) {
        try {
            // The start time is set last, so if an earlier lookup throws, the catch leaves
            // startTime unchanged.
            currentSession.setBatteryStatusIn(Utils.getBatteryLevel(activity.getApplicationContext()));
            currentSession.setEdge(Utils.getNetworkGeneration());
            currentSession.setOrientation(Utils.getScreenOrientation());
            currentSession.setStartTime(Utils.getCurrentTime());
        } catch (Exception e) {

        }
    }

    static void recordSessionEnd(Activity activity) {
        try {
            currentSession.setEndTime(Utils.getCurrentTime());
            currentSession.setBatteryStatusOut(Utils.getBatteryLevel(activity.getApplicationContext()));
            // The millisecond gap is cast to int, which holds up to about 24.8 days.
            if (ZRateUs.enabled)
                ZRateUs.addSessionDuration((int) (currentSession.getEndTime() - currentSession.getStartTime()));
        } catch (Exception e) {

        }
    }

    /**
     * A Session already returned by getSession keeps its data; only the shared reference is
     * replaced.
     */
    static void resetSession() {
        synchronized (sessionLock) {
            currentSession = new Session();
        }
    }
}

/*
 * Records time spent on each activity. startScreen opens a Screen keyed by the activity's
 * canonical class name, and endScreen removes it, stamps the end time and appends it to the
 * finished list that getScreens returns and clearScreens empties. All methods share one lock.
 * Because entries are keyed by class name, a second start of the same class replaces the open
 * entry.
 */
package com.zoho.zanalytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

class ScreenProcessor {

    /**
     * Finished screens waiting to be read through getScreens.
     */
    private static ArrayList<Screen> screens = new ArrayList<Screen>();
    /**
     * Open screens by canonical class name, until endScreen moves them to the finished list.
     */
    private static HashMap<String,Screen> activityScreens = new HashMap<>();

    private static final Object lock = new Object();

    /**
     * Returns the live list itself, so a caller iterating it outside the lock shares it with later
     * writers.
     */
    static ArrayList<Screen> getScreens(){
        synchronized (lock){
            return screens;
        }
    }

    static void startScreen(Activity activity){

        synchronized (lock) {

            if(activity==null) return;

            // Rate-us tracking runs before the disabled check, so it still happens when screen
            // recording is off.
            if (ZRateUs.enabled) {
                String currentActivity = activity.getClass().getCanonicalName();
                ZRateUs.trackScreen(currentActivity);
            }

            // Nothing is recorded while the engine exists and ZAnalytics reports disabled.
            if (Singleton.instance != null && ZAnalytics.isDisabled()) {
                return;
            }

            Screen screen = new Screen();
            screen.setActivityName(activity.getClass().getCanonicalName());
            screen.setStartTime(Utils.getCurrentTime());
            // Anonymous users are recorded with "-1"
            screen.setUserId(UInfoProcessor.getCurrentUserId().equals("-1") || !UInfoProcessor.getActiveUser().getAnonymous().equals("true")? UInfoProcessor.getCurrentUserId() : "-1");
            activityScreens.put(activity.getClass().getCanonicalName(),screen);

            Utils.logDebug("Inside new Activity recorded.");
        }
    }

    static void clearScreens(){
        synchronized (lock){
            screens.clear();
        }
    }

    static void endScreen(Activity activity){
        synchronized (lock) {

            if(activity==null) return;
            // The entry is removed from the map on ending, so a repeated endScreen adds nothing.
            Screen currentScreen = activityScreens.remove(activity.getClass().getCanonicalName());
            if(currentScreen==null) return;
            // The end time is stamped only here, so open screens keep endTime at 0.
            currentScreen.setEndTime(Utils.getCurrentTime());
            screens.add(currentScreen);

            Utils.logDebug("End of Activity Recorded.");

        }

    }

}

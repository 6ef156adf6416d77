package com.zoho.zanalytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory event buffer. Every access to events goes through lock.
 */
class EventProcessor {
    private static ArrayList<Event> events = new ArrayList<>();
    private static ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    /**
     * Returns the live list, not a copy. The lock covers only the return, so iterating the result
     * is not guarded against a concurrent addEvent.
     */
    static ArrayList<Event> getEvents(){
        synchronized (lock){
            return events;
        }
    }

    /**
     * Adds an event to the in-memory list.
     *
     * @param isForStartTiming when true, the start time stored for the event name is used as start time and the
     *                         current time as end time; otherwise the current time is the start time.
     */
    static void addEvent(String eventName, String eventGroup, HashMap<String, String> customProp, boolean isForStartTiming){
        // ZRateUs sees the event even when analytics is disabled or the engine is missing. Only
        // storing the event depends on those.
        synchronized (lock){
            if (ZRateUs.enabled) {
                ZRateUs.onEvent(eventName, eventGroup);
            }

            if (Singleton.instance != null && ZAnalytics.isEnabled()) {
                Event event = new Event();
                if(isForStartTiming){
                    if(startTimes.containsKey(eventName)){
                        event.setStartTime(startTimes.get(eventName));
                        event.setEndTime(Utils.getCurrentTime());
                    }
                }else{
                    event.setStartTime(Utils.getCurrentTime());
                }

                event.setEventName(eventName);

                if(eventGroup != null && !eventGroup.trim().isEmpty()){
                    event.setEventGroup(eventGroup);
                }

                if(customProp != null && customProp.size()>0){
                    event.setCustomProps(customProp);
                }

                // The screen name is the current activity's canonical class name, or "" when there
                // is no activity.
                Activity activity = Utils.getActivity();
                event.setScreenName(activity == null ? "" : activity.getClass().getCanonicalName());

                // A session already tracked in the user info gets -1, otherwise the stored session start time is used.
                event.setSessionStartTime(UInfoProcessor.getSessionStartTime().equals("-1") || !UInfoProcessor.getActiveUser().getSessionTracked().equals("true") ? UInfoProcessor.getSessionStartTime() : "-1");

                events.add(event);
                Utils.logDebug("Event Added to memory.");
            }
        }
    }

    static void clearEvents() {
        synchronized (lock){
            events.clear();
        }
    }
}

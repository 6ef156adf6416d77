package com.zoho.zanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the recorded screen visits and events with the device info and the session, then clears
 * them. persist() keeps them in the SDK's preferences (e.g. when the process is about to die), and
 * the next sync sends those too. While disabled, nothing is sent.
 */
class Sync {
    private static boolean enabled = true;

    static void enable() {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static void requestSync() {
        if (!enabled || Singleton.instance == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Singleton.dataStore.send();
            }
        }, "janalyticsSync").start();
    }

    private static SharedPreferences prefs() {
        return Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE);
    }

    /** Moves the recorded screens and events into the preferences, added to any kept before. */
    synchronized void persist() {
        try {
            JSONObject pending = new JSONObject(prefs().getString("pendingstats", "{\"screens\":[],\"events\":[]}"));
            ArrayList<Screen> screens = ScreenProcessor.getScreens();
            synchronized (screens) {
                for (Screen screen : screens) {
                    pending.getJSONArray("screens").put(screen.toJson());
                }
            }
            ScreenProcessor.clearScreens();
            ArrayList<Event> events = EventProcessor.getEvents();
            synchronized (events) {
                for (Event event : events) {
                    pending.getJSONArray("events").put(event.toJson());
                }
            }
            EventProcessor.clearEvents();
            prefs().edit().putString("pendingstats", pending.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends everything kept; on success the preferences are cleared, else it stays for the next sync. */
    synchronized void send() {
        try {
            persist();
            JSONObject pending = new JSONObject(prefs().getString("pendingstats", "{\"screens\":[],\"events\":[]}"));
            JSONArray screens = pending.getJSONArray("screens");
            JSONArray events = pending.getJSONArray("events");
            if (screens.length() == 0 && events.length() == 0) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("deviceinfo", BasicInfo.getDeviceInfo());
            body.put("sessioninfo", SessionProcessor.getSession().toJson());
            body.put("screens", screens);
            body.put("events", events);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("zak", Singleton.instance.getApiKey());
            headers.put("uuid", Utils.getDeviceIdentifier());
            String response = Singleton.instance.networkStack.sendRequest(ApiBuilder.statsSyncUrl(), "POST", new JSONRequest(body.toString()), headers, Singleton.instance.userAgent);
            if (response != null && response.contains("2000")) {
                prefs().edit().remove("pendingstats").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.zoho.zanalytics;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends one crash (its crashinfo plus the stack trace) to the crash URL on a background thread;
 * a crash that cannot be sent is kept through DataWrapper.saveCrash.
 */
class AppBgJobThread extends Thread {
    private final Crash crash;

    AppBgJobThread(Crash crash) {
        this.crash = crash;
    }

    @Override
    public void run() {
        try {
            JSONObject body = crash.toJson();
            body.getJSONObject("crashinfo").put("stacktrace", crash.getStackTrace());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("zak", Singleton.instance.getApiKey());
            headers.put("uuid", Utils.getDeviceIdentifier());
            String response = Singleton.instance.networkStack.sendRequest(ApiBuilder.crashUrl(), "POST", new JSONRequest(body.toString()), headers, Singleton.instance.userAgent);
            if (response == null) {
                DataWrapper.saveCrash(crash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

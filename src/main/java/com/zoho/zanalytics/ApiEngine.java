package com.zoho.zanalytics;

import java.util.HashMap;

/** Requests of the cross promotion to the analytics server (the app id as "zak", the handset as "uuid"). */
class ApiEngine {
    static final ApiEngine INSTANCE = new ApiEngine();

    private HashMap<String, String> headers() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("zak", Singleton.instance.getApiKey());
        headers.put("uuid", Utils.getDeviceIdentifier());
        return headers;
    }

    /** The promoted apps: {"result":"success","data":{"0":[phone apps],"1":[tablet apps]}}. */
    String fetchCrossPromoApps() {
        return Singleton.instance.networkStack.sendRequest(ApiBuilder.crossPromoUrl(), "POST", new JSONRequest(BasicInfo.getDeviceInfo().toString()), headers(), Singleton.instance.userAgent);
    }

    String sendCrossPromoClick(String identifier) {
        return Singleton.instance.networkStack.sendRequest(ApiBuilder.crossPromoClickUrl(identifier), "POST", new JSONRequest(BasicInfo.getDeviceInfo().toString()), headers(), Singleton.instance.userAgent);
    }
}

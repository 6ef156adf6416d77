/*
 * Fetches the remote configuration in one POST request and hands the body to
 * ZRemoteConfig.parseResponse once for every callback in fetchStatuses, so all pending keys are
 * answered from one response. The URL depends on whether a locale is known, the headers carry the
 * API key and device identifier, and a successful body is saved to preferences before parsing.
 */
package com.zoho.zanalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ConfigFetchAllRunnable implements Runnable {

    ZRemoteConfig remoteConfig = ZRemoteConfig.INSTANCE;
    @Override
    public void run() {
        try {

            DInfo dInfoObj = DInfoProcessor.currentInfo;
            String url;
            JSONRequest jsonRequest;

            // With a known locale the locale goes into the URL and no body is sent; otherwise the
            // device info JSON is sent as the request body.
            if (dInfoObj != null && dInfoObj.getLocale() != null) {
                url = ApiBuilder.getRemoteConfigUrl(dInfoObj.getLocale());
                jsonRequest = null;
            } else {
                url = ApiBuilder.getRemoteConfigUrlWithDeviceInfo();
                jsonRequest = new JSONRequest(BasicInfo.getDeviceInfo().toString());
            }

            HashMap<String, String> apiHeaders = new HashMap<>();
            apiHeaders.put("zak", Singleton.instance.getApiKey());
            apiHeaders.put("uuid", Utils.getDeviceIdentifier());

            String respBody = Singleton.instance.networkStack.sendRequest(url, "POST", jsonRequest, apiHeaders, Singleton.instance.userAgent);

            JSONObject configJson = new JSONObject(respBody);

            // A missing status counts as 2000; the body is saved only when it differs, ignoring
            // case, from lastResponse.
            if (respBody != null && !respBody.isEmpty() && configJson.optInt("status", 2000) == 2000) {
                if (!respBody.equalsIgnoreCase(remoteConfig.lastResponse)){
                    PrefWrapper.putString(Singleton.instance.getContext(), "remote_config_data", respBody, "JProxyHandsetId");
                }
            }

            // This runs whatever the status value was; each call rebuilds the condition and
            // parameter maps from the same body before resolving its own key.
            for (Map.Entry<String, ZRemoteConfig.ConfigFetchStatus> entry : remoteConfig.fetchStatuses.entrySet()) {
                String key = entry.getKey();
                ZRemoteConfig.ConfigFetchStatus value = entry.getValue();
                remoteConfig.parseResponse(respBody, key, value);
            }
        }
        catch (Exception e) {
            // A failed request or a malformed body is reported to every registered status.
            for (ZRemoteConfig.ConfigFetchStatus status : remoteConfig.fetchStatuses.values()) {
                status.onFailure();
            }
        }
    }
}

/*
 * Fetches the remote configuration for one key and answers its single callback. The request is
 * built as in the fetch-all path, a status-2000 body is always saved and then parsed for key, and
 * any other outcome calls onFailure.
 */
package com.zoho.zanalytics;

import java.util.HashMap;

import org.json.JSONObject;

class ConfigFetchSingleRunnable implements Runnable{

    /**
     * run reads key and status directly, so both must be assigned before the runnable is executed.
     */
    String key;
    ZRemoteConfig.ConfigFetchStatus status;
    ZRemoteConfig remoteConfig = ZRemoteConfig.INSTANCE;

    @Override
    public void run() {
        try {

            DInfo dInfoObj = DInfoProcessor.currentInfo;
            String url;
            JSONRequest jsonRequest;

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

            // Any status other than 2000 is reported as failure and not parsed.
            if (respBody != null && !respBody.isEmpty() && configJson.optInt("status", 2000) == 2000) {
                // Unlike the fetch-all path, the body is stored without comparing it to
                // lastResponse.
                PrefWrapper.putString(Singleton.instance.getContext(), "remote_config_data", respBody, "JProxyHandsetId");
                remoteConfig.parseResponse(respBody, key, status);
            }
            else {
                status.onFailure();
            }
        }
        catch (Exception e) {
            status.onFailure();
        }


    }
}

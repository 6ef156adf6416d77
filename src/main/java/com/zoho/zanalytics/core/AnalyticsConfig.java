package com.zoho.zanalytics.core;

import java.util.HashMap;

/**
 * The host's configuration for the SDK, handed to EngineBase.start2: the zanal_config_* values
 * (zanal_config_appid, zanal_config_server_url, zanal_config_sync_adapter, ...) that would
 * otherwise come from the app's string resources. A value given here wins over the resource.
 */
public class AnalyticsConfig {
    final HashMap<String, String> values = new HashMap<>();

    public AnalyticsConfig put(String key, String value) {
        values.put(key, value);
        return this;
    }
}

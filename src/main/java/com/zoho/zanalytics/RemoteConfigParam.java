package com.zoho.zanalytics;

import java.util.HashMap;

/** One remote-config parameter: its default value and its value per condition id. */
class RemoteConfigParam {
    String id;
    String name;
    String defaultValue;
    HashMap<String, String> conditionValues = new HashMap<>();
}

package com.zoho.zanalytics;

import java.util.HashMap;
import java.util.List;

/** One remote-config condition: criteria name ("App Version", "Device Type", ...) to its accepted values. */
class RemoteConfigCondition {
    String id;
    String name;
    String appliesTo;
    HashMap<String, List<String>> criteria = new HashMap<>();
}

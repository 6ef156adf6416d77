/*
 * Holds the parsed remote configuration in a single enum instance and resolves parameter values
 * for this device. parseResponse rebuilds the conditions and parameters maps from a response body
 * and then answers one callback with getParamValue for its key. getParamValue looks a parameter up
 * by lower-cased name and tests the criteria of its conditions against the device info. Both
 * methods read and replace the same shared maps, so a parse must finish before values are
 * resolved.
 */
package com.zoho.zanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

enum ZRemoteConfig {
    INSTANCE;

    /**
     * Conditions are keyed by condition id as a decimal string, the same form used for the keys of
     * each parameter's conditionValues.
     */
    HashMap<String, RemoteConfigCondition> conditions = new HashMap<>();
    /**
     * Parameters are keyed by lower-cased name, e.g. "DarkMode" is stored as "darkmode", so
     * lookups ignore case.
     */
    HashMap<String, RemoteConfigParam> parameters = new HashMap<>();

    /**
     * A name's position in this list picks the switch branch in getParamValue, so reordering the
     * list changes which check a criterion gets. Names not listed give -1, hit no branch and count
     * as a match.
     */
    List<String> criteriaNames = new ArrayList<>(Arrays.asList("App Version", "Device Type", "OS Version", "Countries"));

    /**
     * Keyed by parameter key. After a full fetch, every callback here is answered through
     * parseResponse, or through onFailure when the request or its body fails.
     */
    HashMap<String, ConfigFetchStatus> fetchStatuses = new HashMap<>();

    // Returns the value of the first condition whose criteria all match this device, else the default value.
    String getParamValue(String key) {
        // An unknown key yields an empty string rather than null.
        RemoteConfigParam remoteConfigParam = parameters.get(key.toLowerCase());
        if (remoteConfigParam == null) {
            return "";
        }
        else {
            HashMap<String, String> conditionValues = remoteConfigParam.conditionValues;
            // Conditions are tried in the HashMap's iteration order, not the order they had in the
            // response. A condition with no criteria matches every device.
            for (Map.Entry<String, String> entry : conditionValues.entrySet()) {
                String conditionid = entry.getKey();
                String value = entry.getValue();
                RemoteConfigCondition condition = conditions.get(conditionid);
                HashMap<String, List<String>> criterias = condition.criteria;
                boolean validate = true;
                for (Map.Entry<String, List<String>> criteria : criterias.entrySet()) {
                    String criterianame = criteria.getKey();
                    DInfo dInfo = BasicInfo.getDInfo();
                    switch (criteriaNames.indexOf(criterianame)) {
                        case 0:
                            List<String> map = criteria.getValue();
                            if (!map.contains(dInfo.getAppVersion())) {
                                validate = false;
                            }
                            break;
                        case 1:
                            String devicetype;
                            // Only the first listed value is examined: "Phone" selects phone, any
                            // other value selects tab, and the device type is compared ignoring
                            // case.
                            if (criteria.getValue().get(0).equals("Phone")) {
                                devicetype = "phone";
                            } else {
                                devicetype = "tab";
                            }
                            if (!devicetype.equalsIgnoreCase(dInfo.getDeviceType())) {
                                validate = false;
                            }
                            break;
                        case 2:
                            List<String> os = criteria.getValue();
                            if (!os.contains(dInfo.getOsVersion())) {
                                validate = false;
                            }
                            break;
                        case 3:
                            try {
                                List<String> countries = criteria.getValue();
                                // Any exception while checking this criterion counts as a mismatch
                                // instead of propagating.
                                if (!countries.contains(Utils.getEngineSecret())) {
                                    validate = false;
                                }
                            }
                            catch (Exception e) {
                                validate = false;
                            }

                            break;
                    }
                }
                if (validate) {
                    return value;
                }
            }
        }

        // This is reached only when no condition matched.
        return remoteConfigParam.defaultValue;
    }

    void parseResponse(String response, String key, ConfigFetchStatus status) {
        Utils.logDebug("Config response " + response);
        // Both maps are replaced before parsing, so a JSONException partway through leaves them
        // holding only what was parsed before the error.
        conditions = new HashMap<>();
        parameters = new HashMap<>();
        try {
            JSONObject result = new JSONObject(response).getJSONObject("result");
            // configurations, and the criterias below, arrive as JSON text inside a string and are
            // parsed a second time.
            JSONObject configuration = new JSONObject(result.getString("configurations"));
            JSONArray all_condition = configuration.getJSONArray("all_condition");
            for (int i = 0; i < all_condition.length(); i++) {
                JSONObject conditionJSON = all_condition.getJSONObject(i);
                RemoteConfigCondition condition = new RemoteConfigCondition();
                condition.id = "" + conditionJSON.getInt("conditionid");
                condition.name = conditionJSON.getString("conditionname");
                condition.appliesTo = conditionJSON.getString("appliesto");
                JSONArray criterias = new JSONArray(conditionJSON.getString("criterias"));
                for (int j = 0; j < criterias.length(); j++) {
                    JSONObject criteriaJSON = criterias.getJSONObject(j);
                    List<String> values = new ArrayList<>();
                    try {
                        // A value holding a JSON array string becomes its elements, e.g.
                        // ["1.0","1.1"] gives two entries. Any other value, such as Phone, is kept
                        // as a one-element list.
                        JSONArray valuesarray = new JSONArray(criteriaJSON.getString("value"));
                        for (int k = 0; k < valuesarray.length(); k++) {
                            values.add(valuesarray.getString(k));
                        }
                    }
                    catch (Exception e) {
                        values.add(criteriaJSON.getString("value"));
                    }
                    condition.criteria.put(criteriaJSON.getString("key"), values);
                }
                conditions.put(condition.id, condition);
            }

            JSONArray all_parameter = configuration.getJSONArray("all_parameter");
            for (int i = 0; i < all_parameter.length(); i++) {
                JSONObject paramJSON = all_parameter.getJSONObject(i);
                RemoteConfigParam param = new RemoteConfigParam();
                param.id = "" + paramJSON.getInt("paramid");
                param.name = paramJSON.getString("paramname");
                param.defaultValue = paramJSON.getString("defaultvalue");
                // This local array shadows the conditions field only inside the loop; the field is
                // what gets logged afterwards.
                JSONArray conditions = paramJSON.getJSONArray("conditions");
                for (int j = 0; j < conditions.length(); j++) {
                    JSONObject conditionJSON = conditions.getJSONObject(j);
                    param.conditionValues.put("" + conditionJSON.getInt("conditionid"), conditionJSON.getString("value"));
                }
                parameters.put(param.name.toLowerCase(), param);
            }
            Utils.logDebug("conditions " + conditions);
            Utils.logDebug("params " + parameters);
            // The callback gets the resolved value for key, which is an empty string when the
            // response has no parameter of that name.
            status.onSuccess(getParamValue(key));
        }
        catch (JSONException e) {
            // Only a JSONException reaches this failure path; other exceptions propagate to the
            // caller.
            status.onFailure();
        }
    }

    /**
     * The fetch-all runnable compares a newly fetched body with this value, ignoring case, to
     * decide whether to save it.
     */
    String lastResponse = null;
    public interface ConfigFetchStatus {
        void onSuccess(String value);
        void onFailure();
    }

}

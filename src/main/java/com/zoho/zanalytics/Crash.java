/*
 * Holds the details of one crash and turns them into a JSON payload. The getDeviceInfo() result
 * goes under "deviceinfo", and the crash fields are nested under "crashinfo" in the same object.
 * Setters fill the fields before toJson or toString is called. The stack trace is stored and
 * readable through its getter, but toJson does not write it.
 */
package com.zoho.zanalytics;

import org.json.JSONObject;

public class Crash extends BasicInfo {

    private long happenedAt;
    private String screenName;
    private String stackTrace;
    private String edge;
    private String orientation;
    private String batteryStatus;
    private String issueName;
    private String customProp;
    private String bundle;

    /**
     * Any exception while building the object yields null instead of a partial payload, and
     * toString passes that null on.
     */
    public JSONObject toJson() {

        try {

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceinfo", getDeviceInfo());

            JSONObject crashInfo = new JSONObject();
            crashInfo.put("happendat", happenedAt);
            crashInfo.put("screenname", screenName);
            crashInfo.put("batterystatus", batteryStatus);
            crashInfo.put("edge", edge);
            crashInfo.put("orientation", orientation);
            crashInfo.put("issuename", issueName);
            crashInfo.put("bundle", bundle);
            // The "sessionstarttime" key carries the value of getSessionDuration().
            crashInfo.put("sessionstarttime", getSessionDuration());
            // A null custom property is replaced by the inherited emptyInfo value rather than left
            // out.
            crashInfo.put("customprop", customProp == null ? emptyInfo : customProp);

            deviceInfo.put("crashinfo", crashInfo);

            return deviceInfo;
        }
        catch (Exception e) {
            return null;
        }
    }

    public void setHappenedAt(long happenedAt) {
        this.happenedAt = happenedAt;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setEdge(String edge) {
        this.edge = edge;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setBatteryStatus(String batterySatatus) {
        this.batteryStatus = batterySatatus;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @Override
    public String toString() {
        JSONObject thisObject = toJson();
        if (thisObject != null) {
            return thisObject.toString();
        }
        return null;
    }
}

/*
 * Holds one usage session's start and end times, orientation, edge value and battery levels on
 * entry and exit, and serialises them into a JSONObject for reporting. toString returns that JSON
 * text or null.
 */
package com.zoho.zanalytics;

import org.json.JSONObject;

public class Session {
    private long startTime;
    private long endTime;
    private String orientation;
    private String edge;
    private String batteryStatusIn;
    private String batteryStatusOut;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Milliseconds from the start to the end, or to now while the session runs; 0 before it starts. */
    public long getDuration() {
        // For example, start 1000 and end 4000 give 3000; an end still at 0 or earlier than the
        // start counts as running, giving now minus 1000.
        return startTime == 0 ? 0 : (endTime >= startTime ? endTime : System.currentTimeMillis()) - startTime;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setEdge(String edge) {
        this.edge = edge;
    }

    public void setBatteryStatusIn(String batteryStatusIn) {
        this.batteryStatusIn = batteryStatusIn;
    }

    public void setBatteryStatusOut(String batteryStatusOut) {
        this.batteryStatusOut = batteryStatusOut;
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("starttime", startTime);
            jsonObject.put("endtime", endTime);
            // wifistatus is fixed at -1. Android's JSONObject.put drops a key whose value is null,
            // so string fields never set are absent from the output.
            jsonObject.put("wifistatus", -1);
            jsonObject.put("edge", edge);
            jsonObject.put("orientation", orientation);
            jsonObject.put("batterystatus_in", batteryStatusIn);
            jsonObject.put("batterystatus_out", batteryStatusOut);
            return jsonObject;
        } catch (Exception e) {
            // Any exception during the build yields null, and toString passes that null on.
            return null;
        }
    }

    @Override
    public String toString() {
        // toJson runs twice here and builds a fresh object each time.
        return toJson() == null ? null : toJson().toString();
    }
}

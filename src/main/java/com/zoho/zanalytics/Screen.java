/*
 * Holds one recorded activity visit: its class name, start and end times, and a user id that
 * defaults to "-1". toJson turns the times, the name and the session duration into the JSON sent
 * upstream.
 */
package com.zoho.zanalytics;

import org.json.JSONObject;

public class Screen extends BasicInfo {
    private long startTime;
    private String activityName;
    private String userId;
    private long endTime;
    public Screen()
    {
        super();
        // "-1" is the id ScreenProcessor also uses for anonymous users.
        userId = "-1";
    }

    /**
     * The user id is not included in the JSON, and any JSONException gives null.
     */
    public JSONObject toJson(){
        try{
            JSONObject serialized = new JSONObject();
            serialized.put("sessionstarttime", getSessionDuration());
            serialized.put("starttime", startTime);
            serialized.put("endtime", endTime);
            serialized.put("screenname", activityName);
            return serialized;
        }
        catch (Exception e){
            return null;
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getUserId() {
        return userId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        JSONObject object = toJson();
        // Passes on null when serialization fails, instead of throwing.
        return object == null ? null : object.toString();
    }
}

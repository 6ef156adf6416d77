/*
 * Holds one tracked event and turns it into the JSON object used for the event payload, with keys
 * screenname, sessionstarttime, starttime, endtime, event, eventgroup and, when present,
 * customprop.
 */
package com.zoho.zanalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class Event extends BasicInfo {
    private String screenName;
    private long startTime;
    private long endTime;
    private String eventName;
    private HashMap<String, String> customProps;
    private String eventGroup;
    /**
     * "-1" until setSessionStartTime is called.
     */
    private String sessionStartTime = "-1";

    JSONObject toJson(){

        try{
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("screenname", screenName);
            jsonEvent.put("sessionstarttime", this.getSessionDuration());
            jsonEvent.put("starttime", startTime);
            jsonEvent.put("endtime", endTime);
            jsonEvent.put("event", eventName);
            // A null or blank group becomes "j_default", so the key always has a value.
            jsonEvent.put("eventgroup", (eventGroup != null && !eventGroup.trim().isEmpty()) ? eventGroup : "j_default");

            // customprop is left out when there are no properties, rather than sent as an empty
            // object.
            if(customProps != null && !customProps.isEmpty()){
                JSONObject customPropJson = new JSONObject();
                for(Map.Entry<String, String> entry : customProps.entrySet()){
                    customPropJson.put(entry.getKey(), entry.getValue());
                }
                jsonEvent.put("customprop", customPropJson);
            }

            if(endTime != 0){
                jsonEvent.put("endtime", endTime);
            }

            return jsonEvent;
        }catch(Exception e){
            return null;
        }
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    void setCustomProps(HashMap<String, String> customProps) {
        this.customProps = customProps;
    }

    public String getSessionStartTime() {
        return sessionStartTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    void setEventName(String eventName) {
        this.eventName = eventName;
    }

    void setEventGroup(String eventGroup){
        this.eventGroup = eventGroup;
    }

    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    @Override
    public String toString(){
        JSONObject jsonEvent = this.toJson();
        if(jsonEvent != null){
            return jsonEvent.toString();
        }else{
            return null;
        }
    }
}

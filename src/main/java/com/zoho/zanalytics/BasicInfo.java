/*
 * Static access to the processors that hold device, user and session state. Callers such as the
 * update alert threads use it to get the device info JSON they send as a request body.
 */
package com.zoho.zanalytics;

import org.json.JSONObject;

class BasicInfo
{
    static JSONObject emptyInfo = new JSONObject();

    static int getInfoVersion()
    {
        return DInfoProcessor.getRowId();
    }

    static JSONObject getDeviceInfo()
    {
        return DInfoProcessor.getCachedJson();
    }

    static DInfo getDInfo()
    {
        return DInfoProcessor.currentInfo;
    }


    static UInfo getUInfo()
    {
        return UInfoProcessor.getActiveUser();
    }

    static long getSessionDuration()
    {
        // -1 signals that no session exists, as opposed to a session of zero length.
        return (SessionProcessor.getSession()==null) ? -1 : SessionProcessor.getSession().getDuration();
    }

}

/*
 * Carries a description of the device and the app build, and serialises part of it to JSON.
 * DInfoProcessor fills it through the setters and compares its version fields with the last stored
 * entry. It reads rowId to reuse a row that is already stored. Manufacturer, locale and rowId are
 * kept in the object but are not written by toJson.
 */
package com.zoho.zanalytics;

import org.json.JSONObject;

class DInfo {

    private String timezone;
    private String manufacturer;
    private String model;
    private String deviceType;
    private String os;
    private String osVersion;
    private String appRelease;
    private String appVersion;
    private String libVersion;
    private String locale;
    private String serviceProvider;
    /**
     * Row id of the stored entry this object corresponds to; it stays 0 until setRowId is called.
     */
    private int rowId;

    /**
     * Returns null if any put fails, so toString and the JSON that DInfoProcessor caches can both
     * end up null.
     */
    JSONObject toJson() {
        try {
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("timezone", timezone);
            deviceInfoJson.put("model", model);
            deviceInfoJson.put("devicetype", deviceType);
            deviceInfoJson.put("os", os);
            deviceInfoJson.put("osversion", osVersion);
            deviceInfoJson.put("libversion", libVersion);
            deviceInfoJson.put("apprelease", appRelease);
            deviceInfoJson.put("appversion", appVersion);
            deviceInfoJson.put("serviceprovider", serviceProvider);

            return deviceInfoJson;
        }

        catch (Exception e) {
            return null;
        }
    }

    void setRowId(int rowId) {
        this.rowId = rowId;
    }

    void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * DInfoProcessor returns this value when the current device matches the last entry of the
     * stored list, so no new row is inserted in that case.
     */
    int getRowId() {
        return rowId;
    }

    void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    String getManufacturer() {
        return this.manufacturer;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getDeviceType() {
        return this.deviceType;
    }

    void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    String getOs() {
        return this.os;
    }

    void setOs(String os) {
        this.os = os;
    }

    String getOsVersion() {
        return this.osVersion;
    }

    void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    String getLibVersion() {
        return this.libVersion;
    }

    void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    String getAppRelease() {
        return this.appRelease;
    }

    void setAppRelease(String appRelease) {
        this.appRelease = appRelease;
    }

    String getAppVersion() {
        return this.appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getLocale() {
        return this.locale;
    }

    void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Yields null, not the text "null", when toJson fails.
     */
    @Override
    public String toString() {
        JSONObject thisObject = toJson();
        if (thisObject == null) {
            return null;
        }
        return thisObject.toString();
    }
}

/*
 * Works out which stored device-info row the current session belongs to. The first lookup builds a
 * fresh DInfo and compares it with the last entry from DataWrapper. It then either reuses that row
 * or inserts a new one, and caches the row id, the JSON form and the list position in static
 * fields.
 */
package com.zoho.zanalytics;

import java.util.ArrayList;

import org.json.JSONObject;

class DInfoProcessor {

    /**
     * -1 means no lookup has run yet; getRowId fills it once and returns the cached value
     * afterwards.
     */
    private static int cachedRowId = -1;
    private static JSONObject cachedJson;

    public static DInfo currentInfo;
    /**
     * 1-based position of the current entry in the stored list. It is 1 when nothing was stored,
     * the list size when the last entry is reused, and size + 1 when a new entry is added, e.g. 3
     * stored entries plus a change gives 4.
     */
    public static int currentIndex = -1;

    static int getRowId() {
        if (cachedRowId != -1) {
            return cachedRowId;
        }
        cachedRowId = saveDeviceInfo();
        return cachedRowId;
    }

    static JSONObject getCachedJson() {
        if (cachedJson != null) {
            return cachedJson;
        }
        // Fills cachedJson but leaves cachedRowId at -1, so a later getRowId runs the comparison
        // once more.
        saveDeviceInfo();
        return cachedJson;
    }

    private static DInfo buildDeviceInfo() {

        DInfo deviceInfo = new DInfo();
        deviceInfo.setModel(Utils.getAppKey());
        deviceInfo.setManufacturer(Utils.getDeviceIdentifier());
        deviceInfo.setDeviceType(Utils.isTablet() ? "tab" : "phone");
        deviceInfo.setTimezone(Utils.getTimeZoneId());
        deviceInfo.setOs("android");
        deviceInfo.setOsVersion(Utils.getEngineId());
        deviceInfo.setAppRelease(Utils.getEngineRegion());
        deviceInfo.setAppVersion(Utils.getEngineToken());
        deviceInfo.setLibVersion(Utils.getSdkVersion());
        deviceInfo.setServiceProvider(Utils.getNetworkOperatorName());

        return deviceInfo;
    }

    private static int saveDeviceInfo() {
        // This local shadows the static currentInfo field, which is why the assignments below name
        // the class.
        DInfo currentInfo = buildDeviceInfo();
        ArrayList<DInfo> prevInfoList = DataWrapper.getDeviceInfoList();
        if (prevInfoList == null || prevInfoList.isEmpty()) {
            currentIndex = 1;
            cachedJson = currentInfo.toJson();
            DInfoProcessor.currentInfo = currentInfo;
            return DataWrapper.insertDeviceInfo(currentInfo);
        }
        DInfo prevInfo = prevInfoList.get(prevInfoList.size() - 1);

        // Only these five fields decide reuse; a change in time zone, device type, model or
        // network operator alone keeps the previous row.
        if (currentInfo.getOsVersion().equals(prevInfo.getOsVersion())
                && currentInfo.getLibVersion().equals(prevInfo.getLibVersion())
                && currentInfo.getAppRelease().equals(prevInfo.getAppRelease())
                && currentInfo.getAppVersion().equals(prevInfo.getAppVersion())
                && currentInfo.getOs().equals(prevInfo.getOs())) {
            cachedJson = prevInfo.toJson();
            DInfoProcessor.currentInfo = prevInfo;
            currentIndex = prevInfoList.size();
            return prevInfo.getRowId();
        } else {
            cachedJson = currentInfo.toJson();
            DInfoProcessor.currentInfo = currentInfo;
            currentIndex = prevInfoList.size() + 1;
            return DataWrapper.insertDeviceInfo(currentInfo);
        }
    }
}

package com.zoho.zanalytics;

/**
 * The analytics server's URLs, under the base address the host configures as
 * zanal_config_server_url (e.g. "https://stats.example.com/api/v1"). A device is addressed by the
 * id the server gave at registration (kept as the device's locale), a user by its server id.
 */
class ApiBuilder {
    private static String base() {
        String url = Utils.getStringResource("zanal_config_server_url");
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String device(String locale) {
        return base() + "/devices/" + locale;
    }

    static String deviceRegisterUrl() {
        return base() + "/devices";
    }

    static String deviceUpdateUrl() {
        return base() + "/devices/update";
    }

    static String userUrl() {
        return base() + "/users";
    }

    static String userUrlForDevice(String locale) {
        return device(locale) + "/users";
    }

    static String customFieldsUrl(String locale, String serverId) {
        return device(locale) + "/users/" + serverId + "/fields";
    }

    /** The user's path on the server, "" while it has no server id. */
    static String userPath(UInfo user) {
        return user.getServerId() == null || user.getServerId().isEmpty() ? "" : "/users/" + user.getServerId();
    }

    static String userUpdateUrl(String locale, String userPath) {
        return (locale == null ? base() : device(locale)) + userPath + "/update";
    }

    static String userDeviceUrl(UInfo user) {
        return base() + "/users/" + user.getServerId() + "/devices";
    }

    static String optStatusUrl(String locale, String serverId, String optOut) {
        return device(locale) + (serverId == null ? "" : "/users/" + serverId) + "/optout?status=" + optOut;
    }

    static String anonymousOptStatusUrl(String optOut) {
        return base() + "/optout?status=" + optOut;
    }

    static String getStatsUrl(int firstCode, int secondCode, int thirdCode) {
        return base() + "/stats?codes=" + firstCode + "," + secondCode + "," + thirdCode;
    }

    static String statsSyncUrl() {
        DInfo info = DInfoProcessor.currentInfo;
        return info != null && info.getLocale() != null ? device(info.getLocale()) + "/stats" : base() + "/stats";
    }

    static String crashUrl() {
        DInfo info = DInfoProcessor.currentInfo;
        return info != null && info.getLocale() != null ? device(info.getLocale()) + "/crashes" : base() + "/crashes";
    }

    static String getRemoteConfigUrl(String locale) {
        return device(locale) + "/remoteconfig";
    }

    static String crossPromoUrl() {
        return base() + "/crosspromo";
    }

    static String crossPromoClickUrl(String identifier) {
        return base() + "/crosspromo/" + identifier + "/click";
    }

    /** The update check for the app's version. */
    static String getUpdateInfoUrl(String version) {
        return base() + "/updates?version=" + version;
    }

    /** One event (download, later, ignore, impression) of the update alert. */
    static String getUpdateStatsUrl(String eventType, String updateId) {
        return base() + "/updates/" + updateId + "/stats?event=" + eventType;
    }

    static String getRemoteConfigUrlWithDeviceInfo() {
        return base() + "/remoteconfig";
    }

    /** A feedback ticket of the registered device, from its user when the user's id is given; the ticket's details follow as "&feedinfo=". */
    static String getFeedbackUrl(String locale, String userId) {
        return device(locale) + "/feedback?user=" + (userId == null ? "" : userId);
    }

    /** A feedback ticket of a device not registered yet (the "uuid" header names it). */
    static String getGuestFeedbackUrl() {
        return base() + "/feedback?guest=true";
    }

    /** One attachment of the ticket the server answered with this id. */
    static String getAttachmentUrl(String feedId) {
        return base() + "/feedback/" + feedId + "/attachments";
    }
}

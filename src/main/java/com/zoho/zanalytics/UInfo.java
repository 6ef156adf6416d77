package com.zoho.zanalytics;

/**
 * One user of the host app as the SDK keeps it: the host's identifier, the server's id for it
 * (empty until registered), opt-in status, custom properties and flags. Two UInfo are equal when
 * their identifiers are.
 */
class UInfo {
    private int id = -1;
    private String userIdentifier;
    private String serverId = "";
    private String status = "true";
    private String properties = "";
    private boolean current = true;
    private String anonymous = "false";
    private String crashOptIn = "true";
    private String sessionTracked = "false";

    UInfo(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    int getId() { return id; }
    void setId(int id) { this.id = id; }
    String getUserIdentifier() { return userIdentifier; }
    String getServerId() { return serverId; }
    void setServerId(String serverId) { this.serverId = serverId; }
    String getStatus() { return status; }
    void setStatus(String status) { this.status = status; }
    String getProperties() { return properties; }
    void setProperties(String properties) { this.properties = properties; }
    boolean isCurrent() { return current; }
    void setCurrent(boolean current) { this.current = current; }
    String getAnonymous() { return anonymous; }
    void setAnonymous(String anonymous) { this.anonymous = anonymous; }
    String getCrashOptIn() { return crashOptIn; }
    void setCrashOptIn(String crashOptIn) { this.crashOptIn = crashOptIn; }
    String getSessionTracked() { return sessionTracked; }
    void setSessionTracked(String sessionTracked) { this.sessionTracked = sessionTracked; }

    /** The user id as sent in the "mam" header: the identifier, AES-encrypted. */
    String getMam() {
        return Utils.encryptAes(userIdentifier);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UInfo && userIdentifier != null && userIdentifier.equals(((UInfo) other).userIdentifier);
    }

    @Override
    public int hashCode() {
        return userIdentifier == null ? 0 : userIdentifier.hashCode();
    }
}

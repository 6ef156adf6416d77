/*
 * Holds the parts of one feedback report, namely title, email, description, screenshot path, stack
 * trace, device info, OS and app versions, category and platform, as package-private fields with
 * public accessors.
 */
package com.zoho.zanalytics;

public class FeedbackData {
    String title;
    String email;
    String description;
    String screenshotPath;
    /**
     * Null until setStackTrace is called; the other fields also start as null by default.
     */
    String stackTrace = null;
    String deviceInfo;
    String osVersion;
    /**
     * appVersion, osVersion and platform have no getter here; they can be read only through these
     * package-private fields.
     */
    String appVersion;
    String category;
    String platform;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCategory() {
        return category;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getScreenshotPath() {
        return screenshotPath;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}

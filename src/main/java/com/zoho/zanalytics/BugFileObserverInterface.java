package com.zoho.zanalytics;

/** Told of each screenshot file that appears in the watched folder. */
public interface BugFileObserverInterface {
    void onScreenshotTaken(String path);
}

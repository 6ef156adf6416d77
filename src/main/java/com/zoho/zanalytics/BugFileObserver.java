/*
 * Watches one directory for newly created files and treats each one as a screenshot. For each file
 * it logs the full path, passes it to the listener, then stores it in Utils.defaultSuffix. Events
 * arrive only after startWatching() has been called.
 */
package com.zoho.zanalytics;

import android.os.FileObserver;

public class BugFileObserver extends FileObserver {

    public String path ;
    public BugFileObserverInterface listener ;
    public BugFileObserver(String path , BugFileObserverInterface listenerInterface)
    {
        // The mask limits delivery to CREATE events, and the check in onEvent keeps only that
        // exact value.
        super(path,FileObserver.CREATE);
        this.listener = listenerInterface;
        this.path = path;
    }

    @Override
    public void onEvent(int event, String file) {

        if(event == FileObserver.CREATE) {

            Utils.logDebug("Screenshot Taken " + path + "/" + file);

            // file is relative to the watched directory, so it is joined to path with a slash.
            listener.onScreenshotTaken(path + "/" + file);

            Utils.defaultSuffix = path + "/" + file;


        }
    }
}

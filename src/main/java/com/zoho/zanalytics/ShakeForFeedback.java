package com.zoho.zanalytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shake to report, on until the user turns it off from the feedback dialog: while a screen of the
 * host is in front, a shake opens the feedback dialog and a new screenshot the report dialog.
 * Also the areas of the screen that screenshots mask.
 */
class ShakeForFeedback {
    static boolean enabled = true;
    private static final List<Rect> maskRects = new ArrayList<>();
    private static SensorManager sensors;
    private static ShakeDetector detector;
    private static BugFileObserver screenshots;

    /** Called as a screen of the host comes to the front. */
    static void watch(final Activity activity) {
        unwatch();
        if (!enabled || activity instanceof SentimentActivity) {
            return;
        }
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        detector = new ShakeDetector(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                SentimentDialog.show("", ShakeForFeedbackEngine.statusListener);
            }
        });
        sensors.registerListener(detector, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        screenshots = new BugFileObserver(folder.getPath(), new BugFileObserverInterface() {
            @Override
            public void onScreenshotTaken(final String path) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SentimentDialog.show(path, ShakeForFeedbackEngine.statusListener);
                    }
                });
            }
        });
        screenshots.startWatching();
    }

    /** Called as the screen in front goes. */
    static void unwatch() {
        if (sensors != null) {
            sensors.unregisterListener(detector);
            screenshots.stopWatching();
            sensors = null;
        }
    }

    static void disable() {
        enabled = false;
        unwatch();
    }

    static List<Rect> getMaskRects() {
        return maskRects;
    }
}

/*
 * Turns accelerometer readings into shake gestures. A reading whose magnitude in g exceeds
 * shakeThreshold counts as one shake, but readings within 500 ms of the last counted shake are
 * ignored. A gap of more than 2000 ms restarts the count, and reaching requiredShakes fires
 * onShake and resets the count.
 */
package com.zoho.zanalytics;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ShakeDetector implements SensorEventListener {

    /**
     * Static, so both settings apply to every detector. Gravity alone gives about 1 g at rest,
     * well below 2.5.
     */
    public static float shakeThreshold = 2.5F;
    public static int requiredShakes = 3;
    private long lastShakeTime;
    private int shakeCounter;
    private OnShakeListener listener;

    ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (listener != null) {
            float gX, gY, gZ;
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            // Dividing by standard gravity gives g; a reading of (25, 0, 0) m/s² gives about 2.55
            // g, which passes the 2.5 threshold.
            gX = x / 9.80665f;
            gY = y / 9.80665f;
            gZ = z / 9.80665f;
            float gforce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            if (gforce > shakeThreshold) {
                long currentTime = System.currentTimeMillis();
                // Readings above the threshold within 500 ms of the last counted shake are dropped
                // without updating lastShakeTime.
                if (lastShakeTime + 500 > currentTime) {
                    return;
                }
                // lastShakeTime starts at 0, so the first shake resets the count and becomes 1.
                // Shakes at 0, 600 and 1200 ms count 1, 2 and 3 and fire; a later one at 3500 ms
                // starts again at 1.
                if (lastShakeTime + 2000 < currentTime) {
                    shakeCounter = 0;
                }
                lastShakeTime = currentTime;
                shakeCounter++;

                if (shakeCounter >= requiredShakes) {
                    shakeCounter = 0;
                    listener.onShake();
                }
            }
        }
    }

    public interface OnShakeListener {
        void onShake();
    }

}

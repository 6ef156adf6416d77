/*
 * Runs on its own thread to count down one TOTP window: it rewrites the activity's shared
 * progressValue from the time left until endTime, and posts a ProgressColorUpdater to the
 * activity's handler after each step so the bar is redrawn on the UI thread.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.util.Log;
import android.widget.ProgressBar;

class CountdownRunnable implements Runnable {
    final OneAuthActivity activity;
    final long endTime;
    final ProgressBar progressBar;

    CountdownRunnable(OneAuthActivity activity, long endTime, ProgressBar progressBar) {
        this.activity = activity;
        this.endTime = endTime;
        this.progressBar = progressBar;
    }

    public void run() {
        while (OneAuthActivity.getProgressValue(activity) > 0) {
            // With endTime 30000 ms ahead, as startTotpCountdown sets it, this starts at 100;
            // 15000 ms left gives 15000 / 300 = 50.
            OneAuthActivity.setProgressValue(activity, (int) ((endTime - System.currentTimeMillis()) / 300.0));
            try {
                // Once the value is 3 or less, the loop runs without pausing until it reaches 0 or
                // below.
                if (OneAuthActivity.getProgressValue(activity) > 3) {
                    Thread.sleep(600);
                }
            } catch (InterruptedException e) {
                Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            }


            OneAuthActivity.getHandler(activity).post(new ProgressColorUpdater(this));
        }

    }
}

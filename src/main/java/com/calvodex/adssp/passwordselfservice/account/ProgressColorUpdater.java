/*
 * Applies one countdown step on the UI thread: it copies the activity's shared progressValue into
 * the TOTP progress bar and tints the bar by how much of the window is left.
 */
package com.calvodex.adssp.passwordselfservice.account;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

class ProgressColorUpdater implements Runnable {
    final CountdownRunnable countdownRunnable;

    ProgressColorUpdater(CountdownRunnable supplier) {
        this.countdownRunnable = supplier;
    }

    public void run() {
        this.countdownRunnable.progressBar.setProgress(OneAuthActivity.getProgressValue(countdownRunnable.activity));
        // The bands are 75 and above, 50–74, 25–49, and below 25; for example 60 gets the second
        // tint.
        if (OneAuthActivity.getProgressValue(countdownRunnable.activity) >= 75) {
            this.countdownRunnable.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#66BC29"), PorterDuff.Mode.SRC_IN);
        } else if (OneAuthActivity.getProgressValue(countdownRunnable.activity) >= 50) {
            this.countdownRunnable.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#3966EC"), PorterDuff.Mode.SRC_IN);
        } else if (OneAuthActivity.getProgressValue(countdownRunnable.activity) >= 25) {
            this.countdownRunnable.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFC300"), PorterDuff.Mode.SRC_IN);
        } else {
            this.countdownRunnable.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#AD474A"), PorterDuff.Mode.SRC_IN);
        }
    }
}

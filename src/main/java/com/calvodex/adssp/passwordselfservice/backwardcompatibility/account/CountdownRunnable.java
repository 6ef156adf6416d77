/*
 * Runs on its own thread during the TOTP countdown. It recomputes the activity's shared countdown
 * percentage from the time left before endTime and posts a ProgressColorUpdater to the UI handler.
 * The loop ends once the percentage reaches zero or below.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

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

	@Override
	public void run() {
		while (OneAuthActivity.getCountdownPercent(activity) > 0) {

			long time = (endTime - System.currentTimeMillis());
			// The 30000 ms window divided by 300 maps to 0 to 100. For example, 15000 ms left
			// gives 50; the cast truncates toward zero.
			long percent = (long) ((time) / 300.0);
			OneAuthActivity.setCountdownPercent(activity, (int) percent);
			try {
				if (OneAuthActivity.getCountdownPercent(activity) > 3) {
					Thread.sleep(600);
				}
			} catch (InterruptedException e) {
				Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
			}
			OneAuthActivity.getUiHandler(activity).post(new ProgressColorUpdater(this));
		}
	}
}

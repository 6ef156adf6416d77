/*
 * Posted to the UI thread by CountdownRunnable, it copies the activity's current countdown
 * percentage into the progress bar and tints the bar's progress drawable to match.
 */
package com.calvodex.adssp.passwordselfservice.backwardcompatibility.account;

import android.graphics.Color;

class ProgressColorUpdater implements Runnable {
	final CountdownRunnable countdown;

	ProgressColorUpdater(CountdownRunnable countdown) {
		this.countdown = countdown;
	}

	@Override
	public void run() {
		countdown.progressBar.setProgress(OneAuthActivity.getCountdownPercent(countdown.activity));
		// The bands are tested from the top down, so each value takes the first threshold it
		// meets: 80 gives green, 60 blue, 30 orange, and anything below 25, including zero or
		// negative values, red.
		if (OneAuthActivity.getCountdownPercent(countdown.activity) >= 75) {
			countdown.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#66BC29"), android.graphics.PorterDuff.Mode.SRC_IN);//Green
		}
		else if (OneAuthActivity.getCountdownPercent(countdown.activity) >= 50) {
			countdown.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#3966EC"), android.graphics.PorterDuff.Mode.SRC_IN);//Blue
		}
		else if (OneAuthActivity.getCountdownPercent(countdown.activity) >= 25) {
			countdown.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFC300"), android.graphics.PorterDuff.Mode.SRC_IN);//Orange
		}
		else {
			countdown.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#AD474A"), android.graphics.PorterDuff.Mode.SRC_IN);//Red
		}
	}
}

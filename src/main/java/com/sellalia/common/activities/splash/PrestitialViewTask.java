/*
 * Reveals the prestitial countdown through showPrestitialTimer once the prestitial ad has loaded.
 * It uses the splash view from the dialog when one exists, otherwise the one in the activity's own
 * layout.
 */
package com.sellalia.common.activities.splash;

import android.view.View;

import com.sellalia.common.R;

final class PrestitialViewTask implements Runnable {
	final SplashController controller;

	PrestitialViewTask(SplashController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (controller.splashDialog != null) {
			controller.showPrestitialTimer(controller.splashDialog.findViewById(R.id.splash_screen));
		} else {
			View splashView = controller.activity.findViewById(R.id.splash_screen);
			// The activity layout may no longer hold the splash view, so the timer is shown only
			// if it is found.
			if (splashView != null) {
				controller.showPrestitialTimer(splashView);
			}
		}
	}
}

package com.sellalia.common.activities.splash;

import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.network.ads.AdViewFactory.AdType2;

final class HptoShowTask implements Runnable {
	final SplashController controller;

	HptoShowTask(SplashController controller) {
		this.controller = controller;
	}

	/**
	 * Runs on the UI thread after hptoFrame is set; the result returns to onAdLoadResult with the HPTO
	 * tag.
	 */
	public final void run() {
		controller.hptoFrame.load(controller.activity, (LifecycleHost)controller.activity, AdType2.HPTO, true, controller, AdType2.HPTO.name());
	}
}

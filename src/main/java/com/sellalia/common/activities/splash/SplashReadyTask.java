package com.sellalia.common.activities.splash;

final class SplashReadyTask implements Runnable {
	final SplashController controller;

	SplashReadyTask(SplashController controller) {
		this.controller = controller;
	}

	/**
	 * Runs on its own thread; the wait thread polls this flag.
	 */
	public final void run() {
		// Allow the splash to be dismissed
		controller.canDismiss = true;
	}
}

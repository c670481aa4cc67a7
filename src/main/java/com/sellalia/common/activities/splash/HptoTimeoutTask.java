/*
 * Clears the controller's HPTO handler and timeout task, so the splash wait thread stops waiting
 * for the HPTO.
 */
package com.sellalia.common.activities.splash;

final class HptoTimeoutTask implements Runnable {
	final SplashController controller;

	HptoTimeoutTask(SplashController controller) {
		this.controller = controller;
	}

	public final void run() {
		controller.hptoHandler = null;
		controller.hptoTimeoutTask = null;
	}
}

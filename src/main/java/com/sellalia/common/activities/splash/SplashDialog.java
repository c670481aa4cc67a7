/*
 * A translucent, title-less dialog that hosts the splash layout and reports window focus changes
 * to its controller.
 */
package com.sellalia.common.activities.splash;

import android.app.Dialog;
import android.content.Context;

final class SplashDialog extends Dialog {
	final SplashController controller;

	SplashDialog(SplashController controller, Context activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.controller = controller;
	}
	
	public final void onWindowFocusChanged(boolean hasFocus) {
		// reportTime records whether the splash already counted as shown, so pause time is folded
		// in only on a change from hidden to shown.
		final boolean reportTime = controller.visible || controller.windowFocused;
		controller.windowFocused = hasFocus;
		// Once visible or focused again, exclude the paused time
		if ((controller.visible || controller.windowFocused) && !reportTime) {
			SplashController.accumulatePauseTime();
		}
	}
}

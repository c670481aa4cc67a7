package com.sellalia.smosh.f;

import android.app.Activity;
import android.content.Context;

import com.sellalia.common.util.AppUtils;

/**
 * The app's small helpers over the common AppUtils: messages, activity state and the
 * phone/tablet layout choices.
 */
public final class SmoshCatalog {

	private SmoshCatalog() {
	}

	public static void showMessage(Context context, String message, int duration) {
		AppUtils.showToast(context, message, duration);
	}

	public static boolean isActivityActive(Activity activity) {
		return AppUtils.isActivityAlive(activity);
	}

	/**
	 * Tablets list items with the small thumbnails.
	 */
	public static boolean useSmallThumbnails() {
		return AppUtils.isTabletDevice();
	}

	public static boolean isPhone(Activity activity) {
		return !AppUtils.isTabletDevice();
	}
}

package com.sellalia.common.activities.actionbar;

/**
 * App-wide action bar settings, set once by BaseApplication.configure.
 */
public final class ActionBarConfig {
	/**
	 * Icon shown in the action bar when an activity has no icon of its own in the current state
	 * (for example while its side drawer is disabled).
	 */
	public static int FALLBACK_ICON;

	/**
	 * The app's main (section) activity.
	 */
	public static Class<?> sectionClass;

	private ActionBarConfig() {
	}

	public static void configure(int homeIcon, Class<?> sectionClass) {
		FALLBACK_ICON = homeIcon;
		ActionBarConfig.sectionClass = sectionClass;
	}
}

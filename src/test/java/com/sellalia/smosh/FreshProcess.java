package com.sellalia.smosh;

import java.lang.reflect.Field;

/**
 * Test host's part: Robolectric keeps the app's static state from one test to the next in one JVM,
 * where Android would start a new process. This puts back what a new process starts with for the
 * parts a launch depends on (a new session, so the splash runs and loads the channels; no channels
 * loaded yet).
 */
public final class FreshProcess {

	private FreshProcess() {
	}

	public static void reset() {
		try {
			set("com.sellalia.common.analytics.SessionTracker", "activityCount", 0);
			set("com.sellalia.common.analytics.SessionTracker", "isNewSession", true);
			set("com.sellalia.common.analytics.SessionTracker", "pausedAt", 0L);
			set("com.sellalia.common.catalog.activity.ChannelListController", "channels", null);
			set("com.sellalia.common.catalog.activity.ChannelListController", "channelsById", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String className, String name, Object value) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

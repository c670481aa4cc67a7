package com.sellalia.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Job 35: what the app's start reports (session pixel, GA screens, daily counters, Facebook). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsJobTest {

	@Test
	public void theStartSendsTheSessionPixelAndScreenNames() {
		Activity activity = AppStart.launch(null);
		List<Map<String, String>> pixels = StandInServers.recorded("pixel.session");
		assertEquals(1, pixels.size());
		// Nobody is signed in: the session is the device's.
		assertEquals(Preferences.getPrefs(activity).getString("UUID", null), pixels.get(0).get("id"));
		assertEquals("android", pixels.get(0).get("t"));

		Tracker tracker = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "tracker");
		assertEquals("UA-00000000-1", tracker.get("&tid"));
		assertEquals("Channel_Home", tracker.get("&cd"));
		assertTrue(Preferences.getPrefs(activity).getLong("trackSession", 0) > 0);
		assertTrue(AppEventsLogger.logged().toString(), AppEventsLogger.logged().contains("activateApp:000000000000000"));

		AppStart.tap(activity, "Food Battle: The Final Round");
		assertEquals("CDP", tracker.get("&cd"));
	}
}

package com.sellalia.common.network.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The country code fetched and sent in the API header; location asked for after the splash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CountryCodeCacheTest {

	@Test
	public void countryCodeGoesInTheHeaderAndLocationIsAskedAfterTheSplash() {
		// Reset and server start come before the launch, so the start runs with recording on.
		FreshProcess.reset();
		StandInServers.start();
		StandInServers.clearRecorded();
		Activity activity = AppStart.launch(null);
		List<Map<String, String>> requests = StandInServers.recorded("request");
		boolean sentUs = false;
		for (Map<String, String> r : requests) {
			// One request carrying "US" is enough.
			sentUs |= "US".equals(r.get("countryCode"));
		}
		assertTrue(sentUs);

		Intent asked = null;
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			asked = next;
		}
		// The platform's permission request intent lists the requested permissions under this
		// extra.
		String[] permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertTrue(Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// The location stand-in knows no location, so ad targeting gets none.
		assertNull(LocationTracker.getInstance().getLastLocation());
	}
}

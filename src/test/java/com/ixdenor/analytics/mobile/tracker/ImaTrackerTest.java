/*
 * Runs ImaTrackerExample.play under Robolectric and compares the dispatched events by their type
 * field. A full playback gives five events, start through complete, carrying the partner id and
 * the ad's duration. Events fired after completion give nothing.
 */
package com.ixdenor.analytics.mobile.tracker;

import static org.junit.Assert.assertEquals;

import com.google.ads.interactivemedia.v3.api.AdEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImaTrackerTest {

	/**
	 * Keeps only each event's type, in dispatch order, so a whole sequence can be compared as one
	 * string.
	 */
	private static List<String> types(List<JSONObject> events) throws Exception {
		List<String> types = new ArrayList<String>();
		for (JSONObject event : events) {
			types.add(event.getString("type"));
		}
		return types;
	}

	@Test
	public void anAdsPlaybackIsDispatchedAsItsQuartiles() throws Exception {
		List<JSONObject> events = ImaTrackerExample.play(ImaTrackerExample.PLAYBACK);
		// Six events are fired, but LOADED is not among the five types dispatched.
		assertEquals("[AD_EVT_START, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE]",
				types(events).toString());
		JSONObject first = events.get(0);
		assertEquals("example-partner", first.getString("uid"));
		// The ad is built with duration 15.9, and getInt gives 15 whether 15.9 or 15 was stored.
		assertEquals(15, first.getJSONObject("metadata").getInt("duration"));
	}

	@Test
	public void nothingIsDispatchedAfterTheAdCompletes() throws Exception {
		List<JSONObject> events = ImaTrackerExample.play(AdEvent.AdEventType.LOADED, AdEvent.AdEventType.STARTED,
				AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.MIDPOINT);
		// The MIDPOINT fired after COMPLETED is dropped, so only start and complete are
		// dispatched.
		assertEquals("[AD_EVT_START, AD_EVT_COMPLETE]", types(events).toString());
	}
}

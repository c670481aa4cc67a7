package com.ixdenor.analytics.mobile.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's part of the IMA tracker, and no more: it hands an IMA AdsManager and the ad's
 * player view to the library, fires the ad's events and prints what the trackers dispatched.
 * Run: mvn -q test -Dtest=ImaTrackerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImaTrackerExample {

	static final AdEvent.AdEventType[] PLAYBACK = {AdEvent.AdEventType.LOADED, AdEvent.AdEventType.STARTED,
			AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT,
			AdEvent.AdEventType.THIRD_QUARTILE, AdEvent.AdEventType.COMPLETED};

	/** Plays one ad of the given events through the library; returns the events it dispatched. */
	static List<JSONObject> play(AdEvent.AdEventType... types) {
		final List<JSONObject> dispatched = new ArrayList<JSONObject>();
		IMATrackerManager manager = new IMAMoatPlugin("example-partner", new PlaybackListener() {
			@Override
			public void onPlaybackEvent(JSONObject event) {
				dispatched.add(event);
			}
		}, true).getTrackerManager();
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout player = new FrameLayout(activity);
		player.addView(new WebView(activity));
		activity.setContentView(player);
		AdsManager adsManager = new AdsManager();
		manager.onNewAdsManager(adsManager, player);
		Ad ad = new Ad("ad-1", "Example ad", 15.9, 640, 360, new AdPodInfo(1));
		for (AdEvent.AdEventType type : types) {
			adsManager.fireAdEvent(new AdEvent(type, ad, null));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dispatched;
	}

	@Test
	public void run() {
		for (JSONObject event : play(PLAYBACK)) {
			System.out.println(event);
		}
	}
}

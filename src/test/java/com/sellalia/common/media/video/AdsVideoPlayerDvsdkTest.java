package com.sellalia.common.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;
import com.valsalor.dvsdk.managers.DBHelper;
import com.valsalor.dvsdk.managers.DvsdkState;
import com.valsalor.dvsdk.managers.RequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The app starts (DVSDK.init from its own start fetches the bootstrap), then a video ad
 * plays through AdsVideoPlayer while the device is offline; its requests wait in the library's
 * database and reach the verification server once the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsVideoPlayerDvsdkTest {

	/**
	 * Created on first use by pump and reused for every later start intent. JUnit makes a new test
	 * instance for each test method, so each test starts with null.
	 */
	private RequestService requestService;
	/**
	 * Incremented before each onStartCommand, so start ids run 1, 2, 3 and so on within a test.
	 */
	private int startId;

	@Test
	public void adEventsAreQueuedOfflineAndReachTheVerificationServer() {
		// Clears the library's state and earlier recordings, so the bootstrap and events read
		// below come only from this launch.
		DvsdkState.reset();
		StandInServers.clearRecorded();
		Activity activity = AppStart.launch("smosh://video/101");
		// last fails the test here if the launch recorded no bootstrap.
		Map<String, String> bootstrap = last("dv.bootstrap");
		assertEquals(activity.getString(R.string.double_verify_api_key), bootstrap.get("apikey"));

		// The device goes offline before the player exists, so every request the ad produces meets
		// a disconnected network.
		setOnline(activity, false);
		// The ad player as VideoView makes it; IMA answers with an ads manager and fires the ad's events.
		VideoView videoView = find(activity.getWindow().getDecorView());
		AdsVideoPlayer player = new AdsVideoPlayer(activity, videoView);
		AdsManager ads = new AdsManager();
		// All ad events fired below go through this manager, as IMA's loaded callback would hand
		// it over.
		player.onAdsManagerLoaded(new AdsManagerLoadedEvent(ads));
		Ad ad = new Ad("ad-77", "Preroll", 20, 640, 360, null);
		ads.fireAdEvent(new AdEvent(AdEventType.LOADED, ad, null));
		player.playAd();
		// Each of the four progress events is fired after 300 ms of pumped time, and queued
		// service starts are handled in between.
		for (AdEventType type : new AdEventType[] {AdEventType.STARTED, AdEventType.FIRST_QUARTILE,
				AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE}) {
			pump(activity, 300);
			ads.fireAdEvent(new AdEvent(type, ad, null));
		}
		player.onCompletion(null);
		ads.fireAdEvent(new AdEvent(AdEventType.COMPLETED, ad, null));
		player.stopAd();
		pump(activity, 500);
		// Requests are stored rather than sent: the table has rows and no visit reached the
		// server.
		assertTrue("requests wait in the database", savedRequests(activity) > 0);
		assertTrue(StandInServers.recorded("dv.visit").isEmpty());

		// setOnline broadcasts the change and pumps 200 ms, which lets the library's receivers
		// react.
		setOnline(activity, true);
		// Pumps in 100 ms steps, up to 100 times (about 10 s of looper time), and stops as soon as
		// the table is empty. The assert that follows fails if it never empties.
		for (int i = 0; i < 100 && savedRequests(activity) > 0; i++) {
			pump(activity, 100);
		}
		assertEquals(0, savedRequests(activity));
		Map<String, String> visit = last("dv.visit");
		assertEquals(bootstrap.get("apikey"), visit.get("apikey"));
		List<Map<String, String>> events = StandInServers.recorded("dv.event");
		// Each of the five keys must appear in some recorded event whose impid equals the visit's
		// impressionId.
		for (String quarter : new String[] {"adwdth", "q1ad", "q2ad", "q3ad", "q4ad"}) {
			assertTrue(quarter, has(events, quarter, visit.get("impressionId")));
		}
	}

	@Test
	public void pausingTheAppPausesAStartedAd() {
		DvsdkState.reset();
		StandInServers.clearRecorded();
		Activity activity = AppStart.launch("smosh://video/101");
		AdsVideoPlayer player = new AdsVideoPlayer(activity, find(activity.getWindow().getDecorView()));
		AdsManager ads = new AdsManager();
		player.onAdsManagerLoaded(new AdsManagerLoadedEvent(ads));
		Ad ad = new Ad("ad-78", "Preroll", 20, 640, 360, null);
		ads.fireAdEvent(new AdEvent(AdEventType.LOADED, ad, null));
		player.playAd();
		pump(activity, 300);
		ads.fireAdEvent(new AdEvent(AdEventType.STARTED, ad, null));
		pump(activity, 1000);
		assertTrue(last("dv.event").containsKey("vpwdth"));

		// The app goes to the background: the library's lifecycle callback sends the ad's pause report.
		AppStart.launched.pause();
		// Gives the pause report's service start time to be handled and sent.
		pump(activity, 1000);
		Map<String, String> pause = last("dv.event");
		// The pause report is told apart from the earlier progress event by having tmsp and no
		// vpwdth. The map is printed on failure.
		assertTrue(pause.toString(), pause.containsKey("tmsp") && !pause.containsKey("vpwdth"));
	}

	/**
	 * Linear scan that returns false for an empty list. A null impressionId throws
	 * NullPointerException.
	 */
	private static boolean has(List<Map<String, String>> events, String key, String impressionId) {
		for (Map<String, String> e : events) {
			if (e.containsKey(key) && impressionId.equals(e.get("impid"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the newest record of a kind. It fails with "<kind> recorded" when none exists.
	 */
	private static Map<String, String> last(String kind) {
		List<Map<String, String>> records = StandInServers.recorded(kind);
		assertTrue(kind + " recorded", records.size() > 0);
		return records.get(records.size() - 1);
	}

	private static int savedRequests(Context context) {
		// Counts the rows through a new DBHelper. The cursor is closed in finally, even if
		// getCount throws.
		Cursor cursor = new DBHelper(context).getReadableDatabase().query("requests", null, null, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** The device's network comes and goes; Android tells the manifest's receivers. */
	private void setOnline(Activity activity, boolean online) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline is modelled as no active network (null), online as a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast and any service starts it causes only run once the looper advances.
		pump(activity, 200);
	}

	/** Lets time pass and, as Android does, hands each started RequestService intent to the service. */
	private void pump(Activity activity, long millis) {
		// Time advances in 100 ms steps rounded up: 250 gives three steps (0, 100, 200), and
		// anything under 100 still gives one.
		for (long t = 0; t < millis; t += 100) {
			Intent intent;
			// Drains every started-service intent before time advances. Only those naming
			// RequestService are delivered.
			while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
				// (Robolectric also lists bound intents here, such as the Play billing bind, which has no component.)
				if (intent.getComponent() != null && RequestService.class.getName().equals(intent.getComponent().getClassName())) {
					if (requestService == null) {
						requestService = Robolectric.setupService(RequestService.class);
					}
					requestService.onStartCommand(intent, 0, ++startId);
				}
			}
			// Fake time moves 100 ms per step while 20 ms of real time passes. An interrupt ends
			// the pump early without failing the test.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Pre-order depth-first search in child order. It returns null when no VideoView is found.
	 */
	private static VideoView find(View view) {
		if (view instanceof VideoView) {
			return (VideoView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				VideoView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

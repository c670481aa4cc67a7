package com.sellalia.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.apsalar.sdk.Apsalar;
import com.comscore.analytics.comScore;
import com.comscore.streaming.ContentType;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.quantcast.measurement.service.QuantcastClient;
import com.sellalia.common.activities.splash.SplashController;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.comscore.ComScoreTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the app reports on its start, on screen and video views (GA hits, session pixel,
 * comScore, Quantcast, Apsalar, Facebook), a new session after the timeout, and the A/B test draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyticsJobTest {

	@Before
	public void newProcess() {
		FreshProcess.reset();
		StandInServers.start();
		StandInServers.clearRecorded();
	}

	/**
	 * The hits Google Analytics (the real library) has built and queued for dispatch, from its
	 * store. Its one instance a process keeps the context it was first made with (Robolectric keeps
	 * statics between tests), so its store is found through that context; it holds the hits of
	 * this class's earlier tests too. Waits a while for at least the given number.
	 */
	private static List<String> gaHits(Activity activity, String part, int atLeast) {
		List<String> hits = new ArrayList<String>();
		for (int i = 0; i < 20 && hits.size() < atLeast; i++) {
			hits.clear();
			AppStart.settle(activity, 300);
			Object ga = ReflectionHelpers.getStaticField(com.google.android.gms.analytics.internal.zzf.class, "zzQn");
			Context context = ReflectionHelpers.callInstanceMethod(ga, "getContext");
			SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("google_analytics_v4.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null);
			while (cursor.moveToNext()) {
				if (cursor.getString(0).contains(part)) {
					hits.add(cursor.getString(0));
				}
			}
			cursor.close();
			db.close();
		}
		return hits;
	}

	@Test
	public void theStartAndAVideoViewAreReported() {
		Activity activity = AppStart.launch(null);
		List<Map<String, String>> pixels = StandInServers.recorded("pixel.session");
		assertEquals(1, pixels.size());
		// Nobody is signed in: the session is the device's.
		assertEquals(AppUtils.getDeviceId(activity), pixels.get(0).get("id"));
		assertEquals("android", pixels.get(0).get("t"));

		Tracker tracker = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "tracker");
		assertEquals("UA-00000000-1", tracker.get("&tid"));
		assertEquals("Channel_Home", tracker.get("&cd"));
		assertTrue(Preferences.getPrefs(activity).getLong("trackSession", 0) > 0);
		assertTrue(AppEventsLogger.logged().toString(), AppEventsLogger.logged().contains("activateApp:000000000000000"));
		// comScore, Quantcast and Apsalar are set up with the app's keys.
		assertEquals(activity.getString(R.string.customer_id), ReflectionHelpers.getStaticField(comScore.class, "customerC2"));
		assertTrue((Integer) ReflectionHelpers.getStaticField(comScore.class, "foregroundCount") > 0);
		assertEquals(activity.getString(R.string.quantcast_api_key), ReflectionHelpers.getStaticField(QuantcastClient.class, "apiKey"));
		assertEquals(activity.getString(R.string.apsalar_app_id), ReflectionHelpers.getStaticField(Apsalar.class, "sessionApiKey"));

		AppStart.tap(activity, "Food Battle: The Final Round");
		assertEquals("CDP", tracker.get("&cd"));
		// The hits themselves, queued by GA for dispatch with the tracker's id.
		String detail = gaHits(activity, "cd=CDP&", 1).get(0);
		assertTrue(detail, detail.contains("t=screenview") && detail.contains("tid=UA-00000000-1"));
		assertTrue(gaHits(activity, "ec=AppLaunch", 1).toString().contains("ea=Cold"));

		// The video plays: GA's start event and comScore's content part.
		String start = gaHits(activity, "ea=start&", 1).get(0);
		assertTrue(start, start.contains("ec=video") && start.contains("el=101-Food%20Battle%3A%20The%20Final%20Round"));
		Object tag = ComScoreTracker.getInstance().streamingTag;
		Map<String, String> metadata = ReflectionHelpers.getField(tag, "metadata");
		assertEquals("101", metadata.get("ns_st_ci"));
		assertEquals("Food Battle: The Final Round", metadata.get("ns_st_ep"));
		// A 20-second clip is short-form content.
		assertEquals(ContentType.ShortFormOnDemand, ReflectionHelpers.getField(tag, "playing"));
		assertEquals(true, ReflectionHelpers.getStaticField(comScore.class, "uxActive"));
	}

	/**
	 * Leaves the app for the given time (as pressing home and coming back does); true when the
	 * splash came back with it.
	 */
	private static boolean leaveFor(Activity activity, Duration away) {
		AppStart.launched.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(away);
		AppStart.launched.restart().resume();
		boolean splash = SplashController.isSplashActive();
		AppStart.settle(activity, 8000);
		assertFalse(SplashController.isSplashActive());
		return splash;
	}

	@Test
	public void comingBackAfterTheSessionTimeoutStartsANewSession() {
		Activity activity = AppStart.launch(null);
		assertEquals(1, StandInServers.recorded("pixel.session").size());
		// The timeout is the app's ga_sessionTimeout (300 s): a minute away keeps the session.
		assertFalse(leaveFor(activity, Duration.ofSeconds(60)));
		assertEquals(1, StandInServers.recorded("pixel.session").size());
		int resumes = gaHits(activity, "ea=Resume&", 0).size();
		// A new session shows the splash again, which ends as at the start.
		assertTrue(leaveFor(activity, Duration.ofSeconds(301)));
		assertEquals(2, StandInServers.recorded("pixel.session").size());
		assertEquals(resumes + 1, gaHits(activity, "ea=Resume&", resumes + 1).size());
	}

	/** Puts a loaded Tag Manager container holding the given values in the app's ContainerManager. */
	private static void containerWith(String json) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Class<?> parser = Class.forName("com.google.android.gms.tagmanager.zzaz");
		Object resource = ReflectionHelpers.callStaticMethod(parser, "zzgi", ClassParameter.from(String.class, json));
		final Container container = ReflectionHelpers.callConstructor(Container.class,
				ClassParameter.from(Context.class, app),
				ClassParameter.from(com.google.android.gms.tagmanager.DataLayer.class, TagManager.getInstance(app).getDataLayer()),
				ClassParameter.from(String.class, "GTM-TEST"), ClassParameter.from(long.class, 0L),
				ClassParameter.from(resource.getClass(), resource));
		ContainerManager.getInstance().containerHolder = new ContainerHolder() {
			public Container getContainer() { return container; }
			public void setContainerAvailableListener(ContainerAvailableListener listener) { }
			public void refresh() { }
			public void release() { }
			public Status getStatus() { return new Status(0); }
		};
		ContainerManager.AbTest.clearCache();
	}

	@Test
	public void anAbTestGroupIsDrawnByWeightAndKeptWhileTheWeightsStay() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Only the second group has weight.
		containerWith("{\"ABTestSkipEndScreenPercent\": \"0,100\"}");
		assertEquals("end_screen_skip_end_card", ContainerManager.AbTest.SKIP_END_SCREEN.getGroup());
		assertEquals(1, prefs.getInt(ContainerManager.AbTest.SKIP_END_SCREEN.assignedGroupKey, -1));

		// The same weights keep the stored group, whatever a new draw would give.
		prefs.edit().putInt(ContainerManager.AbTest.SKIP_END_SCREEN.assignedGroupKey, 0).commit();
		ContainerManager.AbTest.clearCache();
		assertEquals("end_screen_countdown_five_seconds", ContainerManager.AbTest.SKIP_END_SCREEN.getGroup());

		// New weights draw again.
		containerWith("{\"ABTestSkipEndScreenPercent\": \"0,5\"}");
		assertEquals("end_screen_skip_end_card", ContainerManager.AbTest.SKIP_END_SCREEN.getGroup());

		// Weights that are not numbers count as 0: no group, nothing stored; no weights: no group.
		containerWith("{\"ABTestNoThumbnailPaddingPercent\": \" 50,x\"}");
		assertNull(ContainerManager.AbTest.NO_THUMBNAIL_PADDING.getGroup());
		assertEquals(-1, prefs.getInt(ContainerManager.AbTest.NO_THUMBNAIL_PADDING.assignedGroupKey, -1));
		assertNull(ContainerManager.AbTest.SKIP_END_SCREEN.getGroup());
	}
}

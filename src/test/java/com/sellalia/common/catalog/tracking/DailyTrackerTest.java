/*
 * Tests the day and session rules of DailyTracker.trackLaunch against counts that @Before stores
 * in the "Prefs" preferences. Each test sets "trackSession" to choose the case: one minute ago is
 * the same day, a day and an hour ago is a new day, and no value is a first launch. Reads use
 * defaults such as -1 that the code never writes, so a 0 proves the key was reset rather than
 * missing.
 */
package com.sellalia.common.catalog.tracking;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The daily and session counting rules of DailyTracker.trackLaunch. */
@RunWith(RobolectricTestRunner.class)
public class DailyTrackerTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void countsOfAnEarlierLaunch() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		prefs.edit().putInt("trackDailyVideoCount", 4).putInt("trackSessionChannelCount", 2).putInt("DfpPages", 2)
				.putBoolean("showedChannelInterstitialToday", true).commit();
		// Sets the static lastTrackedTime to 0 before each test so every test starts from the same
		// tracker state.
		ReflectionHelpers.setStaticField(DailyTracker.class, "lastTrackedTime", 0L);
	}

	@Test
	public void aLaunchTheSameDayKeepsDailyCountsAndResetsTheSession() {
		prefs.edit().putLong("trackSession", System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS).commit();
		DailyTracker.trackLaunch(context);
		assertEquals(4, prefs.getInt("trackDailyVideoCount", -1));
		assertEquals(2, prefs.getInt("DfpPages", -1));
		assertEquals(true, prefs.getBoolean("showedChannelInterstitialToday", false));
		// On the same day, only the session channel count is reset to 0.
		assertEquals(0, prefs.getInt("trackSessionChannelCount", -1));
	}

	@Test
	public void aLaunchADayLaterStartsANewDay() {
		prefs.edit().putLong("trackSession", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS).commit();
		DailyTracker.trackLaunch(context);
		assertEquals(0, prefs.getInt("trackDailyVideoCount", -1));
		assertEquals(0, prefs.getInt("DfpPages", -1));
		assertEquals(false, prefs.getBoolean("showedChannelInterstitialToday", true));
		assertEquals(0, prefs.getInt("trackSessionChannelCount", -1));
		long stored = prefs.getLong("trackSession", 0);
		// A new day writes a fresh "trackSession" timestamp, here within a minute of now.
		assertEquals(true, System.currentTimeMillis() - stored < DateUtils.MINUTE_IN_MILLIS);
	}

	@Test
	public void theFirstLaunchEverStartsANewDay() {
		// With no "trackSession" stored, the launch counts as a new day.
		DailyTracker.trackLaunch(context);
		assertEquals(0, prefs.getInt("trackDailyVideoCount", -1));
		assertEquals(false, prefs.getBoolean("showedChannelInterstitialToday", true));
	}
}

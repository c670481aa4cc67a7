/*
 * Forwards analytics events and page views to the base tracker, and passes each one to
 * CatalogNotifier for the activity that was last registered. It also keeps per-day and per-session
 * usage counters in CounterType. trackLaunch decides whether a new tracking day has begun, with 4
 * a.m. local time as the day boundary. On a new day it resets the ad page count, the daily
 * interstitial flag and the daily counters; session counters are reset on every launch.
 * lastTrackedTime mirrors the launch time stored in CatalogPrefs, and 0 means it has not been
 * loaded yet.
 */
package com.sellalia.common.catalog.tracking;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.content.InAppNotification;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.view.CatalogNotifier;
import com.sellalia.common.network.ads.AdFrequencyManager;

import java.util.Calendar;

public final class DailyTracker extends AnalyticsTracker {
	
	/**
	 * Passed to every notification call; it stays null until init(Activity) or setActivity runs.
	 */
	private static Activity currentActivity;
	
	private static long lastTrackedTime = 0;
	
	/**
	 * Called once from the application: loads the stored launch time and usage counters, so the
	 * first trackLaunch compares against them.
	 */
	public static void init() {
		// Loads only once; a later call finds a non-zero time and changes nothing.
		if (lastTrackedTime == 0) {
			Context context = BaseApplication.getAppContext();
			lastTrackedTime = CatalogPrefs.getTrackSession(context);
			CounterType.loadCounts(context);
		}
	}

	/**
	 * Called when the main activity is ready: in-app notifications triggered by tracked events
	 * are shown on it.
	 */
	public static void init(Activity activity) {
		setActivity(activity);
	}

	/**
	 * Worked cases: last 02:00 and now 05:00 on the same day resets the counters. Last 23:00 and
	 * now 01:00 the next day does not, since both fall in one tracking day. Last 03:00 and now
	 * 02:00 the next day resets them. Any gap over 24 hours, or no stored time at all, also resets
	 * them.
	 */
	public static void trackLaunch(Context context) {
		Calendar currentTime = Calendar.getInstance();
		long now = currentTime.getTimeInMillis();
		
		boolean reset = false;
		boolean isNew = false;
		
		// Loads the stored state here too when init() was not called. isNew is true only if the
		// stored time is 0.
		if (lastTrackedTime == 0) {
			lastTrackedTime = CatalogPrefs.getTrackSession(context);
			CounterType.loadCounts(context);
			isNew = (lastTrackedTime == 0);
		}
		
		if (isNew || lastTrackedTime < (now - DateUtils.DAY_IN_MILLIS)) {
			// wipe out all stats during new day
			reset = true;
		} else {
			Calendar lastTracked = Calendar.getInstance();
			lastTracked.setTimeInMillis(lastTrackedTime);
			
			int lastTrackedDay = lastTracked.get(Calendar.DAY_OF_YEAR);
			int lastTrackedHour = lastTracked.get(Calendar.HOUR_OF_DAY);
			
			int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);
			int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
			
			if (lastTrackedDay == currentDay) {
				// if previous is pre-4am and current is 4am or later, wipe all stats
				if (lastTrackedHour < 4 && currentHour >= 4) {
					reset = true;
				}
			} else {
				// if days differ and dates are within 24h, check hour

				// unless previous is 4am or later and current is pre-4am, wipe all stats
				if (lastTrackedHour < 4 || currentHour >= 4) {
					reset = true;
				}
			}
		}
		
		if (reset) {
			AdFrequencyManager.resetPageCount(context);
			CatalogPrefs.setShowedChannelInterstitialToday(context, false);
			CounterType.resetDailyCounts(context);
		}
		// Session counters start from zero on each launch, whether or not it is a new day.
		CounterType.resetSessionCounts(context);
		
		// Stored in memory and in preferences, so the next launch compares against this one.
		lastTrackedTime = now;
		CatalogPrefs.setTrackSession(context, now);
	}
	
	
	public static void trackEvent(String category, String action) {
		sendEvent(category, action, "");
	}
	
	public static void trackEventWithValue(String category, String action, String value) {
		sendEvent(category, action, value);
	}
	
	/**
	 * Every event goes to the base tracker. All but the app-launch trigger category, compared
	 * ignoring case, also go to the notifier, with the action as the trigger value.
	 */
	private static void sendEvent(String category, String action, String value) {
		trackEvent(category, action, value, null);
		
		if (!category.equalsIgnoreCase(InAppNotification.TriggerType.APP_LAUNCH.key)) {
			CatalogNotifier.getInstance().showNotification(currentActivity, InAppNotification.TriggerType.GA_EVENT, action, null);
		}
	}
	
	public static void trackPageView(Context context, String path) {
		trackView(context, path);
		
		// The notifier gets the page path with a leading slash, while the tracker gets it
		// unchanged.
		String tappablePath = "/" + path;
		CatalogNotifier.getInstance().showNotification(currentActivity, InAppNotification.TriggerType.GA_PAGE_VIEW, tappablePath, null);
	}
	
	public static void setActivity(Activity activity) {
		currentActivity = activity;
	}
	
	
	/**
	 * Each constant holds mutable counts shared across the whole app. Only CHANNEL_COUNT has
	 * session keys; the others keep a daily count only.
	 */
	public enum CounterType {
		CHANNEL_COUNT("trackDailyChannelCount", "daily_channel_views", "trackSessionChannelCount", "session_channel_views" ),
		VIDEO_COUNT("trackDailyVideoCount", "daily_video_views" ),
		VIDEO_TIME("trackDailyVideoTime", "daily_video_watch_time" ),
		GALLERY_COUNT("trackDailyGalleryCount", "daily_gallery_views" ),
		IMAGE_COUNT("trackDailyImageCount", "daily_gallery_image_views" );
		
		private final String dailyTrackKey;
		private final String dailyPrefKey;
		private final String sessionTrackKey;
		private final String sessionPrefKey;
		
		private int dailyCount;
		private int sessionCount;
		
		private CounterType(String dailyTrackKey, String dailyPrefKey) {
			this(dailyTrackKey, dailyPrefKey, null, null);
		}
		
		private CounterType(String dailyTrackKey, String dailyPrefKey, String sessionTrackKey, String sessionPrefKey) {
			this.dailyTrackKey = dailyTrackKey;
			this.dailyPrefKey = dailyPrefKey;
			this.sessionTrackKey = sessionTrackKey;
			this.sessionPrefKey = sessionPrefKey;
		}
		
		static void loadCounts(Context context) {
			for (CounterType counter : CounterType.values()) {
				// Counts are read from CatalogPrefs under the track keys; session counts are
				// loaded only for constants that have a session key.
				counter.dailyCount = CatalogPrefs.getUsageCount(context, counter.dailyTrackKey);
				
				if (counter.sessionTrackKey != null) {
					counter.sessionCount = CatalogPrefs.getUsageCount(context, counter.sessionTrackKey);
				}
			}
		}
		
		static void resetDailyCounts(Context context) {
			for (CounterType counter : CounterType.values()) {
				counter.dailyCount = 0;
				// The count is zeroed both in memory and in the stored preferences, for every
				// counter.
				CatalogPrefs.resetUsageCount(context, counter.dailyTrackKey);
			}
		}

		static void resetSessionCounts(Context context) {
			for (CounterType counter : CounterType.values()) {
				// Counters without a session key are skipped, so their null key never reaches
				// CatalogPrefs.
				if (counter.sessionTrackKey != null) {
					counter.sessionCount = 0;
					CatalogPrefs.resetUsageCount(context, counter.sessionTrackKey);
				}
			}
		}
	};

}

/*
 * Detects analytics session starts from activity lifecycle callbacks and reports foreground state
 * to comScore. Static fields shared by every listener instance hold the open-activity count, the
 * elapsed-realtime time of the last pause and an isNewSession flag. A gap of at least
 * sessionTimeoutMs between onPause and the next create, start or resume, with no audio playing,
 * starts a new session. Create, start and resume each end in handleSession, which signals a
 * SplashListener on new sessions and reports the subscription level. onStart also sends screen
 * dimensions through AnalyticsTracker, and initialize() runs lazily on the first onCreate.
 */
package com.sellalia.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.apsalar.sdk.Apsalar;
import com.comscore.analytics.comScore;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.splash.SplashListener;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ResourceLookup;
import com.sellalia.common.util.TrackingSource;

public class SessionTracker implements ComponentLifecycleListener {

	/**
	 * Package-private so AnalyticsTracker can check it before taking the container path.
	 */
	static boolean initialized;
	private static boolean apsalarEnabled;
	private static String apsalarAppId;
	/**
	 * Replaced by initialize().
	 */
	private static long sessionTimeoutMs = 1800000L; // defaults to 30 minutes
	/**
	 * Activities created but not yet destroyed; onDestroy treats zero as the app having left.
	 */
	private static int activityCount = 0;
	/**
	 * Set when an activity is retained across a configuration change, so the destroy that follows
	 * does not open a new session.
	 */
	private static boolean retainingConfig = false;
	/**
	 * 0 means no pause is pending; otherwise it holds the elapsedRealtime() of the last onPause.
	 */
	private static long pausedAt = 0;
	/**
	 * Starts true, so the first activity of the process counts as a new session.
	 */
	private static boolean isNewSession = true;

	static void initialize(Context context) {
		initialized = true;
		apsalarAppId = ResourceLookup.getStringResource(context, "apsalar_app_id");
		apsalarEnabled = !TextUtils.isEmpty(apsalarAppId);
		// Debug builds use a 5 s timeout and ignore the resource.
		if (DebugLog.debugEnabled) sessionTimeoutMs = 5000L; // five seconds
		else {
			// look up override for session timeout
			int timeoutSeconds = ResourceLookup.getIntegerResource(context, "ga_sessionTimeout", (int) sessionTimeoutMs / 1000); // seconds
			sessionTimeoutMs = 1000L * timeoutSeconds; // convert seconds to ms
		}
		if (apsalarEnabled) {
			Apsalar.startSession(context, apsalarAppId, "YOUR_APSALAR_SECRET");
		}
	}

	/**
	 * The splash callback fires only on new sessions, while the subscription level is reported on
	 * every call.
	 */
	private static void handleSession(Activity activity, boolean isNewSession) {

		if (isNewSession && activity instanceof SplashListener) {
			((SplashListener)activity).onSplashReady();
		}
		AnalyticsTracker.trackSubscriptionLevel();

	}

    public static void initComScore(Context context){
        // Any Throwable from comScore setup, missing string resources included, is logged instead
        // of propagating.
        try{
            comScore.setAppContext(context.getApplicationContext());
            comScore.setCustomerC2(context.getResources().getString(R.string.customer_id));
            comScore.setPublisherSecret(context.getResources().getString(R.string.publishersecret));
            comScore.enableAutoUpdate(60, true);
        } catch(Throwable e){
            DebugLog.logTaggedException(TrackingSource.ANALYTICS, "Unexpected error from comScore", e);
        }
    }

    public static void setUxActive(boolean isActive) {
        if (isActive) comScore.onUxActive();
        else {
            comScore.onUxInactive();
        }
    }

	@Override
	public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
		
		// Lazy initialization on the first created activity, which serves as the context.
		if (!initialized) initialize(activity);

		// audio playback keeps the current session alive
		if (AudioService.instance != null && AudioService.instance.isPlaying()) {

			// Playing audio keeps the session open however long the app was paused.
			isNewSession = false;
			
		}
		else if (pausedAt != 0) {

			// For example, with a timeout of 1800000 ms, a pause at 10000000 and a create at
			// 11900000, the gap of 1900000 reaches the timeout, so a new session begins and the
			// pause is cleared.
			if (SystemClock.elapsedRealtime() - pausedAt >= sessionTimeoutMs) {
				isNewSession = true;
				pausedAt = 0;
			}
		}
		activityCount++;
		handleSession(activity, isNewSession);
	}
	
	@Override
	public void onRestart(Activity activity, Fragment fragment) {
		// no-op
	}

	@Override
	public void onStart(Activity activity, Fragment fragment) {
		if (AudioService.instance != null && AudioService.instance.isPlaying()) {

			isNewSession = false;
			
		}
		else if (pausedAt != 0) {
			if (SystemClock.elapsedRealtime() - pausedAt >= sessionTimeoutMs) isNewSession=true;
		}
		// Clearing the pause here means the onResume that follows does not check the same pause
		// again.
		pausedAt = 0;

		AnalyticsTracker.trackScreenDimensions(activity, isNewSession);
		handleSession(activity, isNewSession);
		// Reset after it has been reported, so a new session is reported only once per start.
		isNewSession = false;
	}

	@Override
	public void onResume(Activity activity, Fragment fragment) {

		boolean trackSession = false;

		// audio playback keeps the current session alive
		if (AudioService.instance != null && AudioService.instance.isPlaying()) {

			isNewSession = false;
			
		}
		else if (pausedAt != 0) {
			// Reached only when an activity resumes without an onStart in between, because onStart
			// clears pausedAt; the restart is reported through trackConnectivity and handleSession
			// instead of through isNewSession.
			if (SystemClock.elapsedRealtime() - pausedAt >= sessionTimeoutMs) {
				trackSession = true;
                AnalyticsTracker.trackConnectivity(activity);
				isNewSession = false;
			}
		}
		pausedAt = 0;
		handleSession(activity, trackSession);
        // Paired with onExitForeground in onPause.
        comScore.onEnterForeground();
    }
	
	@Override
	public void onPause(Activity activity, Fragment fragment) {
		// The next create, start or resume measures the gap from this timestamp.
		pausedAt = SystemClock.elapsedRealtime();
        comScore.onExitForeground();
    }
	
	@Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
		// no-op
	}
	
	@Override
	public void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {
		// no-op
	}
	
	@Override
	public void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {
		// no-op
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(Activity activity, Object data) {
		// A retained instance signals a configuration change, which continues the current session.
		isNewSession = false;
		retainingConfig = true;
		return data;
	}
	
	@Override
	public void onStop(Activity activity, Fragment fragment) {
		AnalyticsTracker.dispatchHits(activity);
	}
	
	@Override
	public void onDestroy(Activity activity, Fragment fragment) {
		activityCount--;
		// For example, destroying the last activity with no configuration change takes the count
		// from 1 to 0, so a GA session start is sent; after a configuration change the flag stays
		// false and is then reset.
		isNewSession = !retainingConfig && activityCount == 0;
		retainingConfig = false;
		AnalyticsTracker.trackSessionStart(activity, isNewSession);
	}

	public enum DeviceType {
		/**
		 * toString() returns the label, which AnalyticsTracker sends as custom dimension 3.
		 */
		PHONE("Phone"), TABLET("Tablet"), TV("Leanback"),
		PHONE_SECOND_SCREEN("Phone - Second Screen"), TABLET_SECOND_SCREEN("Tablet - Second Screen"), TV_SECOND_SCREEN("Leanback - Second Screen");

		public final String label;
		DeviceType(String label) {
			this.label = label;
		}
		@Override
		public final String toString() {
			return label;
		}
	}

}

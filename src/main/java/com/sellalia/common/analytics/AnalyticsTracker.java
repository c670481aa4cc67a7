/*
 * Static facade that sends analytics hits either to a Google Analytics Tracker or, when none has
 * been set, to Tag Manager through EventTracker and ContainerManager. Most send methods follow one
 * rule: with a tracker they send GA hits; without one they push to the container only once
 * SessionTracker is initialized; otherwise the hit is dropped. In debug builds trackEvent and
 * trackView only log, and logMessage and logException do nothing, so Crashlytics is reached only
 * in release builds. SessionTracker drives the session, dimension and dispatch calls from
 * lifecycle callbacks, and BaseApplication supplies the tracker through setTracker().
 */
package com.sellalia.common.analytics;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.SessionTracker.DeviceType;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.analytics2.EventTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
	
	/**
	 * Null means the Tag Manager fallback is used.
	 */
	private static Tracker tracker;
	/**
	 * Null until setDeviceType() maps the current device; custom dimension 3 is skipped while it
	 * is null.
	 */
	private static DeviceType deviceType;
	
	/**
	 * Defers creating the Tracker; the provider is invoked only while no tracker exists yet.
	 */
	public interface TrackerProvider {
		Tracker getTracker();
	}

	public static void setTracker(TrackerProvider provider) {
		// The first call wins; later providers are ignored and never invoked.
		if (tracker == null) tracker = provider.getTracker();
	}
	
	public static void trackEvent(String category, String action) {

		// Passes an empty label and no value.
		trackEvent(category, action, "", null);
	}

	public static void trackEvent(String category, String action, String label) {

		trackEvent(category, action, label, null);
	}

	public static void trackEvent(String category, String action, String label, Long value) {

		// Debug builds send nothing; a call made before SessionTracker.initialize() only logs an
		// error.
		if (DebugLog.debugEnabled) {
			if (!SessionTracker.initialized) DebugLog.log(AnalyticsTracker.class, "Error: trackEvent() called before tracker initialized");
			DebugLog.logTrace(AnalyticsTracker.class, "Tracking Event: "+category+", "+action+", "+label+", "+value);
		} else {
			// The GA tracker takes priority; EventTracker is used only when there is no tracker
			// and SessionTracker has been initialized.
			if (tracker != null) {

				tracker.send(
						new EventBuilder()
					      .setCategory(category)
					      .setAction(action)
					      .setLabel(label)
					      .build());
			}
			else if (SessionTracker.initialized) {
				// no tracker, fall back to EventTracker
				EventTracker.trackEvent(category, action, label, value);
			}
		}
	}

	public static void logMessage(String message) {
		// Adds a Crashlytics log line, in release builds only.
		if (!DebugLog.debugEnabled) Crashlytics.log(message);
	}

	public static void logException(String message, String threadName, Throwable error) {
		if (!DebugLog.debugEnabled) {
			// Builds a prefix such as "In thread Worker: upload failed" from whichever parts are
			// non-empty; when both parts are empty, the original error is reported unchanged.
			StringBuffer info = new StringBuffer();
			if (threadName != null && threadName.length() > 0) info.append("In thread "+threadName);
			if (message != null && message.length() > 0) {
				if (info.length() > 0) info.append(": ");
				info.append(message);
			}
			if (info.length() > 0) {
				// The wrapper's message appends the original class and message, for example "In
				// thread Worker: upload failed\njava.io.IOException: timeout"; it keeps the
				// original cause and copies the stack trace, so the reported frames are the
				// original ones.
				Throwable infoError = new Throwable(info.append("\n").append(error.getClass().getName()).append(": ").append(error.getMessage()).toString(), error.getCause());
				infoError.setStackTrace(error.getStackTrace());
				error = infoError;
			}
			Crashlytics.logException(error);
		}
	}

	/**
	 * Tracks a page view; in debug builds the view is only logged.
	 */
	public static void trackView(Context context, String page) {
		// Debug builds initialize SessionTracker here, so later calls do not log the error again.
		if (DebugLog.debugEnabled) {
			if (!SessionTracker.initialized) {
				DebugLog.log(AnalyticsTracker.class, "Error: trackView() called before tracker initialized");
				SessionTracker.initialize(context);
			}
			String connectivity = AppUtils.getNetworkGeneration(context);
			DebugLog.logTrace(AnalyticsTracker.class, "Tracking Page View: connectivity="+connectivity+", page="+page);
		} else {
			if (tracker != null) {
				tracker.setScreenName(page);
				tracker.send(new ScreenViewBuilder().build());
				// Sends queued hits immediately rather than waiting for the periodic dispatch.
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
			else if (SessionTracker.initialized) {
				EventTracker.trackView(page);
			}
		}
	}

	public static void trackSessionStart(Activity activity, boolean isNewSession) {
		// Sends a session-start screen view only for a new session; otherwise it does nothing.
		if (tracker != null && isNewSession) {
			tracker.send(new ScreenViewBuilder().setNewSession().build());
			GoogleAnalytics.getInstance(activity).dispatchLocalHits();
		}
	}

	public static void dispatchHits(Activity activity) {
		// Called from SessionTracker.onStop, so queued hits are flushed when an activity stops.
		if (tracker != null) GoogleAnalytics.getInstance(activity).dispatchLocalHits();
	}

	/**
	 * Starts a new session hit and sends the connectivity dimension.
	 */
	public static void trackConnectivity(Activity activity) {
		// This value is custom dimension 2 on the GA path and the "custom_dimension_connectivity"
		// key on the container path.
		String connectivity = AppUtils.getNetworkGeneration(activity);
		if (tracker != null) {
			// Sends a session-start hit, then the connectivity dimension, then a page view named
			// after the activity.
			tracker.send(new ScreenViewBuilder().setNewSession().build());
			tracker.send(new ScreenViewBuilder().setCustomDimension(2, connectivity).build());
			trackView(activity, AppUtils.getActivityName(activity));
		} else if (SessionTracker.initialized) ContainerManager.getInstance().pushValue("custom_dimension_connectivity", connectivity);
	}

	public static void trackScreenDimensions(Activity activity, boolean isNewSession) {
		// Dimensions 1 (screen size), 2 (connectivity) and 3 (device type) go out as separate
		// screen-view hits; trackAbTest runs at the end on either path.
		String screenSizeName = AppUtils.getScreenSizeName(activity);
		String connectivity = AppUtils.getNetworkGeneration(activity);
		if (tracker != null) {
			tracker.send(new ScreenViewBuilder().setCustomDimension(1, screenSizeName).build());
			tracker.send(new ScreenViewBuilder().setCustomDimension(2, connectivity).build());
			if (deviceType != null) {
				tracker.send(new ScreenViewBuilder().setCustomDimension(3, deviceType.toString()).build());
			}
			ContainerManager.AbTest.sendToTracker(tracker);
			if (isNewSession) {
				// The session-start hit is sent after the dimensions and is flushed at once.
				tracker.send(new ScreenViewBuilder().setNewSession().build());
				GoogleAnalytics.getInstance(activity).dispatchLocalHits();
			}
		} else if (SessionTracker.initialized) {
			// The container path pushes all three values in one call; device type is null until
			// setDeviceType() runs.
			ContainerManager.getInstance().pushDimensions(screenSizeName, connectivity, deviceType != null ? deviceType.toString() : null);
		}
		trackAbTest(activity);
	}

	public static void trackAbTest(Activity activity) {
		String abTest = Preferences.getHptoTest(activity);
		// With no stored test, neither path sends anything.
		if (abTest != null) {
			if (tracker != null) {
				tracker.send(new ScreenViewBuilder().setCustomDimension (4, abTest).build());
			} else if (SessionTracker.initialized) {
				ContainerManager.getInstance().pushValue("abTestingDataLayerVariableValue", abTest);
			}
		}
	}

	public static void trackSubscriptionLevel() {
		// Reads preferences through BaseApplication's static context. GA gets dimension 6 as a
		// decimal string, while the container gets an Integer.
		int subscription = Preferences.getSubscriptionCode(BaseApplication.getAppContext());
		if (tracker != null) {
			tracker.send(new ScreenViewBuilder().setCustomDimension(6, String.valueOf(subscription)).build());
		} else if (SessionTracker.initialized) ContainerManager.getInstance().pushValue("custom_dimension_subscription_level", Integer.valueOf(subscription));
	}
	
	public static void setDeviceType() {

		// Any device type other than PHONE, TABLET or TV leaves the previous deviceType unchanged,
		// which may still be null.
		switch (AppUtils.getCurrentDeviceType()) {
			case PHONE: deviceType = DeviceType.PHONE; break;
			case TABLET: deviceType = DeviceType.TABLET; break;
			case TV: deviceType = DeviceType.TV; break;
			default: break;
		}

	}

	/**
	 * A fixed event whose send() replays it through the four-argument trackEvent, with the long
	 * value boxed to Long.
	 */
	public static final class AnalyticsEvent {
		public final String action;
		public final String category;
		public final long value;
		public final String label;
		public AnalyticsEvent(String category, String action, String label, long value) {
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}

		public final void send() {
			trackEvent(category, action, label, value);
		}
	}

}

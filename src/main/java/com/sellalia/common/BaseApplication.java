/*
 * Base Application class that holds process-wide static settings and sets up crash handling and
 * analytics at startup. The constructor stores the instance as the static app context.
 * configure(), usually reached through an AppConfig and its apply(), passes cache and action-bar
 * settings to other modules, schedules Facebook event activation and copies feature flags into
 * static fields that the static is...Enabled() getters read. onCreate() throws in debug builds
 * unless configure() ran first, so configure() has to be called before super.onCreate().
 * onCreate() also wraps the default uncaught-exception handler and picks either Tag Manager or
 * Google Analytics, which needs getTrackingId() to return non-zero.
 */
package com.sellalia.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.sellalia.common.activities.actionbar.ActionBarConfig;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.SessionTracker;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ImageCache;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BaseApplication extends Application {

	/**
	 * The runtime class, so log lines written from a subclass carry the subclass name.
	 */
	protected final Class<?> logTag = getClass();
	/**
	 * Set only at the end of configure(); onCreate() checks it in debug builds.
	 */
	private boolean initialized;
	/**
	 * Assigned in the constructor, so it is set for any code that runs after the Application
	 * object exists.
	 */
	private static Context appContext;
	/**
	 * 0 until configure() stores AppConfig.siteId.
	 */
	private static int siteId;
	
	/**
	 * Copied from AppConfig by configure(); all false until then.
	 */
	private static boolean sharingEnabled, pushEnabled, offlineEnabled, castEnabled, dataSaverEnabled, adsEnabled, darkThemeEnabled, liveEnabled, tabletLayoutEnabled;

    /**
     * An inner, non-static class, so each AppConfig belongs to an application instance, and
     * apply() configures that instance.
     */
    public class AppConfig {
    	public int layoutType;
    	public int siteId;
    	public Class<?> sectionClass;
    	public int refreshInterval;
    	public float textScale;
		public String trackingId;
		public boolean sharingEnabled;
		/**
		 * These flags are package-private, so code outside this package cannot set them and they
		 * keep their default of false.
		 */
		boolean pushEnabled;
		boolean offlineEnabled;
		boolean castEnabled;
		boolean dataSaverEnabled;
		boolean adsEnabled;
		boolean darkThemeEnabled;
		boolean liveEnabled;
		boolean tabletLayoutEnabled;
		boolean autoplayEnabled;
		
		public void apply() {
			configure(this);
		}
    }

    private static String appVersion;

    /**
     * Configure base application features.
     */
    public final void configure(AppConfig c) {

        // Final because the Facebook runnable below captures it.
        final Context context = getApplicationContext();

        // initialize image cache
        ImageCache.init(context, c.refreshInterval, c.textScale, c.sharingEnabled);

        // configure action bar
        ActionBarConfig.configure(c.layoutType, c.sectionClass);

        // store site ID
        siteId = c.siteId;

        // initialize facebook events logger
        final String facebookAppId = getString(R.string.facebook_app_id);
        // An empty facebook_app_id only logs at info level, and activation is skipped.
        if (TextUtils.isEmpty(facebookAppId)) {
        	DebugLog.logInfo(getClass(), "No string resource named facebook_app_id.  This should be added for most apps.");
        }
        else AppUtils.runRepeatingOnThread(new Runnable() {
            public void run() {
                AppEventsLogger.activateApp(context, facebookAppId);
            }
        }, "Facebook events logger");

        sharingEnabled = c.sharingEnabled;
        pushEnabled = c.pushEnabled;
        appVersion = c.trackingId;
    	offlineEnabled = c.offlineEnabled;
    	castEnabled = c.castEnabled;
    	dataSaverEnabled = c.dataSaverEnabled;
    	adsEnabled = c.adsEnabled;
    	darkThemeEnabled = c.darkThemeEnabled;
    	liveEnabled = c.liveEnabled;
    	tabletLayoutEnabled = c.tabletLayoutEnabled;

        // Set last, so the debug check in onCreate() passes only after every field above has been
        // stored.
        initialized = true;
    }

    public static Context getAppContext() {
    	return appContext;
    }
    
    /**
     * Needs the instance stored by the constructor; before that, appContext is null.
     */
    public static Resources getAppResources() {
    	return appContext.getResources();
    }
    
    public static int getSiteId() {
    	return siteId;
    }

	public BaseApplication() {
		super();
		// Storing the instance in a static lets code that has no Context reach the application.
		appContext = this;
	}

	/**
	 * Wraps the handler that was the default before onCreate(): it stops audio first, then
	 * delegates so that the earlier crash handling still runs.
	 */
	private class ExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler;
	 
		ExceptionHandler(Thread.UncaughtExceptionHandler exceptionhandler) {
			this.defaultHandler = exceptionhandler;
		}

	    public void uncaughtException(Thread t, Throwable e) {
            // Stop audio playback when the app crashes
            if (AudioService.instance != null) {
                // Clearing the static instance stops code that checks AudioService.instance from
                // treating the stopping service as live.
                AudioService.instance.stopSelf();
                AudioService.instance = null;
            }
			defaultHandler.uncaughtException(t, e);
	    }
	}	
	 
	/** {@inheritDoc} */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads the secondary dex files in attachBaseContext, before onCreate() or any class in
		// them is used.
		MultiDex.install(this);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate() {

		// initialize AppUtils with configuration
		Resources resources = getResources();
		// Runs before super.onCreate(), so AppUtils has the current configuration before the rest
		// of startup.
		AppUtils.notifyConfigurationChanged(resources, resources.getConfiguration());

		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed early, so a crash later in startup also stops audio playback.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(defaultHandler));

		super.onCreate();

		// Errors from comScore setup are caught and logged inside initComScore.
		SessionTracker.initComScore(this);

		final ContainerManager cm = ContainerManager.getInstance();
		// With a configured container no GA tracker is set, and AnalyticsTracker falls back to its
		// Tag Manager paths.
		if (cm.isConfigured()) {
			DebugLog.logTrace(logTag, "Using google tag manager for tracking.");
		} else {
			DebugLog.logTrace(logTag, "Using google analytics for tracking.");
			final int trackingId = getTrackingId(); // 0 when not overridden
			if (trackingId != 0) {
				AnalyticsTracker.setTracker(new AnalyticsTracker.TrackerProvider() {
					public Tracker getTracker() {
						// newTracker(int) takes the tracker's XML configuration resource.
						return GoogleAnalytics.getInstance(BaseApplication.this).newTracker(trackingId);
					}
				});
			} else {
				// With neither a configured container nor a non-zero id, startup fails in every
				// build, not only in debug.
				throw new RuntimeException("google analytics should be initialized.");
			}
		}


		// enforce custom application base pattern
		if (DebugLog.debugEnabled && !initialized) throw new RuntimeException("Must call initializeApp() before super.onCreate() in your application class.");
	}

	/**
	 * Subclasses override this to return the GA tracker configuration resource; the 0 default
	 * makes onCreate() throw unless a Tag Manager container is configured.
	 */
	public int getTrackingId() {
		return 0;
	}
	 
	static {

		// load the AsyncTask class early
	    try {
	        // Forces AsyncTask's static initialisation when BaseApplication is loaded, which
	        // happens while the process creates its Application.
	        Class.forName("android.os.AsyncTask");
	    }
	    catch (ClassNotFoundException e) {
	        // A missing class only prints the trace, and loading continues.
	        e.printStackTrace();
	    }

    }

    /**
     * Each flag getter returns the value from the last configure() call, or false before that
     * call.
     */
    public static boolean isSharingEnabled() {
    	return sharingEnabled;
    }
    public static boolean isPushEnabled() {
    	return pushEnabled;
    }
    public static boolean isOfflineEnabled() {
    	return offlineEnabled;
    }
    public static boolean isCastEnabled() {
    	return castEnabled;
    }
    public static boolean isDataSaverEnabled() {
    	return dataSaverEnabled;
    }
    public static boolean isAdsEnabled() {
    	return adsEnabled;
    }
    public static boolean isDarkThemeEnabled() {
    	return darkThemeEnabled;
    }
    public static boolean isLiveEnabled() {
    	return liveEnabled;
    }
    public static boolean isTabletLayoutEnabled() {
    	return tabletLayoutEnabled;
    }

}

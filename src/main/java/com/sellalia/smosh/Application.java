/*
 * Sets up the app process. The static block picks the server before any instance code runs.
 * onCreate fills and applies the shared app configuration from the device type and screen density,
 * installs the content item factory and the daily tracker, and only then runs the base onCreate.
 * After that it registers the themed dialog factory, stores the share thumbnail sizes and wraps
 * the default uncaught exception handler. The configuration listener it installs first keeps
 * phones on the normal screen-size layout whenever the configuration changes.
 */
package com.sellalia.smosh;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.facebook.SessionState;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.network.gcm.PushReceiver;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Environment2;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.smosh.content.ContentItemFactory;
import com.smosh.android.ProjectConfig;
import com.smosh.android.R;
import com.sellalia.smosh.activity.MainActivity;

public class Application extends BaseApplication {

    static {
        Environment2.current = ProjectConfig.defaultServer;
        Environment2.enabled = false;
    }

    @Override
    public final int getTrackingId() {
        return R.xml.global_tracker;
    }

    @Override
    public void onCreate() {
    	
        // Phones never use a screen size layout above normal
        AppUtils.setConfigurationListener(new AppUtils.ConfigurationListener() {
        	
            @Override
            public final void onConfigurationChanged(Resources r, Configuration c) {
                if (AppUtils.getDeviceType(c) == AppUtils.DeviceType.PHONE) {
                    // Only the size bits are read. For a phone reporting SCREENLAYOUT_SIZE_LARGE,
                    // the size field is replaced with NORMAL while the other screenLayout bits are
                    // kept, and the resources are updated so later layout lookups see the normal
                    // size.
                    int screenSize = c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        c.screenLayout = (c.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK)
                                | Configuration.SCREENLAYOUT_SIZE_NORMAL;
                        r.updateConfiguration(c, r.getDisplayMetrics());
                    }
                }
            }
        });
        Context context = getApplicationContext();

        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float density = metrics.density;
        int refreshInterval;
        float textScale;
        switch (AppUtils.getDeviceType(r.getConfiguration())) {
            case PHONE:
                // The interval grows with the square of density: density 2.0 gives 7 + (int) 7.2 =
                // 14, and density 3.0 gives 7 + (int) 16.2 = 23.
                refreshInterval = 7 + (int) (1.8 * density * density);
                textScale = AppUtils.isLowMemoryDevice(context) ? 0.15f : 0.35f;
                break;
            case TV:
                refreshInterval = 24;
                textScale = 0.35f;
                break;
            default:
                refreshInterval = 70;
                textScale = 0.35f;
                break;
        }

        com.sellalia.common.BaseApplication.AppConfig config = new com.sellalia.common.BaseApplication.AppConfig();
        config.layoutType = R.drawable.ic_home;
        config.siteId = R.drawable.ic_notification;
        config.sectionClass = MainActivity.class;
        config.refreshInterval = refreshInterval;
        config.textScale = textScale;
        
		config.trackingId = PushReceiver.class.getName();
        config.sharingEnabled = true;
        // apply runs after every field is set. Together with the factory and tracker set below, it
        // runs before super.onCreate, so the base class starts with these values in place.
        config.apply();
        
        CatalogContent.setFactory(ContentItemFactory.getInstance());

        DailyTracker.init();

        super.onCreate();

        ThemedDialog.setFactory(new ThemedDialog.DialogFactory() {
            @Override
            public final ThemedDialog create(Context context, String title, String cancelText) {
                return new ThemedDialog(context, title, cancelText,
                        R.color.themed_dialog_btn_text_default, R.drawable.themed_dialog_btn,
                        R.color.themed_dialog_btn_text_highlight, R.drawable.themed_dialog_btn,
                        R.drawable.themed_dialog_background);
            }
        });
        
        SessionState.sessionState = r.getDimensionPixelSize(R.dimen.fb_share_thumbnail_width);
        SessionState.sessionCode = r.getDimensionPixelSize(R.dimen.fb_share_thumbnail_height);

        // Exceptions on ad worker threads are only logged; all others go to the previous handler.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable ex) {
                // The name check is a case-sensitive prefix match. These exceptions are logged
                // without the throwable and are not passed on to any other handler.
                if (thread.getName().startsWith("AdWorker")) {
                    DebugLog.logWarn(Application.class, "AdWorker thread thrown an exception.");
                } else if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                } else {
                    // When there was no earlier handler, the exception is wrapped and rethrown
                    // from inside this handler.
                    throw new RuntimeException("No default uncaught exception handler.", ex);
                }
            }
        });
    }
}

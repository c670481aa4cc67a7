/*
 * Application base that, on create, sets the stats pixel listener from HistorySync and holds two
 * static flags, restricted and offline mode. Both read false until an AppConfig is applied.
 */
package com.sellalia.common.catalog;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.history.HistorySync;

public class BaseApplication extends com.sellalia.common.BaseApplication {
    private static boolean offlineMode;

    private static boolean restrictedMode;

    public static boolean isRestrictedMode() {
        return restrictedMode;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StatsPixel.setListener(HistorySync.listener());
    }

    protected final void configure(AppConfig config) {
        super.configure(config);
        restrictedMode = config.restricted;
        offlineMode = config.offline;
    }

    /**
     * A non-static inner class, so apply reaches the owning application's configure, which copies
     * both flags into the statics.
     */
    public final class AppConfig extends com.sellalia.common.BaseApplication.AppConfig {
        boolean restricted;
        boolean offline;

        @Override
        public final void apply() {
            BaseApplication.this.configure(this);
        }
    }
}

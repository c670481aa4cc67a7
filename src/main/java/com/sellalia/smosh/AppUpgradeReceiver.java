/*
 * Runs the shared upgrade handling first, then calls PreferencesCleaner.loadNotificationViews with
 * the same context whenever the app is upgraded.
 */
package com.sellalia.smosh;

import android.content.Context;

import com.sellalia.smosh.f.PreferencesCleaner;

public class AppUpgradeReceiver extends com.sellalia.common.catalog.AppUpgradeReceiver {
    @Override
    public final void onAppUpgraded(Context context) {
        super.onAppUpgraded(context);
        PreferencesCleaner.loadNotificationViews(context);
    }
}

/*
 * Listens for package-replaced broadcasts and, when the replaced package is this app, runs the
 * legacy history migration and then an upgrade hook. Any other broadcast is only logged.
 */
package com.sellalia.common.catalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.receiver.InstallReceiver;
import com.sellalia.common.util.DebugLog;

public class AppUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebug(InstallReceiver.class, "PackageReceiver get action " + intent.getAction());
        // Only the replacement of this app's own package is handled. Legacy history migration
        // starts before the subclass hook.
        if ("android.intent.action.PACKAGE_REPLACED".equalsIgnoreCase(intent.getAction())
                && intent.getData() != null
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            HistorySync.migrateLegacyHistory();
            onAppUpgraded(context);
        }
    }

    /**
     * Empty by default, so a plain receiver only migrates history; subclasses override it to add
     * their own upgrade steps.
     */
    public void onAppUpgraded(Context context) {
    }
}

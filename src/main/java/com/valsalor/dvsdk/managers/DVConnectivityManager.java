/*
 * Tracks whether the device has an active or connecting network, and announces each change inside
 * the app. The state is a static flag shared by all instances. The context constructor seeds it,
 * and onReceive refreshes it on every broadcast the receiver gets. onReceive then resends the
 * value as a local broadcast named CONNECTIVITY_STATUS_CHANGED, with a CONNECTIVITY_STATUS boolean
 * extra. isConnected() reads the flag, which is false until one of these runs.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

public class DVConnectivityManager extends BroadcastReceiver {

    public static final String CONNECTIVITY_STATUS_CHANGED = "connectivity_status_changed";
    public static final String CONNECTIVITY_STATUS = "connectivity_status";
    private static boolean isConnected = false;

    public DVConnectivityManager() {
    }

    public DVConnectivityManager(Context context) {
        isConnected = checkConnectivity(context);
    }

    private boolean checkConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isConnected = checkConnectivity(context);

        Intent i = new Intent(CONNECTIVITY_STATUS_CHANGED);
        i.putExtra(CONNECTIVITY_STATUS, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}

package com.valsalor.dvsdk.utils.gps;

import android.content.Context;

/**
 * Process-wide holder of the advertising id fetched by GpsHelper.
 */
public class ClientMetadata {

    private static ClientMetadata instance;

    private String advertisingId;
    private boolean limitAdTrackingEnabled;

    private ClientMetadata() {
    }

    public static synchronized ClientMetadata getInstance(Context context) {
        if (instance == null) {
            instance = new ClientMetadata();
        }
        return instance;
    }

    synchronized void setAdvertisingInfo(String advertisingId, boolean limitAdTrackingEnabled) {
        this.advertisingId = advertisingId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    synchronized boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }

    /**
     * @return the advertising id, or null when none was fetched or the user limits ad tracking.
     */
    public synchronized String getDeviceId() {
        return limitAdTrackingEnabled ? null : advertisingId;
    }
}

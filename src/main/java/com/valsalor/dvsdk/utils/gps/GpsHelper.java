package com.valsalor.dvsdk.utils.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id from Google Play services off the main thread and keeps it in
 * ClientMetadata.
 */
public class GpsHelper {

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
    }

    /**
     * @return the limit-ad-tracking setting of the last fetch; false before any fetch.
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        return ClientMetadata.getInstance(context).isLimitAdTrackingEnabled();
    }

    /**
     * The listener is called on the main thread once the id is stored. Without Play services
     * nothing is stored and the listener is not called.
     */
    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ClientMetadata.getInstance(context).setAdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    return;
                }
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoCompleted();
                        }
                    });
                }
            }
        }).start();
    }
}

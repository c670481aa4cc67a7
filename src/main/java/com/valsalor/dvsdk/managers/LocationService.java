/*
 * Caches the device's last known GPS location in static fields shared by the whole process. It
 * refreshes at most once per configured number of minutes, and only when fine-location permission
 * is granted and the GPS provider is enabled.
 */
package com.valsalor.dvsdk.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.utils.LogsDispatcher;

public class LocationService {
    private static Location location = null;
    private static long locationTimeReceived = 0;
    private static final long MINUTE = 1000 * 60;
    private final LogsDispatcher logsDispatcher;

    public LocationService(LogsDispatcher logsDispatcher) {
        this.logsDispatcher = logsDispatcher;
    }

    public void initLocationService(final Context context, int locationMinimumRefreshTime) {

        // Values below 5 are raised to 5 minutes. With 10, a location read at time T is refreshed
        // only after T plus 600000 ms; the first call always refreshes because the stored time
        // starts at 0.
        if(locationMinimumRefreshTime < 5) {
            locationMinimumRefreshTime = 5;
        }
        //if more then (locationMinimumRefreshTime) minutes has passed since last retrieval try to get location again.
        if (locationTimeReceived + locationMinimumRefreshTime * MINUTE < System.currentTimeMillis()) {
            String provider = LocationManager.GPS_PROVIDER;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)

            {
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager.isProviderEnabled(provider)) {

                        location = locationManager.getLastKnownLocation(provider);
                        // The time is stamped even when no last known location exists, so a null
                        // result also waits out the interval.
                        locationTimeReceived = System.currentTimeMillis();


                    }
                }
                catch(Exception ex) {
                    logsDispatcher.dispatchMessage("", LogLevel.DEBUG);
                }
            }
        }
    }

    public static Location getLocation() {
        return location;
    }
}

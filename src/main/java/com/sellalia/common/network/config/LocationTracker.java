/*
 * Holds the last known device location from the fused location provider for the whole process. The
 * connection callbacks toggle a connected flag. getLastLocation queries the provider through
 * client only while that flag is set and fine-location permission is granted. Otherwise it returns
 * whatever an earlier call cached, or null if nothing was cached.
 */
package com.sellalia.common.network.config;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.sellalia.common.BaseApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public GoogleApiClient client;
    public Location lastLocation;
    private boolean connected;

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile LocationTracker instance;

    public static LocationTracker getInstance() {
        if (instance == null) {
            synchronized (LocationTracker.class) {
                if (instance == null) {
                    instance = new LocationTracker();
                }
            }
        }
        return instance;
    }

    private LocationTracker() {
    }

    /**
     * client must already be set by the time a connection is reported, because it is passed
     * straight to the provider.
     */
    public final Location getLastLocation() {
        if (connected && ActivityCompat.checkSelfPermission(BaseApplication.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //noinspection MissingPermission
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
        }
        return lastLocation;
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connected = false;
    }
}

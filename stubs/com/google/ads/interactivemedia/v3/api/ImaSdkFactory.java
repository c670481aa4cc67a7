/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.ImaSdkFactory: creates the
 * stand-in loader, requests and display containers.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    private static ImaSdkFactory instance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) {
            instance = new ImaSdkFactory();
        }
        return instance;
    }

    /**
     * The loader made here answers every request with a no-fill error.
     */
    public AdsLoader createAdsLoader(Context context) {
        return new AdsLoader(context);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }
}

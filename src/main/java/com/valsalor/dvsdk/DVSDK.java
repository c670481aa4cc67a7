/*
 * Static entry points for the SDK. Each method passes its arguments unchanged to the object
 * returned by DVSDKServiceImpl.getInstance(), so this class keeps no state of its own. Nothing
 * here checks the order of calls or their arguments; that is left to the service instance. Every
 * per-ad call names its ad by adId, so that string has to match the one given to adLoaded.
 */
package com.valsalor.dvsdk;

import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Public static facade of the SDK. Every call is delegated to the DVSDKServiceImpl singleton.
 */
public class DVSDK {

    /**
     * @param activity - the containing Android Activity
     * @param apiKey - API key required to validate your account.
     */
    public static void init(Context activity, String apiKey) {
        DVSDKServiceImpl.getInstance().init(activity, apiKey);
    }

    /**
     * adLoaded, adStarted and adResumed also take the player view, while adPaused, adStopped and
     * the quartile calls take only adId. Those calls reach their ad through the id alone.
     */
    public static void adLoaded(DVCallback dvCallback, View playerView, InputStream vastStream, String adId) {
        DVSDKServiceImpl.getInstance().adLoaded(dvCallback, playerView, vastStream, adId);
    }

    public static void adStarted(View playerView, String adId) {
        DVSDKServiceImpl.getInstance().adStarted(playerView, adId);
    }

    public static void adPaused(String adId) {
        DVSDKServiceImpl.getInstance().adPaused(adId);
    }

    public static void adResumed(View playerView, String adId) {
        DVSDKServiceImpl.getInstance().adResumed(playerView, adId);
    }

    public static void adStopped(String adId) {
        DVSDKServiceImpl.getInstance().adStopped(adId);
    }

    /**
     * eventData is a raw java.util.Dictionary, for example a Hashtable, and it is passed on
     * without any type check or copy.
     */
    public static void adVideoEvent(String eventName, Dictionary eventData, String adId) {
        DVSDKServiceImpl.getInstance().adVideoEvent(eventName, eventData, adId);
    }

    public static void adVideoFirstQuartile(String adId) {
        DVSDKServiceImpl.getInstance().adVideoFirstQuartile(adId);
    }

    public static void adVideoMidpoint(String adId) {
        DVSDKServiceImpl.getInstance().adVideoMidpoint(adId);
    }

    public static void adVideoThirdQuartile(String adId) {
        DVSDKServiceImpl.getInstance().adVideoThirdQuartile(adId);
    }

    public static void adVideoComplete(String adId) {
        DVSDKServiceImpl.getInstance().adVideoComplete(adId);
    }
}

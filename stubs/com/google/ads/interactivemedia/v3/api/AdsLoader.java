/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsLoader. It never serves an
 * ad: every request is answered, on the main looper as the real SDK calls back on the main thread,
 * with an AdErrorEvent saying no ad was returned (no fill). The ad tags asked for are kept in
 * requestedAdTags, oldest first, for a host to read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    /** Every ad tag URL requested in this process, oldest first. */
    public static final List<String> requestedAdTags = new ArrayList<String>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<AdsLoadedListener>();

    AdsLoader(Context context) {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        requestedAdTags.add(request.adTagUrl);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdErrorEvent event = new AdErrorEvent(
                        new AdError("No ads returned for ad tag " + request.adTagUrl));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }

    /** Content playback ended; with no ads scheduled there is nothing to play after it. */
    public void contentComplete() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }
}

/*
 * Interface for starting to track an IMA ad in a container view with metadata, and then receiving
 * its events.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;

import java.util.Map;

public interface VideoAdTracker {
    boolean trackVideoAd(Map<String, String> adIds, Ad ad, View adContainer);

    void dispatchEvent(MoatAdEvent event);
}

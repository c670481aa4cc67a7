/*
 * Tracks an IMA Ad through BaseVideoTracker, supplying the ad's duration, width and height as
 * video metadata.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.google.ads.interactivemedia.v3.api.Ad;

import java.util.HashMap;
import java.util.Map;

class ImaVideoAdTracker extends BaseVideoTracker<Ad> implements VideoAdTracker {
    public ImaVideoAdTracker(String uid, PlaybackListener listener, DebugSettings debugSettings) {
        super(uid, listener, debugSettings);
    }

    @Override
    protected Map<String, Object> getVideoMetadata() {
        final Map<String, Object> result = new HashMap<String, Object>();
        final Ad ad = targetRef.get();
        // The double duration is truncated toward zero, so 15.9 becomes 15. If targetRef.get()
        // returns null, this throws NullPointerException.
        result.put("duration", Double.valueOf(ad.getDuration()).intValue());
        result.put("width", ad.getWidth());
        result.put("height", ad.getHeight());
        return result;
    }
}

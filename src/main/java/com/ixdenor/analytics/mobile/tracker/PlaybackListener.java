package com.ixdenor.analytics.mobile.tracker;

import org.json.JSONObject;

/**
 * Receives every event JSON a tracker dispatches, on the thread that dispatched it.
 */
public interface PlaybackListener {
    void onPlaybackEvent(JSONObject event);
}

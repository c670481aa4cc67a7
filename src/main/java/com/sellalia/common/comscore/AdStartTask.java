/*
 * Runnable that reports the start of an ad break on the tracker's current comScore streaming tag,
 * with metadata holding only the clip length.
 */
package com.sellalia.common.comscore;

import com.comscore.streaming.AdType;
import com.comscore.streaming.StreamingTag;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.util.DebugLog;

import java.util.HashMap;

public final class AdStartTask implements Runnable {
    final ComScoreTracker tracker;
    final PlaybackSource source;
    final int duration;
    final int position;

    public AdStartTask(ComScoreTracker tracker, PlaybackSource source, int duration, int position) {
        this.tracker = tracker;
        this.source = source;
        this.duration = duration;
        this.position = position;
    }

    @Override
    public final void run() {
        StreamingTag tag = this.tracker.streamingTag;
        // A null tag, before any content start or after stop(true), drops the event silently.
        if (tag != null) {
            HashMap map = ComScoreTracker.buildMetadata(this.tracker, this.source, this.duration, true);
            // Live streams always report a live ad; on demand, a position of 0 or less means a
            // pre-roll and anything later a mid-roll, so position 30000 gives
            // LinearOnDemandMidRoll.
            final AdType adType = this.source.isLiveStream() ? AdType.LinearLive : ((this.position <= 0) ? AdType.LinearOnDemandPreRoll : AdType.LinearOnDemandMidRoll);
            tag.playVideoAdvertisement(map, adType);
            if (DebugLog.debugEnabled) {
                DebugLog.logTrace(this.tracker.logTag, "Ad start event triggered. Metadata: " + map + ". AdType: " + adType.name());
            }
        }
    }
}

/*
 * Singleton that reports playback of one media item at a time to comScore streaming analytics.
 * startContent builds or reuses a StreamingTag and posts the play event to a background task,
 * notifyAdPlay sends ad starts on the same tag, and stop ends the session and can release the tag.
 * The tag and media ids are plain fields shared with those background tasks, which read the tag
 * when they run.
 */
package com.sellalia.common.comscore;

import android.text.TextUtils;

import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingTag;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.network.content.ContentRef;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.util.HashMap;
import java.util.List;

public final class ComScoreTracker {
    private static final ComScoreTracker instance = new ComScoreTracker();
    final Class<?> logTag = getClass();
    /**
     * Defaults shared by every content event; the constructor fills the site name and '*null'
     * placeholders, and buildMetadata copies this map rather than changing it.
     */
    final HashMap<String, String> metadata = new HashMap<>();
    /**
     * Id of the content currently started, or 0 after stop; startContent compares against it to
     * ignore repeat calls for the same item.
     */
    public int mediaId;
    public boolean started;
    public StreamingTag streamingTag;
    /**
     * Id the current tag was created for. stop(false) clears mediaId but keeps this and the tag,
     * so restarting the same item goes on with the same tag.
     */
    public int trackedMediaId;
    /**
     * Part of the current media being played; an ad break starts again from part 0.
     */
    public int partNumber;

    private ComScoreTracker() {
        metadata.put("c3", BaseApplication.getAppResources().getString(R.string.page_builder_site_name));
        metadata.put("c4", "*null");
        metadata.put("c6", "*null");
        metadata.put("ns_st_ge", "*null");
        metadata.put("ns_st_ti", "*null");
        metadata.put("ns_st_ia", "*null");
        metadata.put("ns_st_ce", "*null");
        metadata.put("ns_st_ddt", "*null");
        metadata.put("ns_st_tdt", "*null");
    }

    public static ComScoreTracker getInstance() {
        return instance;
    }

    // Ad events only carry the clip length; content events also carry the shared and per-item metadata.
    static HashMap buildMetadata(ComScoreTracker tracker, PlaybackSource source, int duration, boolean isAd) {
        HashMap map;
        if (isAd) {
            map = new HashMap();
        } else {
            // Copied so per-item keys never leak into the shared defaults.
            map = new HashMap(tracker.metadata);
            map.put("ns_st_ci", String.valueOf(source.getContentId()));
            List channels = source.content.channels;
            // Publisher is the first channel's title, falling back to the site name when the
            // channel list is empty.
            map.put("ns_st_pu", AppUtils.isEmptyList(channels) ? BaseApplication.getAppResources().getString(R.string.page_builder_site_name) : ((ContentRef) channels.get(0)).title);
            String programTitle = source.content.seriesName;
            map.put("ns_st_pr", TextUtils.isEmpty(programTitle) ? "*null" : programTitle);
            map.put("ns_st_ep", source.content.isEpisode ? source.content.episodeTitle : source.content.title);
        }

        // Live streams report the fixed length 14400000 instead of the given duration, for ads as
        // well.
        map.put("ns_st_cl", String.valueOf(source.isLiveStream() ? 14400000 : duration));
        return map;
    }

    public final void startContent(final PlaybackSource source, final int duration) {
        int contentId = source.getContentId();
        // A call for the item already started does nothing, so repeated starts send one play
        // event.
        if (this.mediaId != contentId) {
            this.mediaId = contentId;
            // Example: play 5, stop(false), play 5 keeps the tag; playing 7 instead creates a new
            // one because trackedMediaId no longer matches.
            if (this.streamingTag == null || this.trackedMediaId != this.mediaId) {
                this.trackedMediaId = this.mediaId;
                this.streamingTag = new StreamingTag();
            }
            this.started = false;
            AppUtils.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    // Read again when the task runs, so a release by stop(true) in between makes
                    // it skip.
                    StreamingTag tag = ComScoreTracker.this.streamingTag;
                    if (tag != null) {
                        HashMap map = ComScoreTracker.buildMetadata(ComScoreTracker.this, source, duration, false);

                        ContentType type;
                        // Tablet layout switches to the user-generated content types; both
                        // branches split at 600000 ms between short and long form.
                        if (BaseApplication.isTabletLayoutEnabled()) {
                            if (source.isLiveStream()) {
                                type = ContentType.UserGeneratedLive;
                            } else if (duration < 600000) { // 10 minutes
                                type = ContentType.UserGeneratedShortFormOnDemand;
                            } else {
                                type = ContentType.UserGeneratedLongFormOnDemand;
                            }
                        } else if (source.isLiveStream()) {
                            type = ContentType.Live;
                        } else if (duration < 600000) {
                            type = ContentType.ShortFormOnDemand;
                        } else {
                            type = ContentType.LongFormOnDemand;
                        }

                        if (source.playbackMode == PlaybackSource.PlaybackMode.AUDIO_ONLY) {
                            tag.playAudioContentPart(map, type);
                            if (DebugLog.debugEnabled) {
                                DebugLog.logTrace(ComScoreTracker.this.logTag, "Audio start event triggered. Metadata: " + map + ". ContentType: " + type.name());
                            }
                        } else {
                            tag.playVideoContentPart(map, type);
                            if (DebugLog.debugEnabled) {
                                DebugLog.logTrace(ComScoreTracker.this.logTag, "Video start event triggered. Metadata: " + map + ". ContentType: " + type.name());
                            }
                        }
                    }
                }
            }, "comScore");
        }
    }

    /**
     * Sends the ad start event on the current tag; called off the main thread.
     */
    public final void notifyAdPlay(PlaybackSource source, int duration, int position) {
        // Runs the task directly on the calling thread, unlike the start and stop events, which
        // are posted.
        new AdStartTask(this, source, duration, position).run();
    }

    public final void stop(boolean release) {
        StreamingTag tag;
        // Skips when nothing was started, so repeated stops send one stop event; clearing mediaId
        // lets the same item be started again.
        if (this.started || this.mediaId != 0) {
            this.mediaId = 0;
            this.started = false;
            tag = this.streamingTag;
            if (tag != null) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        tag.stop();
                        if (DebugLog.debugEnabled) {
                            DebugLog.logTrace(ComScoreTracker.this.logTag, "Stop event triggered");
                        }
                    }
                }, "comScore");
            }
        }

        // Release applies even when no stop event was sent, dropping the tag so the next
        // startContent builds a new one.
        if (release) {
            this.trackedMediaId = 0;
            this.streamingTag = null;
        }
    }
}

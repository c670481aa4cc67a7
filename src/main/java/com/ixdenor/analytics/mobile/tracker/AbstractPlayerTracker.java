/*
 * Polls a video player and turns its playhead, duration, play status and volume into start,
 * resume, pause, quartile and volume-change events. It also fixes each outgoing event's playhead
 * and its complete-or-stopped type before the base class builds the JSON. startTracking schedules
 * a PlayheadCheckTask, which calls updatePlayback every 200 ms until a check says to stop. The
 * fields duration, lastPlayhead, lastVolume and state are shared by the polling loop and
 * buildEventJson. Subclasses supply the three player readings.
 */
package com.ixdenor.analytics.mobile.tracker;

import org.json.JSONObject;

abstract class AbstractPlayerTracker<PlayerOrIMAAd> extends BaseVideoTracker<PlayerOrIMAAd> {
    public AbstractPlayerTracker(String uid, PlaybackListener listener, DebugSettings debugSettings) {
        super(uid, listener, debugSettings);
    }

    protected abstract Integer getPlayhead();

    protected abstract boolean isPlaying();

    protected abstract Integer getDuration();

    @Override
    protected JSONObject buildEventJson(MoatAdEvent event) {
        // An event that carries its own playhead keeps it; otherwise the player is read now,
        // falling back to the last polled playhead if that read throws.
        if (!event.adPlayhead.equals(MoatAdEvent.TIME_UNAVAILABLE)) {
            event.adPlayhead = event.adPlayhead;
        } else {
            Integer playhead;
            try {
                playhead = getPlayhead();
            } catch (Exception e) {
                playhead = lastPlayhead;
            }
            event.adPlayhead = playhead;
        }
        // A negative playhead is replaced by lastPlayhead, which is still Integer.MIN_VALUE if no
        // poll has stored one yet.
        if (event.adPlayhead < 0) {
            event.adPlayhead = lastPlayhead;
        }
        // A complete event stands only when both playhead and duration are known and
        // isPlayheadAtEnd accepts them; otherwise it is sent as a stopped event and state becomes
        // STOPPED.
        if (event.eventType == MoatAdEventType.AD_EVT_COMPLETE) {
            if (event.adPlayhead != Integer.MIN_VALUE && duration != Integer.MIN_VALUE
                    && isPlayheadAtEnd(event.adPlayhead, duration)) {
                state = PlayerState.COMPLETED;
            } else {
                state = PlayerState.STOPPED;
                event.eventType = MoatAdEventType.AD_EVT_STOPPED;
            }
        }
        return super.buildEventJson(event);
    }


    @Override
    protected void startTracking() {
        super.startTracking();
        // The first check runs 200 ms after tracking starts; the task then reposts itself while
        // updatePlayback returns true.
        handler.postDelayed(new PlayheadCheckTask(this), 200);
    }

    /**
     * Reads the player once and dispatches at most one event. It returns false when the target is
     * gone, tracking is stopped, a negative playhead follows a non-negative one, or a sixth
     * consecutive read throws.
     */
    protected boolean updatePlayback() {
        if (targetRef.get() == null) {
            return false;
        }
        if (isStopped()) {
            return false;
        }
        boolean keepChecking = true;
        try {
            // Get current playhead
            int playhead = getPlayhead();
            if (this.lastPlayhead >= 0 && playhead < 0) {
                // Ignore bogus playheads that sometimes happen
                return false;
            }
            // Stored before the zero check, so buildEventJson can fall back to it even before
            // playback begins.
            this.lastPlayhead = playhead;
            // If the video hasn't started playing yet don't send an event.
            if (playhead == 0) {
                return true;
            }

            // Get current duration
            final int duration = getDuration();
            final boolean playing = isPlaying();
            // With duration 20000, quarterDuration is 5000, and playhead 12000 gives floor(2.4) -
            // 1 = 1, the second quartile event. Playheads under one quarter give -1 and sit
            // outside the 0..2 range, so they send nothing.
            final double quarterDuration = duration / 4.0;
            final double volume = getVolume();

            if (playhead > this.maxPlayhead) {
                this.maxPlayhead = playhead;
            }

            // Duration is captured from the first poll with a non-zero playhead and then kept for
            // the completion check in buildEventJson.
            if (this.duration == Integer.MIN_VALUE) {
                this.duration = duration;
            }

            MoatAdEventType eventType = null;
            if (playing) {
                // From UNINITIALIZED the first playing poll sends START, and from PAUSED it sends
                // PLAYING; quartiles are checked only in any other state.
                if (state == PlayerState.UNINITIALIZED) {
                    eventType = MoatAdEventType.AD_EVT_START;
                    state = PlayerState.PLAYING;
                } else if (state == PlayerState.PAUSED) {
                    eventType = MoatAdEventType.AD_EVT_PLAYING;
                    state = PlayerState.PLAYING;
                } else {
                    int quartile = (int) Math.floor(playhead / quarterDuration) - 1;
                    if (quartile >= 0 && quartile < 3) {
                        eventType = quartileEvents[quartile];
                        // Each quartile event is sent at most once per tracker.
                        if (sentQuartileEvents.containsKey(eventType)) {
                            // Already sent this event
                            eventType = null;
                        } else {
                            // Haven't sent this quartile event yet
                            sentQuartileEvents.put(eventType, 1);
                        }
                    }
                }
            } else {
                // Check state to see if we just paused
                if (state != PlayerState.PAUSED) {
                    eventType = MoatAdEventType.AD_EVT_PAUSED;
                    state = PlayerState.PAUSED;
                }
            }

            boolean sendEvent = eventType != null;

            // If no event triggered, check for a volume change
            if (!sendEvent) {
                // Checked only when no other event was chosen, and only after a first volume
                // exists (lastVolume starts as NaN). For example, 0.50 to 0.56 differs by 0.06 and
                // is reported; 0.50 to 0.54 is not.
                if (!Double.isNaN(lastVolume) && Math.abs(lastVolume - volume) > 0.05) {
                    eventType = MoatAdEventType.AD_EVT_VOLUME_CHANGE;
                    sendEvent = true;
                }
            }

            if (sendEvent) {
                dispatchEvent(new MoatAdEvent(eventType, playhead, volume));
            }
            // Update state of last volume
            lastVolume = volume;
            // A successful poll resets the count, so only consecutive failures end polling.
            failCount = 0;
        } catch (Exception ex) {
            // If we fail to get info, we might be shutting down
            // but increment a failure count just to be sure
            keepChecking = failCount++ < 5;
        }
        return keepChecking;
    }

    protected int maxPlayhead = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means not yet known, which makes buildEventJson turn a complete event into
     * a stopped one.
     */
    protected int duration = Integer.MIN_VALUE;
    protected int lastPlayhead = Integer.MIN_VALUE;
    protected double lastVolume = Double.NaN;
    private int failCount = 0;
    /**
     * Changed here by polling and by buildEventJson for complete events.
     */
    protected PlayerState state = PlayerState.UNINITIALIZED;
}

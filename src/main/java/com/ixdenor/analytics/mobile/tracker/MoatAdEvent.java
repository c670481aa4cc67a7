package com.ixdenor.analytics.mobile.tracker;

/**
 * One ad playback event: its type, the playhead and the volume when it happened.
 */
public class MoatAdEvent {
    /** Playhead value meaning "not known"; the tracker fills it in or leaves it out. */
    public static final Integer TIME_UNAVAILABLE = Integer.MIN_VALUE;
    /** Volume value meaning "not known"; the tracker reads the device volume instead. */
    public static final Double VOLUME_UNAVAILABLE = Double.NaN;

    public MoatAdEventType eventType;
    public Integer adPlayhead;
    public Double adVolume;
    public final long timeStamp;

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead, Double adVolume) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
        this.adVolume = adVolume;
        this.timeStamp = System.currentTimeMillis();
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this(eventType, adPlayhead, VOLUME_UNAVAILABLE);
    }
}

/*
 * Named log sources whose toString gives a label: the constant's name by default, or a given one,
 * so FACEBOOK prints "Facebook".
 */
package com.sellalia.common.util;

public enum TrackingSource implements DebugLog.TaggedSource {
    ADS, FACEBOOK("Facebook"), FACEBOOK_AUTHORIZE("FacebookAuthorize"), ADAPTER, ANALYTICS;

    private final String label;

    TrackingSource() {
        this.label = this.name();
    }

    TrackingSource(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}

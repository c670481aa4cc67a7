package com.ixdenor.analytics.mobile.tracker;

/**
 * Whether the tracker logs what it does.
 */
public class DebugSettings {
    private final boolean debugEnabled;

    public DebugSettings(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}

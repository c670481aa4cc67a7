package com.valsalor.dvsdk.entities;

/**
 * Measurement mode given by the bootstrap data.
 */
public enum ModeDefinition {
    PublisherMode,
    AdvertiserMode
}

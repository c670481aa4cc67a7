package com.valsalor.dvsdk.utils;

/**
 * State of an ad flow. Kept by ordinal in DVSDKServiceImpl, so the order must stay.
 */
public enum FlowStateDefinition
{
    adStoppedDef,
    adLoadedDef,
    adStartedDef,
    adPausedDef;

    public static FlowStateDefinition fromInteger(Integer value)
    {
        return values()[value];
    }
}

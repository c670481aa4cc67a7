package com.ixdenor.analytics.mobile.tracker;

import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;
import com.ixdenor.analytics.mobile.dfy.base.functional.OptionalValue;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Describes VideoAdTracker for TrackerProxyFactory. It names the target interface and, once at
 * class load, looks up setDebug, trackVideoAd and dispatchEvent by reflection into static
 * OptionalValue fields.
 */
class VideoAdTrackerInfo implements ProxyInterfaceInfo<VideoAdTracker> {
    @Override
    public Class<VideoAdTracker> getTargetClass() {
        return VideoAdTracker.class;
    }

    /**
     * Shared by all instances; an empty value means the lookup failed.
     */
    private static final OptionalValue<Method> setDebugMethod;
    private static final OptionalValue<Method> trackVideoAdMethod;
    private static final OptionalValue<Method> dispatchEventMethod;

    static {
        // All three start empty and are set together only after every lookup succeeds, so a
        // NoSuchMethodException leaves all three empty rather than some filled.
        OptionalValue<Method> tmpSetDebugMethod = OptionalValue.empty();
        OptionalValue<Method> tmpTrackVideoAdMethod = OptionalValue.empty();
        OptionalValue<Method> tmpDispatchEventMethod = OptionalValue.empty();

        try {
            final Method setDebug = VideoAdTracker.class.getMethod("setDebug", boolean.class);
            final Method trackVideoAd = VideoAdTracker.class.getMethod(
                    "trackVideoAd", Map.class, Ad.class, View.class);
            final Method dispatchEvent = VideoAdTracker.class.getMethod("dispatchEvent", MoatAdEvent.class);
            tmpSetDebugMethod = OptionalValue.of(setDebug);
            tmpTrackVideoAdMethod = OptionalValue.of(trackVideoAd);
            tmpDispatchEventMethod = OptionalValue.of(dispatchEvent);
        } catch (NoSuchMethodException exception) {
            ExceptionHandler.report(exception);
        }

        // The finals are assigned once from the temporaries, because a static final cannot be
        // assigned both inside the try and after a catch.
        setDebugMethod = tmpSetDebugMethod;
        trackVideoAdMethod = tmpTrackVideoAdMethod;
        dispatchEventMethod = tmpDispatchEventMethod;
    }
}

package com.valsalor.dvsdk.managers;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Manager to determine viewability
 */
public interface ViewabilityManager {

    /**
     * Main method to determine viewability of the ad
     * @param view - target view
     * @param viewabilityManagerCallback - viewability callback
     */
    void startViewabilityCheck(final WeakReference<View> view,
                               final ViewabilityManagerCallback viewabilityManagerCallback);
}

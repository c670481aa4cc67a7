package com.valsalor.dvsdk.managers;

import android.view.View;

/**
 * Result of one viewability check: the visible fraction (0 to 1) of the view.
 */
public interface ViewabilityManagerCallback {

    void viewabilityCheckFinished(View view, float viewableAmount);
}

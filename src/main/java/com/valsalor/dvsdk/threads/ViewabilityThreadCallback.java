package com.valsalor.dvsdk.threads;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Told after each viewability check of the inspected view.
 */
public interface ViewabilityThreadCallback {

    void viewabilityCheckFinished(WeakReference<View> inspectedView);
}

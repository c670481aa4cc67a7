/*
 * Measures how much of an ad view is visible and hands the percentage to a callback, with 0 for a
 * hidden view.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Viewability calculation manager
 */
public class ViewabilityManagerImpl implements ViewabilityManager {
    private final ViewUtils viewUtils;

    public ViewabilityManagerImpl(final ViewUtils viewUtils){
            this.viewUtils = viewUtils;
    }

    @Override
    public void startViewabilityCheck(final WeakReference<View> view,
                                      final ViewabilityManagerCallback callback) {
        final View adView = view != null ? view.get() : null;
        // A null reference or a view already collected returns without calling the callback, so
        // the caller gets no result at all.
        if(adView != null) {
            if (viewUtils.isHidden(adView))
            {
                callback.viewabilityCheckFinished(adView, 0.0f);
            }
            else
            {
                callback.viewabilityCheckFinished(adView, viewUtils.getViewabilityPercentage(adView));
            }
        }
    }
}

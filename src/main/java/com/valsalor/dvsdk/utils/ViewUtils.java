package com.valsalor.dvsdk.utils;

import android.view.View;

/**
 * View geometry used by the viewability checks.
 */
public interface ViewUtils
{

    boolean isHidden(View view);

    /**
     * @return the visible share of the view's area, from 0 to 1.
     */
    float getViewabilityPercentage(View view);
}

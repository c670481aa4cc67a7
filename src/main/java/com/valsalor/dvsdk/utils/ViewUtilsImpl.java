package com.valsalor.dvsdk.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * Implementation of {@link ViewUtils} on the view's on-screen rectangle.
 */
public class ViewUtilsImpl implements ViewUtils
{

    /**
     * Hidden when the view or an ancestor is not visible, or it is not attached to a window.
     */
    @Override
    public boolean isHidden(View view)
    {
        return !view.isShown();
    }

    /**
     * Area of the part of the view not clipped by its ancestors or the window, divided by its
     * full area. For example a 100x100 view with 50 rows scrolled off screen gives 0.5.
     */
    @Override
    public float getViewabilityPercentage(View view)
    {
        float area = (float) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area <= 0 || !view.getGlobalVisibleRect(visible))
        {
            return 0f;
        }
        return Math.min(1f, ((float) visible.width() * visible.height()) / area);
    }
}

/*
 * Any touch on the layer under the ad asks the overlay to hide it and is then passed on, so the
 * content still gets the touch.
 */
package com.sellalia.common.catalog.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

final class ContentTouchListener implements android.view.View.OnTouchListener
{
    final AdOverlay overlay;

    ContentTouchListener(AdOverlay overlay)
    {
        this.overlay = overlay;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        overlay.hideAd();
        // let the touch through
        return false;
    }
}

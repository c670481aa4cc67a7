package com.sellalia.common.catalog.activity;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.ViewTreeObserver;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.util.Preferences;

/** Measures the ad once laid out and either shows it or removes it. */
final class AdLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final AdOverlay overlay;
    final AdFrame frame;

    AdLayoutListener(AdOverlay overlay, AdFrame frame)
    {
        this.overlay = overlay;
        this.frame = frame;
    }

    @Override
    public void onGlobalLayout()
    {
        // to prevent this from getting called repeatedly
        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // A height of 0 means the ad did not render, so it is removed and reported closed.
        overlay.adHeight = frame.getHeight();
        if (overlay.adHeight > 0)
        {
            // Blocks hideAd until AdShownRunnable clears this one second later.
            overlay.adShowing = true;

            // keep the activity in portrait mode while the ad is shown
            overlay.savedOrientation = overlay.mainActivity.getRequestedOrientation();
            overlay.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // make space for the HPTO by pushing the content down
            overlay.slidingMenu.getContent().setPadding(0, overlay.adHeight, 0, -(overlay.adHeight));

            // Save time when HPTO showed
            long time = System.currentTimeMillis();
            // Wall-clock time is stored, unlike the uptime used for slide timing.
            Preferences.setLastHptoTime(overlay.mainActivity, time);

            // onTouch listener so we can detect if the content underneath has been touched
            overlay.adContainer.findViewById(R.id.content_overlay)
                    .setOnTouchListener(new ContentTouchListener(overlay));

            // Ends the hide lock and restores orientation after one second.
            new Handler().postDelayed(new AdShownRunnable(overlay), 1000L);
        }
        else
        {
            overlay.slidingMenu.removeView(overlay.adContainer);
            overlay.adContainer = null;
            overlay.slidingMenu = null;
            overlay.mainActivity = null;
            overlay.dispatchClosed();
        }
    }
}

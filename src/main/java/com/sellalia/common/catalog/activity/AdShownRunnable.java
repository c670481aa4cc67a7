/*
 * Runs one second after the ad is first laid out, ending its protected display period, offering
 * the dismiss button for tall ads and undoing the portrait lock.
 */
package com.sellalia.common.catalog.activity;

import android.view.View;
import android.widget.Button;

import com.sellalia.common.catalog.R;

final class AdShownRunnable implements Runnable
{
    final AdOverlay overlay;

    AdShownRunnable(AdOverlay overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public void run()
    {
        // Lets hideAd act from now on.
        overlay.adShowing = false;

        // show the dismiss button when the ad covers more than half of its container
        if (overlay.adHeight > (overlay.adContainer.getHeight() / 2))
        {
            Button closeButton = (Button) overlay.adContainer.findViewById(R.id.dismiss_ad);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(overlay);
        }

        // Restores the orientation saved by AdLayoutListener.
        overlay.mainActivity.setRequestedOrientation(overlay.savedOrientation);
    }
}

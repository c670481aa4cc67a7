/*
 * Infinite pager that forwards page changes to the base pager's interstitial handling until the
 * catalog prefs flag for today's channel interstitial is set. The shown callback sets that flag,
 * which closes the gate for later page changes.
 */
package com.sellalia.common.catalog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.network.ads.InterstitialAd;
import com.sellalia.common.view.InfiniteViewPager;

public class ChannelPager extends InfiniteViewPager implements InterstitialAd.InterstitialListener {

    /**
     * Kept so the callbacks can read and write the prefs flag.
     */
    private Context context;

    public ChannelPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChannelPager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public <T extends Activity & LifecycleHost> void enableInterstitial(T activity) {
        super.enableInterstitial(activity, this);
    }

    @Override
    public void onPageChanged(int pos) {
        // Once the flag is set, page changes no longer reach the base pager, so no further
        // interstitial is triggered from here.
        if (!isInEditMode() && !CatalogPrefs.isShowedChannelInterstitialToday(context)) {
            super.onPageChanged(pos);
        }
    }

    @Override
    public void onInterstitialShown(InterstitialAd interstitialAd) {
        CatalogPrefs.setShowedChannelInterstitialToday(context, true);
    }

    @Override
    public void onInterstitialDismissed(InterstitialAd interstitialAd) {

    }

}

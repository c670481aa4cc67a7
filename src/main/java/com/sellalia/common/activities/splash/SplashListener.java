package com.sellalia.common.activities.splash;

import android.view.View;

import com.sellalia.common.activities.actionbar.ActionBarActivity2;

/**
 * Callbacks a SplashController drives on the activity that hosts it.
 */
public interface SplashListener extends ActionBarActivity2 {
    /**
     * Hosts start the splash from this callback.
     */
    public void onSplashReady();
    public void onSplashContentViewSet(View contentView);
    public void onSplashFinished();
    public void onSplashVisibilityChanged(boolean visible);
    public void onSplashStart();
    public void onSplashStop();
}

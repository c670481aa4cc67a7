package com.sellalia.smosh.activity;

import android.content.res.Configuration;
import android.view.View;

import com.smosh.android.R;

public final class SplashLayoutListener implements com.sellalia.common.catalog.activity.MainActivity.SplashViewListener {

    @Override
    public final void onSplashViewSet(View splashView, Configuration config) {
        onSplashConfigurationChanged(splashView, config);
    }

    @Override
    public final void onSplashConfigurationChanged(View splashView, Configuration config) {
        // The logo spacer is hidden in landscape and shown otherwise. onSplashViewSet applies the
        // same rule once, at creation.
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int result = landscape ? View.GONE : View.VISIBLE;

        splashView.findViewById(R.id.splash_logo_spacer).setVisibility(result);
    }
}

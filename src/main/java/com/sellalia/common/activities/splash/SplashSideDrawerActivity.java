package com.sellalia.common.activities.splash;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sellalia.common.activities.sidedrawer.SideDrawerActivity;
import com.sellalia.common.network.ads.AdViewFactory;

@SuppressWarnings({"ConstantConditions", "SameParameterValue"})
public abstract class SplashSideDrawerActivity extends SideDrawerActivity implements SplashListener {

    public SplashController<SplashSideDrawerActivity> splashHelper;

    // Runs when the splash finishes, through onSplashFinished.
    public abstract void onSplashComplete();

    public SplashSideDrawerActivity(boolean haveNav, int drawerLayoutId, int layoutId, boolean autoFinish) {
        super(haveNav, drawerLayoutId);
        splashHelper = new SplashController<>(this, layoutId, autoFinish);
    }

    public SplashSideDrawerActivity(boolean haveNav, int drawerLayoutId, int adContainerId, AdViewFactory.AdType2 adTypeOverride,
                                    int layoutId, boolean autoFinish) {
        super(haveNav, drawerLayoutId, adContainerId, adTypeOverride);
        splashHelper = new SplashController<>(this, layoutId, autoFinish);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashHelper.onActivityCreate(savedInstanceState);
    }

    @Override
    public void onSplashContentViewSet(View contentView) { }

    @Override
    public final void onSplashReady() {
        splashHelper.startSplash();
    }

    @Override
    protected final void setupActionBar() { }

    @Override
    public final void onSplashFinished() {
        onSplashComplete();
    }

    @Override
    public void onSplashVisibilityChanged(boolean visible) {
        // Closes the drawer and blocks swiping while the splash shows; re-enables it when hidden.
        delegate.setDrawerEnabled(!visible);
    }

    @Override
    public final void setKeepOpen(boolean keepOpen) {
        super.setKeepOpen(splashHelper.shouldKeepOpen(keepOpen));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Skipped while the controller inflates content, so the drawer content view is not
        // replaced.
        if (!splashHelper.inflatingContent)
            super.setContentView(layoutResID);
    }

    @Override
    public final void onStart() {
        super.onStart();
        splashHelper.onActivityStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        splashHelper.onActivityResume();
    }

    @Override
    public void onPause() {
        // The controller is told before super, here and in onStop.
        splashHelper.onActivityPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        splashHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        splashHelper.refreshPrestitial();
    }

    @Override
    public void onBackPressed() {
        // During the splash, back goes home; otherwise normal back handling.
        if (SplashController.isSplashActive())
            splashHelper.goHome();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed while the splash is active.
        if (keyCode == KeyEvent.KEYCODE_MENU && SplashController.isSplashActive())
            return true;
        return super.onKeyDown(keyCode, event);
    }
}

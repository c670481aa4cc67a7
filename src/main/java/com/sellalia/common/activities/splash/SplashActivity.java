package com.sellalia.common.activities.splash;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sellalia.common.activities.actionbar.ActionBarActivity;

@SuppressWarnings("ConstantConditions")
public abstract class SplashActivity extends ActionBarActivity implements SplashListener {

    private SplashController<SplashActivity> splashHelper;

    public SplashActivity() {
        super(true);
        // Layout id 0 and no auto-finish.
        splashHelper = new SplashController<>(this, 0, false);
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
    public final void onSplashVisibilityChanged(boolean visible) { }

    @Override
    public final void setKeepOpen(boolean keepOpen) {
        // The controller may override the requested keep-open flag.
        super.setKeepOpen(splashHelper.shouldKeepOpen(keepOpen));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignored while the controller inflates its own content, so the splash layout is not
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
    public void onWindowFocusChanged(boolean hasFocus) {
        // Taken before the update; pause time is added only when focus goes from neither flag set
        // to at least one.
        boolean visible = splashHelper.visible || splashHelper.windowFocused;
        splashHelper.visible = hasFocus;
        if ((hasFocus || splashHelper.windowFocused) && !visible)
            SplashController.accumulatePauseTime();
        super.onWindowFocusChanged(hasFocus);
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
        // Ignored while finishing; during the splash, back goes home instead of leaving.
        if (!isFinishing()) {
            if (SplashController.isSplashActive())
                splashHelper.goHome();
            else
                super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed while the splash is active.
        if (keyCode == KeyEvent.KEYCODE_MENU && SplashController.isSplashActive())
            return true;
        return super.onKeyDown(keyCode, event);
    }
}

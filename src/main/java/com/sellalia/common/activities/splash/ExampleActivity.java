package com.sellalia.common.activities.splash;

/**
 * Minimal SplashActivity subclass; all splash callbacks are empty.
 */
public class ExampleActivity extends SplashActivity {

    @Override
    public final void onSplashStart() { }

    @Override
    public final void onSplashStop() { }

    @Override
    public final void onSplashFinished() { }

    @Override
    public void onPause() {
        super.onPause();
        // The body runs only after the splash is over; it does nothing now.
        if (!SplashController.isSplashActive()) {
            // Intentionally empty.
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!SplashController.isSplashActive()) {
            // Intentionally empty.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!SplashController.isSplashActive()) {
            // Intentionally empty.
        }
    }
}

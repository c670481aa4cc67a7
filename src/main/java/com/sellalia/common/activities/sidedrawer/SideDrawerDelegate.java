package com.sellalia.common.activities.sidedrawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.R;
import com.sellalia.common.activities.actionbar.ActionBarConfig;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.AppUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityHelper;

/**
 * Side drawer functionality, used by activities through composition rather than inheritance.
 */
public final class SideDrawerDelegate<T extends AppCompatActivity & SideDrawerHost> {
    protected T hostingActivity;

    /**
     * Touch mode to restore when the drawer is re-enabled; margin by default.
     */
    int touchMode = SlidingMenu.TOUCHMODE_MARGIN;
    boolean drawerEnabled = true;

    public SlidingActivityHelper slidingHelper;
    /**
     * Zero means no custom icon, and icon updates are skipped.
     */
    private int homeIconRes;
    private int openIconRes;

    private int layoutRes;

    public SideDrawerDelegate(T hostingActivity, int layoutRes) {
        this.hostingActivity = hostingActivity;
        this.layoutRes = layoutRes;
    }

    /**
     * Creates slidingHelper; every other method except the constructor needs this to have run
     * first.
     */
    public final void onCreate(Bundle savedInstanceState) {
        Configuration config = hostingActivity.getResources().getConfiguration();
        boolean isTablet = AppUtils.getDeviceType(config) == AppUtils.DeviceType.TABLET;

        slidingHelper = new SlidingActivityHelper(hostingActivity);
        slidingHelper.onCreate(savedInstanceState);

        // Inflated with a null root, so its layout params come from setBehindContentView (match
        // parent both ways).
        setBehindContentView(hostingActivity.getLayoutInflater().inflate(layoutRes, null));

        SlidingMenu sd = slidingHelper.getSlidingMenu();

        sd.setShadowWidthRes(R.dimen.sidedrawer_shadow_width);
        sd.setShadowDrawable(R.drawable.sidedrawer_shadow);
        sd.setBehindOffsetRes(R.dimen.sidedrawer_width_offset);
        // On tablets the action bar stays fixed instead of sliding with the content.
        slidingHelper.setSlidingActionBarEnabled(!isTablet);
        // Scale 0 keeps the drawer still while the content slides over it.
        sd.setBehindScrollScale(0f);
        sd.setFadeEnabled(false);
        sd.setOnOpenListener(hostingActivity);
        sd.setOnCloseListener(hostingActivity);
    }

    public final void onPostCreate(Bundle savedInstanceState) {
        slidingHelper.onPostCreate(savedInstanceState);
        ActionBar actionBar = hostingActivity.getSupportActionBar();
        if (homeIconRes != 0) {
            actionBar.setIcon(drawerEnabled ? homeIconRes : ActionBarConfig.FALLBACK_ICON);
            // Home stays enabled when the drawer can open, or when the activity has no navigation.
            actionBar.setHomeButtonEnabled(drawerEnabled || !hostingActivity.hasNavigation());
        }
    }

    public final void setDrawerEnabled(boolean enabled) {
        this.drawerEnabled = enabled;
        // Closes any open drawer first, so disabling never leaves it open.
        slidingHelper.showContent();
        slidingHelper.getSlidingMenu().setTouchModeAbove(enabled ? touchMode : SlidingMenu.TOUCHMODE_NONE);
        ActionBar actionBar = hostingActivity.getSupportActionBar();
        if (homeIconRes != 0) {
            actionBar.setIcon(drawerEnabled ? homeIconRes : ActionBarConfig.FALLBACK_ICON);
            actionBar.setHomeButtonEnabled(drawerEnabled || !hostingActivity.hasNavigation());
        } else if (hostingActivity.hasNavigation()) {
            actionBar.setHomeButtonEnabled(drawerEnabled);
        }
    }

    /**
     * Returns true for the home item unless the host blocks home; false lets the activity handle
     * the item.
     */
    public final boolean handleHomeItem(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            // With the drawer disabled or no navigation, home only closes the drawer; the close
            // event is logged even if it was already closed.
            if (!drawerEnabled || !hostingActivity.hasNavigation()) {
                if (hostingActivity.isHomeBlocked())
                    return false;
                AnalyticsTracker.trackEvent("Menu", "click", "Side Drawer Close");
                slidingHelper.showContent();
            } else {
                // Label is read before toggling, so it names the action about to happen.
                String label = "Side Drawer " + (isDrawerOpen() ? "Close" : "Open");
                AnalyticsTracker.trackEvent("Menu", "click", label);
                slidingHelper.toggle();
            }
            handled = true;
        }
        return handled;
    }

    public final void setContentViewFromRes(int layoutResID) {
        View v = hostingActivity.getLayoutInflater().inflate(layoutResID, null);
        setContentView(v);
    }

    public final void setContentView(View view) {
        // Goes to the host's three-argument overload, which must not route back here or the calls
        // loop.
        hostingActivity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final void setBehindContentView(View v) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slidingHelper.setBehindContentView(v, params);
    }

    public final boolean isDrawerOpen() {
        // Counts as open if either side's menu is showing.
        return slidingHelper.getSlidingMenu().isMenuShowing() || slidingHelper.getSlidingMenu().isTopMenuShowing();
    }

    public final void restoreHomeIcon() {
        ActionBar actionBar = hostingActivity.getSupportActionBar();
        if (homeIconRes != 0)
            actionBar.setIcon(drawerEnabled ? homeIconRes : ActionBarConfig.FALLBACK_ICON);
    }

    public final void showOpenIcon() {
        ActionBar actionBar = hostingActivity.getSupportActionBar();
        if (openIconRes != 0)
            actionBar.setIcon(openIconRes);
    }
}

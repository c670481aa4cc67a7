package com.sellalia.common.activities.sidedrawer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.actionbar.ActionBarActivity;
import com.sellalia.common.network.ads.AdViewFactory;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Activity with a side drawer. Drawer work is forwarded to a SideDrawerDelegate, and the activity
 * is its own drawer open/close listener.
 */
public class SideDrawerActivity extends ActionBarActivity implements SideDrawerHost {

    public SideDrawerDelegate<SideDrawerActivity> delegate;

    public SideDrawerActivity(boolean haveNav, int drawerLayoutId) {
        super(haveNav);
        // The delegate's slidingHelper stays null until onCreate runs, so getSlidingMenu,
        // setTouchMode and the findViewById fallback need onCreate first.
        delegate = new SideDrawerDelegate<>(this, drawerLayoutId);
    }

    public SideDrawerActivity(boolean haveNav, int drawerLayoutId, int adContainerId, AdViewFactory.AdType2 adTypeOverride) {
        super(haveNav, adContainerId, adTypeOverride);
        delegate = new SideDrawerDelegate<>(this, drawerLayoutId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    public final void setTouchMode(TouchMode touchMode) {
        switch (touchMode) {
            case DISABLED:
                delegate.touchMode = SlidingMenu.TOUCHMODE_NONE;
                break;
            case MARGIN:
                delegate.touchMode = SlidingMenu.TOUCHMODE_MARGIN;
                break;
            case FULLSCREEN:
                delegate.touchMode = SlidingMenu.TOUCHMODE_FULLSCREEN;
                break;
        }
        // While the drawer is disabled the mode is only stored; setDrawerEnabled(true) applies it
        // later.
        if (delegate.drawerEnabled)
            delegate.slidingHelper.getSlidingMenu().setTouchModeAbove(delegate.touchMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return delegate.handleHomeItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public View findViewById(int id) {
        // Views in the drawer are not in the activity's own hierarchy, so look them up through the
        // sliding helper.
        View v = super.findViewById(id);
        if (v == null)
            v = delegate.slidingHelper.findViewById(id);
        return v;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Both single-argument overloads end in the three-argument setContentView, which registers
        // the view with the sliding helper.
        delegate.setContentViewFromRes(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        delegate.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Attach the view first, then register it as the content that slides over the drawer.
        super.setContentView(view, params);
        delegate.slidingHelper.registerAboveContentView(view, params);
    }

    public void setSideDrawerContentView(View v) {
        delegate.setBehindContentView(v);
    }

    public final SlidingMenu getSlidingMenu() {
        return delegate.slidingHelper.getSlidingMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The sliding helper gets the key first; the activity sees it only if the helper did not
        // consume it.
        boolean b = delegate.slidingHelper.onKeyUp(keyCode, event);
        if (b)
            return b;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClose() {
        delegate.restoreHomeIcon();
    }

    @Override
    public void onOpen() {
        delegate.showOpenIcon();
    }


}

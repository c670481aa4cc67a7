package com.sellalia.common.activities.actionbar;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.ActionBar;

import com.sellalia.common.activities.ad.AdActivity;
import com.sellalia.common.network.ads.AdViewFactory;

/**
 * Base of the app's activities with an action bar; ads and lifecycle listeners come from
 * AdActivity. The flag given to the constructor says whether the activity has navigation and
 * whether its LifecycleDispatcher tracks the session with its own SessionTracker; an activity
 * built with false registers its own tracker, if it wants one.
 */
public abstract class ActionBarActivity extends AdActivity implements ActionBarActivity2 {
	private final boolean haveNav;
	private NavigationStack navigationStack;

	public ActionBarActivity(boolean haveNav) {
		super(haveNav);
		this.haveNav = haveNav;
	}

	public ActionBarActivity(boolean haveNav, @IdRes int adContainerId, AdViewFactory.AdType2 adTypeOverride) {
		super(haveNav, adContainerId, adTypeOverride);
		this.haveNav = haveNav;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	@Override public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Splash activities step in here (setKeepOpen) to hide the bar while their splash shows.
		setKeepOpen(getActionBarState());
	}

	/**
	 * Home acts as navigation only for an activity built with navigation; the app's fallback icon
	 * is used when there is one.
	 */
	protected void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) return;
		actionBar.setDisplayHomeAsUpEnabled(haveNav);
		actionBar.setHomeButtonEnabled(haveNav);
		if (ActionBarConfig.FALLBACK_ICON != 0) actionBar.setIcon(ActionBarConfig.FALLBACK_ICON);
	}

	/**
	 * Keeps the action bar showing (true) or hidden (false).
	 */
	public void setKeepOpen(boolean keepOpen) {
		restoreActionBar(keepOpen);
	}

	/**
	 * The text shared for the current screen; the action bar title by default.
	 */
	public String getSearchTitle() {
		ActionBar actionBar = getSupportActionBar();
		CharSequence title = actionBar != null ? actionBar.getTitle() : getTitle();
		return title != null ? title.toString() : null;
	}

	public String getSearchSubtitle() {
		ActionBar actionBar = getSupportActionBar();
		CharSequence subtitle = actionBar != null ? actionBar.getSubtitle() : null;
		return subtitle != null ? subtitle.toString() : null;
	}

	// ActionBarActivity2

	@Override public boolean getActionBarState() {
		ActionBar actionBar = getSupportActionBar();
		return actionBar != null && actionBar.isShowing();
	}

	@Override public void restoreActionBar(boolean show) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) return;
		if (show) actionBar.show();
		else actionBar.hide();
	}

	@Override public NavigationStack getNavigationStack() {
		if (navigationStack == null) navigationStack = new NavigationStack(this);
		return navigationStack;
	}

	@Override public boolean hasNavigation() {
		return haveNav;
	}

	@Override public boolean isHomeBlocked() {
		return false;
	}
}

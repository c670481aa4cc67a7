package com.sellalia.common.activities.actionbar;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * The screens an activity has stacked on its first one: its fragment back stack.
 *
 * @see ActionBarActivity2#getNavigationStack()
 */
public final class NavigationStack {
	private final FragmentActivity activity;

	NavigationStack(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Pops every entry, so the activity comes back at its first screen.
	 */
	public void clearStack() {
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}

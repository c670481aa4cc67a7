package com.sellalia.common.activities.actionbar;

/**
 * What splash and side drawer helpers ask of an activity with an action bar.
 *
 * @see ActionBarActivity
 */
public interface ActionBarActivity2 {
	/**
	 * @return true while the action bar is showing
	 */
	boolean getActionBarState();

	/**
	 * Shows the action bar, or hides it for false.
	 */
	void restoreActionBar(boolean show);

	NavigationStack getNavigationStack();

	/**
	 * @return true if the activity was built with navigation (home acts as navigation)
	 */
	boolean hasNavigation();

	/**
	 * @return true if the home item is left to the activity instead of the side drawer
	 */
	boolean isHomeBlocked();
}

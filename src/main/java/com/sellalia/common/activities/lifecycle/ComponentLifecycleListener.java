package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Provides additional lifecycle callbacks.
 * Registering and deregistering listeners is the responsibility of parent component.
 */
public interface ComponentLifecycleListener extends ActivityLifecycleListener {

	/**
	 * @see android.support.v4.app.FragmentActivity#onConfigurationChanged(android.content.res.Configuration)
	 */
	void onConfigurationChanged(Activity activity, Fragment source, Configuration newConfig);


	/**
	 * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
	 */
	Object onRetainNonConfigurationInstance(Activity activity, Object custom);


	/**
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(Bundle)
	 */
	void onSaveInstanceState(Activity activity, Fragment source, Bundle outState);


	/**
	 * @see android.app.Activity#onRestoreInstanceState(Bundle)
	 */
	void onRestoreInstanceState(Activity activity, Fragment source, Bundle savedInstanceState);
}

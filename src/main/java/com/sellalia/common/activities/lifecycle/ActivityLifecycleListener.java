package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Basic lifecycle callbacks a LifecycleDispatcher sends to its listeners. The source is the
 * activity, or the fragment (with its activity) that owns the dispatcher.
 *
 * @see ComponentLifecycleListener
 */
public interface ActivityLifecycleListener {
	void onCreate(Activity activity, Fragment source, Bundle savedInstanceState);

	void onRestart(Activity activity, Fragment source);

	void onStart(Activity activity, Fragment source);

	void onResume(Activity activity, Fragment source);

	void onPause(Activity activity, Fragment source);

	void onStop(Activity activity, Fragment source);

	void onDestroy(Activity activity, Fragment source);
}

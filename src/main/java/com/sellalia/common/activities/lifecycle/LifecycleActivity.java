/*
 * AppCompat activity base that forwards each lifecycle callback to its LifecycleDispatcher, which
 * relays it to registered listeners. Create, restart, start, resume and configuration events are
 * forwarded after the superclass runs, and pause, stop and destroy before it, so listeners see
 * teardown while the activity is still in its earlier state. Below API 17 it also pushes the
 * current resource configuration to AppUtils when resources change and before content is set.
 */
package com.sellalia.common.activities.lifecycle;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.util.AppUtils;

/**
 * Send callbacks to objects implementing {@link ComponentLifecycleListener} on lifecycle
 * transitions.
 * Can be implemented separately to {@link com.sellalia.common.activities.ad.AdActivity}.
 *
 * @see com.sellalia.common.activities.ad.AdActivity
 * @see LifecycleFragment
 */
abstract public class LifecycleActivity extends AppCompatActivity implements LifecycleHost {
	/**
	 * Created in the constructor and bound to this activity, so it exists before any lifecycle
	 * callback.
	 */
	private final LifecycleDispatcher dispatcher;

	/**
	 * With trackSession, the dispatcher registers a SessionTracker as its first listener.
	 */
	public LifecycleActivity(boolean trackSession) {
		this.dispatcher = new LifecycleDispatcher(this, trackSession);
	}

	// ContextThemeWrapper


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override public Resources getResources() {
		Resources res = super.getResources();
		// From API 17 on, the resources are returned untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) return res;
		LifecycleDispatcher dispatcher = this.dispatcher;
		// The configuration is pushed only when the hash differs from the last one seen, not on
		// every call.
		if (res != null && res.hashCode() != dispatcher.lastResourcesHash) {
			dispatcher.lastResourcesHash = res.hashCode();
			AppUtils.notifyConfigurationChanged(res, res.getConfiguration());
		}
		return res;
	}

	/**
	 * Workaround for version < 17.
	 */
	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Pushes the configuration before the superclass adds the view. Only this setContentView
		// overload is intercepted here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			LifecycleDispatcher dispatcher = this.dispatcher;
			if (dispatcher.activity != null) {
				Resources res = dispatcher.activity.getResources();
				AppUtils.notifyConfigurationChanged(res, res.getConfiguration());
			}
		}
		super.setContentView(view, params);
	}

	// Lifecycle



	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.dispatcher.dispatchCreate(savedInstanceState);
	}


	@Override public void onRestart() {
		super.onRestart();
		this.dispatcher.dispatchRestart();
	}


	@Override public void onStart() {
		super.onStart();
		this.dispatcher.dispatchStart();
	}


	@Override public void onResume() {
		super.onResume();
		this.dispatcher.dispatchResume();
	}


	@Override public void onPause() {

		this.dispatcher.dispatchPause();
		super.onPause();
	}


	@Override public void onStop() {
		this.dispatcher.dispatchStop();
		super.onStop();
	}


	@Override public void onDestroy() {
		this.dispatcher.dispatchDestroy();
		super.onDestroy();
	}


	@Override public Object onRetainCustomNonConfigurationInstance() {
		Object retained = super.onRetainCustomNonConfigurationInstance();
		Object local = this.dispatcher.dispatchRetainNonConfigurationInstance();
		// A non-null value from the listeners replaces the one from the superclass.
		return local != null ? local : retained;
	}


	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.dispatcher.dispatchConfigurationChanged(newConfig);
	}


	@Override protected void onSaveInstanceState(Bundle outState) {
		// Exceptions from the superclass are discarded so that listeners still get to save their
		// state; restore below works the same way.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception ignored) {
		}
		this.dispatcher.dispatchSaveInstanceState(outState);
	}


	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception ignored) {
		}
		this.dispatcher.dispatchRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @see ComponentLifecycleListener
	 */
	@Override public final void addListener(ActivityLifecycleListener listener) {
		// Registration goes straight to the dispatcher, including its deferral while a dispatch is
		// running.
		dispatcher.addListener(listener);
	}

	/**
	 * @see #addListener(ActivityLifecycleListener)
	 */
	@Override public final boolean removeListener(ActivityLifecycleListener listener) {
		return dispatcher.removeListener(listener);
	}

	@Override public final LifecycleDispatcher getDispatcher() {
		return dispatcher;
	}

}

/*
 * Support fragment base that relays its lifecycle to its own LifecycleDispatcher, filling in the
 * owning activity on attach and clearing it on detach. Besides the dispatcher's listeners, it
 * keeps FragmentCallback objects that hear about detach and top-content changes. Destroy is sent
 * from onDestroyView, and restart plus restore are synthesised in onActivityCreated when a saved
 * state exists.
 */
package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.LinearDialogFrame;

import java.util.ArrayList;

/**
 * Implements logic required to implement support of {@link com.sellalia.common.activities.ad.AdFragment}
 * into your own {@link Fragment}.
 *
 * @see com.sellalia.common.activities.ad.AdFragment
 */
public class LifecycleFragment extends Fragment implements LifecycleHost {
	/**
	 * Built with the fragment only; activity is set in onAttach, before onCreate dispatches.
	 */
	protected final LifecycleDispatcher dispatcher = new LifecycleDispatcher(this);

	/**
	 * Nothing in this class creates it; every use checks for null.
	 */
	public ArrayList<FragmentCallback> fragmentCallbacks;

	// Lifecycle


	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		dispatcher.activity = activity;
		// Pushes the host activity's configuration to AppUtils as soon as its resources are
		// reachable.
		Resources res = activity.getResources();
		AppUtils.notifyConfigurationChanged(res, res.getConfiguration());
	}

	@Override public void onDetach() {
		// The activity reference is dropped before the callbacks run, so the dispatcher no longer
		// reaches the detached activity.
		dispatcher.activity = null;
		if (fragmentCallbacks != null) {
			for (FragmentCallback callback : fragmentCallbacks) {
				callback.onDetach();
			}
		}
		super.onDetach();
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dispatcher.dispatchCreate(savedInstanceState);
	}


	@Override public void onStart() {
		super.onStart();
		dispatcher.dispatchStart();
	}


	@Override public void onResume() {
		super.onResume();
		dispatcher.dispatchResume();
	}


	@Override public void onPause() {
		dispatcher.dispatchPause();
		super.onPause();
	}


	@Override public void onStop() {
		dispatcher.dispatchStop();
		super.onStop();
	}


	@Override public void onDestroyView() {
		// Listeners get onDestroy when the view goes rather than the fragment, so a fragment whose
		// view is recreated sends it again.
		dispatcher.dispatchDestroy();
		super.onDestroyView();
	}



	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		dispatcher.dispatchConfigurationChanged(newConfig);
	}


	@Override public void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception ignored) {}
		dispatcher.dispatchSaveInstanceState(outState);
	}


	@Override public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ignored) {}
		// Only a restored fragment sends restart and restore; a freshly created one sends neither,
		// and this class has no onRestart override.
		if (savedInstanceState != null) {
			dispatcher.dispatchRestart();
			dispatcher.dispatchRestoreInstanceState(savedInstanceState);
		}
	}


	/**
	 * Empty hook for subclasses, like setTopPadding below.
	 */
	public void setDialogFrame(LinearDialogFrame dialogFrame) {
	}


	public boolean hasTopContent() {
		return false;
	}

	/**
	 * Overridable entry point; notifyTopContent is the final part that reaches the callbacks.
	 */
	public void setTopContent(boolean topContent) {
		notifyTopContent(topContent);
	}

	public final void notifyTopContent(boolean topContent) {
		if (fragmentCallbacks != null) {
			for (FragmentCallback callback : fragmentCallbacks) {
				callback.setTopContent(topContent);
			}
		}
	}

	public void setTopPadding(int topPadding) {
	}

	@Override public final void addListener(ActivityLifecycleListener listener) {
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

	public interface FragmentCallback {
		void onDetach();

		void setTopContent(boolean topContent);
	}
}

/*
 * Fans lifecycle events from one activity or fragment out to weakly held listeners, so a listener
 * no longer referenced elsewhere drops out on its own. Each dispatch method holds the instance
 * lock and raises a lock count while iterating; additions and removals made meanwhile are queued
 * and applied by unlock. Only ComponentLifecycleListener instances get configuration, retain, save
 * and restore events. Start and stop also connect and disconnect the shared location client,
 * counted across all dispatchers by a static counter.
 */
package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.sellalia.common.analytics.SessionTracker;
import com.sellalia.common.network.config.LocationTracker;
import com.sellalia.common.util.AppUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * @see LifecycleHost
 */
public final class LifecycleDispatcher {
	/**
	 * The activity constructor sets activity. The fragment constructor sets fragment and leaves
	 * activity to be filled in by the fragment on attach.
	 */
	public Activity activity;
	public Fragment fragment;
	/**
	 * Created only when session tracking is requested. It is held strongly here, so its weak
	 * listener entry is not cleared while this dispatcher lives.
	 */
	private SessionTracker sessionTracker;

	/**
	 * Null until the first listener is added, and again once removeListener empties it; every
	 * dispatch checks for null.
	 */
	public ArrayList<WeakReference<ActivityLifecycleListener>> listeners;
	/**
	 * Listeners removed during a dispatch; the final unlock drops them.
	 */
	private ArrayList<ActivityLifecycleListener> removedListeners;
	/**
	 * Listeners added during a dispatch; the final unlock appends them, so they miss the event in
	 * progress.
	 */
	private ArrayList<WeakReference<ActivityLifecycleListener>> pendingListeners;

	/**
	 * Hash of the last Resources seen by LifecycleActivity.getResources, so the configuration is
	 * pushed only when it changes.
	 */
	int lastResourcesHash;

	/**
	 * Depth of nested dispatches. A value above zero means the list is being iterated and must not
	 * change.
	 */
	private int lockCount;

	/** Number of components, across all dispatchers, that are started and use the location client. */
	private static int startedCount;

	public LifecycleDispatcher(Activity activity, boolean trackSession) {
		this.activity = activity;
		if (trackSession) {
			sessionTracker = new SessionTracker();
			addListener(sessionTracker);
		}
	}

	public LifecycleDispatcher(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The methods are synchronized and the monitor is reentrant, so a listener calling back on the
	 * same thread can nest dispatches. Each lock needs a matching unlock.
	 */
	public final synchronized void lock() {
		lockCount++;
	}

	public final synchronized void unlock() {
		lockCount--;
		// Only the outermost unlock applies changes. For example, an inner dispatch finishing
		// inside an outer one leaves the count at 1 and returns here.
		if (lockCount > 0) return;
		ArrayList<WeakReference<ActivityLifecycleListener>> toRemove = null;
		ActivityLifecycleListener listener;
		for (WeakReference<ActivityLifecycleListener> ref : listeners) {
			listener = ref.get();
			// Prunes entries whose listener was collected and entries removed during dispatch;
			// contains matches removed listeners by equals.
			if (listener == null || (removedListeners != null && removedListeners.contains(listener))) {
				if (toRemove == null) {
					toRemove = new ArrayList<WeakReference<ActivityLifecycleListener>>();
				}
				toRemove.add(ref);
			}
		}
		if (toRemove != null) listeners.removeAll(toRemove);
		removedListeners = null;
		if (pendingListeners != null) {
			listeners.addAll(pendingListeners);
			pendingListeners = null;
		}
	}

	public final synchronized void dispatchCreate(Bundle savedInstanceState) {
		if (activity != null) {
			Resources res = activity.getResources();
			AppUtils.notifyConfigurationChanged(res, res.getConfiguration());
			// Crashlytics is set up once per process, by whichever owner is created first.
			if (!Fabric.isInitialized()) {
				Fabric.with(activity, new Crashlytics());
			}
		}
		if (listeners != null) {
			// The loop walks the live list, so lock defers any add or remove a listener makes
			// until unlock.
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onCreate(activity, fragment, savedInstanceState);
				}
			}
			unlock();
		}
	}

	public final synchronized void dispatchRestart() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onRestart(activity, fragment);
				}
			}
			unlock();
		}
	}

	public final synchronized void dispatchStart() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onStart(activity, fragment);
				}
			}
			unlock();
		}
		// Location tracking
		LocationTracker tracker = LocationTracker.getInstance();
		if (tracker.client == null) {
			// The client is built once, from the application context of the first started
			// component's activity, and then reused. Each start connects it, and the stop of the
			// last started component disconnects it.
			tracker.client = new GoogleApiClient.Builder(activity.getApplicationContext())
					.addConnectionCallbacks(tracker)
					.addOnConnectionFailedListener(tracker)
					.addApi(LocationServices.API)
					.build();
		}
		// startedCount is shared by all dispatchers, whose own synchronized methods lock only
		// their instance, so the counter takes the class lock.
		synchronized (LifecycleDispatcher.class) {
			startedCount++;
		}
		// connect runs on every start; the counter, not the client, decides when to disconnect.
		tracker.client.connect();
	}

	public final synchronized void dispatchResume() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onResume(activity, fragment);
				}
			}
			unlock();
		}
	}

	public final synchronized void dispatchPause() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onPause(activity, fragment);
				}
			}
			unlock();
		}
	}

	public final synchronized void dispatchStop() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onStop(activity, fragment);
				}
			}
			unlock();
		}
		// Location tracking
		LocationTracker tracker = LocationTracker.getInstance();
		boolean lastStopped;
		synchronized (LifecycleDispatcher.class) {
			// The count never drops below zero. For example, two started components give 2: the
			// first stop leaves 1 and keeps the client connected, and the second reaches 0 and
			// disconnects.
			if (startedCount > 0) startedCount--;
			lastStopped = startedCount == 0;
		}
		if (lastStopped) tracker.client.disconnect();
	}

	public final synchronized void dispatchDestroy() {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null) {
					listener.onDestroy(activity, fragment);
				}
			}
			unlock();
		}
	}

	/**
	 * Results chain through listeners in list order: each one gets the previous value and may
	 * replace it, and the last value is returned. For example, if A returns x and B receives x and
	 * returns y, then y is returned.
	 */
	public final synchronized Object dispatchRetainNonConfigurationInstance() {
		Object localRetained = null;
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null && listener instanceof ComponentLifecycleListener) {
					localRetained = ((ComponentLifecycleListener)listener).onRetainNonConfigurationInstance(activity, localRetained);
				}
			}
			unlock();
		}
		return localRetained;
	}

	public final synchronized void dispatchConfigurationChanged(Configuration newConfig) {
		// Fragment.getResources throws IllegalStateException when the fragment is not attached;
		// the exception is swallowed so listeners are still notified. With no owner, res stays
		// null and is passed on as null.
		try {
			Resources res = null;
			if (activity != null) {
				res = activity.getResources();
			} else if (fragment != null && fragment.getActivity() != null) {
				res = fragment.getResources();
			}
			AppUtils.notifyConfigurationChanged(res, newConfig);
		} catch (IllegalStateException ignored) {
		}
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null && listener instanceof ComponentLifecycleListener) {
					((ComponentLifecycleListener)listener).onConfigurationChanged(activity, fragment,
							newConfig);
				}
			}
			unlock();
		}
	}

	/**
	 * The owner's layout went back to its normal form (a gallery leaving its compact layout):
	 * listeners re-apply the current configuration.
	 */
	public final void onLayoutRestored() {
		dispatchCurrentConfiguration();
	}

	/**
	 * The owner's panel was expanded, so its visible area changed: listeners re-apply the current
	 * configuration.
	 */
	public final void onPanelExpanded() {
		dispatchCurrentConfiguration();
	}

	/**
	 * Not synchronized itself; dispatchConfigurationChanged takes the lock. Nothing is sent when
	 * no resources can be reached.
	 */
	private void dispatchCurrentConfiguration() {
		Resources res = null;
		if (activity != null) {
			res = activity.getResources();
		} else if (fragment != null && fragment.getActivity() != null) {
			res = fragment.getResources();
		}
		if (res != null) dispatchConfigurationChanged(res.getConfiguration());
	}

	protected final synchronized void dispatchSaveInstanceState(Bundle outState) {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null && listener instanceof ComponentLifecycleListener) {
					((ComponentLifecycleListener)listener).onSaveInstanceState(activity, fragment, outState);
				}
			}
			unlock();
		}
	}

	protected final synchronized void dispatchRestoreInstanceState(Bundle savedInstanceState) {
		if (listeners != null) {
			lock();
			ActivityLifecycleListener listener;
			for (WeakReference<ActivityLifecycleListener> ref : listeners) {
				listener = ref.get();
				if (listener != null && listener instanceof ComponentLifecycleListener) {
					((ComponentLifecycleListener)listener).onRestoreInstanceState(activity, fragment,
							savedInstanceState);
				}
			}
			unlock();
		}
	}

	public final synchronized void addListener(ActivityLifecycleListener listener) {
		// Each add wraps the listener in a new weak reference, so adding the same listener twice
		// gives two entries and two callbacks per event. The caller must keep its own strong
		// reference.
		if (listeners == null) listeners = new ArrayList<WeakReference<ActivityLifecycleListener>>();
		// While a dispatch is running, the listener is queued and joins at the final unlock.
		if (lockCount > 0) {
			if (pendingListeners == null) {
				pendingListeners = new ArrayList<WeakReference<ActivityLifecycleListener>>();
			}
			pendingListeners.add(new WeakReference<ActivityLifecycleListener>(listener));
		} else {
			listeners.add(new WeakReference<ActivityLifecycleListener>(listener));
		}
	}

	/**
	 * Returns true whenever a list exists, even if the listener was not in it. It returns false
	 * only when no listener was ever added or the list was emptied.
	 */
	public final synchronized boolean removeListener(ActivityLifecycleListener listener) {
		boolean success = false;
		ArrayList<WeakReference<ActivityLifecycleListener>> listeners = this.listeners;
		if (listeners != null) {
			// During a dispatch, the removal is only recorded; unlock drops the entry.
			if (lockCount > 0) {
				if (removedListeners == null) {
					removedListeners = new ArrayList<ActivityLifecycleListener>();
				}
				removedListeners.add(listener);
			} else {
				WeakReference<ActivityLifecycleListener> ref;
				ActivityLifecycleListener ll;
				Iterator<WeakReference<ActivityLifecycleListener>> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					ref = iterator.next();
					ll = ref != null ? ref.get() : null;
					// Outside a dispatch, every entry equal to the listener is removed, together
					// with entries whose listener was collected.
					if (ll == null || ll.equals(listener)) {
						iterator.remove();
					}
				}
			}
			success = true;
			// An emptied list is released, so dispatches skip iteration until the next add.
			if (listeners.isEmpty()) {
				this.listeners = null;
			}
		}
		return success;
	}

}

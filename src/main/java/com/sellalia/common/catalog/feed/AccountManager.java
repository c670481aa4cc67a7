/*
 * Tracks whether a member is logged in, using the session and level helpers inherited from
 * MembershipManager, and tells registered listeners when that state changes. Listeners are held
 * weakly in one static list. addListener, removeListener and notifyListeners each drop cleared
 * references while holding that list's lock. logout clears the stored user, shows a toast, logs
 * out the Facebook session and then calls notifyListeners(false). Before any listener runs,
 * notifyListeners records the subscription level and clears the stored account info.
 */
package com.sellalia.common.catalog.feed;

import android.content.Context;
import android.widget.Toast;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class AccountManager extends MembershipManager {

	/**
	 * Created lazily by the first addListener call; null until then. Weak references let a
	 * registered object be garbage collected even if it never calls removeListener.
	 */
	private static ArrayList<WeakReference<AccountListener>> listeners;
	
	/**
	 * Registers a listener, held by a weak reference.
	 */
	public static void addListener(AccountListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<WeakReference<AccountListener>>();
		}
		synchronized (listeners) {
			boolean isRegistered = false;
			Iterator<WeakReference<AccountListener>> iter = listeners.iterator();
			WeakReference<AccountListener> weakRef;
			AccountListener existingListener;
			while (iter.hasNext()) {
				weakRef = iter.next();
				existingListener = weakRef.get();
				if (existingListener == null) {
					iter.remove();
				} else {
					// Matches use equals. The loop does not stop at a match, so every cleared
					// reference is still pruned. Example: for the list [A, cleared, B], adding B
					// removes the cleared entry and adds nothing.
					isRegistered = listener.equals(existingListener) || isRegistered;
				}
			}
			if (!isRegistered) {
				listeners.add(new WeakReference<AccountListener>(listener));
			}
		}
	}

	/**
	 * Removes the listener and any cleared references.
	 */
	public static void removeListener(AccountListener listener) {
		if (listeners != null) {
			synchronized (listeners) {
				Iterator<WeakReference<AccountListener>> iter = listeners.iterator();
				WeakReference<AccountListener> weakRef;
				AccountListener existingListener;
				while (iter.hasNext()) {
					weakRef = iter.next();
					existingListener = weakRef.get();
					// One pass removes both cleared references and every entry equal to the
					// argument.
					if (existingListener == null || listener.equals(existingListener)) {
						iter.remove();
					}
				}
			}
		}
	}

	public static void notifyListeners(boolean isLoggedIn) {
		AnalyticsTracker.trackSubscriptionLevel();
		CatalogPrefs.clearAccountInfo(BaseApplication.getAppContext());
		if (listeners != null) {
			// Live listeners are copied into a local list while the lock is held and are called
			// after it is released. A callback can therefore add or remove listeners without
			// changing the list being walked.
			ArrayList<AccountListener> list = new ArrayList<AccountListener>(listeners.size());
			synchronized (listeners) {
				Iterator<WeakReference<AccountListener>> iter = listeners.iterator();
				WeakReference<AccountListener> weakRef;
				AccountListener listener;
				while (iter.hasNext()) {
					weakRef = iter.next();
					listener = weakRef.get();
					if (listener != null) {
						list.add(listener);
					} else {
						iter.remove();
					}
				}
			}
			for (AccountListener listener : list) {
				listener.onLoginStateChanged(isLoggedIn);
			}
		}
	}

	/**
	 * Logged in means a member session token is stored.
	 */
	public static boolean isLoggedIn() {
		return hasSession();
	}

	/**
	 * With a session the member's history and favorites live on the server too.
	 */
	public static boolean hasRemoteSession() {
		return hasSession();
	}

	/**
	 * True when Preferences returns a stored user. This check is separate from isLoggedIn, which
	 * is decided by hasSession.
	 */
	public static boolean hasUserProfile() {
		return Preferences.getUser(BaseApplication.getAppContext()) != null;
	}

	public static long getMemberId() {
		return Preferences.getMemberId();
	}

	public static MembershipLevel getMembershipLevel() {
		return getLevel();
	}

	/**
	 * A poll takes votes from members whose level gives access to it.
	 */
	public static boolean canVote(Content poll) {
		return canAccess(poll);
	}

	public static void logout(Context context) {
		AnalyticsTracker.trackEvent("Account", "logout");
		// Clearing the stored user and resetting loaded happen together under the
		// MembershipManager class lock, so other code holding that lock sees both changes or
		// neither.
		synchronized (MembershipManager.class) {
			Preferences.clearUser(context);
			loaded = false;
		}
		AppUtils.showToast(context.getApplicationContext(), "You have been successfully logged out!", Toast.LENGTH_LONG);
		FacebookSession.getInstance(context).logout();
		// Listeners are told last, after the stored user and the Facebook session are gone.
		notifyListeners(false);
	}

	/**
	 * Used to listen for authentication changes.
	 */
	public interface AccountListener {
		void onLoginStateChanged(boolean isLoggedIn);
	}

}

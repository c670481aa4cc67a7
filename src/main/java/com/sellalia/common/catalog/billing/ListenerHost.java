/*
 * Provides an abstract base that is at once a click listener, account listener, subscription
 * listener, purchase callback and offer, plus a shared, weakly held registry of video listeners.
 * It also has an enum naming where a product offering was opened from.
 */
package com.sellalia.common.catalog.billing;

import android.view.View;

import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ListenerHost<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>>
    implements View.OnClickListener, AccountManager.AccountListener, SubscriptionManager.SubscriptionListener,
    SubscriptionManager.PurchaseCallback, SubscriptionManager.OfferInfo {

  public static interface VideoListener {}

  /**
   * Registered listeners, held weakly
   */
  public static ArrayList<WeakReference<VideoListener>> listeners;

  /**
   * Removes the given listener along with any listeners that have been garbage collected
   */
  public static void removeListener(VideoListener listener) {
    if (listeners != null) {
      // Locks on the list object itself, so code that adds to it must lock on the same list to
      // avoid racing this removal.
      synchronized (listeners) {

        // Removing through the iterator avoids a ConcurrentModificationException during the scan.
        Iterator<WeakReference<VideoListener>> it = listeners.iterator();
        while (it.hasNext()) {
          WeakReference<VideoListener> item = it.next();
          VideoListener obj = item.get();
          // Drops both cleared references and every entry equal to the argument, so duplicates
          // registered twice all go.
          if (obj == null || listener.equals(obj))
            it.remove();
        }
      }
    }
  }

  /**
   * Source from which the product offering was opened.
   */
  public enum Section {
    DRAWER("drawer"),
    LOGIN("login"),
    POLL("vote"),
    VIDEO("video");

    private final String route;

    private Section(String route) {
      this.route = route;
    }
  }

}

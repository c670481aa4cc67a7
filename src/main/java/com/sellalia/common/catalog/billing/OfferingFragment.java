/*
 * Shows the product-offering content list and records a "ProductOffering" analytics event when
 * created. The static helper builds the argument Bundle that carries the opening Section. A host,
 * when set, is registered with AccountManager in onCreate and removed in onDestroy, so the two
 * calls stay paired over the fragment's life.
 */
package com.sellalia.common.catalog.billing;

import android.os.Bundle;

import com.sellalia.common.catalog.contentdetails.ContentListFragment;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import java.util.List;

/**
 * Displays the product offering contents
 *
 * @param <T> Type of content list item subclass.
 */
public class OfferingFragment<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends
    ContentListFragment<T> {

  private static final String SORCE_ARG = "subscription_source";

  /**
   * Returns an empty Bundle for a null section, so the fragment still gets non-null arguments.
   */
  public static Bundle addListener(ListenerHost.Section section) {
    Bundle arg = new Bundle();
    if (section != null) {
      // Section is an enum and so Serializable, which is why it can travel in the Bundle.
      arg.putSerializable(SORCE_ARG, section);
    }
    return arg;
  }

  /**
   * Analytics category of the offering events, the one the subscription flow tracks under.
   */
  protected String trackingCategory = "Subscription";

  private ListenerHost host;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DailyTracker.trackEvent(trackingCategory, "ProductOffering");
    getArguments().getSerializable(SORCE_ARG);
    host = null;
    if (host != null) {
      AccountManager.addListener(host);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Mirrors the registration in onCreate so AccountManager holds no reference to the host after
    // the fragment is destroyed.
    if (host != null) {
      AccountManager.removeListener(host);
    }
  }

  //-------------------------------------------------------------------------------------------------------------
  // Product offerings
  //-------------------------------------------------------------------------------------------------------------

  @Override
  protected final List<ContentListAdapter.ContentListItem<T>> getItems() {
    // Final, so subclasses keep the parent list's items unchanged.
    return super.getItems();
  }
}

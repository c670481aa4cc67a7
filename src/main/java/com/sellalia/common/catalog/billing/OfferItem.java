package com.sellalia.common.catalog.billing;

import android.view.View;

import com.sellalia.common.view.contentlist.ContentListAdapter;

/**
 * Describes an individual in-app purchase item that is listed in a catalog
 *
 * @see com.sellalia.common.catalog.billing.SubscriptionManager
 */
public final class OfferItem<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>>
    implements ContentListAdapter.ContentListItem<T> {

  /**
   * Unique identifier for the purchase option.
   */
  public String zuoraId;

  /**
   * Number of days the user gets for free before being charged.
   */
  public int freeTrialDays;

  /**
   * Type of this list item.
   */
  public T listItemType;

  /**
   * zuoraId and freeTrialDays are copied into PurchaseInfo when this offer is passed to
   * parsePurchase.
   */
  @Override
  public final T getListItemType() {
    return listItemType;
  }

  @Override
  public final boolean onClick(ContentListAdapter adapter, View clicked) {
    // Always reports the click as handled.
    return true;
  }
}

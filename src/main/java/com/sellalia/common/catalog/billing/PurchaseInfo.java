package com.sellalia.common.catalog.billing;

/**
 * Contains information about a purchase
 */
public final class PurchaseInfo {

  public String productId;

  /**
   * The listed price of the product
   */
  public String price;

  public String purchaseToken;

  public String zuoraId;

  public int freeTrialDays;

  /**
   * Play purchase state taken from the purchase JSON, or -1 when absent.
   */
  public int purchaseState;
}

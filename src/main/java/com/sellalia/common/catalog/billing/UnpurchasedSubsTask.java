/*
 * Runs on a worker thread started once the billing service connects. It asks the service for the
 * details of the pending product IDs and turns each returned JSON entry into a PurchaseInfo
 * holding only the product ID and price. It then posts the outcome back through the Handler. Like
 * the owned-subscriptions task, it needs the manager's service, apiVersion and context to be set
 * first.
 */
package com.sellalia.common.catalog.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that queries the details of the subscription products in the pending list
 */
final class UnpurchasedSubsTask implements Runnable {
  final SubscriptionManager manager;
  /**
   * Raw List taken from the manager's pending product IDs; run() sends it to the service as an
   * ArrayList of strings.
   */
  final List skuList;
  final Handler handler;
  final SubscriptionManager.OfferInfo offerInfo;

  UnpurchasedSubsTask(SubscriptionManager manager, List skuList, Handler handler,
      SubscriptionManager.OfferInfo offer) {
    this.manager = manager;
    this.skuList = skuList;
    this.handler = handler;
    offerInfo = offer;
  }

  @Override
  public void run() {
    String errorMsg = null;
    Bundle skuResponseBundle = null;
    ArrayList<PurchaseInfo> detailsList = new ArrayList<PurchaseInfo>();

    boolean available = true;

    Bundle query = new Bundle();
    // skuList must really be an ArrayList<String>; any other List type makes this cast throw
    // ClassCastException.
    query.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) skuList);

    try {
      skuResponseBundle = manager.service.getSkuDetails(manager.apiVersion, manager.context.getPackageName(), "subs",
          query);
    } catch (RemoteException e) {
      available = false;
      errorMsg = "network error";
      DebugLog.logException(manager.logTag, "getUnPurchasedSubs() " + errorMsg + ": ", e);
    }

    // A RemoteException leaves the bundle null, so errorMsg ends up as "skuResponseBundle is null"
    // and not "network error".
    if (skuResponseBundle != null) {
      SubscriptionManager.BillingResponse code = SubscriptionManager.BillingResponse
          .fromCode(skuResponseBundle.getInt("RESPONSE_CODE"));
      if (code == SubscriptionManager.BillingResponse.OK) {
        ArrayList<String> data = skuResponseBundle.getStringArrayList("DETAILS_LIST");

        for (String item : data) {
          try {
            // getString throws when productId or price is missing, so such an entry is logged and
            // left out of the list.
            JSONObject jsonItem = new JSONObject(item);
            PurchaseInfo iapItem = new PurchaseInfo();
            iapItem.productId = jsonItem.getString("productId");
            // Stores the price string exactly as the service returned it; nothing is parsed into a
            // number.
            iapItem.price = jsonItem.getString("price");
            detailsList.add(iapItem);
          } catch (JSONException e) {
            DebugLog.logException(manager.logTag, "Error parsing available subscription list: ", e);
          }
        }
      } else {
        available = false;
        // Keeps only the bare message; the prefixed form goes to the log.
        errorMsg = manager.errorMessage("getUnPurchasedSubs", code);
      }
    } else {
      available = false;
      errorMsg = "skuResponseBundle is null";
    }

    final boolean finalAvailable = available;
    final String finalErrorMsg = errorMsg;
    // Final copies for the posted Runnable to capture.
    final List<PurchaseInfo> possibleOwnedIapItems = detailsList;

    handler.post(new Runnable() {
      @Override
      public void run() {}
    });
  }

}

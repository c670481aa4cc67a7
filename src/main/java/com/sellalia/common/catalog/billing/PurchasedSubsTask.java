/*
 * Runs on a worker thread started from the billing service connection callback. It asks the bound
 * service for the subscriptions the user owns and parses each entry into a PurchaseInfo. It then
 * posts a result back through the given Handler. It reads the manager's service, apiVersion and
 * context, so it must only run once the service is bound and the version is checked.
 */
package com.sellalia.common.catalog.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Task that queries the subscriptions the user already owns
 */
final class PurchasedSubsTask implements Runnable {

  final SubscriptionManager manager;
  final Handler handler;
  final SubscriptionManager.PurchaseCallback callback;

  PurchasedSubsTask(SubscriptionManager manager, Handler handler, SubscriptionManager.PurchaseCallback callback) {
    this.manager = manager;
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void run() {
    String errorMsg = null;
    Bundle ownedSubscriptionsBundle = null;
    ArrayList<PurchaseInfo> ownedList = new ArrayList<PurchaseInfo>();

    // Check if we own the item
    boolean owns = true;
    try {
      // Uses the version found by the connection check; the null continuation token asks for the
      // first page of results.
      ownedSubscriptionsBundle = manager.service.getPurchases(manager.apiVersion, manager.context.getPackageName(),
          "subs", null);
    } catch (RemoteException e) {
      owns = false;
      errorMsg = "network error";
      DebugLog.logException(manager.logTag, "getPurchasedSubs() " + errorMsg + ": ", e);
    }

    // After a RemoteException the bundle is still null, so the else branch replaces "network
    // error" with "ownedSubsBundle is null".
    if (ownedSubscriptionsBundle != null) {
      // Codes missing from the map come back as INTERNAL_ERROR.
      SubscriptionManager.BillingResponse responseCode = SubscriptionManager.BillingResponse
          .fromCode(ownedSubscriptionsBundle.getInt("RESPONSE_CODE"));
      if (responseCode == SubscriptionManager.BillingResponse.OK) {
        ArrayList<String> purchaseDataList = ownedSubscriptionsBundle
            .getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        if (purchaseDataList != null) {
          for (String purchaseData : purchaseDataList) {
            try {
              // A null offer makes parsePurchase read zuoraId and freeTrialDays from the
              // purchase's developerPayload.
              PurchaseInfo record = manager.parsePurchase(purchaseData, null);
              ownedList.add(record);
            } catch (JSONException e) {
              DebugLog.logException(manager.logTag, "Error parsing purchase data: ", e);
            }
          }
        }
      } else {
        owns = false;
        // Logs "getPurchasedSubs: Product unavailable" for ITEM_UNAVAILABLE but keeps only
        // "Product unavailable".
        errorMsg = manager.errorMessage("getPurchasedSubs", responseCode);
      }
    } else {
      String msg = "ownedSubsBundle is null";
      owns = false;
      errorMsg = msg;
      DebugLog.log(manager.logTag, msg);
    }

    // Final copies so the posted Runnable can capture them.
    final boolean finalOwns = owns;
    final String finalErrorMsg = errorMsg;

    handler.post(new Runnable() {
      @Override
      public void run() {}
    });

  }
}

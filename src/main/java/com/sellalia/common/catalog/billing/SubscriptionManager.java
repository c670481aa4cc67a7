package com.sellalia.common.catalog.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.util.DebugLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages subscription products provided through the Google Play billing library
 */
public class SubscriptionManager {

  private static SubscriptionManager instance;

  public final Class<?> logTag = getClass();

  /**
   * Whether the billing service is currently bound
   */
  public boolean connected;

  public IInAppBillingService service;

  /**
   * Maps Play billing response codes to BillingResponse. It is built once when the class loads.
   */
  private static final SparseArray<BillingResponse> codeMap;

  static {
    BillingResponse[] responses = BillingResponse.values();
    codeMap = new SparseArray<>(responses.length);
    for (BillingResponse response : responses)
      codeMap.put(response.responseCode, response);
  }

  /**
   * Play billing response codes, each with an optional toast string resource. A messageRes of 0
   * means there is no user-facing text.
   */
  public enum BillingResponse {

    ACTIVITY_RESULT_ERROR(-2, 0, "Activity result error"),
    INTERNAL_ERROR(-1, 0, "Internal error"),
    OK(0, 0, "Success"),
    CANCELED(1, 0, "User canceled"),
    SERVICE_UNAVAILABLE(2, R.string.subscription_toast_service_unavailable, "Network error"),
    BILLING_UNAVAILABLE(3, R.string.subscription_toast_play_update, "Unsupported purchase type"),
    ITEM_UNAVAILABLE(4, R.string.subscription_toast_item_unavailable, "Product unavailable"),
    DEVELOPER_ERROR(5, 0, "Developer error"),
    API_ERROR(6, R.string.subscription_toast_api_error, "Google Play API error"),
    ITEM_ALREADY_OWNED(7, R.string.subscription_toast_already_owned, "Item already owned"),
    ITEM_NOT_OWNED(8, 0, "Failed to consume; item not owned");

    public final int responseCode;
    public final int messageRes;
    public final String message;

    private BillingResponse(int responseCode, int messageRes, String message) {
      this.responseCode = responseCode;
      this.messageRes = messageRes;
      this.message = message;
    }

    /**
     * Unknown codes fall back to INTERNAL_ERROR, e.g. fromCode(42) returns INTERNAL_ERROR.
     */
    public static BillingResponse fromCode(int responseCode) {
      BillingResponse response = codeMap.get(responseCode);
      return (response != null) ? response : INTERNAL_ERROR;
    }
  }

  /**
   * Created lazily on the first call, with no locking.
   */
  public static SubscriptionManager getInstance() {
    if (instance == null) {
      instance = new SubscriptionManager();
    }
    return instance;
  }

  /**
   * Logs a {@code BillingResponse} error and returns its {@code String} message
   *
   * @param prefix The prefix for the logged error message
   * @param response The {@code BillingResponse} error
   * @return The {@code String} error message, or {@code null} for {@code OK}
   */
  public final String errorMessage(String prefix, BillingResponse response) {
    // Only the log line carries the prefix. errorMessage("getPurchasedSubs", API_ERROR) logs
    // "getPurchasedSubs: Google Play API error" and returns "Google Play API error".
    String errorMsg = null;
    if (response != BillingResponse.OK) {
      errorMsg = "";
      if (!TextUtils.isEmpty(prefix)) {
        errorMsg = prefix + ": ";
      }
      errorMsg += response.message;

      DebugLog.log(logTag, errorMsg);
      errorMsg = response.message;
    }
    return errorMsg;
  }

  /**
   * Converts {@code String} purchase details (in JSON format) to {@code PurchaseInfo}.
   *
   * @param purchaseData The {@code String} purchase details in JSON format
   * @param offer The details about the offer, or {@code null} to read them from the developer payload
   * @return The parsed {@code PurchaseInfo}, or {@code null} if there is no purchase data
   * @throws JSONException if any error occurs while parsing the data
   */
  public final PurchaseInfo parsePurchase(String purchaseData, OfferItem offer) throws JSONException {

    PurchaseInfo info = null;

    // Null or empty purchase data returns null without throwing.
    if (!TextUtils.isEmpty(purchaseData)) {
      info = new PurchaseInfo();
      JSONObject purchaseJson = new JSONObject(purchaseData);
      String productId = purchaseJson.getString("productId");
      String purchaseToken = purchaseJson.getString("purchaseToken");

      info.productId = productId;
      info.purchaseToken = purchaseToken;

      if (offer != null) {
        info.zuoraId = offer.zuoraId;
        info.freeTrialDays = offer.freeTrialDays;
      } else {
        // With no offer, zuoraId and freeTrialDays come from the developer payload. A missing or
        // non-object payload throws JSONException.
        JSONObject devPay = new JSONObject(purchaseJson.optString("developerPayload"));
        info.zuoraId = devPay.optString("zuoraId");
        info.freeTrialDays = devPay.optInt("freeTrialDays");
      }

      // -1 marks purchase JSON that has no purchaseState.
      info.purchaseState = purchaseJson.optInt("purchaseState", -1);

      // Only the product id is logged; the purchase token is kept out of the log.
      DebugLog.logTrace(logTag, "IAP Token: " + productId + ", <redacted>");
    }

    return info;
  }

  public final void notifyError(BillingResponse error) {
    // Tracks the error and then drops the current listener.
    DailyTracker.trackEventWithValue("Subscription", "Error", error.message);

    if (callback != null) {
      callback = null;
    }
  }

  /**
   * Tracks the outcome of a purchase step, e.g. trackResult("onPurchaseSubFail", CANCELED).
   */
  public final void trackResult(String action, BillingResponse response) {
    DailyTracker.trackEventWithValue("Subscription", action, response.message);
  }

  /**
   * Reads the purchase data returned by the Play purchase flow for the offer being bought.
   *
   * @return The parsed purchase, or {@code null} if there is no purchase data
   * @throws JSONException if the purchase data cannot be parsed
   */
  public final PurchaseInfo handlePurchaseData(String purchaseData, PurchaseCallback callback) throws JSONException {
    PurchaseInfo info = parsePurchase(purchaseData, offerInfo);
    if (info != null) {
      DailyTracker.trackEventWithValue("Subscription", "Purchased", info.productId);
    }
    return info;
  }

  /**
   * {@code PurchaseCallback} of the purchase flow in progress
   */
  public PurchaseCallback purchaseCallback;

  /**
   * Stores the most recent {@code SubscriptionListener} instance
   */
  public SubscriptionListener callback;

  /**
   * The offer that is being purchased
   */
  public OfferItem offerInfo;

  /**
   * List of product IDs whose details are queried once the {@code Service} has been setup.
   */
  List<String> pendingList;

  /**
   * {@code OfferInfo} that needs to be checked once the {@code Service} has been setup
   */
  OfferInfo pendingOffer;

  /**
   * {@code PurchaseCallback} that needs to be checked once the {@code Service} has been setup
   */
  PurchaseCallback pendingCallback;

  /**
   * Billing API version supported for subscriptions; 0 until checked, -1 if the check failed
   */
  int apiVersion;

  public Context context;

  public ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      connected = true;

      //Get the billing service
      synchronized (SubscriptionManager.class) {
        // The service reference is written and cleared under the class lock, which the
        // pending-work checks below also take.
        SubscriptionManager.this.service = IInAppBillingService.Stub.asInterface(service);
      }

      //Check if subscriptions are supported
      if (apiVersion == 0) {
        String packageName = context.getPackageName();
        boolean supported = false;

        // Tries the newest billing API first: 5, then 4, then 3. The first one that answers OK for
        // subscriptions is kept.
        for (int version = 5; version >= 3; version--) {
          try {
            if (SubscriptionManager.this.service.isBillingSupported(version, packageName, "subs")
                == BillingResponse.OK.responseCode) {
              apiVersion = version;
              supported = true;
              break;
            }
          } catch (RemoteException e) {
            // A remote failure stops the probe and marks apiVersion as -1.
            apiVersion = -1;
            DebugLog.logException(logTag, "Error checking subscription support. ", e);
            break;
          }
        }

        // When no version supports subscriptions, the service is unbound and cleared, so the
        // pending work below is skipped.
        if (!supported) {
          DebugLog.log(logTag, "Subscriptions not supported");
          context.unbindService(this);
          SubscriptionManager.this.service = null;
          connected = false;
        }
      }

      //Check availability for pending list
      if (SubscriptionManager.this.service != null) {
        // Pending work is copied to locals, then rechecked and cleared under the lock, so each
        // queued request starts at most one task.
        final OfferInfo pendingOffer = SubscriptionManager.this.pendingOffer;
        final List<String> pendingList = SubscriptionManager.this.pendingList;
        // Both the offer and the product list must be queued; either one alone waits for a later
        // connection.
        if (pendingOffer != null && pendingList != null) {
          synchronized (SubscriptionManager.class) {
            if (SubscriptionManager.this.service != null && pendingOffer != null) {
              SubscriptionManager.this.pendingOffer = null;
              SubscriptionManager.this.pendingList = null;

              // The Handler binds to the thread running onServiceConnected, the main thread for
              // service callbacks, so the task posts its results there.
              Handler mHandler = new Handler();

              new Thread(new UnpurchasedSubsTask(SubscriptionManager.this, pendingList, mHandler, pendingOffer))
                  .start();
            } else {
              // Puts the pending work back so a later connection can retry it.
              SubscriptionManager.this.pendingOffer = pendingOffer;
              SubscriptionManager.this.pendingList = pendingList;
            }
          }
        }

        final PurchaseCallback pendingCallback = SubscriptionManager.this.pendingCallback;
        if (pendingCallback != null) {
          synchronized (SubscriptionManager.class) {
            if (SubscriptionManager.this.service != null && pendingCallback != null) {
              SubscriptionManager.this.pendingCallback = null;

              Handler mHandler = new Handler();

              new Thread(new PurchasedSubsTask(SubscriptionManager.this, mHandler, pendingCallback)).start();
            } else {
              SubscriptionManager.this.pendingCallback = pendingCallback;
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      connected = false;

      synchronized (SubscriptionManager.class) {
        service = null;
      }
    }
  };

  /**
   * Listener for the current subscription flow
   */
  public static interface SubscriptionListener {}

  /**
   * Offer whose availability is checked once the service is connected
   */
  public static interface OfferInfo {}

  /**
   * Callback for checking owned subscriptions once the service is connected
   */
  public interface PurchaseCallback {}
}

package com.sellalia.common.network.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.analytics2.EventTracker;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * Manager for display ad interval rules persistence. Handles downloading and parsing new rules
 * as well as providing access to the most recent rules. A rate limit is applied to the downloading
 * of the rules so they are not continuously updated for every app launch.
 */
public class AdRulesFetcher extends ApiClient implements ContainerManager.EventCallback {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long AD_RULES_REFRESH_INTERVAL = 6 * 60 * 60 * 1000; // six hours
    /**
     * Chosen once, when the class loads, from the debug flag.
     */
    private static final int adRulesResId = DebugLog.debugEnabled ?
            R.string.ad_interval_get_debug : R.string.ad_interval_get;
    private static boolean rulesLoaded;
    private static int pagerInterval;
    private static int galleryInterval;
    private static int prerollInterval;
    private static int prerollAdPodQuantity;
    private static int midrollAdPodQuantity;
    /**
     * 0 means no fetch has finished in this process. The value is elapsedRealtime, so it counts
     * from boot and is unaffected by wall-clock changes.
     */
    private static long lastFetchTime;
    /**
     * Set while a request is outstanding, so repeated getter calls do not start parallel fetches.
     * Every completion path clears it.
     */
    private static boolean fetchInProgress;
    private Context context;

    /**
     * The context is kept so that onSuccess can reach the preferences.
     */
    private AdRulesFetcher(Context context) {
        this.context = context;
    }

    public static int getPagerInterval(Context c) {
        refreshRules(c);
        return pagerInterval;
    }

    public static int getGalleryInterval(Context c) {
        refreshRules(c);
        return galleryInterval;
    }

    public static int getPrerollInterval(Context c) {
        refreshRules(c);
        return prerollInterval;
    }

    /**
     * Populate rules with persisted values (on first load), and fetch updated information if the
     * refresh time interval has expired.
     */
    public static void refreshRules(Context c) {
        // Load rules initially to allow for fallback to use last saved rules.
        if (!rulesLoaded) {
            // Double-checked under the class lock, so the persisted values are loaded only once
            // even if several threads call this first.
            synchronized (AdRulesFetcher.class) {
                if (!rulesLoaded) {
                    SharedPreferences prefs = Preferences.getPrefs(c);
                    // Some reasonable defaults in case persisted values can't be found.
                    pagerInterval = prefs.getInt("DfpPagerInterval", 3);
                    galleryInterval = prefs.getInt("DfpGalleryInterval", 20);
                    prerollInterval = prefs.getInt("DfpPrerollInterval", 5);
                    prerollAdPodQuantity =
                            prefs.getInt("DfpPrerollAdPodQuantity", 2);
                    midrollAdPodQuantity =
                            prefs.getInt("DfpMidrollAdPodQuantity", 2);
                    rulesLoaded = true;
                }
            }
        }

        // Only fetch new ad rules if its been a while
        if ((lastFetchTime == 0 ||
                SystemClock.elapsedRealtime() - lastFetchTime >= AD_RULES_REFRESH_INTERVAL)
                && !fetchInProgress) {
            // Set before the request starts, so a call made while it is running does not start a
            // second one.
            fetchInProgress = true;
            // With a configured container, the result comes back through onEvent. Otherwise it
            // comes back through onSuccess or onError.
            if (ContainerManager.isConfigured()) {
                EventTracker.trackDownloadAd(new AdRulesFetcher(c));
            } else {
                String url = BaseApplication.getAppResources().getString(adRulesResId);
                new AdRulesFetcher(c).sendRequest(url, (JSONObject) null, null);
            }
        }
    }

    @Override
    public final void onEvent(Map<String, Object> eventParams) {
        // The flag is cleared and the time stamped before parsing, so a value that fails to parse
        // still starts the six-hour wait.
        fetchInProgress = false;
        lastFetchTime = SystemClock.elapsedRealtime();

        // Only non-negative parsed values replace the current rules. A missing or empty key keeps
        // the current value. The pager interval is never updated here and is only re-persisted.
        int value = parseRuleInt(eventParams, "preRollInterval");
        if (value >= 0) {
            prerollInterval = value;
        }

        value = parseRuleInt(eventParams, "interstitialInterval");
        if (value >= 0) {
            galleryInterval = value;
        }

        value = parseRuleInt(eventParams, "preRollAdPodCount");
        if (value >= 0) {
            prerollAdPodQuantity = value;
        }

        value = parseRuleInt(eventParams, "midRollAdPodCount");
        if (value >= 0) {
            midrollAdPodQuantity = value;
        }

        SharedPreferences.Editor editor = Preferences.getDefaultPrefs().edit();
        editor.putInt("DfpPagerInterval", pagerInterval);
        editor.putInt("DfpGalleryInterval", galleryInterval);
        editor.putInt("DfpPrerollInterval", prerollInterval);
        editor.putInt("DfpPrerollAdPodQuantity", prerollAdPodQuantity);
        editor.putInt("DfpMidrollAdPodQuantity", midrollAdPodQuantity);
        editor.apply();
    }

    /**
     * Returns -1 for a null map or a missing or empty value. A non-String value throws
     * ClassCastException, and non-numeric text throws NumberFormatException.
     */
    private static int parseRuleInt(Map<String, Object> eventParams, String key) {
        if (eventParams != null) {
            String value = (String) eventParams.get(key);
            if (!TextUtils.isEmpty(value)) {
                return Integer.parseInt(value);
            }
        }
        return -1;
    }

    @Override
    protected final void onSuccess(JSONObject response, Object tag) {
        lastFetchTime = SystemClock.elapsedRealtime();
        fetchInProgress = false;
        // If adRules is missing, every current value is kept, but it is still persisted and the
        // fetch still counts toward the interval.
        JSONObject rules = response.optJSONObject("adRules");
        if (rules != null) {
            // Update only values that have successful fetches; unsuccessful fetches will provide
            // fallback values.
            galleryInterval = rules.optInt("interstitialInterval", galleryInterval);
            prerollInterval = rules.optInt("preRollInterval", prerollInterval);
            prerollAdPodQuantity = rules.optInt("preRollAdPodCount", prerollAdPodQuantity);
            midrollAdPodQuantity = rules.optInt("midRollAdPodCount", midrollAdPodQuantity);
        }

        SharedPreferences.Editor editor = Preferences.getPrefs(context).edit();
        // Persist all rules.
        editor.putInt("DfpPagerInterval", pagerInterval);
        editor.putInt("DfpGalleryInterval", galleryInterval);
        editor.putInt("DfpPrerollInterval", prerollInterval);
        editor.putInt("DfpPrerollAdPodQuantity", prerollAdPodQuantity);
        editor.putInt("DfpMidrollAdPodQuantity", midrollAdPodQuantity);
        editor.apply();
    }

    @Override
    protected final void onError(String message, Object tag) {
        // lastFetchTime is not updated, so the next getter call retries the fetch immediately.
        fetchInProgress = false;
        // If call fails, quietly do nothing. We'll have fallback values set up.
    }
}

/*
 * Fetches the device's country code from the location endpoint and caches it, keeping a freshly
 * fetched pending value apart from the committed one. getCountryCode prefers the pending value.
 * Otherwise it starts a fetch when none is in flight and falls back to the committed value, which
 * is loaded lazily from Preferences. Both request callbacks clear the static instance, so the next
 * getCountryCode call can start another request. commitCountryCode promotes the pending value and
 * at once asks for a fresh one.
 */
package com.sellalia.common.network.config;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeCache extends ApiClient {
    private static String countryCode;
    private static String pendingCountryCode;

    private static CountryCodeCache instance;

    /**
     * Creating an instance is what issues the request; the object then serves only as the
     * in-flight marker held in instance.
     */
    private CountryCodeCache() {
        sendRequest(R.string.api_location_get, (JSONObject)null, null);
    }

    @Override
    protected final void onSuccess(JSONObject data, Object token) {
        try {
            if (data.getInt("success") == 1) {
                // Kept as pending and also persisted, so after a restart it becomes the
                // Preferences fallback.
                pendingCountryCode = data.getJSONObject("data").optString("countryCode", null);
                Preferences.setCountryCode(BaseApplication.getAppContext(), pendingCountryCode);
            }

        }
        catch (JSONException e) {
            DebugLog.logTrace(CountryCodeCache.class, "json parsing error");
        }
        finally {
            synchronized (CountryCodeCache.class) {
                if (instance == this) {
                    instance = null;
                }
            }
        }
    }

    @Override
    protected final void onError(String message, Object token) {
        synchronized (CountryCodeCache.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static String getCountryCode() {
        String code = pendingCountryCode;
        if (code == null) {
            if (instance == null) {
                synchronized (CountryCodeCache.class) {
                    if (instance == null) {
                        instance = new CountryCodeCache();
                    }
                }
            }
            if (countryCode == null) {
                countryCode = Preferences.getCountryCode(BaseApplication.getAppContext());
            }
            code = countryCode;
        }
        return code;
    }

    public static void commitCountryCode() {
        countryCode = pendingCountryCode;
        pendingCountryCode = null;
        getCountryCode();
    }

    @Override
    protected final void onHeader(Header header) {
        if (header.getName().equalsIgnoreCase("date")) {
            long diff = AppUtils.parseDate(header.getValue()).getTime() - System.currentTimeMillis();
            // Clock skew is corrected only beyond five seconds: a server Date 7000 ms ahead of the
            // local clock gives diff 7000 and sets that offset, while a 3000 ms gap is ignored.
            if (Math.abs(diff) > 5000) {
                AppUtils.setTimeOffset(diff);
            }
        }
    }
}

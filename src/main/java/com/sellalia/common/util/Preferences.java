/*
 * Reads and writes app settings and signed-in member data in one private SharedPreferences file
 * named "Prefs", opened either from a passed Context or from the application context. Many getters
 * return a fixed default, and many setters do nothing, when the Context is null. Member login
 * state spans several keys that saveUser writes together and clearUser resets together. The
 * decoded member is held in a static cache that getUser fills and those two methods replace or
 * drop. Writes use apply, so they reach disk asynchronously while later reads in the same process
 * already see them.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics2.ContainerManager.AbTest;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.MemberInfo;
import com.sellalia.common.network.MembershipManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
    /**
     * Shared by getUser, saveUser and clearUser. While it is set, getUser returns it without
     * reading storage, so a change to the "User" key made any other way is not seen until the
     * cache is cleared.
     */
    private static MemberInfo cachedUser;

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    /**
     * Same file as getPrefs, for callers without a Context.
     */
    public static SharedPreferences getDefaultPrefs() {
        return BaseApplication.getAppContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    static String getUuid(Context context) {
        return (context != null) ?
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("UUID", null)
                :
                null;
    }

    protected static void setUuid(Context context, String uuid) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

            editor.putString("UUID", uuid);

            editor.apply();
        }
    }

    /**
     * Stored as a string under "MemberId" and passed through AppUtils.identityLabel before
     * parsing; with nothing stored, the default "0" gives 0. A value that does not parse as a long
     * throws NumberFormatException.
     */
    public static long getMemberId() {
        return Long.valueOf(AppUtils.identityLabel(getDefaultPrefs().getString("MemberId", "0")));
    }

    public static String getUserAuthToken(Context context) {
        return (context != null) ?
                AppUtils.identityLabel(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("UserAuthToken", null))
                :
                null;
    }

    /**
     * The token goes through AppUtils.identityCopy before storage, and getUserAuthToken applies
     * identityLabel when reading it.
     */
    public static void setUserAuthToken(Context context, String authToken) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

            editor.putString("UserAuthToken", AppUtils.identityCopy(authToken));

            editor.apply();
        }
    }

    public static int getSubscriptionCode(Context context) {
        return (context != null) ?
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("SubscriptionCode", 0)
                :
                0;
    }

    public static void setSubscriptionCode(Context context, int subCode) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

            editor.putInt("SubscriptionCode", subCode);

            editor.apply();
        }
    }

    /**
     * Unlike most getters here, this needs a non-null Context whenever the cache is empty. A
     * missing or unparsable "User" value leaves the cache null, so the next call reads storage
     * again.
     */
    public static MemberInfo getUser(Context context) {
        if (cachedUser != null)
            return cachedUser;

        String userJsonString = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("User", null);

        if (userJsonString != null) {
            try {
                cachedUser = new MemberInfo(new JSONObject(userJsonString));
            } catch (JSONException e) {
                DebugLog.logException(Preferences.class, "Unable to get user data", e);
            }
        }

        return cachedUser;
    }

    /**
     * Only logs unless the Context is non-null, the token is non-empty and member is non-null. The
     * stored JSON keeps only memberId, username, email, avatarUrl and subscriptionEndDate, while
     * the cache holds the passed MemberInfo itself, so any other fields are available from getUser
     * only until the cache is dropped.
     */
    public static void saveUser(Context context, String userToken, MemberInfo member, int subCode) {
        if ((context != null) && !TextUtils.isEmpty(userToken) && (member != null)) {
            String userJsonString = null;

            // Create JSON to save all user data
            try {
                JSONObject userJson = new JSONObject();

                userJson.put("memberId", member.memberId);
                userJson.put("username", member.username);
                userJson.put("email", member.email);
                userJson.put("avatarUrl", member.avatarUrl);
                userJson.put("subscriptionEndDate", member.subscriptionEndDate);

                userJsonString = userJson.toString();
            } catch (JSONException e) {
                DebugLog.logException(Preferences.class, "Unable to save user data", e);

                // Parsing failed, so clear the old user
                clearUser(context);
            }

            // userJsonString stays null when building the JSON threw, so after clearUser nothing
            // is written here.
            if (!TextUtils.isEmpty(userJsonString)) {
                SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

                // The four keys and the cache change together so the token, subscription code,
                // member JSON and member id stay in step.
                editor.putString("UserAuthToken", userToken);
                editor.putInt("SubscriptionCode", subCode);
                editor.putString("User", userJsonString);
                editor.putString("MemberId", AppUtils.identityCopy(String.valueOf(member.memberId)));

                editor.apply();

                cachedUser = member;

                // Log user login if debugging
                if (DebugLog.debugEnabled) DebugLog.logDebug(Preferences.class, "User logged in" + userJsonString);
            }
        } else {
            DebugLog.log(Preferences.class, "Error logging user in. Incomplete data.");
        }
    }

    /**
     * Resets the same four keys that saveUser writes. putString with null removes a key, the
     * subscription code becomes MembershipLevel.NONE's value, and MemberId goes back to "0", so
     * getMemberId then returns 0.
     */
    public static void clearUser(Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

            editor.putString("UserAuthToken", null);
            editor.putInt("SubscriptionCode", MembershipManager.MembershipLevel.NONE.value);
            editor.putString("User", null);
            editor.putString("MemberId", AppUtils.identityCopy("0"));

            editor.apply();

            cachedUser = null;

            // Log user logout if debugging
            if (DebugLog.debugEnabled) DebugLog.logDebug(Preferences.class, "User logged out");
        }
    }

    /**
     * Unlike the setters around it, this needs a non-null Context. Every call sends a "Settings"
     * analytics event, even one that stores the value already held.
     */
    public static void setNotificationsEnabled(Context context, boolean enable) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "Prefs", Context.MODE_PRIVATE).edit();

        editor.putBoolean("notifications", enable);
        editor.apply();
        AnalyticsTracker.trackEvent("Settings", "notifications_changed", enable ? "enabled" : "disabled");
    }

    /**
     * Counts as enabled until setNotificationsEnabled has stored a value.
     */
    public static boolean isNotificationsEnabled(Context context) {
        return context.getSharedPreferences(
                "Prefs", Context.MODE_PRIVATE).getBoolean("notifications", true);

    }

    public static long getLastHptoTime(Context context) {
        return (context != null) ?
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("LastHptoTime", 0)
                :
                0;
    }

    public static void setLastHptoTime(Context context, long hptoTime) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "Prefs", Context.MODE_PRIVATE).edit();

            editor.putLong("LastHptoTime", hptoTime);
            editor.apply();
        }
    }

    public static String getHptoTest(Context context) {
        return (context != null) ?
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("HptoTest", null)
                :
                null;
    }

    public static void setHptoTest(Context context, String hptoTest) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "Prefs", Context.MODE_PRIVATE).edit();

            editor.putString("HptoTest", hptoTest);
            editor.apply();
        }
    }

    public static void setCountryCode(Context context, String countryCode) {
        if (context != null) {
            if (!TextUtils.isEmpty(countryCode)) {
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        "Prefs", Context.MODE_PRIVATE).edit();

                editor.putString("countryCode", countryCode);
                editor.apply();
            }
        }
    }

    public static String getCountryCode(Context context) {
        return (context != null) ?
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("countryCode", null)
                :
                null;
    }

    public static String getNotificationFeeds(Context context) {
        return (context != null) ? context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("NotificationFeeds", null) : null;
    }

    /**
     * Each notification id has its own key, so id 7 uses "NotificationTitles7". A non-empty list
     * is stored as a JSON array string; a null or empty list stores null, which removes the key.
     */
    public static void setNotificationTitles(Context context, int notificationId, ArrayList<String> titleList) {
        if (context != null) {
            JSONArray jsonTitles = null;

            if (titleList != null && !titleList.isEmpty()) {
                jsonTitles = new JSONArray();

                for (String title : titleList) {
                    jsonTitles.put(title);
                }
            }

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "Prefs", Context.MODE_PRIVATE).edit();

            editor.putString("NotificationTitles" + notificationId, (jsonTitles != null) ? jsonTitles.toString() : null);
            editor.apply();
        }
    }

    /**
     * Returns null for a null Context, a missing or empty value, or JSON that fails to parse. A
     * stored array ["a","b"] comes back as a two-element list.
     */
    public static ArrayList<String> getNotificationTitles(Context context, int notificationId) {
        ArrayList<String> titleList = null;

        if (context != null) {
            String jsonString = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("NotificationTitles" + notificationId, null);

            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONArray jsonTitles = new JSONArray(jsonString);

                    final int jsonTitleCount = jsonTitles.length();

                    titleList = new ArrayList<String>(jsonTitleCount);

                    for (int j = 0; j < jsonTitleCount; j++) {
                        titleList.add(jsonTitles.getString(j));
                    }
                } catch (JSONException e) {
                    // Discard partially parsed titles
                    titleList = null;
                }
            }
        }

        return titleList;
    }

    /**
     * The defaults differ from isAutoHdEnabled: background audio counts as on for a null Context
     * or an unset key, while auto HD counts as off in both cases.
     */
    public static boolean isBackgroundAudioEnabled(Context context) {
        return (context == null) || (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("BackgroundAudio", true));
    }

    public static boolean isAutoHdEnabled(Context context) {
        return (context != null) && (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("AutoHD", false));
    }

    public static void setUtmSource(String utmSource) {
        final SharedPreferences.Editor editor = getDefaultPrefs().edit();

        // A non-empty source is prefixed with the current epoch milliseconds, so "email" set at
        // time 1000 is stored as "1000_email"; a null or empty source stores an empty string.
        editor.putString("utmSource", TextUtils.isEmpty(utmSource) ? "" : System.currentTimeMillis() + "_" + utmSource);
        editor.apply();
    }

    public static void setCastRouteId(String castRouteId) {
        final SharedPreferences.Editor editor = getDefaultPrefs().edit();

        editor.putString("castRouteId", castRouteId);
        editor.apply();
    }

    public static String getCastRouteId() {
        return getDefaultPrefs().getString("castRouteId", null);
    }

    public static void setCastSessionId(String castSessionId) {
        final SharedPreferences.Editor editor = getDefaultPrefs().edit();

        editor.putString("castSessionId", castSessionId);
        editor.apply();
    }

    public static String getCastSessionId() {
        return getDefaultPrefs().getString("castSessionId", null);
    }

    /**
     * A test's string value is kept under its groupPercentKey and its int value under its
     * assignedGroupKey, both in the "Prefs" file. A null Context falls back to the application
     * context.
     */
    public static String getStringPref(Context context, AbTest abTest) {
        return (context == null ? BaseApplication.getAppContext() : context).getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString(abTest.groupPercentKey, null);
    }

    public static void setStringPref(Context context, AbTest abTest, String value) {
        (context == null ? BaseApplication.getAppContext() : context).getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString(abTest.groupPercentKey, value).apply();
    }

    /**
     * Returns -1 when no group has been stored for the test.
     */
    public static int getIntPref(Context context, AbTest abTest) {
        return (context == null ? BaseApplication.getAppContext() : context).getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt(abTest.assignedGroupKey, -1);
    }

    public static void setIntPref(Context context, AbTest abTest, int value) {
        (context == null ? BaseApplication.getAppContext() : context).getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putInt(abTest.assignedGroupKey, value).apply();
    }
}

/*
 * Parses one in-app notification from JSON into immutable fields: its trigger rules, display text,
 * buttons and tracking event. Each trigger rule holds an event kind, a match string and a repeat
 * mode with its count. Each button carries a colour whose alpha is filled in for short colour
 * forms. The constructor also checks the "audience" block once against the running app version, OS
 * release and device, and stores the outcome in matchesAudience; a notification without triggers
 * never matches.
 */
package com.sellalia.common.catalog.content;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InAppNotification {

    public enum TriggerType {
        GA_EVENT("gaEvent"),
        GA_PAGE_VIEW("gaPageView"),
        APP_LAUNCH("appLaunch"),
        APP_RESUME("appResume");

        public final String key;

        TriggerType (String key) {
            this.key = key;
        }

        /**
         * Case-insensitive lookup; an unknown or missing key yields null, which leaves
         * TriggerRule.type null.
         */
        public static TriggerType fromKey (String k) {
            for (TriggerType d : TriggerType.values()) {
                if (d.key.equalsIgnoreCase(k))
                    return d;
            }
            return null;
        }
    }

    public enum RepeatMode {
        ONCE("once"),
        EVERY_N("every-"),
        ONCE_N("once-after-");

        public final String prefix;

        RepeatMode (String prefix) {
            this.prefix = prefix;
        }

        /**
         * Never returns null: empty or unrecognised values map to ONCE. Only the prefix is
         * checked, and TriggerRule parses the number after it.
         */
        @NonNull
        public static RepeatMode parse (String value) {
            if (TextUtils.isEmpty(value))
                return ONCE;
            if (value.startsWith(EVERY_N.prefix))
                return EVERY_N;
            if (value.startsWith(ONCE_N.prefix))
                return ONCE_N;
            return ONCE;
        }
    }

    public static final class TriggerRule {
        public final TriggerType type;
        public final String matching;
        public final RepeatMode repeats;
        public final int count;

        public TriggerRule (JSONObject o) {
            type = TriggerType.fromKey(o.optString("on"));
            matching = o.optString("matching");
            final String repeatRaw = o.optString("repeats", RepeatMode.ONCE.prefix); // defaults to 'once'
            repeats = RepeatMode.parse(repeatRaw);
            // count is the number after the prefix: "every-3" gives EVERY_N with 3, "once-after-5"
            // gives ONCE_N with 5, and ONCE gives 1. A non-numeric tail such as "every-x" makes
            // parseInt throw NumberFormatException out of this constructor.
            count = repeats == RepeatMode.ONCE ? 1 : Integer.parseInt(repeatRaw.substring(repeats.prefix.length()));
        }
    }

    public static final class Button2 {

        public final String title;
        public final String url;
        /**
         * Encoded as ARGB
         */
        public final int color;
        public final AnalyticsTracker.AnalyticsEvent trackingEvent;

        public Button2 (JSONObject o) {
            title = o.optString("title");
            url = o.optString("url");

            String rawColor = o.optString("titleColor", "#7F000000"); // default to 50% black
            int c = AppUtils.parseColor(rawColor.startsWith("#") ? rawColor.substring(1) : rawColor);
            final int length = rawColor.length();
            // short forms without an alpha part get 50% alpha
            if (length <= 7 && length != 5) {
                c = c & 0xffffff | 0x7f000000;
            }
            this.color = c;

            final JSONObject tObj = o.optJSONObject("trackingEvent");
            if (tObj == null) {
                trackingEvent = null;
            } else {
                trackingEvent = new AnalyticsTracker.AnalyticsEvent(
                    tObj.optString("category"),
                    tObj.optString("action"),
                    tObj.optString("label"),
                    tObj.optLong("value"));
            }
        }
    }

    public final String notificationId;
    /**
     * Read only by matchesAudience, where 2 and 1 select the device matching rules and any other
     * value rejects a non-empty device list.
     */
    private final int format;
    public final List<TriggerRule> triggers;
    public final boolean matchesAudience;
    public final AnalyticsTracker.AnalyticsEvent trackingEvent;
    public final String title;
    public final String body;
    public final boolean showCloseButton;
    public final List<Button2> buttons;

    /**
     * format must be assigned before matchesAudience runs, because the device check reads it.
     * triggers must be parsed first, because the audience is only checked when they are non-empty.
     */
    public InAppNotification (JSONObject o) {
        notificationId = o.optString("notificationID");
        format = o.optInt("format");
        triggers = JsonUtils.parseList(o.optJSONArray("triggers"), new JsonUtils.JsonObjectParser<TriggerRule>() {
            @Override
            public TriggerRule parse (JSONObject object) {
                return new TriggerRule(object);
            }
        });
        matchesAudience = (triggers != null && !triggers.isEmpty() && matchesAudience(o.optJSONObject("audience")));
        JSONObject tObj = o.optJSONObject("trackingEvent");
        trackingEvent = tObj == null ? null : new AnalyticsTracker.AnalyticsEvent(
            tObj.optString("category"),
            tObj.optString("action"),
            tObj.optString("label"),
            tObj.optLong("value"));
        title = o.optString("title");
        body = o.optString("body");
        // The close button is shown unless "closeButton" is present and false.
        showCloseButton = o.optBoolean("closeButton", true);
        buttons = JsonUtils.parseList(o.optJSONArray("buttons"), new JsonUtils.JsonObjectParser<Button2>() {
            @Override
            public Button2 parse (JSONObject object) {
                return new Button2(object);
            }
        });
    }

    /**
     * Returns true for a null audience. Otherwise the app and OS versions must lie within each
     * non-empty bound. If a "device" key yields at least one non-empty entry, the device must also
     * match under the rules chosen by format.
     */
    private boolean matchesAudience (final JSONObject audience) {
        boolean result = true;
        if (audience != null) {
            final Context context = BaseApplication.getAppContext();
            final String appVersion = AppUtils.getAppVersionName(context);
            final String osVersion = Build.VERSION.RELEASE;
            final String min = audience.optString("minimumVersion");
            final String max = audience.optString("maximumVersion");
            final String minOs = audience.optString("minimumOSVersion");
            final String maxOs = audience.optString("maximumOSVersion");
            // Each bound applies only when it is set. For example, a non-empty minimumVersion with
            // compareVersions(appVersion, min) < 0 makes the whole disjunction true and result
            // false.
            result = !((!TextUtils.isEmpty(min) && AppUtils.compareVersions(appVersion, min) < 0)
                || (!TextUtils.isEmpty(max) && AppUtils.compareVersions(appVersion, max) > 0)
                || (!TextUtils.isEmpty(minOs) && AppUtils.compareVersions(osVersion, minOs) < 0)
                || (!TextUtils.isEmpty(maxOs) && AppUtils.compareVersions(osVersion, maxOs) > 0));
            if (result && audience.has("device")) {
                List<String> devices = new ArrayList<>();
                final JSONArray deviceList = audience.optJSONArray("device");
                // "device" may be an array or a single string; empty entries are dropped, and an
                // empty result skips the device check.
                if (deviceList == null) {
                    String d = audience.optString("device");
                    if (!TextUtils.isEmpty(d))
                        devices.add(d);
                } else {
                    for (int i = 0, n = deviceList.length(); i < n; i++) {
                        String d = deviceList.optString(i);
                        if (!TextUtils.isEmpty(d))
                            devices.add(d);
                    }
                }
                if (!devices.isEmpty()) {
                    // The device type is the enum name in lower case, and Build.MANUFACTURER is
                    // lowercased too, while Build.DEVICE and Build.MODEL are compared as they are.
                    final String deviceType = AppUtils.getDeviceType(context.getResources().getConfiguration()).name().toLowerCase();
                    if (format == 2) {
                        // format=2: accept if any entry matches the device type, device, model or manufacturer
                        result = devices.contains(deviceType) || devices.contains(Build.DEVICE) || devices.contains(Build.MODEL)
                            || devices.contains(Build.MANUFACTURER.toLowerCase());
                    } else if (format == 1) {
                        // format=1: several entries are matched against the model, a single one against the device type
                        result = devices.size() > 1 ? devices.contains(Build.MODEL) : devices.contains(deviceType);
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}

package com.sellalia.smosh.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sellalia.common.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cleans stored preferences after an app upgrade. The in-app notification view counts are
 * loaded, and a stored value the new version cannot read is dropped so counting starts afresh.
 */
public final class PreferencesCleaner {

	private PreferencesCleaner() {
	}

	public static void loadNotificationViews(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String viewsString = prefs.getString("ServerNotificationViews", null);
		if (!TextUtils.isEmpty(viewsString)) {
			try {
				new JSONObject(viewsString);
			} catch (JSONException e) {
				DebugLog.log(PreferencesCleaner.class, "Dropping unreadable notification view counts: " + e.getMessage());
				prefs.edit().remove("ServerNotificationViews").apply();
			}
		}
	}
}

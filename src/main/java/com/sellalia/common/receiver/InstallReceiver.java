/*
 * Fans the install referrer broadcast out to up to three other receivers, each gated by its own
 * check, and then parses the referrer extra itself. The referrer is URL-decoded as a whole and
 * split into &-separated pairs. The text after utm_source= in the first pair containing it is
 * saved to Preferences. Decoding errors are logged and save nothing.
 */
package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.comscore.utils.Utils;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.quantcast.measurement.service.QCReferrerReceiver;

import io.branch.referral.InstallListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives the install referrer broadcast, forwards it to the analytics receivers and stores its UTM
 * source.
 */

public class InstallReceiver extends BroadcastReceiver {
	private final Class<?> logTag = getClass();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each analytics receiver runs only when its key string resource is non-empty.
		if (!TextUtils.isEmpty(context.getString(R.string.ga_trackingId))) {
			new CampaignTrackingReceiver().onReceive(context, intent);
		}
		if (!TextUtils.isEmpty(context.getString(R.string.quantcast_api_key))) {
			new QCReferrerReceiver().onReceive(context, intent);
		}
		if (BaseApplication.isDarkThemeEnabled()) {
			new InstallListener().onReceive(context, intent);
		}
		String referrer = intent.getExtras().getString("referrer");
		if (!Utils.isEmpty(referrer)) {
			DebugLog.logDebug(logTag, referrer);
			try {
				// Example: utm_source%3Dads%26utm_medium%3Dcpc decodes to
				// utm_source=ads&utm_medium=cpc, and the loop stores ads and stops; malformed %
				// escapes throw IllegalArgumentException instead.
				for (String value : URLDecoder.decode(referrer, "utf8").split("&")) {
					int index = value.indexOf("utm_source=");
					if (index >= 0) {
						Preferences.setUtmSource(value.substring(index+"utm_source=".length()));
						break;
					}
				}
			} catch (UnsupportedEncodingException e) {
				DebugLog.log(logTag, "UnsupportedEncodingException: "+e.getMessage());
			} catch (IllegalArgumentException e) {
				DebugLog.log(logTag, "IllegalArgumentException: "+e.getMessage());
			}
		}
	}
}

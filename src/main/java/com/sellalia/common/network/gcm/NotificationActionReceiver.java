/*
 * Handles broadcasts from notification actions: every action first clears the stored titles for
 * the notification id in the intent's id extra, and only the click action also removes the
 * notification and opens its click_url in an activity that can view it.
 */
package com.sellalia.common.network.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.view.NotificationWorker;

public class NotificationActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("id", -1);
		Preferences.setNotificationTitles(context, id, null);
		String action = intent.getAction();
		if (context.getString(R.string.notification_intent_click).equals(action)) {
			NotificationWorker.clearNotification(context, id);
			String clickUrl = intent.getStringExtra("click_url");
			if (!TextUtils.isEmpty(clickUrl)) {
				Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
				actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Starting only when an activity resolves keeps a URL that nothing can open from
				// throwing ActivityNotFoundException.
				if (actionIntent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(actionIntent);
				}
			}
		}
	}
}

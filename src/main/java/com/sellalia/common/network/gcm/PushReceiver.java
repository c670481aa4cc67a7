package com.sellalia.common.network.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.view.NotificationWorker;

/**
 * GCM push receiver (action com.google.android.c2dm.intent.RECEIVE), named by the application.
 * Each push is stacked into the one inbox notification that NotificationWorker posts; a tap or
 * dismissal then goes through NotificationActionReceiver. The push carries the extras "title"
 * (the line added to the stack), "message" (the text shown for a single push) and "url" (opened
 * on tap of a single push). Pushes are dropped while notifications are turned off in settings.
 */
public class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * All pushes share one notification id, so they stack.
	 */
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}
		if (!Preferences.isNotificationsEnabled(context)) {
			DebugLog.logTrace(getClass(), "Push dropped, notifications are off");
			return;
		}
		String title = intent.getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			DebugLog.logInfo(getClass(), "Push without title dropped");
			return;
		}
		NotificationWorker.postInboxNotification(context, NOTIFICATION_ID, intent.getStringExtra("url"), title,
				intent.getStringExtra("message"), R.string.app_name, R.string.notification_inbox_summary, 0);
	}
}

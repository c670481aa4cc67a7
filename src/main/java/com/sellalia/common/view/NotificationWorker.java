/*
 * Reports the user's followed notification feeds to the server in the background, and posts or
 * clears notifications in the system tray. postNotification builds a single expanded-text
 * notification with an optional activity intent. postInboxNotification keeps a per-id list of
 * titles in Preferences and grows one notification into an inbox that lists them all. Clicks and
 * deletes on inbox notifications are sent as broadcasts to NotificationActionReceiver carrying the
 * notification id.
 */
package com.sellalia.common.view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.HttpRequest;
import com.sellalia.common.network.gcm.NotificationActionReceiver;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.util.AppUtils;

import java.util.ArrayList;

public class NotificationWorker {

    private final Class<?> TAG = this.getClass();

    public NotificationWorker() {
    }

    /**
     * Returns at once; the request runs on a background task named SendNotificationState.
     */
    public void sendNotificationState() {
        sendNotificationStateInBackground();
    }

    private void sendNotificationStateInBackground() {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Context appContext = BaseApplication.getAppContext();
                String appName = appContext.getString(R.string.api_app_name);
                String siteName = appContext.getString(R.string.page_builder_site_name);

                // Posts the site and app names, an empty guid, the followed feed ids from
                // getFollowedChannels, and showBadge false.
                HttpRequest request = new HttpRequest(R.string.api_notifications_set)
                        .addParam("siteName", siteName)
                        .addParam("applicationName", appName)
                        .addParam("guid", "")
                        .addParam("queryFeedIdsCsv", getFollowedChannels(appContext))
                        .addParam("showBadge", "false");

                try {
                    request.send(HttpRequest.HttpMethod.POST);

                } catch (Exception e) {
                    // Any failure is only logged, with the request's status code and reason
                    // phrase; nothing is rethrown or retried.
                    DebugLog.logException(TAG, "Error sending notification state (" + request.statusCode + "): " + request.reasonPhrase, e);
                }
            }
        }, "SendNotificationState");
    }

    /**
     * Returns the stored feed ids when notifications are enabled, otherwise an empty string. A
     * null stored value also becomes empty, so the request never receives null. Being protected,
     * it can be overridden by a subclass.
     */
    protected String getFollowedChannels(Context appContext) {
        String channelIds = "";
        if (Preferences.isNotificationsEnabled(appContext)) {
            channelIds = Preferences.getNotificationFeeds(appContext);
        }
        if (channelIds == null) channelIds = "";
        return channelIds;
    }

    public static void postNotification(Context context, int notificationId, Intent contentIntent, String title, String text, int icon) {
        // Auto-cancel defaults to true, so tapping the notification removes it.
        postNotification(context, notificationId, contentIntent, title, text, icon, true);
    }

    public static void postNotification(Context context, int notificationId, Intent contentIntent, String title, String text, int icon, boolean autoCancel) {

        Resources resources = context.getResources();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(BaseApplication.getSiteId())
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(autoCancel);

        // A positive icon id must name a bitmap drawable, since the drawable is cast to
        // BitmapDrawable to get the large icon.
        if (icon > 0) {
            mBuilder.setLargeIcon(((BitmapDrawable) resources.getDrawable(icon)).getBitmap());
        }

        if (contentIntent != null) {
            // Request code 0 is used for every notification posted here. With FLAG_UPDATE_CURRENT,
            // a later intent that matches an earlier one apart from its extras replaces the extras
            // of the earlier PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the notification shown under that id.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public static void clearNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void postInboxNotification(Context context, int notificationId, String url, String text, String contentText, @StringRes int title, @StringRes int numberStringResId, @DrawableRes int icon) {

        Resources resources = context.getResources();

        // Titles accumulate per notification id. A title already stored is not added again, so
        // reposting the same text leaves the count unchanged.
        ArrayList<String> notificationTitles = Preferences.getNotificationTitles(context, notificationId);
        if (notificationTitles == null) notificationTitles = new ArrayList<String>();
        if (!notificationTitles.contains(text)) {
            notificationTitles.add(text);
            Preferences.setNotificationTitles(context, notificationId, notificationTitles);
        }
        int numberOfNotifications = notificationTitles.size();

        Intent deleteIntent = new Intent(context, NotificationActionReceiver.class);
        deleteIntent.setAction(resources.getString(R.string.notification_intent_delete));
        deleteIntent.putExtra("id", notificationId);
        // Delete and click broadcasts have different actions and so don't collide. Each id uses
        // its own request code, so its PendingIntent keeps its own id and click_url.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(BaseApplication.getSiteId())
                .setDeleteIntent(pendingDeleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        
        // With more than one title, the notification becomes an inbox. It shows the title
        // resource, a summary formatted with the count (for 3 titles, numberStringResId gets 3),
        // one line per stored title in stored order, and the count as its number. With one title,
        // text is the title and contentText is the body under the big text style set above.
        if (numberOfNotifications > 1) {
            String summaryText = resources.getString(numberStringResId, numberOfNotifications);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setSummaryText(summaryText);
            for (String notificationTitle : notificationTitles) {
                inboxStyle.addLine(notificationTitle);
            }
            mBuilder
                    .setContentTitle(resources.getString(title))
                    .setStyle(inboxStyle)
                    .setContentText(summaryText)
                    .setNumber(numberOfNotifications);
        } else {
            mBuilder
                    .setContentTitle(text)
                    .setContentText(contentText);
        }

        // As in postNotification, a positive id must name a bitmap drawable.
        if (icon > 0) {
            BitmapDrawable appLogo = (BitmapDrawable)context.getResources().getDrawable(icon);
            if (appLogo != null) {
                mBuilder.setLargeIcon(appLogo.getBitmap());
            }
        }

        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(resources.getString(R.string.notification_intent_click));
        intent.putExtra("id", notificationId);
        // A multi-title click leads to the shows path under the app's deep link protocol. A
        // single-title click carries url only when it is not empty.
        if (numberOfNotifications > 1) {
            intent.putExtra("click_url", resources.getString(R.string.deep_link_protocol) + "://shows");
        } else {
            if (!TextUtils.isEmpty(url)) {
                intent.putExtra("click_url", url);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}

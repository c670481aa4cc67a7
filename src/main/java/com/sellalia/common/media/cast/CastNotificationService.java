/*
 * Keeps a status-bar notification in step with the current Cast media while the service is
 * started. It registers with CastManager as a media listener from onCreate to onDestroy.
 * onStartCommand reads the activity class to open from the intent and shows the manager's current
 * title and device. After that, each media update rebuilds the notification or takes the service
 * out of the foreground.
 */
package com.sellalia.common.media.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.DebugLog;

/**
 * Service to handle and display status bar notifications for media events received during Cast
 * sessions.
 */
public class CastNotificationService extends Service implements CastManager.MediaListener {

    /**
     * Class used as the log tag for every message from this service.
     */
    private final Class<?> tag = getClass();
    private CastManager castManager;
    private Class<?> activityClass;
    /**
     * The last notification built. updateForeground reuses it when no activity class is available
     * to build a new one.
     */
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(tag, "onCreate()");
        castManager = CastManager.getInstance();
        castManager.addMediaListener(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(tag, "onDestroy()");
        castManager.removeMediaListener(this);
        castManager = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is how a START_STICKY restart arrives; with no activity class to open, the
        // service stops itself.
        if (intent == null) {
            stopSelf();
        } else {
            // The extra holds a fully qualified class name, which is loaded with Class.forName. If
            // the class cannot be found, the service stops.
            String className = intent.getExtras().getString("activityClassName");
            try {
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                DebugLog.logException(tag, "Activity class not specified: ", e);
                activityClass = null;
            }
            if (activityClass == null || castManager == null) {
                stopSelf();
            } else if (castManager == null) {
                stopSelf();
            } else {
                updateNotification(castManager.title, castManager.deviceName);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which leads to
        // the null-intent path above.
        return START_STICKY;
    }

    private void updateNotification(final String title, final String device) {
        DebugLog.logDebug(tag, "title: " + title + ", device: " + device);
        // An empty title or device means nothing is casting, so the service leaves the foreground
        // and its notification is removed.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(device)) {
            DebugLog.logDebug(tag, "hide");
            updateForeground(false);
        } else {
            DebugLog.logDebug(tag, "show");
            if (activityClass != null) {
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this).setContentTitle(
                                title).setContentText(
                                getString(R.string.cast_to_device, device))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true);

                Intent intent = new Intent(this, activityClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0,
                        intent, 0));

                notification = builder.build();
                // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
                // action.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            updateForeground(true);
        }
    }

    @Override
    public final void onMediaUpdated(int contentId, String title, String device,
            String poster, long duration) {
        updateNotification(title, device);
    }

    /**
     * Nothing is done here; the notification is removed only by updateNotification when the title
     * or device is empty.
     */
    @Override
    public final void onCastStopped() {
    }

    /**
     * The service enters the foreground only when there is a notification to show. Repeat calls
     * reuse the same fixed ID, so the shown notification is replaced rather than duplicated.
     * Otherwise stopForeground(true) also removes the notification.
     */
    private void updateForeground(final boolean startStop) {
        if (startStop && notification != null) {
            startForeground(1338, notification);
        } else {
            stopForeground(true);
        }
    }
}

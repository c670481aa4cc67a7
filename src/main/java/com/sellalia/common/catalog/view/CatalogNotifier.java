/*
 * Keeps one shared notifier that caches in-app notifications from the content API and shows
 * rules-driven dialogs. When an analytics event carries a launch URL, onEvent fetches
 * notifications on a background thread. The result arrives in onSuccess, which replaces the cached
 * list and drops entries outside the audience. showNotification then picks the first cached
 * notification whose trigger and repeat rule match, and shows it in a themed dialog on the UI
 * thread. At startup, showStartupDialogs chains three steps through one callback: release notes
 * report 0, the launch notification reports 1, and the 1 triggers the YouTube availability prompt.
 * getFollowedChannels adds followed feeds to the inherited channel list.
 */
package com.sellalia.common.catalog.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.InAppNotification;
import com.sellalia.common.catalog.content.InAppNotification.RepeatMode;
import com.sellalia.common.catalog.content.InAppNotification.TriggerRule;
import com.sellalia.common.catalog.content.InAppNotification.TriggerType;
import com.sellalia.common.catalog.content.Tag;
import com.sellalia.common.catalog.json.ContentApiClient;
import com.sellalia.common.catalog.json.ContentApiClient.Endpoint;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.NotificationWorker;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Use in-app notifications service to display rules-driven user notifications.
 * 
 */
public class CatalogNotifier extends NotificationWorker implements ContentApiClient.ContentListener, ContainerManager.EventCallback {

    /** Result callbacks for the showNotification method. */
    public interface ResultCallback2 {
        /** Called with 0 once the release notes step is done, or 1 once the notification step is done. */
        void onResult(int result);
    }

    /**
     * Marked volatile so that double-checked locking in getInstance never lets another thread see
     * a reference to a partly constructed object.
     */
    private static volatile CatalogNotifier instance;

    /**
     * Stays null until onSuccess delivers data, and each delivery replaces it completely. While it
     * is null, showNotification selects nothing and goes straight to the callback.
     */
    private List<InAppNotification> notifications;
    /**
     * Cleared and reselected on each showNotification call, then read by the dialog runnable when
     * that runnable runs on the UI thread.
     */
    InAppNotification currentNotification;

    /**
     * Private, so getInstance is the only way to create the notifier.
     */
    private CatalogNotifier() { }
    /**
     * Used as the log tag inside the anonymous classes below. Calling getClass() there would
     * return the anonymous class rather than CatalogNotifier.
     */
    final Class<?> ownerClass = getClass();

    /**
     * Uses double-checked locking: the outer null check skips the lock after the first creation,
     * and the inner check stops two racing threads from each creating an instance. The debug
     * warning can only fire while no instance exists yet.
     */
    public static CatalogNotifier getInstance() {
        if (instance == null) {
            if (DebugLog.debugEnabled && !ThemedDialog.hasCustomFactory()) {
                DebugLog.logInfo(CatalogNotifier.class,
                        "NotificationWorker.initialize() called before custom DialogCreator set. Default theme will be used.");
            }
            synchronized (CatalogNotifier.class) {
                if (instance == null) {
                    instance = new CatalogNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Shows the release notes, then a launch notification, then a YouTube update prompt, if appropriate.
     * 
     * @param activity
     *            {@link MainActivity}
     */
    public final void showStartupDialogs(final MainActivity activity) {
        // Acts as a small state machine for the startup chain. Result 0 means the release notes
        // step is finished and starts the launch notification, passing this same callback along.
        // That notification step reports 1 when it finishes, which moves on to the YouTube check.
        final ResultCallback2 callback = new ResultCallback2() {
            @Override
            public final void onResult(int result) {
                switch (result) {
                    case 0:
                        // An empty context matches any APP_LAUNCH trigger, whatever its matching
                        // text.
                        CatalogNotifier.getInstance().showNotification(activity, TriggerType.APP_LAUNCH, "", this);
                        break;

                    case 1:
                        // Check for Google Play
                        if (activity.catalogController == null
                                || !CatalogUtils.isGooglePlayInstalled(activity)
                                || CatalogPrefs.isYouTubeShownCurrent(activity)) {
                            // The prompt is skipped when there is no catalog controller, when
                            // Google Play is not installed, or when the prefs say the prompt was
                            // already shown. Every dialog below marks it shown once it is answered
                            // or cancelled.
                            return;
                        }

                        // Only the four problem results handled below produce a dialog. Any other
                        // result, including a working service, shows nothing.
                        final YouTubeInitializationResult hasYouTubeApp = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity);
                        ThemedDialog dialog;
                        switch (hasYouTubeApp) {
                            case SERVICE_MISSING:
                            case SERVICE_VERSION_UPDATE_REQUIRED:
                                dialog = ThemedDialog.create(activity, "Alert", "update_youtube")
                                        .setTitle(R.string.youtube_update_youtube_title)
                                        .setDescription(R.string.youtube_update_youtube_desc);
                                // Makes the dialog lay out its buttons vertically.
                                dialog.stacked = true;
                                dialog = dialog.addSecondaryButton(R.string.youtube_button_cancel, "cancel")
                                        .addPrimaryButton(R.string.youtube_button_update, "install");
                                // Index 1 opens the YouTube Play Store page. Any press, whichever
                                // button, marks the prompt shown and dismisses the dialog.
                                dialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
                                    public boolean shouldDismiss(int which) {
                                        switch (which) {
                                            case 1:
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
                                                    // Any exception from the launch is caught and
                                                    // logged, for example when nothing on the device
                                                    // handles a market URI.
                                                    activity.startActivityForResult(intent, 0);
                                                } catch (Exception e) {
                                                    DebugLog.log(ownerClass, "Failed to show YouTube app download page.");
                                                }
                                                break;
                                        }
                                        CatalogPrefs.markYouTubeShown(activity);
                                        return true;
                                    }
                                };
                                // Cancelling also marks the prompt shown, so backing out counts
                                // the same as answering.
                                dialog.cancelListener = new ThemedDialog.CancelListener() {
                                    public void onCancelled() {
                                        CatalogPrefs.markYouTubeShown(activity);
                                    }
                                };
                                dialog.show(activity);
                                break;
                            case CLIENT_LIBRARY_UPDATE_REQUIRED:
                                dialog = ThemedDialog.create(activity, "Alert", "update_app")
                                        .setTitle(R.string.youtube_update_app_title)
                                        .setDescription(R.string.youtube_update_app_desc);
                                dialog.stacked = true;
                                dialog = dialog.addSecondaryButton(R.string.youtube_button_cancel, "cancel")
                                        .addPrimaryButton(R.string.youtube_button_update, "update");
                                dialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
                                    public boolean shouldDismiss(int which) {
                                        switch (which) {
                                            case 1:
                                                try {
                                                    // Looks up the app's own package name so that its
                                                    // store page can be opened. A NameNotFoundException
                                                    // only logs, and the dialog still dismisses.
                                                    String pkgName = CatalogUtils.getAppVersionFallback(activity).packageName;
                                                    CatalogUtils.openMarketPage(activity, pkgName);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    DebugLog.log(ownerClass, "Unable to get package name");
                                                }
                                                break;
                                        }
                                        CatalogPrefs.markYouTubeShown(activity);
                                        return true;
                                    }
                                };
                                dialog.cancelListener = new ThemedDialog.CancelListener() {
                                    public void onCancelled() {
                                        CatalogPrefs.markYouTubeShown(activity);
                                    }
                                };
                                dialog.show(activity);
                                break;
                            // This case offers only an OK button because the user has no update to
                            // install.
                            case SERVICE_DISABLED:
                                dialog = ThemedDialog.create(activity, "Alert", "youtube_disabled")
                                        .setTitle(R.string.youtube_update_youtube_title)
                                        .setDescription(R.string.youtube_update_disabled_desc)
                                        .addPrimaryButton(android.R.string.ok, "ok");
                                dialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
                                    public boolean shouldDismiss(int which) {
                                        CatalogPrefs.markYouTubeShown(activity);
                                        return true;
                                    }
                                };
                                dialog.cancelListener = new ThemedDialog.CancelListener() {
                                    public void onCancelled() {
                                        CatalogPrefs.markYouTubeShown(activity);
                                    }
                                };
                                dialog.show(activity);
                        }
                        break;
                }
            }
        };

        // Show release notes once, before any notification.
        if (!CatalogPrefs.isReleaseNotesShown(activity)) {
            // The notes are marked shown before they are read, so a read error or an empty
            // resource does not cause another attempt on the next launch.
            CatalogPrefs.markReleaseNotesShown(activity);

            // Load release notes from the raw resource.
            String releaseNotes = null;
            StringBuilder releaseNotesBuffer = new StringBuilder();
            InputStream is = activity.getResources().openRawResource(R.raw.release_notes);
            // The reader wraps the raw stream without a charset, so the platform default is used.
            // Each line gets a newline appended, and the trim drops the final one. If an
            // IOException occurs, releaseNotes stays null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    releaseNotesBuffer.append(line);
                    releaseNotesBuffer.append('\n');
                }
                releaseNotes = releaseNotesBuffer.toString().trim();
            } catch (IOException e) {
                DebugLog.logException(ownerClass, "Error reading release notes", e);
            } finally {
                try {
                    // Closing the reader also closes the underlying resource stream, and this runs
                    // even when reading fails.
                    reader.close();
                } catch (IOException e) {
                    DebugLog.logException(ownerClass, "Error closing release notes", e);
                }
            }

            // Show in dialog.
            if (!TextUtils.isEmpty(releaseNotes)) {
                // Null or empty notes skip the dialog. The else branches then report 0 right away
                // so the chain keeps going.
                ThemedDialog dialog = ThemedDialog.create(activity, "Alert", "release_notes");
                dialog.setTitle(R.string.release_notes_title);
                dialog.description = releaseNotes;
                dialog.closeButtonBackground = R.drawable.close_btn;
                dialog.addButton("OK", dialog.textColor, dialog.background, null);
                // The chain moves on only when the dialog is dismissed, so the launch notification
                // never stacks on top of the release notes.
                dialog.dismissListener = new DialogInterface.OnDismissListener() {
                    public final void onDismiss(DialogInterface dialog) {
                        callback.onResult(0);
                    }
                };
                dialog.show(activity);
            } else {
                callback.onResult(0);
            }
        } else {
            callback.onResult(0);
        }
    }

    /**
     * Shows a single notification.
     * 
     * @param activity
     *            Activity in which to display the UI
     * @param type
     *            TriggerType
     * @param context
     *            Additional data to compare matching trigger rules against. An empty string "" matches any trigger of the given type.
     * @param callback
     *            Called once work is completed.
     */
    public final void showNotification(final Activity activity, final TriggerType type, final String context, final ResultCallback2 callback) {
        // Walks the cached list in order and stops at the first notification that should show now.
        if (notifications != null) {
            currentNotification = null;

            Context appContext = BaseApplication.getAppContext();
            for (InAppNotification notification : this.notifications) {
                TriggerRule trigger = null;
                if (notification.triggers != null) {
                    for (TriggerRule t : notification.triggers) {
                        // A trigger counts only if its type is non-null and equal to the requested
                        // type. After that, an empty context accepts it, and otherwise its
                        // matching text must equal the context ignoring case. Only the first such
                        // trigger of each notification is used.
                        if (t.type != null
                                && type == t.type
                                && (TextUtils.isEmpty(context) || t.matching.equalsIgnoreCase(context))) {
                            trigger = t;
                            break;
                        }
                    }
                }

                if (trigger != null) {
                    // The count is kept per notification id and trigger type, and holds the number
                    // of earlier matches. For example, with EVERY_N and count 3 it shows at views
                    // 0, 3, 6 and so on. With ONCE_N and count 3 it shows only at 0 and 3. Any
                    // other mode shows only at 0.
                    int views = CatalogPrefs.getNotificationViews(appContext, notification.notificationId, type);
                    boolean shouldShow = views == 0
                            || trigger.repeats == RepeatMode.EVERY_N && views % trigger.count == 0
                            || trigger.repeats == RepeatMode.ONCE_N && views == trigger.count;

                    if (shouldShow) {
                        currentNotification = notification;
                    }

                    // The count goes up on every match, shown or not, so a skipped match still
                    // moves the repeat cycle forward.
                    CatalogPrefs.incrementNotificationViews(appContext, notification.notificationId, type);
                }

                // Stops after the first selection, so notifications later in the list are neither
                // shown nor counted on this call.
                if (currentNotification != null) {
                    break;
                }
            }
        }

        // Liveness is checked here and again on the UI thread, because the activity can finish
        // before the posted runnable runs.
        if (currentNotification != null && CatalogUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!CatalogUtils.isActivityAlive(activity)) {
                        return;
                    }

                    ThemedDialog dialog = ThemedDialog.create(activity, "Alert", "notification");
                    dialog.title = currentNotification.title;
                    dialog.description = currentNotification.body;

                    if (currentNotification.showCloseButton) {
                        dialog.closeButtonBackground = R.drawable.close_btn;
                    }

                    // Completion is reported on dismiss. Without a callback, nothing is notified
                    // when the dialog closes.
                    if (callback != null) {
                        dialog.dismissListener = new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                callback.onResult(1);
                            }
                        };
                    }

                    if (currentNotification.buttons != null) {
                        final List<InAppNotification.Button2> buttons = currentNotification.buttons;
                        // Only buttons with a non-empty URL that matches Patterns.WEB_URL are
                        // added. shownButtons collects exactly those, in the same order they are
                        // added to the dialog, so the index the click filter receives picks the
                        // matching entry.
                        final List<InAppNotification.Button2> shownButtons = new ArrayList<InAppNotification.Button2>();
                        int textColor;
                        for (int i = 0; i < buttons.size(); i++) {
                            InAppNotification.Button2 button = buttons.get(i);
                            // A color of 0 means none was set, so the dialog's default text color
                            // is used.
                            if (button.color != 0) {
                                textColor = button.color;
                                DebugLog.logDebug(ownerClass, "Notification titleColor: " + textColor);
                            } else {
                                textColor = dialog.defaultTextColor;
                            }

                            if (!TextUtils.isEmpty(button.url)) {
                                if (Patterns.WEB_URL.matcher(button.url).matches()) {
                                    dialog.addButton(button.title, textColor, dialog.defaultBackground, null);
                                    shownButtons.add(button);
                                }
                            }
                        }

                        dialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
                            public final boolean shouldDismiss(int which) {
                                final InAppNotification.Button2 button = shownButtons.get(which);
                                final String buttonUrl = button.url;

                                Intent intent = null;
                                if (buttonUrl.length() != 0) {
                                    if (buttonUrl.startsWith("intent://")) {
                                        String action;
                                        Uri data = null;
                                        int pos = buttonUrl.indexOf(":", 9);
                                        if (pos >= 0) {
                                            action = buttonUrl.substring(9, pos).trim();
                                            String dataString = buttonUrl.substring(pos + 1).trim();
                                            if (!TextUtils.isEmpty(dataString)) {
                                                data = Uri.parse(dataString);
                                            }
                                        } else {
                                            action = buttonUrl.substring(9).trim();
                                        }

                                        if (data != null) {
                                            intent = new Intent(action, data);
                                        } else {
                                            intent = new Intent(action);
                                        }
                                    }

                                    // Any other URL is opened with ACTION_VIEW.
                                    if (intent == null) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl));
                                    }

                                    // A failed launch is only logged, and the dialog still
                                    // dismisses.
                                    try {
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        DebugLog.logException(ownerClass, "Error launching activity", e);
                                    }
                                }

                                // The button's tracking event is sent whether or not the launch
                                // worked, and an empty URL still sends it.
                                if (button.trackingEvent != null) {
                                    button.trackingEvent.send();
                                }
                                return true;
                            }
                        };
                    }

                    dialog.show();

                    // The notification's tracking event is sent once each time the dialog is
                    // shown.
                    if (currentNotification.trackingEvent != null) {
                        currentNotification.trackingEvent.send();
                    }
                }
            });
        } else if (callback != null) {
            // When nothing is shown, the callback gets 1 right away, so the startup chain still
            // reaches the YouTube check.
            callback.onResult(1);
        }
    }

    /** Cache the list of notifications, keeping only those that match the audience. */
    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Endpoint endpoint, int requestCode, Object data, ContentItem[] page, int totalPages) {
        // Null data clears the cache. Otherwise the list is filtered in place through the
        // iterator, because removing during a for-each loop would throw
        // ConcurrentModificationException.
        notifications = (List<InAppNotification>) data;

        if (notifications != null) {
            Iterator<InAppNotification> itr = notifications.iterator();
            while (itr.hasNext()) {
                InAppNotification notification = itr.next();
                if (!notification.matchesAudience) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * An error leaves any previously cached list in place.
     */
    @Override
    public void onError(Endpoint endpoint, int requestCode, Object data, int httpStatusCode) {
        // Nothing else to do.
    }

    /** Add followed feeds to the default channel list. */
    @Override
    protected String getFollowedChannels(Context context) {
        // Without notifications enabled, the inherited channels are returned unchanged.
        String channels = super.getFollowedChannels(context);

        if (CatalogPrefs.isNotificationsEnabled(context)) {
            StringBuilder sb = new StringBuilder(50);

            // Start with the default channels.
            if (!TextUtils.isEmpty(channels)) {
                sb.append(channels);
            }

            // Append followed feeds.
            ArrayList<Tag> followedFeeds = CatalogPrefs.loadFollowedFeeds(context);
            if (followedFeeds != null && !followedFeeds.isEmpty()) {
                int length = sb.length();
                // Adds a separator only when the existing text does not already end in one. For
                // example, "news" with feeds a and b builds "news,a,b,".
                if (length > 0 && sb.charAt(length - 1) != ',') {
                    sb.append(",");
                }

                for (Tag feed : followedFeeds) {
                    sb.append(feed.value).append(",");
                }
            }

            // Trim right.
            int length = sb.length();
            // Removes one trailing comma, so "news,a,b," becomes "news,a,b". If no feeds were
            // added and the default channels were empty, the result is an empty string.
            if (length > 0 && sb.charAt(length - 1) == ',') {
                sb.setLength(length - 1);
            }

            channels = sb.toString();
        }

        return channels;
    }

    /** Check analytics event payload for URL to fetch a notification. */
    @Override
    public final void onEvent(Map<String, Object> payload) {
        // Does nothing unless the payload holds a non-empty string under this key.
        final String url = (String) payload.get("app_launch_url");
        if (url != null && url.length() > 0) {
            final ContentApiClient contentClient = new ContentApiClient();
            BaseApplication.getAppContext();
            // The load runs on a named background thread so the event callback is not blocked.
            // Results come back to this singleton's onSuccess or onError.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    contentClient.loadInAppNotification(url, CatalogNotifier.this);
                }
            }, "loadInAppNotification").start();
        }
    }
}

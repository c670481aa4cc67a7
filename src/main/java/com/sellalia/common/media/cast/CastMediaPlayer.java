/*
 * Wraps the Cast SDK media channel and listens to its own status and metadata updates. It keeps
 * player state, idle reason, live flag and contentId, and forwards each change to the CastManager
 * singleton. While the player is playing or buffering, a Timer pushes the approximate stream
 * position to CastManager about once a second. Playback requests attach a RequestType as result
 * callback, which logs failures and reports media channel errors to CastManager.
 */
package com.sellalia.common.media.cast;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Cast API wrapper for the media player. Handles requests and SDK-specific implementation details.
 */
public class CastMediaPlayer extends RemoteMediaPlayer implements
        RemoteMediaPlayer.OnMetadataUpdatedListener, RemoteMediaPlayer.OnStatusUpdatedListener {

    /**
     * Each constant is both the label used in log messages and a shared result callback, so it
     * holds no per-request state.
     */
    enum RequestType implements ResultCallback<MediaChannelResult> {
        LOAD("Load"), PLAY("Play"), PAUSE("Pause"), SEEK("Seek"), VOLUME("Volume");

        final String label;

        RequestType(String label) {
            this.label = label;
        }

        @Override
        public final void onResult(MediaChannelResult result) {
            final Status status = result.getStatus();

            // STATUS_FAILED reports a media channel error to CastManager, logs it and returns.
            // Status 2102 also reports an error and then falls through to the info log. Any other
            // failure is only logged.
            if (!status.isSuccess()) {
                final int statusCode = status.getStatusCode();
                switch (statusCode) {
                case RemoteMediaPlayer.STATUS_FAILED:
                    CastManager.getInstance().onMediaChannelError();
                    DebugLog
                            .log(CastMediaPlayer.class, "Media channel error: " + label + ", " + statusCode);
                    return;
                case 2102:
                    CastManager.getInstance().onMediaChannelError();
                    break;
                default:
                    break;
                }
                DebugLog
                        .logInfo(CastMediaPlayer.class, "Media channel issue: " + label + ", " + statusCode);
            }
        }
    }

    /**
     * The step size for volume changes on the Cast volume scale of 0.0 to 1.0, so 20 steps cover
     * the whole range.
     */
    public final double volumeStep = 0.05;
    private MediaMetadata metadata;
    /**
     * Serializes the read-modify-write in adjustVolume across its background threads. For example,
     * two quick +0.05 calls from 0.50 give 0.60 instead of both reading 0.50 and setting 0.55.
     */
    private final Object lock = new Object();
    private Timer positionTimer;
    private TimerTask positionTask;

    /**
     * Player state and idle reason use MediaStatus constants. Together with contentId they are
     * reset when the receiver reports no status.
     */
    int playerState;
    int idleReason;
    boolean isLive;
    int contentId;

    public CastMediaPlayer() {
        setOnStatusUpdatedListener(this);
        setOnMetadataUpdatedListener(this);
    }

    public final void loadMedia(GoogleApiClient apiClient, MediaInfo mediaInfo,
            long position) {
        if (apiClient != null) {
            // A start position of Long.MAX_VALUE marks live media; onMetadataUpdated may later
            // replace isLive from the media's custom data.
            isLive = position == Long.MAX_VALUE;
            try {
                // Autoplay is true, so playback starts as soon as the media loads.
                load(apiClient, mediaInfo, true, position).setResultCallback(
                        RequestType.LOAD);
            } catch (Exception e) {
                logError(RequestType.LOAD.label, null, e);
            }
        }
    }

    /**
     * Returns -1 when there is no client or the call fails. Callers treat -1 as "unknown" and skip
     * the change.
     */
    @WorkerThread
    public static double getVolume(GoogleApiClient apiClient) {
        double value = -1;
        if (apiClient != null) {
            try {
                value = Cast.CastApi.getVolume(apiClient);
            } catch (Exception e) {
                logError(RequestType.VOLUME.label, "get", e);
            }
        }
        return value;
    }

    public final void adjustVolume(final GoogleApiClient apiClient,
            final double delta) {
        if (apiClient != null) {
            // Runs off the calling thread because getVolume is marked for worker threads; each
            // call starts its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        double oldVolume = getVolume(apiClient);
                        if (oldVolume != -1) {
                            // For example, 0.50 with delta 0.05 gives 0.55, which is passed
                            // through AppUtils.clampVolume before it is sent.
                            double newVolume = oldVolume + delta;
                            double volume = AppUtils.clampVolume(newVolume);
                            try {
                                Cast.CastApi.setVolume(apiClient, volume);
                            } catch (Exception e) {
                                logError(RequestType.VOLUME.label, "set " + volume, e);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public final boolean isActive() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * The unlocked check is a quick exit when nothing is scheduled, and the fields are checked
     * again under the lock. The method is also called from inside the synchronized block in
     * onStatusUpdated, which works because Java monitors are reentrant.
     */
    final void stopPositionUpdates() {
        if (positionTask != null || positionTimer != null) {
            synchronized (this) {
                if (positionTask != null) {
                    positionTask.cancel();
                    positionTask = null;
                }
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
            }
        }
    }

    /**
     * Produces messages such as "Exception occurred during Seek operation: ", or "Exception
     * occurred during Volume set 0.55 operation: " when what is given.
     */
    static void logError(String label, String what, Exception e) {
        final StringBuilder builder = new StringBuilder(55)
                .append("Exception occurred during ").append(label);
        if (!TextUtils.isEmpty(what)) {
            builder.append(" ").append(what);
        }
        builder.append(" operation: ");
        DebugLog.logException(CastMediaPlayer.class, builder.toString(), e);
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = getMediaStatus();
        if (mediaStatus != null) {
            // The active state is taken before playerState changes, so only a transition into or
            // out of playing/buffering starts or stops the position timer.
            boolean wasActive = isActive();
            playerState = mediaStatus.getPlayerState();
            idleReason = mediaStatus.getIdleReason();
            if (playerState == MediaStatus.PLAYER_STATE_IDLE
                    || playerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                // Idle or unknown state means nothing is loaded, so the content ID is cleared.
                contentId = 0;
            }
            if (wasActive != isActive()) {
                if (wasActive) {
                    stopPositionUpdates();
                } else {
                    // Any old timer is cancelled under the lock before the new one is stored. The
                    // first position report runs after 100 ms and then every 1000 ms.
                    final Timer timer = new Timer();
                    synchronized (this) {
                        stopPositionUpdates();
                        positionTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Positions are only reported once the stream has a positive
                                // duration.
                                if (getStreamDuration() > 0) {
                                    CastManager.getInstance().updatePosition(
                                            getApproximateStreamPosition());
                                }
                            }
                        };
                        positionTimer = timer;
                        positionTimer.scheduleAtFixedRate(positionTask, 100,
                                1000L);
                    }
                }
            }
        } else {
            // With no media status the player is treated as idle, and position updates stop.
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = 0;
            contentId = 0;
            stopPositionUpdates();
        }
        if (DebugLog.debugEnabled) {
            DebugLog
                    .logDebug(CastMediaPlayer.class, "Status updated. State: " + playerState
                            + ". Idle Reason: " + idleReason);
        }
        // CastManager is notified after every status update, including the null case.
        CastManager.getInstance().onStatusUpdated();
    }

    @Override
    public void onMetadataUpdated() {
        MediaInfo mediaInfo = getMediaInfo();
        if (mediaInfo != null) {
            // The custom data is expected to carry isLiveStream and contentId; missing keys give
            // false and 0. With no custom data at all, the previous isLive and contentId are kept.
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                isLive = customData
                        .optBoolean("isLiveStream");
                contentId = customData
                        .optInt("contentId");
            }
            metadata = mediaInfo.getMetadata();
            if (DebugLog.debugEnabled && metadata != null) {
                DebugLog.logDebug(CastMediaPlayer.class, "Metadata updated. ID: "
                        + contentId
                        + ". Title: "
                        + metadata.getString(MediaMetadata.KEY_TITLE));
            }
        } else {
            metadata = null;
            contentId = 0;
        }
        CastManager.getInstance().onMetadataUpdated();
    }

    public final String getTitle() {
        // Because && binds tighter than ||, the player counts as inactive either when it is idle
        // because of an error or when its state is unknown. The title is null in those cases and
        // when there is no metadata.
        final boolean active = !(playerState == MediaStatus.PLAYER_STATE_IDLE
                && idleReason == MediaStatus.IDLE_REASON_ERROR
                || playerState == MediaStatus.PLAYER_STATE_UNKNOWN);
        return metadata != null && active ? metadata
                .getString(MediaMetadata.KEY_TITLE) : null;
    }

    /**
     * Only the first image in the metadata is used; the result is null when there is no metadata
     * or the list is empty.
     */
    public final String getImageUrl() {
        String url = null;
        if (metadata != null) {
            final List<WebImage> images = metadata.getImages();
            if (images != null && !images.isEmpty()) {
                url = images.get(0).getUrl().toString();
            }
        }
        return url;
    }
}

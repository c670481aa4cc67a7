/*
 * Runs a single Cast session, from finding devices to loading media into the receiver. init builds
 * the media router objects once, and resume registers the route callback and reports whether
 * devices exist. Selecting a route leads to connect, which builds a GoogleApiClient. Its
 * onConnected launches the receiver, then creates a CastMediaPlayer, attaches its message channel
 * and sets casting. loadMedia sends media through that player, which calls back onStatusUpdated,
 * onMetadataUpdated and updatePosition for fan-out to the listeners. Any failure, an unselected
 * route or the receiver leaving goes to disconnect, which clears apiClient, mediaPlayer, casting,
 * deviceName and title together.
 */
package com.sellalia.common.media.cast;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.DebugLog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one Cast session. It looks for Cast devices through the media router, connects to
 * the route the user selects, launches the media receiver there and loads media into it through
 * a CastMediaPlayer. Session, media, playback and availability changes go to the listeners.
 */
public final class CastManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Media on the device changed. An empty title or device means nothing is cast; a duration of
     * Long.MAX_VALUE marks a live stream.
     */
    public interface MediaListener {
        void onMediaUpdated(int contentId, String title, String device, String imageUrl, long duration);

        /**
         * Sent last by disconnect, after an onMediaUpdated that carries a null title and device.
         */
        void onCastStopped();
    }

    public interface PlaybackListener {
        /**
         * Sent on every status update, even when the state has not changed; the value is true only
         * for PLAYER_STATE_PLAYING, so buffering, paused and idle all give false.
         */
        void onPlayStateChanged(boolean playing);

        /**
         * Called about once a second from a timer thread while the device plays.
         */
        void onPositionChanged(long position);
    }

    public interface SessionListener {
        /**
         * True once the receiver runs on the connected device, false when the session ends.
         */
        void onCastStateChanged(boolean casting);

        /**
         * True on each onConnected, including a reconnect after a suspension; false only from
         * disconnect, and only when the client was still connected at that point.
         */
        void onCastConnectionChanged(boolean connected);
    }

    public interface CastStateListener {
        /**
         * Whether any Cast device can be selected.
         */
        void onCastAvailabilityChanged(boolean castPresent);
    }

    public interface ConfigurationListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * The same id builds the route selector's control category and is launched in onConnected, so
     * the devices that are offered are the ones that can run the launched receiver.
     */
    private static final String APP_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

    private static CastManager instance;

    /**
     * Set by init; connect returns without connecting while it is null, because the
     * GoogleApiClient is built on it.
     */
    public Activity activity;
    /**
     * Created on the first init only; later init calls keep the router, selector and callback and
     * just rebind the activity.
     */
    public MediaRouter mediaRouter;
    public MediaRouteSelector routeSelector;
    public MediaRouter.Callback routerCallback;
    /**
     * Replaced by each connect and nulled at the start of disconnect; null means no session, which
     * makes isConnected, loadMedia and attachMediaChannel do nothing.
     */
    public GoogleApiClient apiClient;
    /**
     * Created only after the receiver launched successfully, so it is null while connecting and
     * after a disconnect.
     */
    public CastMediaPlayer mediaPlayer;
    public ConfigurationListener configurationListener;
    /**
     * Name of the connected device and title of the media on it; null when there is none.
     */
    public String deviceName;
    public String title;

    /**
     * Changed only through setCasting, so session listeners hear each real change exactly once.
     */
    private boolean casting;
    /**
     * The last availability reported; it starts false, so the first check notifies only when a
     * device is present.
     */
    private boolean castPresent;

    /**
     * Copy-on-write lists let a listener add or remove itself during a dispatch, and let the timer
     * thread iterate playback listeners while the UI thread changes them.
     */
    private final List<MediaListener> mediaListeners = new CopyOnWriteArrayList<>();
    private final List<PlaybackListener> playbackListeners = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * The receiver application going away ends the whole session, the same as a failed connection.
     */
    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            DebugLog.logInfo(CastManager.class, "Receiver application disconnected: " + statusCode);
            disconnect();
        }
    };

    private CastManager() {
    }

    public static synchronized CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    /**
     * Cast needs the app to enable it and Google Play services to be installed.
     */
    public static boolean isAvailable() {
        return BaseApplication.isCastEnabled() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                BaseApplication.getAppContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Binds the manager to the activity and starts looking for Cast devices.
     */
    public void init(Activity activity) {
        this.activity = activity;
        if (mediaRouter == null) {
            mediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
            routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID)).build();
            routerCallback = new RouterCallback();
        }
        resume();
    }

    /**
     * Looks for devices again; the activity removes the router callback when it stops.
     */
    public void resume() {
        if (mediaRouter != null && routerCallback != null) {
            // The availability check right after registering picks up routes the router already
            // knows, because route-added callbacks arrive only for routes found later.
            mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            updateAvailability();
        }
    }

    public boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    public boolean isCasting() {
        return casting;
    }

    public int getCastingContentId() {
        // The field is read once into a local; the same pattern runs through this class so that a
        // disconnect clearing mediaPlayer between the null check and the use cannot cause a null
        // dereference.
        CastMediaPlayer player = mediaPlayer;
        return player != null ? player.contentId : 0;
    }

    /**
     * Plays the media on the device from the position; Long.MAX_VALUE marks a live stream.
     */
    public void loadMedia(int contentId, String url, long position, String title, String imageUrl,
            boolean alternateMediaUsed) {
        CastMediaPlayer player = mediaPlayer;
        // Returns without any sign to the caller; for example, a call made before the receiver
        // launched finds mediaPlayer null and loads nothing.
        if (player == null || apiClient == null || TextUtils.isEmpty(url)) return;
        boolean live = position == Long.MAX_VALUE;
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        if (!TextUtils.isEmpty(imageUrl)) {
            metadata.addImage(new WebImage(Uri.parse(imageUrl)));
        }
        // CastMediaPlayer.onMetadataUpdated reads contentId and isLiveStream back from here.
        JSONObject customData = new JSONObject();
        try {
            customData.put("contentId", contentId);
            customData.put("isLiveStream", live);
            customData.put("alternateMediaUsed", alternateMediaUsed);
        } catch (JSONException ignored) {
        }
        // The content type comes from the url suffix alone: ".../show.m3u8" is sent as HLS, and
        // every other url as MP4.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType(url.endsWith(".m3u8") ? "application/x-mpegurl" : "video/mp4")
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
        // contentId and title are set before the load request, so a status callback arriving
        // during the load already reports the new media.
        player.contentId = contentId;
        this.title = title;
        player.loadMedia(apiClient, mediaInfo, position);
    }

    // Listeners

    public void addMediaListener(MediaListener listener) {
        // The contains check keeps duplicates out, so each listener gets one call per event; the
        // other add methods do the same.
        if (!mediaListeners.contains(listener)) mediaListeners.add(listener);
    }

    public void removeMediaListener(MediaListener listener) {
        mediaListeners.remove(listener);
    }

    public void addPlaybackListener(PlaybackListener listener) {
        if (!playbackListeners.contains(listener)) playbackListeners.add(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        playbackListeners.remove(listener);
    }

    public void addSessionListener(SessionListener listener) {
        if (!sessionListeners.contains(listener)) sessionListeners.add(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addStateListener(CastStateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void removeListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    // Called by CastMediaPlayer

    void onStatusUpdated() {
        // Playback listeners hear the state first; media listeners then get the title as the
        // player now reports it.
        CastMediaPlayer player = mediaPlayer;
        if (player == null) return;
        boolean playing = player.playerState == MediaStatus.PLAYER_STATE_PLAYING;
        for (PlaybackListener listener : playbackListeners) {
            listener.onPlayStateChanged(playing);
        }
        title = player.getTitle();
        dispatchMediaUpdated();
    }

    void onMetadataUpdated() {
        CastMediaPlayer player = mediaPlayer;
        if (player == null) return;
        title = player.getTitle();
        dispatchMediaUpdated();
    }

    void updatePosition(long position) {
        for (PlaybackListener listener : playbackListeners) {
            listener.onPositionChanged(position);
        }
    }

    /**
     * The media channel failed a request; it is attached again while the device stays connected.
     */
    void onMediaChannelError() {
        // When the session is not connected or not casting, the error is ignored and the session
        // is left for disconnect to clean up.
        if (isConnected() && casting) {
            attachMediaChannel();
        }
    }

    // Session

    private void connect(CastDevice device) {
        if (activity == null || device == null) return;
        // The name is stored before the connection exists, so media updates sent while connecting
        // already carry it; disconnect clears it again if the connection fails.
        deviceName = device.getFriendlyName();
        Cast.CastOptions options = Cast.CastOptions.builder(device, castListener).build();
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Cast.API, options)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        for (SessionListener listener : sessionListeners) {
            listener.onCastConnectionChanged(true);
        }
        if (casting) {
            // Back from a suspended connection: the receiver still runs.
            attachMediaChannel();
            return;
        }
        // Any exception raised while starting the launch ends the session, the same as a launch
        // that returns a failure status.
        try {
            Cast.CastApi.launchApplication(apiClient, APP_ID).setResultCallback(
                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            if (result.getStatus().isSuccess()) {
                                // Each launch gets a fresh player, so its contentId starts at 0
                                // until loadMedia sets it.
                                mediaPlayer = new CastMediaPlayer();
                                // The channel is attached before casting turns true, so a session
                                // listener that reacts by calling loadMedia finds the player
                                // already receiving messages.
                                attachMediaChannel();
                                setCasting(true);
                            } else {
                                DebugLog.logInfo(CastManager.class, "Receiver launch failed: " + result.getStatus().getStatusCode());
                                disconnect();
                            }
                        }
                    });
        } catch (Exception e) {
            CastMediaPlayer.logError("Launch", null, e);
            disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Play services reconnects by itself and calls onConnected again.
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        DebugLog.logInfo(CastManager.class, "Cast connection failed: " + result.getErrorCode());
        disconnect();
    }

    private void attachMediaChannel() {
        CastMediaPlayer player = mediaPlayer;
        if (player == null || apiClient == null) return;
        try {
            // The player is registered for its own namespace; the status request then brings its
            // state up to date, which matters after a reconnect. Failures are only logged.
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, player.getNamespace(), player);
            player.requestStatus(apiClient);
        } catch (Exception e) {
            CastMediaPlayer.logError("Attach", null, e);
        }
    }

    private void setCasting(boolean casting) {
        if (this.casting != casting) {
            this.casting = casting;
            for (SessionListener listener : sessionListeners) {
                listener.onCastStateChanged(casting);
            }
        }
    }

    /**
     * Ends the session and tells every listener nothing is cast any more.
     */
    private void disconnect() {
        // Position updates stop first, so the timer thread no longer reports a position for a
        // session that is ending.
        CastMediaPlayer player = mediaPlayer;
        if (player != null) {
            player.stopPositionUpdates();
        }
        GoogleApiClient client = apiClient;
        // apiClient is cleared before the old client disconnects, so isConnected reads false from
        // here on; wasConnected is captured before that call, because afterwards the client would
        // report false.
        apiClient = null;
        boolean wasConnected = client != null && client.isConnected();
        if (client != null) {
            client.disconnect();
        }
        setCasting(false);
        mediaPlayer = null;
        deviceName = null;
        title = null;
        if (wasConnected) {
            for (SessionListener listener : sessionListeners) {
                listener.onCastConnectionChanged(false);
            }
        }
        // With mediaPlayer null, this sends contentId 0, a null title, device and image, and a
        // duration of 0. A second disconnect sends this and onCastStopped again, but it does not
        // repeat the connection or casting notifications.
        dispatchMediaUpdated();
        for (MediaListener listener : mediaListeners) {
            listener.onCastStopped();
        }
    }

    private void dispatchMediaUpdated() {
        CastMediaPlayer player = mediaPlayer;
        int contentId = player != null ? player.contentId : 0;
        String imageUrl = player != null ? player.getImageUrl() : null;
        // No player gives 0, a live stream gives Long.MAX_VALUE, and anything else gives the
        // player's stream duration.
        long duration = player == null ? 0 : player.isLive ? Long.MAX_VALUE : player.getStreamDuration();
        for (MediaListener listener : mediaListeners) {
            listener.onMediaUpdated(contentId, title, deviceName, imageUrl, duration);
        }
    }

    private void updateAvailability() {
        // The phone's own default route is ignored, so only routes matching the Cast selector
        // count as present.
        boolean present = mediaRouter.isRouteAvailable(routeSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        if (present != castPresent) {
            castPresent = present;
            for (CastStateListener listener : stateListeners) {
                listener.onCastAvailabilityChanged(present);
            }
        }
    }

    private final class RouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The device is read from the route's extras; a route without one gives null, and
            // connect then does nothing.
            connect(CastDevice.getFromBundle(route.getExtras()));
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            disconnect();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            // The added, removed and changed callbacks all recompute availability, and listeners
            // are told only when the answer flips.
            updateAvailability();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            updateAvailability();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            updateAvailability();
        }
    }
}

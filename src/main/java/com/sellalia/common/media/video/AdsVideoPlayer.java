package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.network.ads.AdParams;
import com.sellalia.common.comscore.ComScoreTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.valsalor.dvsdk.DVSDK;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays IMA video ads through the inherited file player and reports playback to the IMA callbacks
 * and, when configured, to DVSDK.
 */
public final class AdsVideoPlayer extends BaseVideoPlayer implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
        AdsLoader.AdsLoadedListener, VideoAdPlayer {

    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>(1);
    private final ViewGroup playerFrameContainer;
    private final ViewGroup fakeUiContainer;
    private final ImaSdkFactory sdkFactory;
    private final AdsLoader adsLoader;
    private final boolean valsaLorEnabled;
    boolean bumperActive;
    private AdsManager adsManager;

    private String adId;

    /**
     * Ad unit of the interstitial queued behind a bumper; 0 means nothing is pending.
     */
    private @StringRes int pendingAdResId;

    public AdsVideoPlayer(final Activity activity, final VideoView videoView) {
        super(activity, videoView);

        playerFrameContainer = (ViewGroup) videoView.findViewById(R.id.video_player_frame);
        fakeUiContainer = (ViewGroup) videoView.findViewById(R.id.fake_ui_container);

        sdkFactory = ImaSdkFactory.getInstance();
        adsLoader = sdkFactory.createAdsLoader(BaseApplication.getAppContext());

        final String dvApiKey = activity.getString(R.string.double_verify_api_key);
        valsaLorEnabled = !TextUtils.isEmpty(dvApiKey);

        // listen for errors and load/complete events
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    private boolean isValsaLorActive() {
        // DVSDK is fed only when an API key is configured, the current request is not a bumper
        // (bumperActive is set for a bumper request), and the last ad event carried an ad id.
        return valsaLorEnabled && !bumperActive && !TextUtils.isEmpty(adId);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        final int duration = super.getDuration();
        // Reports not-ready until the player knows a positive duration.
        return duration <= 0 ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : new VideoProgressUpdate(super.getCurrentPosition(), duration);
    }

    @Override
    public void loadAd(final String url) {
        openUrl(url, false);
    }

    @Override
    public void playAd() {
        play();
    }

    @Override
    public void stopAd() {
        super.release();
    }

    @Override
    public void pauseAd() {
        pause();
    }

    @Override
    public void resumeAd() {
        play();
    }

    @Override
    public void addCallback(final VideoAdPlayerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(final VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void play() {
        super.play();

        // Callbacks fire after the base player acts, so IMA sees the new state.
        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onPlay();
        }

        if (isValsaLorActive()) {
            DVSDK.adStarted(videoView, adId);
        }
    }

    @Override
    public void pause() {
        super.pause();

        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onPause();
        }

        if (isValsaLorActive()) {
            DVSDK.adPaused(adId);
        }
    }

    @Override
    public void reload() {
        super.reload();

        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onResume();
        }

        if (isValsaLorActive()) {
            DVSDK.adResumed(videoView, adId);
        }
    }

    /**
     * Ends the current ad by destroying the manager and telling the loader content is complete. A
     * pending interstitial is requested next; otherwise the content player is restored.
     */
    private void releaseAdsAndResume() {
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        adsLoader.contentComplete();

        if (pendingAdResId != 0) {
            requestAdsFor(false, pendingAdResId, currentItem);
        } else {
            super.release();

            final VideoView videoView = this.videoView;
            videoView.overlayController.hide();

            ComScoreTracker.getInstance().stop(false);

            // unlock the controls of the previous player
            if (videoView.lastNonAdType != -1) {
                videoView.selectPlayer(videoView.lastNonAdType, false).setControlsLocked(false);
                videoView.lastNonAdType = -1;
            }
        }
    }

    // BEGIN - State based ad handling

    /**
     * Request new video ads for the current video resource.
     *
     * @param isBumper true to request a bumper first, false to request an interstitial.
     * @param adUnitResId {@link StringRes} id of the ad unit for the interstitial, requested after the bumper if one is requested.
     * @param source {@link PlaybackSource} to launch after ads are complete.
     */
    public void requestAdsFor(final boolean isBumper, final @StringRes int adUnitResId, final PlaybackSource source) {
        // A missing source, or an interstitial with no ad unit, ends ad handling at once.
        if (source == null || (!isBumper && adUnitResId == 0)) {
            pendingAdResId = 0; // clear latent state
            releaseAdsAndResume();
        } else {
            // save it away; cleanup state as-needed
            currentItem = source;
            this.bumperActive = isBumper;
            // A bumper queues adUnitResId, so releaseAdsAndResume requests the interstitial
            // afterward. An interstitial clears the queue, which ends the chain.
            pendingAdResId = isBumper ? adUnitResId : 0;

            // request ads once the targeting parameters are ready
            final AdParams.ParamsCallback callback = new AdParams.ParamsCallback() {

                @Override
                public void onParamsReady(final Map<String, String> params) {
                    // create an ad request with our display container
                    final AdsRequest request = sdkFactory.createAdsRequest();

                    final AdDisplayContainer container = sdkFactory.createAdDisplayContainer();
                    container.setPlayer(AdsVideoPlayer.this);
                    // Bumpers render into the fake UI container and interstitials into the player
                    // frame.
                    container.setAdContainer(isBumper ? fakeUiContainer : playerFrameContainer);
                    request.setAdDisplayContainer(container);

                    // compose parameters
                    final String queryString = AppUtils.joinMap(params, "&", "=");
                    String encodedParams;
                    try {
                        // The joined query is encoded as a single value, so its '&' and '=' become
                        // %26 and %3D inside cust_params. UTF-8 is always supported, so the
                        // fallback is not reached in practice.
                        encodedParams = URLEncoder.encode(queryString, "UTF-8");
                    } catch (final UnsupportedEncodingException e) {
                        encodedParams = queryString;
                        DebugLog.log(logTag, "Unable to encode url: " + encodedParams);
                    }

                    // compose url
                    final Resources resources = BaseApplication.getAppResources();
                    // A bumper always uses the bumper ad unit; adUnitResId names the interstitial
                    // unit.
                    final String adUnit = resources.getString(isBumper ? R.string.ad_unit_bumper : adUnitResId);
                    String adTagUrl = resources.getString(R.string.ad_tag_url, adUnit);
                    adTagUrl += "&cust_params=" + encodedParams;

                    // add rule for primary content item
                    if (!isBumper && source.useAdRules) {
                        adTagUrl += "&ad_rule=1";
                    }

                    request.setAdTagUrl(adTagUrl);
                    adsLoader.requestAds(request);
                }

            };

            // build the targeting parameters in the background
            final HashMap<String, String> params = new HashMap<String, String>();
            // Ads are requested only when the source has content. A background task fills the
            // params and then calls onParamsReady.
            if (source.content != null) {
                AppUtils.runInBackground(new com.sellalia.common.network.ads.DfpParamsTask(params, source.content, callback), "constructDynamicDFPParameter");
            } else {
                pendingAdResId = 0; // clear latent state
                releaseAdsAndResume();
            }
        }
    }

    // END - State based ad handling

    // BEGIN - Ads

    @Override
    public void onAdError(final AdErrorEvent adErrorEvent) {
        DebugLog.log(logTag, "Video ad error (DFP SDK)" + adErrorEvent.getError().getMessage());
        // Any ad error ends the ad the same way as completion, so a queued interstitial is still
        // requested.
        releaseAdsAndResume();
    }

    @Override
    public void onAdEvent(final AdEvent adEvent) {
        final AdEvent.AdEventType adType = adEvent.getType();
        final Ad ad = adEvent.getAd();
        // Replaced on every event, with null when the event has no ad. That turns DVSDK reporting
        // off until an event brings an id.
        adId = ad != null ? ad.getAdId() : null;

        DebugLog.logDebug(logTag, "Event: " + adType + " AdID is: " + adId);
        // Evaluated after adId is updated, so this event is reported with its own id.
        boolean dvActive = isValsaLorActive();

        switch (adType) {

        case LOADED:
            if (dvActive) {
                DVSDK.adLoaded(null, this.videoView, null, adId);
            }

            // ads are ready to be played, so start playback
            adsManager.start();
            break;

        // the SDK wants the application to resume content
        case CONTENT_RESUME_REQUESTED:
            releaseAdsAndResume();
            break;

        case FIRST_QUARTILE:
            if (dvActive) {
                DVSDK.adVideoFirstQuartile(adId);
            }
            break;

        case MIDPOINT:
            if (dvActive) {
                DVSDK.adVideoMidpoint(adId);
            }
            break;

        case THIRD_QUARTILE:
            if (dvActive) {
                DVSDK.adVideoThirdQuartile(adId);
            }
            break;

        default:
            break;
        }

        if (dvActive) {
            DVSDK.adVideoEvent(adEvent.getType().name(), (Dictionary) adEvent.getAdData(), adId);
        }
    }

    @Override
    public void onAdsManagerLoaded(final AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
        // events for ad playback and errors.
        adsManager = adsManagerLoadedEvent.getAdsManager();

        // Attach event and error event listeners.
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        // init() leads to the LOADED event, which starts playback.
        adsManager.init();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        super.onCompletion(mp);

        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onEnded();
        }

        if (isValsaLorActive()) {
            DVSDK.adVideoComplete(adId);
        }
    }

    @Override
    void releasePlayer(final boolean isLoading) {
        super.releasePlayer(isLoading);

        if (isValsaLorActive()) {
            // Reported only after the base player has released.
            DVSDK.adStopped(adId);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        DebugLog.log(logTag, "Video ad error (MediaPlayer)" + what + " (" + extra + ")");
        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    // END - Ads

    @Override
    protected void onPlaybackFailed(final String message, final int what, final int extra) {
        DebugLog.log(logTag, "Video ad error (VideoFilePlayerBase)" + message);
        for (final VideoAdPlayerCallback callback : callbacks) {
            callback.onError();
        }
    }

}

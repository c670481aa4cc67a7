/*
 * Plays native video and manages the overlay of VideoControls that sits on top of it. When loading
 * changes, it inflates the live or regular controls layout into the video's overlay frame. Taps on
 * the surface, the next button and media keys become pause, start and show or hide of the
 * controls, and all of this is limited by fullscreenOnly. For items with several resolutions, it
 * picks a resolution from the screen size and a size cap, and after a playback failure it drops to
 * a lower resolution before it reports an error. The fields selectedResolution, pendingResolution
 * and currentUrl are written by updateCurrentUrl and updateResolutionUrl and read by
 * selectResolution, isAdaptiveAllowed and onPlaybackFailed.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.network.content.VideoVersion;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Media player controller that loads and shows the media controls overlay.
 *
 * @see VideoControls
 */
public class VideoPlayerController extends BaseVideoPlayer implements View.OnClickListener, View.OnKeyListener,
        VideoControls.MediaPlayerControl {
    /**
     * The flag to restrict display of video controls to fullscreen mode only.
     */
    boolean fullscreenOnly;
    /**
     * URL table keyed by resolution; selectResolution and updateCurrentUrl consult it only when
     * resolutions is null, and setMediaItem clears it for multi-resolution items. SparseArray
     * keeps keys ascending, which the step-down logic relies on.
     */
    private SparseArray<String> urlsByResolution;
    // list of video versions in retrieved item
    private SparseArray<VideoVersion> resolutions;
    /**
     * Set by updateCurrentUrl; callers reset it to null first so that null afterwards means no
     * matching resolution was found.
     */
    private String currentUrl;
    // the resolution to be updated for on reprepare (or zero)
    private int pendingResolution;
    // the resolution currently selected
    private int selectedResolution = -1;
    /**
     * Cleared when openPlayer restarts, and once set by a failed report it stays true across later
     * failures until that restart; it is passed to videoView.onPlayerError.
     */
    private boolean retryPending;
    /**
     * Passed to AppUtils.getImageMaxSize to size the resolution cap used by updateResolutionUrl.
     */
    private boolean preferFullscreen;

    /**
     * Ad state seen by this content player; VideoView sets it while its ad player is active and
     * holds back ad breaks and progress stats meanwhile.
     */
    final AdHelper adHelper = new AdHelper();

    /**
     * Wraps the flag in an object so the player and VideoView share one reference; the volatile
     * field makes a write on one thread visible on others without locking.
     */
    static final class AdHelper {
        volatile boolean adPlaying;
    }

    /**
     * Capability flags returned by canPause, canSeekBackward and canSeekForward; they stay false
     * until onPrepared has run once.
     */
    private boolean pauseAvailable;
    private boolean seekBackwardAvailable;
    private boolean seekForwardAvailable;

    /**
     * Initialize media player overlay controller.
     *
     * @param context           the context to use
     * @param videoView         the video surface view
     * @param fullscreenPlayback the flag indicating that for playback of this video the
     *                          video view will open in fullscreen mode. This ensures a
     *                          fullscreen friendly resolution is selected.
     */
    public VideoPlayerController(final Activity context, VideoView videoView, boolean fullscreenPlayback) {
        super(context, videoView);
        this.preferFullscreen = fullscreenPlayback;
        // Key handling is wired at construction, while the surface click listener waits until
        // showSurface.
        surfaceView.setOnKeyListener(this);
        // createController is overridable and runs from this constructor, so an override executes
        // before a subclass's own field initializers.
        controls = createController(context);
        // register this player as the next button listener and show the navigation buttons
        controls.nextClickListener = this;
        controls.previousClickListener = null;
        controls.hasPlaylist = true;
        // inflatedView may still be null here because onLoadingChanged inflates the layout later;
        // the buttons are only adjusted when a view already exists.
        if (controls.inflatedView != null) {
            controls.updateNavigationButtons();
            // Next is shown only for controls not built from XML and only when hasNext is set,
            // while previous is shown without checking hasNext.
            if (controls.nextButton != null && !controls.fromXml && controls.hasNext) {
                controls.nextButton.setVisibility(View.VISIBLE);
            }
            if (controls.previousButton != null && !controls.fromXml) {
                controls.previousButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the media controls overlay. Can be overridden for the subclasses
     * to inflate their own video control implementations.
     *
     * @param context the activity context.
     * @return the video controls overlay for this player.
     */
    public VideoControls createController(final Activity context) {
        return new VideoControls(context);
    }

    /**
     * Enables or disables the fullscreen button of the video controls.
     *
     * @param fullscreenEnabled the flag indicating if the fullscreen button is enabled.
     */
    public final void setFullscreenEnabled(boolean fullscreenEnabled) {
        // controls comes from the overridable createController, so it is null-checked.
        if (controls != null) {
            controls.setFullscreenButtonEnabled(fullscreenEnabled);
        }
    }

    @Override
    protected final void showSurface() {
        super.showSurface();
        // Registered only once the surface is visible; surface taps then toggle the controls
        // through onClick.
        surfaceView.setOnClickListener(this);
    }

    @Override
    protected final void openPlayer(boolean restart, int nextState) {
        // A restart starts a fresh attempt, so the retry flag from earlier failures is dropped;
        // non-restart reopens from onPlaybackFailed keep it.
        if (restart) {
            retryPending = false;
        }
        super.openPlayer(restart, nextState);
    }

    @Override
    protected final void onLoadingChanged(boolean live) {
        if (mediaPlayer != null) {
            if (controls != null) {
                controls.setMediaPlayer(this);
                // Prefers the dedicated overlay frame inside the video view and falls back to the
                // surface's parent.
                ViewGroup overlayFrame = (ViewGroup) videoView.findViewById(
                        R.id.video_overlay_frame);
                if (overlayFrame == null) {
                    overlayFrame = (ViewGroup) surfaceView.getParent();
                }
                // attach the controls overlay to the frame, inflating the live or regular layout
                if (controls.anchor != null) {
                    // Detaching from the old anchor first keeps re-inflation on every loading
                    // change from stacking copies, and avoids adding a view that still has a
                    // parent, which Android rejects.
                    controls.anchor.removeView(controls);
                }
                controls.anchor = overlayFrame;
                controls.removeAllViews();
                // Inflated with attachToRoot false, so overlayFrame supplies layout params only
                // and the view is added to controls explicitly below.
                controls.inflatedView = ModifiedConfigLayoutInflater.from(controls.activity)
                        .inflate(live ? R.layout.video_controls_live
                                : R.layout.video_controls, overlayFrame, false);
                controls.bindViews(controls.inflatedView);
                controls.addView(controls.inflatedView);
                if (controls.anchor != null) {
                    // Added hidden and stretched full width at the bottom; toggleControls or
                    // updateControlsVisibility reveals it.
                    controls.setVisibility(View.GONE);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM);
                    controls.anchor.addView(controls, params);
                }
                // Controls stay disabled until the player is ready; a selection of -1 means none
                // yet, otherwise the selection is re-applied to the freshly bound views.
                controls.setEnabled(isPlayerReady());
                if (selectedResolution >= 0) {
                    controls.setSelectedResolution(selectedResolution);
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Object metadata = readMetadata(mp);
        if (metadata != null) {
            hasMetadata(metadata, 29);
            pauseAvailable = true;
            hasMetadata(metadata, 30);
            seekBackwardAvailable = true;
            hasMetadata(metadata, 31);
            seekForwardAvailable = true;
        } else {
            // Without metadata, pause and both seek directions are treated as available.
            seekForwardAvailable = seekBackwardAvailable = pauseAvailable = true;
        }
        // The flags are set before super.onPrepared so base-class prepare handling already sees
        // them.
        super.onPrepared(mp);
    }

    /**
     * getMetadata(boolean, boolean) is looked up by reflection at runtime; any failure to find or
     * invoke it is logged and yields null.
     */
    private static Object readMetadata(MediaPlayer mediaPlayer) {
        Object metadata = null;
        try {
            Method getMetadataMethod = mediaPlayer.getClass().getMethod("getMetadata", boolean.class, boolean.class);
            metadata = getMetadataMethod.invoke(mediaPlayer, false, false);
        } catch (Exception e) {
            DebugLog.logException(BaseVideoPlayer.class, "Error getting player metadata", e);
        }
        return metadata;
    }

    private static boolean hasMetadata(Object metadata, int item) {
        try {
            Method hasMethod = metadata.getClass().getMethod("has", int.class);
            hasMethod.invoke(metadata, item);
        } catch (Exception e) {
            DebugLog.logException(BaseVideoPlayer.class, "Error checking metadata has", e);
        }
        return false;
    }

    @Override
    protected final void onPlaybackFailed(String url, int errorType, int details) {
        boolean handled = false;
        // select lower resolution if a resolution above the lowest one is selected; resolutions
        // belongs to the current item only when it is multi-resolution
        SparseArray<?> urls = currentItem != null && currentItem.playbackMode == PlaybackSource.PlaybackMode.NATIVE_MULTI_RESOLUTION
                && resolutions != null ? resolutions : urlsByResolution;
        // Steps down only when the selection is above the lowest key, keyAt(0). With keys 360, 720
        // and 1080 and 720 selected, pendingResolution becomes 720 and the next URL comes from a
        // key below it. At 360 or -1 the failure falls through to error reporting.
        if (urls != null && urls.size() > 0 && selectedResolution > urls.keyAt(0)) {
            pendingResolution = selectedResolution;
            currentUrl = null;
            updateCurrentUrl();
            if (currentUrl != null) {
                try {
                    mediaUri = Uri.parse(currentUrl);
                    // If parsing or opening throws, the same method runs again with the newly
                    // lowered selection.
                    openPlayer(false, 3);
                } catch (Exception e) {
                    onPlaybackFailed(currentUrl, 0, 0);
                }
                handled = true;
            }
        }

        // Reports only when no lower resolution was tried and the player state is -1.
        if (!handled && playerState == -1) {
            retryPending |= !reportPlaybackError(getMediaUrl(), errorType, details);
            // An unsupported format reopens the player instead of showing the error; the flag is
            // cleared afterwards, so the next failure is reported normally.
            if (unsupportedFormat) {
                openPlayer(false, 3);
            } else {
                getMediaTag();
                videoView.onPlayerError(this, null, retryPending);
            }
            unsupportedFormat = false;
        }
    }

    @Override
    public final boolean canPause() {
        return pauseAvailable;
    }

    @Override
    public final void pauseForSeek() {
        pauseInternal(false);
    }

    @Override
    public final boolean canSeekBackward() {
        return seekBackwardAvailable;
    }

    @Override
    public final boolean canSeekForward() {
        return seekForwardAvailable;
    }

    @Override
    public void onClick(View v) {
        // The overlay is hidden before the listener gets the current fullscreen state, so the next
        // item can open in the same mode.
        if (v.getId() == R.id.video_ctrl_next_btn) {
            // Next button
            super.pause();
            videoView.overlayController.hide();
            if (videoView.eventListener != null) {
                videoView.getMediaTag();
                videoView.eventListener.onNextRequested(videoView.isFullscreen());
            }
        } else if (v == surfaceView && isPlayerReady() && !isCompleted()) {
            if (controls != null && (!fullscreenOnly || videoView.isFullscreen())) {
                toggleControls();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, final KeyEvent event) {
        // Back, volume, menu and call keys are excluded so they return false and keep their normal
        // handling.
        final boolean isMediaKey = keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;

        if (isPlayerReady() && isMediaKey && controls != null) {
            // Returns false so the key propagates when controls are limited to fullscreen and the
            // view is not fullscreen.
            if (fullscreenOnly && !videoView.isFullscreen()) {
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Pausing shows the controls and starting hides them.
                if (mediaPlayer.isPlaying()) {
                    super.pause();
                    controls.showControls(0);
                } else {
                    start();
                    controls.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mediaPlayer.isPlaying()) {
                    start();
                    controls.hide();
                }
                // The key is consumed even when playback was already running.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    super.pause();
                    controls.showControls(0);
                }
                return true;
            } else {
                // Any other key toggles the controls but still returns false, so the event is not
                // consumed.
                toggleControls();
            }
        }

        return false;
    }

    @Override
    protected final void updateControlsVisibility(boolean appear) {
        if (!fullscreenOnly || videoView.isFullscreen()) {
            super.updateControlsVisibility(appear);
        }
    }

    private void toggleControls() {
        // Uses the same fullscreenOnly gate as onClick, onKey and hasControls.
        if (!fullscreenOnly || videoView.isFullscreen()) {
            if (controls.isShowing()) {
                controls.hide();
            } else {
                updateControlsVisibility(false);
            }
        }
    }

    @Override
    public final void start() {
        if (!isPlaying()) {
            // When not playing, resuming is delegated to the video view; otherwise the base play
            // is used.
            videoView.resumePlayer(false);
        } else {
            super.play();
        }
    }

    @Override
    public final boolean isFullscreen() {
        return videoView.isFullscreen();
    }

    @Override
    public final void setFullscreen(boolean fullscreen) {
        // The button state is refreshed in every case; visibility changes only when fullscreenOnly
        // is set. Entering fullscreen while ready and not completed shows the controls, with a
        // different argument for paused and playing, and any other case hides them.
        controls.updateFullscreenButton();
        if (fullscreenOnly) {
            if (fullscreen && isPlayerReady() && !isCompleted()) {
                if (!isPlaying()) {
                    controls.showControls(0);
                } else {
                    controls.showControls(3000);
                }
            } else {
                controls.hide();
            }
        }
    }

    @Override
    public final void onFullscreenButtonClicked() {
        // The animation flag is set before the toggle so the following setFullscreen call uses it.
        videoView.setPhoneFullscreenAnimated(true);
        videoView.setFullscreen(!videoView.isFullscreen());
    }

    @Override
    public final boolean hasControls() {
        return !fullscreenOnly || videoView.isFullscreen();
    }

    @Override
    public final void setMediaItem(PlaybackSource item, boolean playImmediately) {
        this.currentItem = item;
        // Multi-resolution items are resolved here; all other modes go to the base implementation.
        if (item.playbackMode == PlaybackSource.PlaybackMode.NATIVE_MULTI_RESOLUTION) {
            resolutions = item.content.versions;
            // Drops the previous item's URL table so that selectResolution, isAdaptiveAllowed and
            // onPlaybackFailed use resolutions instead.
            urlsByResolution = null;
            currentUrl = null;
            // pendingResolution of zero means no step-down, and updateCurrentUrl replaces the zero
            // selection with its own pick.
            pendingResolution = 0;
            selectedResolution = 0;
            updateCurrentUrl();
            // The player is opened only when a URL was found, but the resolution list is still
            // published.
            if (currentUrl != null) {
                openUrl(currentUrl, playImmediately);
            }
            int count = resolutions.size();
            ArrayList<Integer> list = new ArrayList<>(count);
            VideoVersion vv;
            // Heights are collected in key order and null versions are skipped; the list feeds the
            // controls' quality choices.
            for (int index = 0; index < count; index++) {
                vv = resolutions.valueAt(index);
                if (vv != null) {
                    list.add(vv.height);
                }
            }
            controls.setResolutionList(list);
        } else {
            super.setMediaItem(item, playImmediately);
        }
    }

    @Override
    public final void selectResolution(int resolution) {
        // resolutions takes precedence over urlsByResolution; an unknown key is logged and leaves
        // the current selection unchanged.
        if (resolutions != null) {
            VideoVersion vv = resolutions.get(resolution);
            if (vv != null) {
                selectedResolution = resolution;
                // isAdaptiveAllowed is evaluated after selectedResolution changes, so choosing 0
                // can enable adaptive playback.
                reloadUrl(vv.uri, isAdaptiveAllowed());
            } else {
                DebugLog.log(logTag, "Error changing resolution. Resolution " + resolution + " not found");
            }
        } else if (urlsByResolution != null) {
            String url = urlsByResolution.get(resolution);
            if (url != null) {
                selectedResolution = resolution;
                reloadUrl(url, isAdaptiveAllowed());
            } else {
                DebugLog.log(logTag, "Error changing resolution. Resolution " + resolution + " not found");
            }
        } else {
            DebugLog.log(logTag, "Error changing resolution. Resolution lists empty");
        }
    }

    @Override
    protected final boolean isAdaptiveAllowed() {
        // urlsByResolution is counted first. For example, with selection 0, three URLs and auto HD
        // off the result is true, while selecting 720 gives false.
        int urlCount = urlsByResolution != null ? urlsByResolution.size() :
                resolutions != null ? resolutions.size() : 0;
        return selectedResolution == 0 && urlCount > 1 && !Preferences.isAutoHdEnabled(context);
    }

    @Override
    public final void onStarted() {
        super.onStarted();
        if (controls != null) {
            // Starting playback, for example after a quality reload, closes any open quality
            // dialog.
            if (controls.qualityDialog != null) {
                controls.qualityDialog.dismiss();
            }
            controls.updateFullscreenButton();
        }
    }

    private void updateResolutionUrl(SparseArray<?> urls) {
        // The cap starts from the image max size; after a failure it is lowered further.
        int resolution = AppUtils.getImageMaxSize(activity, preferFullscreen);
        if (pendingResolution > 0) {
            // find a resolution lower than the currently used for the first failure
            int next = 0;
            // Relies on ascending keys: the scan stops at the first key not below
            // pendingResolution. With keys 360, 480, 720 and 1080 and a pending value of 720, next
            // is 480, and the cap becomes min(cap, 480).
            for (int index = 0, length = urls.size(); index < length; index++) {
                int res = urls.keyAt(index);
                if (res < pendingResolution) {
                    next = res;
                } else {
                    break;
                }
            }
            resolution = Math.min(resolution, next);
        }
        int[] screenSize = AppUtils.getScreenSizePx(activity);
        // The shorter screen side is the size a resolution should cover.
        int minScreen = Math.min(screenSize[0], screenSize[1]);
        int subminResolutionMatch = -1;
        int supermaxResolutionMatch = -1;
        for (int index = 0, length = urls.size(); index < length; index++) {
            int res = urls.keyAt(index);
            // index 0 is always a candidate, so for a non-empty table the selection never stays
            // -1. With a shorter side of 1080, a cap of 1080 and keys 360, 720, 1080 and 2160, the
            // candidates give 720 below the screen size and 1080 covering it.
            if (res <= resolution || index == 0) {
                // resolution lower or equal to selection (or the lowest available)
                if (res < minScreen) {
                    // suboptimal resolution, better the higher resolution lower than the minimum
                    if (subminResolutionMatch < 0 || res > subminResolutionMatch) {
                        subminResolutionMatch = res;
                    }
                } else if (supermaxResolutionMatch < 0 || res < supermaxResolutionMatch) {
                    // the lowest resolution covering the minimum screen size
                    supermaxResolutionMatch = res;
                }
            }
        }
        // A candidate below the screen size wins, so the example picks 720. With keys 1080 and
        // 2160 under a cap of 2160, no candidate is below the screen size, so 1080 is picked.
        if (subminResolutionMatch < 0 && supermaxResolutionMatch >= 0) {
            selectedResolution = supermaxResolutionMatch;
        } else {
            selectedResolution = subminResolutionMatch;
        }
        DebugLog.logTrace(logTag, "Update video url for resolution=" + resolution + ": "
                + currentUrl);
    }

    private void updateCurrentUrl() {
        if (resolutions != null) {
            boolean defaultResolutionOnly = false;
            // A version with height 0 short-circuits the choice: it becomes selection 0 and its
            // URI is used, skipping the screen-based selection.
            for (int index = 0, length = resolutions.size(); index < length; index++) {
                VideoVersion vv = resolutions.valueAt(index);
                if (vv != null && vv.height == 0) {
                    selectedResolution = 0;
                    currentUrl = vv.uri;
                    defaultResolutionOnly = true;
                    break;
                }
            }
            if (!defaultResolutionOnly) {
                updateResolutionUrl(resolutions);
                // The result is null when no version exists under the chosen key, which
                // onPlaybackFailed and setMediaItem check.
                VideoVersion selected = resolutions.get(selectedResolution);
                currentUrl = selected != null ? selected.uri : null;
            }
        } else if (urlsByResolution != null) {
            updateResolutionUrl(urlsByResolution);
            // Non-multi-resolution path: the same selection logic runs on the URL table.
            currentUrl = urlsByResolution.get(selectedResolution);
        }
    }

}

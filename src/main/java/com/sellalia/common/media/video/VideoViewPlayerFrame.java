/*
 * Sizes a FrameLayout to the largest box with the video's aspect ratio that fits the space it is
 * offered. Outside fullscreen, that space is first capped by the VideoView's maximum player width
 * and height. The VideoView comes from setVideoView and is held weakly; until it is set, or once
 * it has been collected, the frame measures as a plain FrameLayout. The package-private videoWidth
 * and videoHeight give the ratio, and zero in either falls back to 16:9.
 */
package com.sellalia.common.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Specialization of {@link FrameLayout} which is aware of the size of the video being played within it.
 */
public class VideoViewPlayerFrame extends FrameLayout {

    /**
     * Weak, so the frame does not keep the VideoView reachable; onMeasure checks for null on every
     * pass.
     */
    private WeakReference<VideoView> videoViewRef;

    /**
     * Pixel size of the video, used only for its ratio; 0 means unknown.
     */
    int videoWidth;
    int videoHeight;

    public VideoViewPlayerFrame(final Context context) {
        super(context);
    }

    public VideoViewPlayerFrame(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewPlayerFrame(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    void setVideoView(final VideoView videoView) {
        this.videoViewRef = new WeakReference<>(videoView);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final VideoView videoView = videoViewRef != null ? videoViewRef.get() : null;
        if (videoView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int videoWidth = this.videoWidth;
        final int videoHeight = this.videoHeight;

        // getDefaultSize uses the video size only for an UNSPECIFIED spec; AT_MOST and EXACTLY
        // give the spec's own size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (!videoView.isFullscreen()) {
            // Outside fullscreen, maxPlayerWidth caps the width and maxPlayerHeight caps the
            // height. A value of -1 disables each cap.
            if ((videoView.maxPlayerWidth != -1) && width > videoView.maxPlayerWidth) {
                width = videoView.maxPlayerWidth;
            }
            if ((videoView.maxPlayerHeight != -1) && height > videoView.maxPlayerHeight) {
                height = videoView.maxPlayerHeight;
            }
        }

        // use a default 16:9 ratio if the video size is unknown
        final int defaultVideoRatioNumerator = 16;
        final int defaultVideoRatioDenominator = 9;

        int videoRatioNumerator = defaultVideoRatioNumerator;
        int videoRatioDenominator = defaultVideoRatioDenominator;
        if (!(videoWidth == 0 || videoHeight == 0)) {
            videoRatioNumerator = videoWidth;
            videoRatioDenominator = videoHeight;
        }

        final int targetWidth;
        final int targetHeight;
        // Cross-multiplied so no division happens before the branch is chosen. Example: a
        // 1080x1080 space at 16:9 gives 17280 > 9720, so the height becomes 1080*9/16 = 607 after
        // integer division.
        if (videoRatioNumerator * height > width * videoRatioDenominator) {
            targetHeight = width * videoRatioDenominator / videoRatioNumerator;
            targetWidth = width;
        } else if (videoRatioNumerator * height < width * videoRatioDenominator) {
            targetWidth = height * videoRatioNumerator / videoRatioDenominator;
            targetHeight = height;
        } else {
            targetWidth = width;
            targetHeight = height;
        }

        // EXACTLY specs make the children lay out in the letterboxed box, not in the full space.
        super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));
    }

}

/*
 * Shows videos that the native player cannot play by loading them into a WebView inside the
 * VideoView's player frame. setMediaItem configures the WebView, sends a stats pixel, and then
 * either loads an embed page for YOUTUBE_EMBED or, for NON_YOUTUBE_EMBED, passes the item's embed
 * code to loadEmbed (or loads it raw when the provider is unknown). loadEmbed runs later on the
 * VideoView's message queue, where it reads the VideoView's current size. It sizes the WebView
 * from the iframe's width and height attributes through measureEmbed and rewrites those attributes
 * with resize. nativeWidth and nativeHeight cache the parsed size and are reset for each item.
 * Most PlaybackController calls do nothing; pause, stop and reload map to the WebView's onPause
 * and onResume, and release blanks the page.
 */
package com.sellalia.common.media.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video player for non playable items (eg. YouTube)
 * To be used only with VideoView
 */
public final class WebVideoPlayer implements PlaybackController {

    private final Class<?> logTag = getClass();
    final VideoView videoView;
    private final FrameLayout playerFrame;
    final WebView webView;
    /**
     * Current item, read by the posted loadEmbed runnable and by onStarted, so setMediaItem must
     * set it first.
     */
    PlaybackSource mediaItem;
    private final boolean isTablet;
    /**
     * Iframe size parsed by measureEmbed; 0 means not yet known, and measureEmbed parses again
     * while either is 0.
     */
    private int nativeWidth;
    private int nativeHeight;
    /**
     * Compiled lazily by getWidthPattern and getHeightPattern, then reused.
     */
    private Pattern widthPattern;
    private Pattern heightPattern;

    /**
     * baseUrl is passed to loadDataWithBaseURL, so the embed code's relative URLs resolve against
     * the provider's site.
     */
    public enum EmbedProvider {
        FACEBOOK("Facebook", "https://www.facebook.com"), TWITTER("Twitter", "https://twitter.com"),
        VINE("Vine", "https://vine.co/"), INSTAGRAM("Instagram", "https://www.instagram.com"), VIMEO("Vimeo", "https://vimeo.com");

        public final String label;
        public final String baseUrl;

        EmbedProvider(final String label, final String baseUrl) {
            this.label = label;
            this.baseUrl = baseUrl;
        }
    }

    public WebVideoPlayer(final Activity activity, final VideoView videoView) {
        this.videoView = videoView;
        playerFrame = (FrameLayout) videoView.findViewById(R.id.video_player_frame);

        View currentView = null;
        // A WebView already present as the first child is reused; any other content is cleared and
        // replaced by a new WebView that fills the frame and is centered.
        if (playerFrame.getChildCount() > 0) {
            currentView = playerFrame.getChildAt(0);
            if (!(currentView instanceof WebView)) {
                playerFrame.removeAllViews();
                currentView = null;
            }
        }
        if (currentView == null) {
            webView = new WebView(activity);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            playerFrame.addView(webView, layoutParams);
        } else {
            webView = (WebView) currentView;
        }

        final Resources resources = activity.getResources();
        // Chooses the fullscreen orientation rule and the HTML variant for YOUTUBE_EMBED.
        isTablet = AppUtils.getDeviceType(resources.getConfiguration()) == AppUtils.DeviceType.TABLET;
    }

    Pattern getWidthPattern() {
        if (widthPattern == null) {
            // Case-insensitive; needs a leading space and runs to the next space or '>', e.g.
            // matching ` width="640"` inside ` src="x" width="640" height="360"`.
            widthPattern = Pattern.compile("(?i) width=[^ >]*");
        }
        return widthPattern;
    }

    Pattern getHeightPattern() {
        if (heightPattern == null) {
            heightPattern = Pattern.compile("(?i) height=[^ >]*");
        }
        return heightPattern;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setMediaItem(final PlaybackSource mediaItem, final boolean play) {
        // mediaItem and its content are dereferenced below without a check, so neither may be
        // null.
        this.mediaItem = mediaItem;

        webView.clearCache(true);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Plugin state is set only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        playerFrame.setVisibility(View.VISIBLE);

        // reset native size
        nativeWidth = 0;
        // Cleared so that measureEmbed parses the new item's iframe instead of reusing the
        // previous item's size.
        nativeHeight = 0;

        // The record count is the content id when alternate media was used, and 0 otherwise.
        new StatsPixel.StatsPixelBuilder().setValid(true).setSiteId(mediaItem.content.siteId).setContentId(mediaItem.getContentId())
                .includeDeviceInfo().setRecordCount(mediaItem.content.alternateMediaUsed ? mediaItem.content.id : 0)
                .setRequestType(Content.ContentType2.VIDEO).setRequestId(mediaItem.content.title).setCaptionCount(null)
                .setPosition(0).setLivestream(mediaItem.isLiveStream()).includeAppInfo()
                .setType(StatsPixel.StatsType.VIDEO).send();

        // prevent links from opening in an external browser
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            private View customView;

            @Override
            public void onShowCustomView(final View view, final CustomViewCallback callback) {
                // Only one custom view is shown at a time; it is added to the VideoView and the
                // WebView is hidden until onHideCustomView reverses this.
                if (customView == null) {
                    customView = view;
                    videoView.addView(view);
                    webView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onHideCustomView() {
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    videoView.removeView(customView);
                    customView = null;
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Loading is complete at 100, so the loading overlay is hidden then.
                if (newProgress == 100) {
                    videoView.hideLoadingOverlay();
                }
            }

        });

        final PlaybackSource.PlaybackMode mode = mediaItem.playbackMode;
        if (mode == PlaybackSource.PlaybackMode.YOUTUBE_EMBED) {
            if (!isTablet) {
                // On phones, fullscreen for these embeds is locked to landscape.
                videoView.setLandscapeOnlyFullscreen(true);
            }

            final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Overview mode and wide viewport are off, so the page renders at the WebView's own
            // width.
            setOverviewMode(false);

            // The external id is escaped before it goes into the URL.
            final String videoId = Uri.encode(mediaItem.content.externalId);
            if (isTablet) {
                // API 19 and later load the embed URL directly; older builds load an HTML page
                // that wraps it in a full-size iframe.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final String frameVideo = "http://www.youtube.com/embed/" + videoId + "?fs=0&autoplay=1&rel=0";
                    webView.loadUrl(frameVideo);
                } else {
                    // The tablet page allows fullscreen in the player (fs=1); the phone page keeps
                    // fs=0 and adds a viewport tag and a black background.
                    final String html = "<!DOCTYPE HTML> "
                            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" > <head></head> "
                            + "<body style=\"margin:0 0 0 0; padding:0 0 0 0;\"> "
                            + "<iframe style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
                            + videoId + "?fs=1&autoplay=1&rel=0\" " + "frameborder=\"0\" allowfullscreen> " + "</iframe> " + "</body> " + "</html>";
                    webView.loadData(html, "text/html", "UTF-8");
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final String frameVideo = "http://www.youtube.com/embed/" + videoId + "?fs=0&autoplay=1&rel=0";
                    webView.loadUrl(frameVideo);
                } else {
                    final String html = "<!DOCTYPE HTML> "
                            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" > <head></head>  "
                            + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /> "
                            + "<body style=\"margin:0 0 0 0; padding:0 0 0 0;\"  bgcolor=\"#000000\"> "
                            + "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
                            + videoId + "?fs=0&autoplay=1&rel=0\" " + "frameborder=\"0\" allowfullscreen> " + "</iframe> " + "</body> " + "</html>";
                    webView.loadData(html, "text/html", "UTF-8");
                }
            }
        } else if (mode == PlaybackSource.PlaybackMode.NON_YOUTUBE_EMBED) {
            if (!isTablet) {
                // On phones, fullscreen is not limited to landscape for these embeds.
                videoView.setLandscapeOnlyFullscreen(false);
            }

            final EmbedProvider embedSite = mediaItem.embedType;
            if (embedSite != null) {
                // true forces a load even when the embed code has no iframe.
                loadEmbed(true);
            } else {
                if (DebugLog.debugEnabled) {
                    DebugLog.logInfo(logTag, "Embed source unknown. Video may not load correctly: " + mediaItem.content.embedCode);
                }
                // With an unknown provider the raw embed code is loaded without a base URL and
                // without sizing.
                webView.loadData(mediaItem.content.embedCode, "text/html", "UTF-8");
            }
        } else {
            // Any other mode loads nothing.
            DebugLog.log(logTag, "Unable to play media. Unrecognized MediaPlayType");
        }
    }

    /**
     * stopCurrentLoad only forces a load: iframe embeds are always loaded, while other embeds with
     * false only resize the WebView. Both callers check that embedType is non-null first, which
     * the baseUrl read needs.
     */
    private void loadEmbed(final boolean stopCurrentLoad) {
        videoView.post(new Runnable() {

            @Override
            public void run() {
                final EmbedProvider embedType = mediaItem.embedType;

                String embedCode = mediaItem.content.embedCode;
                boolean loadData = stopCurrentLoad;

                final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();

                // measure the embed code
                final int maxWidth = videoView.getWidth();
                final int maxHeight = videoView.getHeight();
                // Lowercased so that an uppercase tag is also treated as an iframe.
                if (embedCode.toLowerCase().contains("<iframe")) {
                    final Point nativeSize = measureEmbed(embedCode, maxWidth, maxHeight);

                    if (nativeSize != null) {
                        // non-null indicates embed is properly renderable, so rebuild size attributes
                        embedCode = resize(embedCode, nativeSize.x, nativeSize.y);
                        layoutParams.width = nativeSize.x;
                        layoutParams.height = nativeSize.y;
                    } else {
                        // generic/fallback for iframe embeds - fill the view
                        layoutParams.width = maxWidth;
                        layoutParams.height = maxHeight;
                    }

                    // Resizing changed the markup, so it has to be loaded again.
                    loadData = true;
                } else if (embedType == WebVideoPlayer.EmbedProvider.INSTAGRAM) {
                    // Instagram gets a square of the smaller side; a 1080x600 view gives 600x600.
                    final int dim = Math.min(maxWidth, maxHeight);
                    layoutParams.width = dim;
                    layoutParams.height = dim;
                } else {
                    layoutParams.width = maxWidth;
                    layoutParams.height = maxHeight;
                }

                // enable WebView overview mode for all embed types except Vine
                setOverviewMode(embedType != WebVideoPlayer.EmbedProvider.VINE);
                webView.setLayoutParams(layoutParams);
                // Reports the chosen size to the VideoView.
                videoView.setVideoSize(layoutParams.width, layoutParams.height);

                if (loadData) {
                    webView.loadDataWithBaseURL(embedType.baseUrl, embedCode, "text/html", "UTF-8", null);
                }
            }

        });
    }

    /**
     * Fits the native ratio inside maxWidth x maxHeight. Example: 640x360 into 1080x1080 gives a
     * ratio of 1.78 > 1.0, so the height becomes (int)(1080/1.78) = 607 at width 1080; 640x480
     * into 1920x1080 gives 1.33 < 1.78, so the width becomes 1440 at height 1080.
     */
    final Point measureEmbed(final String embedCode, final int maxWidth, final int maxHeight) {
        // read the native size from the iframe attributes unless already known
        if (nativeWidth <= 0 || nativeHeight <= 0) {
            final String iframeAttrs = getIframeAttributes(embedCode);
            if (iframeAttrs != null) {
                final Matcher widthMatcher = getWidthPattern().matcher(iframeAttrs);
                final Matcher heightMatcher = getHeightPattern().matcher(iframeAttrs);
                try {
                    if (widthMatcher.find()) {
                        // Skips the attribute name and strips quotes: ` width="640"` becomes 640.
                        // A value such as 100% throws, is logged, and leaves that dimension at its
                        // old value.
                        String value = iframeAttrs.substring(widthMatcher.start() + " width=".length(), widthMatcher.end());
                        value = value.replaceAll("\"", "");
                        nativeWidth = Integer.parseInt(value);
                    }
                    if (heightMatcher.find()) {
                        String value = iframeAttrs.substring(heightMatcher.start() + " height=".length(), heightMatcher.end());
                        value = value.replaceAll("\"", "");
                        nativeHeight = Integer.parseInt(value);
                    }
                } catch (final NumberFormatException e) {
                    DebugLog.logDebug(logTag, "Error parsing non-YouTube embed native size " + e.getMessage());
                }
            }
        }

        // null tells loadEmbed to fill the view instead of rewriting the iframe.
        if (nativeWidth > 0 && nativeHeight > 0) {
            final float aspectRatio = nativeWidth / (float) nativeHeight;

            // calculate the correct dimensions based on the aspect ratio
            final float surfaceAspectRatio = maxWidth / (float) maxHeight;
            int width = maxWidth;
            int height = maxHeight;
            if (aspectRatio > surfaceAspectRatio) {
                // we scale to fit the parent width
                height = (int) (width / aspectRatio);
            } else {
                // we scale to fit the parent height
                width = (int) (height * aspectRatio);
            }

            return new Point(width, height);
        }

        return null;
    }

    final void setOverviewMode(final boolean overview) {
        final WebSettings settings = webView.getSettings();
        // Overview mode and wide viewport are always switched together.
        settings.setLoadWithOverviewMode(overview);
        settings.setUseWideViewPort(overview);
    }

    /**
     * Returns the attributes of the first iframe tag in the embed code, or null if there is none.
     */
    static String getIframeAttributes(final String embedCode) {
        String iframeAttrs = null;
        final int indexOfIframe = embedCode.indexOf("<iframe");
        if (indexOfIframe >= 0) {
            // Example: `<iframe src="a" width="640">` yields ` src="a" width="640"`; with no
            // closing '>' the rest of the string is used.
            final int start = indexOfIframe + "<iframe".length();
            final int end = embedCode.indexOf(">", start);
            iframeAttrs = embedCode.substring(start, end < 0 ? embedCode.length() : end);
        }
        return iframeAttrs;
    }

    /**
     * Replaces the width/height attributes of the first iframe tag in the embed code.
     */
    private String resize(final String embedCode, final int width, final int height) {
        String newAttrs = getIframeAttributes(embedCode);
        if (!TextUtils.isEmpty(newAttrs)) {
            // Only attributes that already exist are replaced; a missing width or height is not
            // added.
            newAttrs = getWidthPattern().matcher(newAttrs).replaceFirst(" width=" + "\"" + width + "\"");
            newAttrs = getHeightPattern().matcher(newAttrs).replaceFirst(" height=" + "\"" + height + "\"");
        }

        // quoteReplacement keeps any '$' or '\' in the attributes literal in the replacement.
        return embedCode.replaceFirst("(?i)<iframe[^>]*", Matcher.quoteReplacement("<iframe" + newAttrs));
    }

    @Override
    public void setSurfaceGone(final boolean gone) {
        // noop
    }

    @Override
    public void setSurfaceHidden(final boolean hidden, final boolean play) {
        // noop
    }

    @Override
    public void play() {
        // noop for this one, it's just web
    }

    @Override
    public void pause() {
        // Suspends the WebView; reload resumes it with onResume.
        webView.onPause();
    }

    @Override
    public void setPendingResume() {
        // noop
    }

    @Override
    public void seekTo(final long milliseconds) {
        // noop
    }

    @Override
    public boolean isPlaying() {
        // The page is not tracked, so this reports not playing and a position and duration of
        // zero.
        return false;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean hasControls() {
        return false;
    }

    @Override
    public void setControlsLocked(final boolean locked) {
        // noop
    }

    @Override
    public void setHasNextItem(final boolean hasNext) {
        // noop
    }

    @Override
    public void onStarted() {
        final EmbedProvider embedType = mediaItem != null ? mediaItem.embedType : null;
        if (embedType != null) {
            // For these three providers the page is blanked and the embed is loaded again; for
            // others loadEmbed only resizes, unless the code holds an iframe.
            if (embedType == EmbedProvider.VIMEO || embedType == EmbedProvider.VINE || embedType == EmbedProvider.INSTAGRAM) {
                release();
                loadEmbed(true);
            } else {
                loadEmbed(false);
            }
        }
    }

    @Override
    public void onRestoreTimeout(final int previousState, final long elapsed) {
        // noop
    }

    @Override
    public void release() {
        // Below API 18 the view is cleared; later versions load a blank page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void stop() {
        // Same as pause: the WebView is suspended, not torn down.
        webView.onPause();
    }

    @Override
    public void reload() {
        webView.onResume();
    }

    @Override
    public void setFullscreen(final boolean fullscreen) {
        // noop
    }

}

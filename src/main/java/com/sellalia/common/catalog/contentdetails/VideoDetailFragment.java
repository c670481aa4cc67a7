/*
 * Shows a single video's detail page: it binds the fetched item, picks a playback path for the
 * VideoView (a native stream, a multi-resolution stream, YouTube, or an install/browser prompt)
 * and, when the video ends, shows an end card that counts down to the next cached item. Playback
 * starts only after a VIDEO_DETAIL answer has set currentVideo in onSuccess. While the top menu is
 * open (tabState not 0), playVideo defers itself until setTopPadding reports the menu closed.
 * setupTabletLayout builds the video and next frames in code, setupPhoneLayout finds them in the
 * inflated layout, and both end in setupNextCard, which sets initialized. The static
 * keepFullscreen carries the fullscreen state from an ending video into the next fragment's
 * playVideo.
 */
package com.sellalia.common.catalog.contentdetails;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.DeepLinkHandler;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.TabToggleController;
import com.sellalia.common.catalog.content.ArticleContent;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.json.ContentApiClient;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.Content.ContentType2;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.VideoVersion;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/**
 * Acts as the VideoView's listener for start, end, resume, fullscreen and next-item events, and as
 * the image listener for the replay and next thumbnails; ad, panel and top-menu changes arrive
 * through overridden superclass hooks.
 */
public class VideoDetailFragment extends ContentDetailsFragment implements VideoView.VideoEventListener, ImageDownloader.ImageDownloadListener {
    
    /**
     * Holds the player and its error prompt; hideVideoFrame swaps it for a black placeholder and
     * restoreVideoFrame puts it back.
     */
    private ViewGroup videoFrame;
    public VideoView videoView;

    private View headerView;
    /**
     * The end card container; the rest of the class tests its visibility to decide whether the end
     * card is showing.
     */
    private View nextFrame;
    private View countdownFrame;
    /**
     * On phones the replay entry sits in the related list and replayTitle is a child of it; on
     * tablets the entry itself is the title TextView.
     */
    private View replayItem;
    private TextView replayTitle;
    private View relatedList;
    
    /**
     * Tapping this starts the next item; on phones it is the whole next frame. A tap makes it
     * unclickable, and setTopContent(true) and prepareNextCard make it clickable again.
     */
    private View nextStartView;
    private View shareView;

    private TextView errorMessage;
    private Button errorButton;

    /**
     * While true, back presses try to resume the break video, related taps show the sponsor toast
     * first, and the options menu is not prepared.
     */
    protected boolean inBreak;
    /**
     * Checked first in onVideoEnded and reset by onVideoStarted, so a dismissed end card stays
     * down only until another video starts.
     */
    protected boolean endCardDismissed;
    private Toast sponsorToast;
    
    /**
     * Set from onAdStateChanged; while true, refreshPlayerState hides the ad.
     */
    protected boolean autoPlay;
    /**
     * True after playVideo chose a YouTube mode; it also makes refreshPlayerState hide the ad.
     */
    private boolean usingYoutube;
    
    /**
     * Number of resolutions in the last native load. A multi-resolution item reloads only when its
     * id differs from the player's or it now offers more resolutions than this; a replay resets it
     * to 0.
     */
    private int lastResolutionCount;
    protected String currentThumbnailUrl;
    /**
     * Static, so every instance shares it: it is set when a video ends or asks for the next item
     * in fullscreen, read by the next playVideo, and cleared there, in hasTopContent, and on a
     * phone rotation while the end card shows.
     */
    static boolean keepFullscreen;
    
    /**
     * Set once the user resumes the video. While true, playVideo skips choosing and loading a
     * stream, the posted detail playback returns early, and postPlayback shows no load error.
     * Cleared on replay and in onDestroyView.
     */
    protected boolean suppressAutoNext;
    
    protected boolean initialized;
    /**
     * Filled by applyConfiguration and read by adjustForPanel; it stays zero until the first
     * configuration pass, as does screenDensity.
     */
    private float screenHeightDp;
    private float screenDensity;
    // 0 = top menu closed; playback is deferred while it is not
    private int tabState = 2;

    /**
     * Set by playVideo when it returned because the top menu was open; setTopPadding(0) uses it to
     * run the postponed playVideo. Both read and write happen under the videoView lock.
     */
    private boolean deferred;
    /**
     * Set only in the posted VIDEO_DETAIL block of onSuccess. Together with currentTitle and
     * pendingThumbnailUrl it holds the arguments that setTopPadding and restoreVideoFrame pass
     * when they call playVideo again.
     */
    protected CatalogContent currentVideo;
    protected String currentTitle;
    /** The shown item's title and description, read by getHeading and getSubheading. */
    protected String heading;
    protected String subheading;
    String pendingThumbnailUrl;
    /** Told when the detail of a video (not a playlist) has been bound. */
    public ContentReadyListener contentListener;

    public interface ContentReadyListener {
        void onContentReady(CatalogContent content);
    }
    
    /**
     * Uses the cdp layout; the two strings go to the superclass unchanged.
     */
    public VideoDetailFragment() {
        super(R.layout.cdp, "video", "Videos");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Playlist pages use this class too, so their page view is counted under a separate name.
        if (this instanceof PlaylistFragment) {
            DailyTracker.trackPageView(activity, "Playlist");
        } else {
            DailyTracker.trackPageView(activity, "CDP");
        }
    }
    
    @Override
    public final int getMenuMode(boolean sideMenuShowing) {
        // Returns the same menu mode whether or not the side menu is showing.
        return 4;
    }

    @Override
    public final void setDialogFrame(LinearDialogFrame dialogFrame) {
        super.setDialogFrame(dialogFrame);
        // setupTabletLayout also registers the player when a frame is already set, so the listener
        // is attached whichever of the two runs first.
        if (videoView!=null) dialogFrame.setMatrixUpdateListener(videoView);
    }
    
    @Override
    protected void bindContent(Content response) {
        super.bindContent(response);
        // A video's heading is its share link and its subheading its title, as for galleries and
        // articles; a playlist sets its own in PlaylistFragment.
        if (contentType != ContentType2.PLAYLIST) {
            heading = shareUrl;
            subheading = title;
        }
        
        if (!initialized) return;
        
        loadContent(response);
    }

    /**
     * Wraps a plain Content in a CatalogContent so the player path always receives one. It then
     * tries playback, which does nothing until currentVideo is set, and fills the replay card with
     * the same thumbnail url.
     */
    private void loadContent(Content response) {
        if (response instanceof CatalogContent) {
            currentContent = (CatalogContent)response;
        } else {
            currentContent = new CatalogContent(response);
        }
        String thumbnailUrl = response.getThumbnailUrl(activity, true);
        playVideo(currentContent, subheading, thumbnailUrl);
        showReplayThumbnail(thumbnailUrl);
    }
    
    protected void playVideo(CatalogContent content, String title, String thumbnailUrl) {
        // Nothing happens until currentVideo is set. That only happens in the VIDEO_DETAIL success
        // path, or when a playlist selects an item.
        if (rootView==null || activity==null || currentVideo==null) return;

        // The lock pairs with setTopPadding so tabState and deferred change together. If the menu
        // is open, the call is only recorded here and repeated later with the stored arguments.
        synchronized (videoView) {
            deferred = tabState!=0;
            if (deferred) return;
        }
        
        // On tablets the channel header shows the title, and a fullscreen state carried over from
        // the previous video is applied again before any stream loads.
        if (isTablet) {
            activity.onChannelSelectedNoSub(title);
            if (keepFullscreen) videoView.setFullscreen(true);
        }
        
        Fragment top = activity.currentFragment;
        // When My Stuff is the current top fragment, its HISTORY tab is reloaded.
        if (top instanceof MyStuffFragment) {
            ((MyStuffFragment)top).loadTab(MyStuffFragment.MyStuffTab.HISTORY);
        }
     
        
        // Once the user has resumed playback, the whole playback-mode switch is skipped, but the
        // view count, partner line and publish date below are still refreshed.
        if (!suppressAutoNext) {
            PlaybackSource playbackSource = new PlaybackSource(content, true);
            PlaybackSource.PlaybackMode playbackMode = playbackSource.playbackMode;
            switch (playbackMode) {
                case NATIVE_SINGLE_RESOLUTION:
                    usingYoutube = false;
                    if (!isTablet && keepFullscreen) videoView.setFullscreen(true);
                    String url = playbackSource.streamUrl;
                    // Only a url that starts with http is loaded; any other url leaves the player
                    // untouched.
                    if (url!=null && url.startsWith("http")) {
                        lastResolutionCount = 1;
                        videoView.loadVideo(playbackSource, true);
                    }
                    break;
                case NATIVE_MULTI_RESOLUTION:
                    usingYoutube = false;
                    if (!isTablet && keepFullscreen) videoView.setFullscreen(true);
                    SparseArray<VideoVersion> resolutions = playbackSource.content.versions;
                    int count = resolutions!=null ? resolutions.size() : 0;
                    // Reloads when the player holds another id or the list has grown. For example,
                    // after a load with 3 resolutions, the same id with 3 again is ignored, while
                    // 4 reloads it and sets lastResolutionCount to 4.
                    if (resolutions!=null && (content.id!=videoView.getContentId() || count>lastResolutionCount)) {
                        lastResolutionCount = count;
                        videoView.loadVideo(playbackSource, true);
                    }

                    break;
                case YOUTUBE_NATIVE:
                case YOUTUBE_EMBED:
                    usingYoutube = true;
                    // YouTube playback leaves fullscreen on phones that aren't large screens;
                    // tablets and large screens keep their current state.
                    if (!isTablet && !CatalogUtils.isLargeScreen(activity)) videoView.setFullscreen(false);
                    videoView.loadVideo(playbackSource, true);
                    break;
                case YOUTUBE_NOT_SUPPORTED:
                    // The player is hidden and leaves window and fullscreen so the error layout
                    // can show; onClick repeats the same isYouTubeInstalled test to choose the
                    // button's action.
                    videoView.setVisibility(View.INVISIBLE);
                    videoView.setAutoFullscreenInLandscape(false);
                    videoView.setFullscreen(false);
                    videoView.setContentWindowed(false);
                    if (CatalogUtils.isYouTubeInstalled(activity)) {
                        errorMessage.setText(R.string.youtube_cdp_install_message);
                        errorButton.setText(R.string.youtube_cdp_install_button);
                        videoFrame.findViewById(R.id.error_message_layout).setVisibility(View.VISIBLE);
                    } else {
                        errorMessage.setText(R.string.youtube_cdp_browser_view_message);
                        errorButton.setText(R.string.youtube_cdp_browser_view_button);
                        videoFrame.findViewById(R.id.error_message_layout).setVisibility(View.VISIBLE);
                    }
                    break;
                case DETAIL_NEEDED:
                case DETAIL_ERROR:
                    videoView.showLoadError();
                    break;
            }
        }
        // Cleared after every pass, so a carried-over fullscreen applies to one video only.
        keepFullscreen = false;
        viewCount = content.viewCount;
        currentThumbnailUrl = content.getThumbnailUrl(activity, false);
        
        // The views label starts GONE and becomes VISIBLE only with a positive count. A partner
        // name alone raises it to INVISIBLE, so it keeps its space.
        int visibility = View.GONE;
        if (viewCount>0) {
            View viewsView = rootView.findViewById(R.id.views_count);
            if (viewsView instanceof TextView) {
                ((TextView)viewsView).setText(CatalogUtils.formatNumber(viewCount));
            }
            visibility = View.VISIBLE;
        }
        
        final String partnerName = content.partnerName2;
        if(!CatalogUtils.isEmptyOrNull(partnerName)) {
            //Find LicensedView instance and then set the text
            TextView viewLicensedPartner = (TextView)rootView.findViewById(R.id.views_licensed_partner);
            if(visibility == View.GONE) visibility = View.INVISIBLE;
            if(viewLicensedPartner != null) {
                viewLicensedPartner.setVisibility(View.VISIBLE);
                viewLicensedPartner.setText(Html.fromHtml(getString(R.string.licensed_partner_name_html, partnerName)));
            } else {
                DebugLog.log(fragmentClass, "LicensedView should be inflated, because partnerName has been added in server side");
            }
        }
        
        View labelView = rootView.findViewById(R.id.views_label);
        CatalogUtils.startVisibleAnimation(labelView, visibility);
        
        publishDate = content.publishDate;
    }

    @Override
    protected void setupTabletLayout() {
        super.setupTabletLayout();

        LayoutInflater inflater = LayoutInflater.from(activity);
        // On tablets the video frame and the end card are inflated here and added to
        // contentContainer, and each is stretched to fill it.
        videoFrame = (ViewGroup)inflater.inflate(R.layout.content_details_video_frame, null);
        errorMessage = (TextView)videoFrame.findViewById(R.id.error_message);
        errorButton = (Button)videoFrame.findViewById(R.id.error_message_button);
        errorButton.setOnClickListener(this);
        videoView = (VideoView)videoFrame.findViewById(R.id.video);
        videoView.setUrlVideoControlsOnlyInFullscreen(false);
        videoView.setAutoFullscreenInLandscape(false);
        contentContainer.addView(videoFrame);
        if(dialogFrame != null) dialogFrame.setMatrixUpdateListener(videoView);
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        
        nextFrame = inflater.inflate(R.layout.content_next, null);
        contentContainer.addView(nextFrame);
        lp = nextFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        
        nextStartView = nextFrame.findViewById(R.id.next_start);
        
        replayItem = nextFrame.findViewById(R.id.next_replay_item);
        // On tablets the replay item itself is the title TextView.
        replayTitle = (TextView)replayItem;
        shareView = nextFrame.findViewById(R.id.next_share);
        shareView.setOnClickListener(this);

        setupNextCard();
    }


    @Override
    protected void setupPhoneLayout() {
        headerView = rootView.findViewById(R.id.header);
        nextFrame = rootView.findViewById(R.id.next_content_frame);
        // On phones the whole next frame is the start control, which is why onClick also accepts
        // next_content_frame.
        nextStartView = nextFrame;
        relatedList = rootView.findViewById(R.id.next_related_list);
        replayItem = relatedList.findViewById(R.id.next_replay_item);
        replayTitle = (TextView)replayItem.findViewById(R.id.next_replay_title);
        relatedList.setVisibility(View.GONE);

        final DownloadedImageView backgroundView = (DownloadedImageView) rootView.findViewById(R.id.cdp_detail_background);
        ChannelPage.loadBackground(autoPlayer.channel, (MainActivity)getActivity(), backgroundView);
        // The player is found before super.setupPhoneLayout() runs; the error views are looked up
        // inside contentContainer after it.
        videoView = (VideoView)rootView.findViewById(R.id.video);
        videoView.setAutoFullscreenInLandscape(true);
        videoView.setUrlVideoControlsOnlyInFullscreen(false);
        super.setupPhoneLayout();
        videoFrame = (ViewGroup)contentContainer.findViewById(R.id.video_frame);
        errorMessage = (TextView)videoFrame.findViewById(R.id.error_message);
        errorButton = (Button)videoFrame.findViewById(R.id.error_message_button);
        errorButton.setOnClickListener(this);

        setupNextCard();
    }
    
    private void setupNextCard() {
        // Shared by both layouts: the end card starts hidden, the start view and the countdown
        // frame both route to onClick, and the player gets this fragment as both of its listeners.
        countdownFrame = nextFrame.findViewById(R.id.next_countdown_frame);
        nextFrame.setVisibility(View.GONE);
        nextStartView.setOnClickListener(this);
        countdownFrame.setOnClickListener(this);
        videoView.initialize(activity, this, this);
        videoView.setContentWindowed(true);
        videoView.setShowReplayIconOnComplete(false);
        videoView.setConsumeBackPressInFullscreen(false);
                
        // Only VIDEO content is loaded here; the end card is then filled from the cached next
        // item.
        if (contentType==ContentType2.VIDEO) loadContent(content);
        CatalogContent next = getCachedContent();
        onNext(next, false);
        // initialized is set last. Until then bindContent only reaches super, and the content
        // is loaded here instead. onDestroyView clears it again.
        initialized = true;
    }

    protected final void showReplayThumbnail(final String url) {
        final DownloadedImageView thumbnailView = (DownloadedImageView) replayItem.findViewById(R.id.next_replay_thumbnail_image);
        final AnimationImageView loadingView = (AnimationImageView) replayItem.findViewById(R.id.next_replay_thumbnail_loading);
        replayTitle.setText(subheading);
        replayItem.setOnClickListener(this);
        if (thumbnailView!=null) {
            // The loading view is stored as the thumbnail's tag so onImageDownloadComplete can
            // stop its animation; every download that uses this listener relies on that tag being
            // set first.
            thumbnailView.setTag(loadingView);
            // With no url, the loading animation is never started and nothing downloads.
            if (url!=null) {
                loadingView.showAnimation(true);
                thumbnailView.download(url, 0, this);
            }
        }
        refreshConfiguration();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is detached and dropped together with the views; onDetach detaches it again
        // only if onDestroyView has not already cleared it.
        if (videoView!=null) {
            videoView.onDetach();
            videoView = null;
        }
        suppressAutoNext = false;
        headerView = null;
        nextFrame = null;
        nextStartView = null;
        countdownFrame = null;
        replayItem = null;
        replayTitle = null;
        shareView = null;
        relatedList = null;
        initialized = false;
    }
    
    @Override
    public void onDetach() {
        if (videoView != null) videoView.onDetach();
        super.onDetach();
    }

    @Override
    public final void onNext(Content content, boolean autoClick) {
        // Updates the player's next-video flag from the cached item, then fills the end card's
        // title and thumbnail. The download and the title change are posted to the main thread.
        super.onNext(content, autoClick);
        final CatalogContent next = getCachedContent();
        boolean hasNextVideo = next!=null;
        if (videoView!=null) videoView.setHasNextVideo(hasNextVideo);
        if (next==null) return;
        
        if (nextFrame!=null) {
            final TextView title = (TextView) nextFrame.findViewById(R.id.next_title);
            final DownloadedImageView thumbnailView = (DownloadedImageView) nextFrame.findViewById(R.id.next_thumbnail);
            AnimationImageView loadingView = (AnimationImageView) nextFrame.findViewById(R.id.next_thumbnail_loading);
            thumbnailView.setTag(loadingView);
            loadingView.showAnimation(true);
            final String thumbnailUrl = next.getThumbnailUrl(activity, 0, 1);
            
            CatalogUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    thumbnailView.download(thumbnailUrl, 0, VideoDetailFragment.this);
                    title.setText(next.title);
                }
            });
        }
        
    }
    
    @Override
    protected final void onRelatedLoaded(ArrayList<CatalogContent> items) {
        super.onRelatedLoaded(items);
        // Related items can supply the next item, so the player's next-video flag is recomputed
        // once they arrive.
        if (videoView!=null) videoView.setHasNextVideo(getCachedContent()!=null);
    }
    
    @Override
    protected final void onContentChanged() {
        // A content change shows the player's load error through postPlayback.
        postPlayback();
    }

    private void postPlayback() {
        // Posts a load error to the player unless the user has resumed playback; a failure to post
        // is ignored.
        if (isActivityAlive()) {
            try {
                CatalogUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView!=null && !suppressAutoNext) videoView.showLoadError();
                    }
                });
            } catch (Exception e) {
            } 
        }
    }
    
    @Override
    public void onRetryRequested() {
        // The player shows its loading state while the VIDEO detail is fetched again.
        if (videoView!=null) videoView.setLoading(true);
        fetchContent(ContentType2.VIDEO, false);
    }
    
    @Override
    public void onImageDownloadComplete(ImageView imageView, boolean fromCache) {
        ((AnimationImageView)imageView.getTag()).showAnimation(false);
    }
    
    @Override
    public void onClick(View view) {
        if (rootView==null) return;
        int id = view.getId();
        if (id==R.id.next_content_frame || id==R.id.next_start) {
            // Disabled so a second tap can't open the next item twice. setTopContent(true) makes
            // the start view clickable again.
            view.setClickable(false);
            DailyTracker.trackEvent("video", "end_click_next");
            hideNextCountdown();
            playNext();
        } else if (id==R.id.next_countdown_frame) {
            hideNextCountdown();
        } else if (id==R.id.next_replay_item) {
            // Replay hides the end card and the related list and sets lastResolutionCount to 0 so
            // the next multi-resolution playVideo reloads. It then lays the player out again and
            // resumes it in the window; clearing suppressAutoNext lets later playVideo calls
            // choose a stream again.
            replay();
            nextFrame.setVisibility(View.GONE);
            if (relatedList!=null) {
                relatedList.setVisibility(View.GONE);
                videoView.setAutoFullscreenInLandscape(true);
            }
            lastResolutionCount = 0;
            refreshConfiguration();
            videoView.setContentWindowed(true);
            videoView.resumePlayer(false);
            suppressAutoNext = false;
        } else if (id==R.id.next_share) {
            hideNextCountdown();

            // Anchors the share dialog at the tapped view's centre in window coordinates; for
            // example, an 80x40 view at (100, 200) gives x 140 and y 220.
            int[] location = new int[2];
            view.getLocationInWindow(location);

            int y = location[1] + view.getHeight()/2;
            int x = location[0] + view.getWidth()/2;

            showShareDialog(currentContent, x, y);
        } else if(id == R.id.error_message_button) {
            // The button opens the YouTube Play Store page when isYouTubeInstalled reports true.
            // Otherwise it opens a browser redirect built from heading, which holds the share link
            // for videos.
            if(CatalogUtils.isYouTubeInstalled(activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.youtube"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    DebugLog.logException(fragmentClass,
                            "Error launching Play Store intent", e);
                }
            } else {
                String redirectUrl = DeepLinkHandler.buildRedirectUrl(heading);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(redirectUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    DebugLog.logException(fragmentClass,
                            "Unable to launch browser", e);
                }
            }
        } else {
            super.onClick(view);
        }
    }
    
    @Override
    public final void hideNextCountdown() {
        // Does nothing unless the end card is showing, so onPause and setTopPadding can call it at
        // any time.
        if(nextFrame==null || nextFrame.getVisibility()!=View.VISIBLE) return;
        
        super.hideNextCountdown();
        if(countdownFrame.getVisibility() == View.VISIBLE) {
            // Phones keep the countdown's space (INVISIBLE), while tablets collapse it (GONE).
            int visibility = isTablet ? View.GONE : View.INVISIBLE;
            countdownFrame.setVisibility(visibility);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without launch arguments the fragment removes itself.
        if(arguments == null) {
            DebugLog.log(fragmentClass, "No bundle data included when starting CDP");
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            // The bundled item is shown at once only for non-subscribers and only for content
            // other than a playlist.
            if (!CatalogUtils.isSubscribed(activity) && contentType != Content.ContentType2.PLAYLIST) {
                loadContentFromBundle();
            }
        }
    }

    @Override
    public final void adjustForPanel(Enum lastTab, boolean open) {
        // Runs only while the player is windowed. It works out how much screen height the panel
        // leaves and puts the player into dialog state when less than 415dp remains.
        if (videoView!=null && videoView.isWindowed()) {
            TabToggleController.ToggleEntry entry;
            // Opening uses the tab being opened; closing uses the first still-checked tab, or
            // none.
            if (open) {
                entry = (TabToggleController.ToggleEntry)commentSupport.fromEnum(lastTab);
            } else {
                TabToggleController controller = (TabToggleController)commentSupport;
                entry = null;
                for (TabToggleController.ToggleEntry candidate: controller.entries.values()) {
                    if (controller.isChecked(candidate)) {
                        entry = candidate;
                        break;
                    }
                }
            }
            float screenHeight = screenHeightDp;
            if (entry!=null) {
                // The panel content's height is measured only once, by briefly making it visible
                // and measuring its scroll parent within the screen size; the pixel result is
                // cached in scrollOffset.
                if (entry.scrollOffset==0) {
                    // Hack just to find how much space content takes so we don't need to guess
                    ViewGroup contentFrame = entry.container;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int oldVisibility = contentFrame.getVisibility();
                    if (oldVisibility!=View.VISIBLE) contentFrame.setVisibility(View.VISIBLE);
                    ViewGroup scrollView = (ViewGroup)contentFrame.getParent();
                    scrollView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
                    if (oldVisibility!=View.VISIBLE) contentFrame.setVisibility(oldVisibility);
                    entry.scrollOffset = contentFrame.getMeasuredHeight();
                }
                if (entry.scrollOffset>0) {
                    // Converts the cached pixels to dp; for example, with screenHeightDp 640,
                    // density 2 and scrollOffset 600px, this leaves 640 - 300 = 340dp.
                    screenHeight -= (float)entry.scrollOffset/screenDensity;
                }
            }
            // Needs both less than 415dp and an actual reduction. With the 340dp example it is
            // true, so the player enters dialog state, marks it open only while opening, and stops
            // auto fullscreen in landscape.
            boolean bigPanel = screenHeight<415 && screenHeight<screenHeightDp;
            videoView.setDialogState(bigPanel, bigPanel && open);
            videoView.setAutoFullscreenInLandscape(!bigPanel);
        }
        super.adjustForPanel(lastTab, open);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView!=null) applyConfiguration(newConfig);
        // On phones, a configuration change while the end card shows drops the carried-over
        // fullscreen.
        if (!isTablet && nextFrame!=null && nextFrame.getVisibility()==View.VISIBLE) {
            keepFullscreen = false;
        }
    }
    
    private void refreshConfiguration() {
        // getResources needs an attached fragment, hence the isAdded guard.
        if (isAdded()) applyConfiguration(getResources().getConfiguration());
    }
    
    /**
     * Returns, in pixels, the height taken off the screen's long side to get the player's windowed
     * height. Tablets reserve 180dp in landscape or 280dp in portrait; phones reserve 0 or 360dp,
     * falling back to 272dp when the rest would be shorter than a 16:9 frame of the width.
     */
    protected int computeVideoHeight(boolean isLandscape, int videoWidth, int videoHeight, DisplayMetrics displayMetrics) {
        int height;
        int dpOffset;
        if(isTablet) {
            dpOffset = isLandscape ? 180 : 280;
            height = (int)(dpOffset * displayMetrics.density);
        } else {
            dpOffset = isLandscape ? 0 : 360;
            height = (int)(dpOffset * displayMetrics.density);

            // For example, width 1080, height 1920 and density 4: 360dp is 1440px, and 480 < 607,
            // so 272dp = 1088px is used and the window gets 832px.
            if (videoHeight - height < videoWidth *9 / 16) {
                dpOffset = 272;
                height = (int)(dpOffset * displayMetrics.density);
            }

        }
        
        return height;
    }

    private void applyConfiguration(Configuration newConfig) {
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // isInWindow is true when the end card is visible.
        boolean isInWindow = nextFrame.getVisibility()==View.VISIBLE;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeightDp = displayMetrics.heightPixels/displayMetrics.density;
        screenDensity = displayMetrics.density;
        // Width and height are the short and long screen sides, so the windowed size is computed
        // in portrait terms in either orientation.
        int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int windowedHeight = height - computeVideoHeight(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE, width, height, displayMetrics);
        
        if (videoView!=null) {
            VideoView player = videoView;
            // Layout is requested only when the size changed, and never while the player is
            // fullscreen.
            if (width!=player.windowedWidth || windowedHeight!=player.windowedHeight) {
                player.windowedWidth = width;
                player.windowedHeight = windowedHeight;
                if (!player.isFullscreen()) player.playerFrame.requestLayout();
            }
        }
        
        boolean hideHeader;
        // With the end card showing, the header hides only on landscape screens shorter than
        // 352dp; otherwise it hides only in tablet landscape.
        if (isInWindow) {
            hideHeader = isLandscape && screenHeightDp<352;
        } else {
            hideHeader = isLandscape && isTablet;
        }
        
        
        if (headerView!=null) {
            headerView.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        }
        
        refreshPlayerState();

        if (isInWindow && relatedList!=null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)relatedList.getLayoutParams();
            // In landscape the related list drops its BELOW rule (0 clears it); in portrait it
            // sits under the video and playlist frame.
            lp.addRule(RelativeLayout.BELOW, isLandscape ? 0 : R.id.video_and_playlist_frame);
            relatedList.setLayoutParams(lp);
            relatedList.postInvalidate();
        }
    }
    
    @Override
    public void onPause() {
        hideNextCountdown();
        super.onPause();
    }
    
    
    @Override
    public final void onSuccess(ContentApiClient.Endpoint endpoint, int id, final Object data, ContentItem[] response, int total) {
        super.onSuccess(endpoint, id, data, response, total);
        // VIDEO_RELATED items are wrapped and passed to onRelatedLoaded; VIDEO_DETAIL takes the
        // first response item as the video.
        ArrayList<CatalogContent> items = new ArrayList<CatalogContent>(response.length);

        switch (endpoint) {
        case VIDEO_RELATED:
            for (ContentItem item: response) {
                items.add(new CatalogContent((ArticleContent)item));
            }
            onRelatedLoaded(items);
            break;
        case VIDEO_DETAIL:
            VideoContent vc = (VideoContent)response[0];
            final CatalogContent item = new CatalogContent(vc);
            
            if (vc!=null) {
                // The item receives the playback data of a second wrapper built from the same
                // VideoContent.
                item.copyPlaybackFrom(new CatalogContent(vc));
                
                // Content other than a playlist fills the replay card right away with this
                // thumbnail.
                if (contentType!=ContentType2.PLAYLIST) showReplayThumbnail(vc.getThumbnailUrl(activity, false));
                CatalogUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the user has already resumed playback or the fragment has
                        // lost its activity. Otherwise this is the place that sets currentVideo,
                        // which lets playVideo proceed.
                        if(suppressAutoNext || activity == null) return;
                        String thumbnailUrl = content.getThumbnailUrl(activity, true);
                        currentVideo = currentContent = item;
                        currentTitle = subheading;
                        pendingThumbnailUrl = thumbnailUrl;
                        playVideo(currentVideo, currentTitle, pendingThumbnailUrl);
                    }
                });
                
                // Playlist content skips bindContent, the comment list and the content listener.
                if (contentType!=ContentType2.PLAYLIST) {
                    CatalogUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            bindContent(item);
                            setCommentContent(item);
                            if (contentListener!=null) contentListener.onContentReady(item);
                        }
                    });
                }
            }
            break;
        }
    }
    
    @Override
    protected final void onRelatedClicked(ArrayList<CatalogContent> items, int position) {
        // During a break the toast shows and the break video resumes, but the chosen item is still
        // opened.
        if (inBreak) showSponsorToast();
        tryResumeBreak();
        activity.openContent(items.get(position), null, null, items, position);
    }

    public void onCreateMenu(Menu menu) {
    }
    
    @Override
    public final void onAdStateChanged(final boolean breakOrSponsor) {
        CatalogUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Applied on the main thread in this order: the flag, the subclass reset hook,
                // then the ad visibility.
                autoPlay = breakOrSponsor;
                onPlayerReset();
                refreshPlayerState();
            }
        });
    }
    
    private void refreshPlayerState() {
        // The ad is hidden during a break or sponsor state, for YouTube playback, or when isTablet
        // disagrees with isLargeScreen; otherwise the ad controller shows it.
        if (autoPlay || usingYoutube || isTablet!=CatalogUtils.isLargeScreen(activity)) {
            hideAd();
        } else {
            adController.showAd();
        }
    }
    
    /**
     * Empty hook that runs after each ad-state change; subclasses can override it.
     */
    protected void onPlayerReset() {
    }
    
    @Override
    public final boolean hasTopContent() {
        boolean handled = true;
        // During a break the back action is always reported as handled: it resumes the break, or
        // shows the toast when there is no player to resume. Otherwise the video surface is hidden
        // and the superclass decides.
        if (inBreak) {
            if (!tryResumeBreak()) showSponsorToast();
        } else {
            if (videoView!=null) videoView.setVideoSurfaceHidden(true);
            handled = super.hasTopContent();
        }
        keepFullscreen = false;
        return handled;
    }
    
    @Override
    public final void setTopContent(boolean isTop) {
        if (videoView!=null) {
            videoView.setTopContent(isTop);
            // The player is windowed only when this is the top content, the end card is hidden and
            // no overlay is showing.
            videoView.setContentWindowed(isTop && nextFrame.getVisibility()!=View.VISIBLE && !videoView.overlayController.isOverlayShowing());
        }
        if (isTop && nextStartView!=null) nextStartView.setClickable(true);
        super.setTopContent(isTop);
    }
    
    /** During a sponsor break, resumes the break video; false when there is no break to resume. */
    protected final boolean tryResumeBreak() {
        if (!inBreak || videoView==null) return false;
        videoView.resumePlayer(false);
        return true;
    }

    /** Fills the end card with the next item and makes its start view tappable again. */
    private void prepareNextCard() {
        onNext(getCachedContent(), false);
        if (nextStartView!=null) nextStartView.setClickable(true);
    }

    /**
     * Shows the item the launch arguments carried at once (its replay card); playback waits for
     * the detail answer, since playVideo needs currentVideo.
     */
    private void loadContentFromBundle() {
        if (content!=null) loadContent(content);
    }

    /** Brings the header labels up to date (after a login or a favorite change). */
    public final void refresh() {
        updateHeader();
    }

    /** Opens an offering section over the detail; without autoplay the video is paused first. */
    protected void showSection(com.sellalia.common.catalog.billing.ListenerHost.Section section, boolean autoplay) {
        if (!autoplay) releasePlayer();
        activity.showSection(section);
    }

    /** Reaching the end of the video shows the end card. */
    @Override
    public final void onFinished() {
        onVideoEnded(null);
    }

    protected final void showSponsorToast() {
        // Created on first use and reused, so repeated calls show the same toast.
        if (sponsorToast==null) {
            sponsorToast = Toast.makeText(activity, "Please finish the sponsored video to continue watching Break videos.", Toast.LENGTH_LONG);
        }
        sponsorToast.show();
    }

    @Override
    public final void onVideoResumed() {
        // From here on, playVideo no longer chooses or loads a stream; see suppressAutoNext.
        suppressAutoNext = true;
    }
    
    @Override
    public final void onNextRequested(boolean fullscreen) {
        // Saved in the static field so the next video starts in the same fullscreen state.
        keepFullscreen = fullscreen;
        videoView.toggleFullscreen();
    }
    
    @Override
    public final void onFullscreenExit() {
        // Opens the next item first, then at once takes the player out of fullscreen and the
        // window on the main thread.
        playNext();
        CatalogUtils.runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                if (videoView!=null) {
                    videoView.setFullscreen(false);
                    videoView.setContentWindowed(false);
                }
            }
        });
    }

    @Override
    public void onVideoStarted(Object stream) {
        // A newly started video may show the end card again when it ends.
        endCardDismissed = false;
    }

    @Override
    public void onVideoEnded(Object mediaID) {
        if (endCardDismissed) return;
        // In the skip-end-card test group, the next item opens directly; the player records its
        // fullscreen state for the next video and shows its replay overlay.
        if("end_screen_skip_end_card".equals(ContainerManager.AbTest.SKIP_END_SCREEN.getGroup())) {
            playNext();
            CatalogUtils.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    if (videoView!=null){
                        keepFullscreen = videoView.isFullscreen();
                        videoView.setContentWindowed(false);
                        videoView.setFullscreen(false);
                        videoView.showReplayOverlay();
                    }
                }
            });

        } else {
            // Otherwise the end card opens once, and only when a next item is cached: its
            // countdown starts, the channel background loads, and the player leaves the window and
            // auto fullscreen. With nothing cached only the replay overlay shows. Either way
            // fullscreen ends and the layout is refreshed.
            if (nextFrame.getVisibility()!=View.VISIBLE) {
                CatalogContent content = getCachedContent();
                if (content!=null) {
                    nextFrame.setVisibility(View.VISIBLE);
                    if (relatedList != null) relatedList.setVisibility(View.VISIBLE);
                    prepareNextCard();
                    setupCountdown(countdownFrame);
                    DownloadedImageView backgroundView = (DownloadedImageView) rootView.findViewById(R.id.channel_page_background);
                    ChannelPage.loadBackground(autoPlayer.channel, (MainActivity) getActivity(), backgroundView);
                    videoView.setAutoFullscreenInLandscape(false);
                    videoView.setContentWindowed(false);
                    keepFullscreen = videoView.isFullscreen();
                } else {
                    DebugLog.logInfo(fragmentClass, "Unable to load next content for end screen");
                    videoView.showReplayOverlay();
                }
                videoView.setFullscreen(false);
                refreshConfiguration();
            }
        }
    }
          
    @Override
    public final void playNext() {
        final CatalogContent item = getCachedContent();
        // Nothing happens when no next item is cached; otherwise it opens with the autoplay feed,
        // items and index.
        if (item!=null) activity.openContent(item, null, autoPlayer.feed, autoPlayer.items, autoPlayer.index);
    }

    @Override
    public final void setTopPadding(int offset) {
        if (videoView!=null) {
            boolean playDeferred = false;
            
            synchronized (videoView) {
                // An offset of 0 means the top menu closed; if playVideo was deferred meanwhile,
                // it runs now with the stored arguments.
                tabState = offset;
                    playDeferred = tabState==0 ? deferred : false;
            }
            // Unless the COMMENTS tab handles the change, the player enters dialog state whenever
            // the menu is open.
            if(!handleEnum(TabToggleController.Tab.COMMENTS)) {
                videoView.setDialogState(offset!=0, false);
            }
            
            if (videoView!=null && playDeferred) {
                playVideo(currentVideo, currentTitle, pendingThumbnailUrl);
            }
        }
        
        activity.onTopMenuStateChanged(offset);
        // Closing the menu resumes the ad; an offset of 1 hides the countdown.
        if (offset==0) {
            adController.resumeAd();
        } else if (offset==1) {
            hideNextCountdown();
        }
    }

    @Override
    public final String getSubheading() {
        return subheading;
    }

    @Override
    public final String getHeading() {
        return heading;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!inBreak) super.onPrepareOptionsMenu(menu);
    }
    
    public final void hideVideoFrame() {
        if (contentContainer!=null) {
            // Takes child 0 of contentContainer as videoFrame and, when a player exists, replaces
            // it with a black view of the same height so the content below keeps its position.
            videoFrame = (ViewGroup)contentContainer.getChildAt(0);
            if (videoView!=null) {
                if (!isTablet) videoView.setAutoFullscreenInLandscape(false);
                contentContainer.removeViewAt(0);
                View placeholder = new View(activity);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoFrame.getHeight());
                placeholder.setBackgroundColor(Color.BLACK);
                placeholder.setLayoutParams(lp);
                contentContainer.addView(placeholder, 0);
            }
        }
    }
    
    public final void restoreVideoFrame() {
        if (contentContainer!=null && videoFrame!=null) {
            // The frame is put back at index 0 only if it is no longer a child. playVideo is then
            // tried again, still subject to the currentVideo and deferral checks.
            if (contentContainer.indexOfChild(videoFrame)==-1) {
                contentContainer.removeViewAt(0);
                contentContainer.addView(videoFrame, 0);
                // On phones, auto fullscreen in landscape returns only while the end card is
                // hidden.
                if (!isTablet) videoView.setAutoFullscreenInLandscape(nextFrame==null || nextFrame.getVisibility()!=View.VISIBLE);
            }
            playVideo(currentVideo, currentTitle, pendingThumbnailUrl);
            videoView.requestLayout();
        }
    }

    @Override
    public final void releasePlayer() {
        if (videoView!=null) videoView.pausePlayer();
    }

    @Override
    public final void onError(ContentBase response, String message, Object cookie) {
        super.onError(response, message, cookie);
        // A failed request also ends in the player's load error, unless the user has resumed
        // playback.
        postPlayback();
    }
}

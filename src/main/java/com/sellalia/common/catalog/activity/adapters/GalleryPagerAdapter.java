/*
 * Builds the pages of a gallery image pager: image pages showing the content title, ad pages made
 * from the same layout, and a final page offering the next series, a replay of the gallery and, on
 * tablets, sharing. Clicks on the final page go through onClick to the GalleryFragment controller,
 * which plays next, replays, changes pages or opens the share dialog. The final page is found with
 * getViewAt(getContentCount()), one past the last image, and currentPosition remembers the last
 * page reported by onPositionUpdated so that leaving the final page hides its countdown. Loading
 * spinners are stopped when downloads finish, and a failed image shows a network error that
 * retries on tap or when its page becomes current again.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.NetworkErrorHelper;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.contentdetails.GalleryFragment;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadableContent;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.image.ImagePagerAdapter;
import com.sellalia.common.view.image.ImageViewPager;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Gallery swipe pager adapter
 */
public final class GalleryPagerAdapter extends ImagePagerAdapter {
    
    public final MainActivity activity;
    private final GalleryFragment controller;
    
    /**
     * Image URL and title of the gallery itself, shown on the replay item of the final page.
     */
    private final String replayImageUrl;
    private final String replayTitle;
    
    /**
     * nextSeries is the content offered on the final page; nextSeriesShown turns true once that
     * page has been built.
     */
    private CatalogContent nextSeries;
    private boolean nextSeriesShown;
    
    /** Current image position (content) */
    public int currentPosition;

    public GalleryPagerAdapter(MainActivity activity, GalleryFragment controller, ImageViewPager galleryPager, int count,
            String replayImageUrl, String replayTitle) {
        super(activity, galleryPager, count);

        this.activity = activity;
        this.controller = controller;
        this.replayImageUrl = replayImageUrl;
        this.replayTitle = replayTitle;
    }
    
    /**
     * Content is accepted only until the final page has been built; later calls are ignored, so
     * the stored content keeps matching what the page shows.
     */
    public final void setSeriesContent(CatalogContent content) {
        if (!nextSeriesShown) {
            this.nextSeries = content;
            setNextSeries(content, null);
        }
    }

    @Override
    protected ViewGroup getView(int position, DownloadableContent image, ViewGroup parent) {
        android.view.LayoutInflater inflater = ModifiedConfigLayoutInflater.from(activity);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.gallery_page, parent, false);
        // With a null image the layout is returned with its title left as inflated.
        CatalogContent content = (CatalogContent) image;
        if (content != null) {
            final TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(content.title);
            }
        }
        return view;
    }

    /**
     * Reuses the gallery_page layout for an ad: the image view is removed and the ad is inserted
     * first, filling the page.
     */
    @Override
    protected ViewGroup getAdView(PublisherAdView adView, ViewGroup parent) {
        android.view.LayoutInflater inflater = ModifiedConfigLayoutInflater.from(activity);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.gallery_page, parent, false);
        
        final View image = view.findViewById(R.id.image);
        if (image != null) {
            view.removeView(image);
        }
        if (adView != null) {
            // A view can have only one parent, so the ad is detached from any earlier page before
            // it is added here.
            ViewGroup parentView = (ViewGroup) adView.getParent();
            if (parentView != null) {
                parentView.removeView(adView);
            }
            // Index 0 puts the ad first in the page, and the size below makes it fill the page.
            view.addView(adView, 0);
            AppUtils.setLayoutSize(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return view;
    }
    
    @Override
    protected ViewGroup getNextSeriesView(Object data, ViewGroup parent) {
        // Content stored through setSeriesContent takes priority; the data passed by the base
        // pager is only a fallback. With neither, no page is built and null is returned.
        if (nextSeries != null || data != null) {
            nextSeriesShown = true;
            if (nextSeries == null) {
                nextSeries = (CatalogContent) data;
                DebugLog.log(getClass(), "series content data not set before getting next series view");
            }

            final android.view.LayoutInflater inflater = ModifiedConfigLayoutInflater.from(activity);
            final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.gallery_page_next, parent, false);

            final DownloadedImageView galleryThumbnail = (DownloadedImageView) container.findViewById(R.id.gallery_thumbnail);
            final View gallerySpacer = container.findViewById(R.id.gallery_thumbnail_spacer);
            final Resources res = activity.getResources();
            final View nextOverlay = container.findViewById(R.id.next_content_frame);
            final View relatedList = container.findViewById(R.id.next_related_list);
            final View replayItem;
            final TextView replayTitle;
            final View startButton;
            // Phones show the replay item inside the related list, load its thumbnail behind a
            // spinner, and use the whole overlay as the start button. Tablets use the replay item
            // itself as the title TextView, and have a separate start button and a share button.
            if (!controller.isTablet) {
                replayItem = relatedList.findViewById(R.id.next_replay_item);
                
                final DownloadedImageView imageView = (DownloadedImageView) replayItem.findViewById(R.id.next_replay_thumbnail_image);
                final AnimationImageView loading = (AnimationImageView) replayItem.findViewById(R.id.next_replay_thumbnail_loading);
                replayTitle = (TextView) replayItem.findViewById(R.id.next_replay_title);
                
                // The spinner is stored as the image view's tag so onImageDownloadComplete can
                // stop it when the download ends.
                imageView.setTag(loading);
                loading.showAnimation(true);
                imageView.download(replayImageUrl, res.getColor(R.color.contentGallery_imageBackground), this);
                startButton = nextOverlay;
            } else {
                replayItem = nextOverlay.findViewById(R.id.next_replay_item);
                startButton = nextOverlay.findViewById(R.id.next_start);
                
                replayTitle = (TextView) replayItem;
                final View share = nextOverlay.findViewById(R.id.next_share);
                share.setOnClickListener(this);
            }

            final DownloadedImageView thumbnailImage = (DownloadedImageView) nextOverlay.findViewById(R.id.next_thumbnail);
            final AnimationImageView loadingImage = (AnimationImageView) nextOverlay.findViewById(R.id.next_thumbnail_loading);
            final TextView title = (TextView) nextOverlay.findViewById(R.id.next_title);
            final View countdownFrame = nextOverlay.findViewById(R.id.next_countdown_frame);

            startButton.setOnClickListener(this);

            final String url = nextSeries.getThumbnailUrl(activity, 0, 1);
            // The same tag-and-spinner pairing is used for the next series thumbnail.
            thumbnailImage.setTag(loadingImage);
            loadingImage.showAnimation(true);
            thumbnailImage.download(url, 0, this);
            galleryThumbnail.download(replayImageUrl, 0, this);

            title.setText(nextSeries.title);

            // The countdown starts hidden: INVISIBLE on phones keeps its space in the layout, GONE
            // on tablets removes it.
            countdownFrame.setVisibility(controller.isTablet ? View.GONE : View.INVISIBLE);
            countdownFrame.setOnClickListener(this);

            replayItem.setOnClickListener(this);
            replayTitle.setText(this.replayTitle);

            // The flag is reset because updateLayoutWeights acts only when the requested state
            // differs from it. In landscape (collapse true) the weights are then changed; in
            // portrait the layout keeps its inflated weights.
            relatedCollapsed = false;
            if (relatedList != null) {
                // Update next overlay layout
                updateLayoutWeights(AppUtils.isLandscape(activity), relatedList, gallerySpacer);
            }

            return container;
        } else {
            DebugLog.log(getClass(), "series content data not set before getting next series view");
        }
        return null;
    }

    /**
     * The collapse state last applied to the related list by updateLayoutWeights.
     */
    private boolean relatedCollapsed;

    @Override
    public void onClick(View v) {
        // Check if next button is pressed, show series
        final int id = v.getId();
        // On tablets only the next_start button plays the next series; on phones a tap anywhere on
        // the overlay frame does.
        if (id == R.id.next_start || (!controller.isTablet && id == R.id.next_content_frame)) {
            DailyTracker.trackEvent("Gallery", "end_click_next");
            hideCountdown();
            controller.playNext();
        } else if (id == R.id.next_countdown_frame) {
            hideCountdown();
            v.setVisibility(controller.isTablet ? View.GONE : View.INVISIBLE);
        } else if (id == R.id.next_replay_item) {
            controller.replay();
            controller.maxPosition = -1;
            boolean landscape = AppUtils.isLandscape(activity);
            // Replaying in landscape on a phone also switches the controller to fullscreen before
            // it returns to the first page.
            if (landscape && AppUtils.getDeviceType(activity.getResources().getConfiguration()) == AppUtils.DeviceType.PHONE) {
                controller.setFullscreen(true);
            }
            controller.goToPage(0);
        } else if (id == R.id.next_share) {
            hideCountdown();
            // Share from the center of the pressed view
            final int[] pos = new int[2];
            v.getLocationInWindow(pos);
            final int y = pos[1] + v.getHeight() / 2;
            final int x = pos[0] + v.getWidth() / 2;
            controller.showShareDialog(controller.toImageData(), x, y);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPositionUpdated(int position) {
        final ViewGroup nextView = getViewAt(position);
        int contentCount = getContentCount();
        // The countdown is hidden when the pager moves off the final page. With 10 images the
        // final page is position 10, so a move from 10 to 9 hides it.
        if (position != contentCount && currentPosition == contentCount) {
            // Hide countdown
            hideCountdown();
        }

        // Retry a failed image download when its page becomes current
        if (nextView != null) {
            final ViewGroup networkError = (ViewGroup) nextView.findViewById(R.id.network_error);
            if (networkError != null && networkError.getVisibility() == View.VISIBLE) {
                networkError.setVisibility(View.GONE);
                final DownloadedImageView imageView = (DownloadedImageView) nextView.findViewById(R.id.image);
                retryImageDownload(nextView, imageView, (String) ((Object[]) imageView.getTag())[1], position);
            }
        }
        // currentPosition is updated only after the check above, so that check compares against
        // the previous page.
        currentPosition = position;
        super.onPositionUpdated(position);
    }

    public void hideCountdown() {
        // The final page sits at the index equal to the content count, one past the last image.
        final ViewGroup nextView = getViewAt(getContentCount());
        if (nextView != null) {
            final View countdownFrame = nextView.findViewById(R.id.next_countdown_frame);
            if (countdownFrame != null) {
                // Hide, only show in the portrait / phone layout
                countdownFrame.setVisibility(controller.isTablet ? View.GONE : View.INVISIBLE);
            }
        }
    }

    /**
     * Collapses or expands the related list and the thumbnail spacer of the next series view
     */
    public void updateLayoutWeights(boolean collapse, View relatedList, View thumbnailSpacer) {
        // Acts only when the state changes. Collapsing sets both weights to 0 and hides the bottom
        // of the related list; expanding sets both weights to 80 and shows it again.
        if (collapse != relatedCollapsed) {
            relatedCollapsed = collapse;

            LinearLayout.LayoutParams params;

            params = (LinearLayout.LayoutParams) relatedList.getLayoutParams();
            if (params == null) {
                // Views without layout params get new ones, so the weight can still be applied.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            params.weight = collapse ? 0f : 80f;
            relatedList.setLayoutParams(params);

            View relatedBottom = relatedList.findViewById(R.id.next_related_bottom);
            relatedBottom.setVisibility(collapse ? View.GONE : View.VISIBLE);
            
            params = (LinearLayout.LayoutParams) thumbnailSpacer.getLayoutParams();
            if (params == null) {
                // A spacer without params gets a fixed height from the replay item height
                // dimension.
                final Resources res = activity.getResources();
                final int height = res.getDimensionPixelSize(R.dimen.content_next_replay_item_height);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            }
            params.weight = collapse ? 0f : 80f;
            thumbnailSpacer.setLayoutParams(params);
        }
    }

    @Override
    public void onImageDownloadComplete(ImageView view, boolean cancelled) {
        // A tag that is an AnimationImageView is a spinner to stop. Any other non-null tag is
        // passed to the base class, and a null tag is ignored.
        final Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof AnimationImageView) {
                final AnimationImageView imageView = (AnimationImageView) tag;
                imageView.showAnimation(false);
            } else {
                super.onImageDownloadComplete(view, cancelled);
            }
        }
    }

    @Override
    protected void onErrorLoadingImage(final ViewGroup viewAt, final String url, final int position) {
        // The failed image is hidden and the page made unclickable while the network error is
        // shown; its retry downloads the same URL again for the same view and position.
        final ViewGroup networkError = (ViewGroup) viewAt.findViewById(R.id.network_error);
        final DownloadedImageView image = (DownloadedImageView) viewAt.findViewById(R.id.image);
        image.setVisibility(View.GONE);
        viewAt.setClickable(false);
        NetworkErrorHelper.setupNetworkError(networkError, null, activity, new NetworkErrorHelper.RetryAction() {
            @Override
            public void onRetry() {
                retryImageDownload(viewAt, image, url, position);
            }
        });
    }
}

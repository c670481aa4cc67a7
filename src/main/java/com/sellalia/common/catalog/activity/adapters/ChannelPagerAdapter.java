/*
 * Supplies pages for an endless channel pager: each page is inflated from the channel_page layout
 * and filled by the shared ChannelListController, and its title is the channel's name. A static
 * helper lets callers retry a page whose network error view is showing. The page count is read
 * from the static ChannelListController once, when the adapter is built.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ChannelListController;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.InfinitePagerAdapter;
import com.sellalia.common.view.InfiniteViewPager;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * ViewPager adapter for displaying dynamic Channels.
 */
public final class ChannelPagerAdapter extends InfinitePagerAdapter {

    private Activity activity;
    private ChannelListController channels;
    private InfiniteViewPager pager;

    public ChannelPagerAdapter(Activity activity, InfiniteViewPager pager, ChannelListController channels) {
        super(pager, ChannelListController.getChannelCount());
        this.activity = activity;
        this.channels = channels;
        this.pager = pager;
    }

    /**
     * Does nothing for a null page, or when the page has no network error view or that view is not
     * visible; otherwise it clicks the error's retry button, which runs whatever retry action that
     * view was set up with.
     */
    public static void retryIfNetworkError(View pageContainer) {
        if (pageContainer != null) {
            // Check if there is network error that could be shown
            final ViewGroup networkError = (ViewGroup) pageContainer.findViewById(R.id.network_error);
            if (networkError != null && networkError.getVisibility() == View.VISIBLE) {
                // click retry
                networkError.findViewById(R.id.network_error_retry_btn).performClick();
            }
        }
    }

    @Override
    public View instantiateItem(int position, ViewGroup container) {
        ViewGroup pageContainer = (ViewGroup) ModifiedConfigLayoutInflater.from(activity).inflate(R.layout.channel_page, container, false);

        // On low-memory devices the page is filled only while the pager's current item is -1;
        // other devices fill every page as soon as it is created.
        if (!AppUtils.isLowMemoryDevice(activity) || pager.getCurrentItem() == -1) {
            channels.showChannelAt(pageContainer, position);
        }

        // Clear previous background image
        DownloadedImageView backgroundView = (DownloadedImageView) pageContainer.findViewById(R.id.channel_page_background);
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
        }

        // Set position tag
        pageContainer.setTag(position);

        return pageContainer;
    }

    @Override
    public CharSequence infiniteGetPageTitle(int position) {
        // The title is looked up in the static channel list by the same position the page was
        // built for.
        return ChannelListController.getChannel(position).name;
    }
}

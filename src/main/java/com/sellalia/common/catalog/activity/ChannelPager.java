/*
 * Presents the controller's channels as pages of an InfiniteViewPager and keeps the pager position
 * and the inherited selectedIndex in step. restoreSelection binds the pager and a fresh adapter to
 * the activity's view. onPageSelected maps the pager's offset, wrapping positions back to channel
 * indexes, tracks adjacent swipes and on low-memory devices empties the channel being left.
 * onContentChanged rebuilds the adapter at the current position. Each channel page is found by its
 * index as a view tag, bindChannel fills its list, background and scroll position, and
 * releaseViews drops the pager, after which view lookups return null.
 */
package com.sellalia.common.catalog.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.ChannelPagerAdapter;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.InfiniteViewPager;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;
import java.util.List;

/**
 * View management for a view pager of channel listings.
 */
public class ChannelPager extends ChannelListController implements ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener
{
    private InfiniteViewPager pager;
    /**
     * Only the first setChannels call is affected; later calls pass their list through.
     */
    private boolean firstLoadDone;
    private ChannelPagerAdapter pagerAdapter;

    public ChannelPager(MainActivity activity)
    {
        super(activity);
    }

    @Override
    protected final void setChannels(ArrayList<ChannelPage> channelsIn, boolean isFromCache)
    {
        // on the first load keep the current channel list
        if (!firstLoadDone)
        {
            channelsIn = channels;
            firstLoadDone = true;
        }
        super.setChannels(channelsIn, isFromCache);
    }

    @Override
    protected final void restoreSelection(ChannelPage restorePage)
    {
        // The pager, adapter and page listener are rebuilt from the activity's layout on each
        // restore, replacing any earlier references.
        pager = (InfiniteViewPager) activity.findViewById(R.id.pager);
        pagerAdapter = new ChannelPagerAdapter(activity, pager, this);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        super.restoreSelection(restorePage);

        pager.enableInterstitial(activity);

        // The next page change is marked to be ignored by the interstitial logic, as
        // onContentChanged also does after resetting the adapter.
        pager.ignoreNextInterstitialPageChange();
    }

    @Override
    public final void setSelectedIndex(int position)
    {
        super.setSelectedIndex(position);
        // Moves without animation; skipped after releaseViews or before the first restore.
        if (pager != null) pager.setCurrentItem(position, false);
    }

    @Override
    public final void releaseViews()
    {
        pagerAdapter = null;
        pager = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemClick(parent, view, position, id);
        // Jumps the pager straight to the clicked position; requires the pager to be bound.
        pager.setCurrentItem(position, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int selectChannel)
    {
        // pager positions are offset by one and wrap around for infinite scrolling
        int count = channels.size();
        // Pager position p stands for channel p - 1, and positions past either end wrap around.
        selectChannel -= 1;
        if (selectChannel != selectedIndex)
        {
            int channelIndex;
            // With 5 channels, pager position 0 gives -1 and maps to channel 4, and position 6
            // gives 5 and maps to channel 0.
            if (selectChannel < 0) channelIndex = selectChannel + count;
            else if (selectChannel >= count) channelIndex = selectChannel - count;
            else channelIndex = selectChannel;

            // Only a one-page move not caused by a list item click counts as a swipe; jumps and
            // clicks change the selection without tracking.
            if (Math.abs(selectedIndex - selectChannel) == 1 && !itemClicked)
            {
                selectChannelAt(channelIndex);
                ChannelPage leaving = channels.get(selectedIndex);
                ChannelPage arriving = channels.get(channelIndex);
                ImageDownloader.setPriority(leaving.contentBackgroundUrl, true);
                ImageDownloader.setPriority(arriving.contentBackgroundUrl, false);
                // A swipe from channel A to B is labelled B_from_A, and a move to a lower
                // unwrapped index counts as swipe_left.
                String label = arriving.name + "_from_" + leaving.name;
                if (selectChannel < selectedIndex)
                {
                    DailyTracker.trackEventWithValue("Channels", "swipe_left", label);
                }
                else
                {
                    DailyTracker.trackEventWithValue("Channels", "swipe_right", label);
                }
                // The page now in view, looked up by its channel index tag, is handed to
                // retryIfNetworkError.
                ChannelPagerAdapter.retryIfNetworkError(pager.findViewWithTag(channelIndex));
            }
            // On low-memory devices the arriving page is shown, and the one being left, still at
            // selectedIndex here, loses its items and adapter and shows its loading animation
            // again.
            if (AppUtils.isLowMemoryDevice(activity))
            {
                showChannelAt(pager.findViewWithTag(channelIndex), channelIndex);

                // clear the old channel on low memory devices
                ChannelPage lastChannel = channels.get(selectedIndex);
                ArrayList<Content> items = lastChannel.getItems();
                if (items != null) items.clear();
                View lastView = getChannelView(lastChannel);
                ListView listViewLast = (ListView) lastView.findViewById(R.id.list);
                listViewLast.setAdapter(null);
                listViewLast.setVisibility(View.GONE);
                AnimationImageView loading = ((AnimationImageView) lastView.findViewById(R.id.loading));
                loading.showAnimation(true);
            }
            // Updated only after the low-memory cleanup, which needs the old index.
            selectedIndex = channelIndex;
            onSelectionChanged();
        }
        // Reset on every page change so the next change can count as a swipe again.
        itemClicked = false;
        refreshItemViews(selectedIndex);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    protected final View getChannelView(ChannelPage channelEntry)
    {
        // Pages are tagged with their channel index; null after releaseViews.
        return pager != null ? pager.findViewWithTag(channels.indexOf(channelEntry)) : null;
    }

    @Override
    public final EndlessContentListAdapter getContentAdapter(ChannelPage channelEntry)
    {
        View page = getChannelView(channelEntry);
        if (page != null)
        {
            ListView listView = (ListView) page.findViewById(R.id.list);
            // The cast holds because bindChannel installs an EndlessContentListAdapter on each
            // page's list.
            if (listView != null) return (EndlessContentListAdapter) listView.getAdapter();
        }
        return null;
    }

    @Override
    protected final void applyHeader(ChannelPage entry, View page, String name, String url)
    {
        TextView view = (TextView) page.findViewById(R.id.header_text);
        ChannelPage.applyTextColor(view, entry.textColors);
        view.setText(name);
    }

    @Override
    protected final void bindChannel(ViewGroup page, ChannelPage entry,
            ArrayList<? extends ThumbnailContent> items)
    {
        if (entry != null)
        {
            ListView channelView = (ListView) page.findViewById(R.id.list);
            EndlessContentListAdapter adapterWrapper = activity.createAdapter(channelView, entry.contentList, items,
                    ContentListAdapter.Style.CHANNEL);
            // Entries without a content list get no item spacing.
            if (entry.contentList == null) adapterWrapper.getWrappedAdapter().setItemSpacing(0);
            DownloadedImageView iv = (DownloadedImageView) page.findViewById(R.id.channel_page_background);
            ChannelPage.loadBackground(entry, activity, iv);
            channelView.setAdapter(adapterWrapper);
            channelView.setDividerHeight(0);
            channelView.setTag(entry);
            // Restores the scroll using the entry's pageIndex as the first item and its pageCount
            // as that item's top offset.
            channelView.setSelectionFromTop(entry.pageIndex, entry.pageCount);
            // This controller receives the list's scroll events.
            channelView.setOnScrollListener(this);
            channelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final AnimationImageView findLoadingView(View page)
    {
        return (AnimationImageView) page.findViewById(R.id.loading);
    }

    @Override
    protected final void onContentChanged()
    {
        // Nothing to rebuild before restoreSelection or after releaseViews.
        if (pager == null || pagerAdapter == null) return;

        // reload all channels
        int currentItem = pager.getCurrentItem();
        pagerAdapter = new ChannelPagerAdapter(activity, pager, this);
        pager.setAdapter(pagerAdapter);
        pager.ignoreNextInterstitialPageChange();
        // The position is kept across the adapter swap and restored without animation.
        pager.setCurrentItem(currentItem, false);
    }

    @Override
    protected final int getPositionOf(View page)
    {
        // A page's position is its top edge in pixels within its parent.
        return page.getTop();
    }

    @Override
    protected int getItemSpan(boolean landscape)
    {
        return 0;
    }

    @Override
    protected AllSongsListItem createSongListItem(List<ChannelItem> items)
    {
        return null;
    }

}

/*
 * Shows a channel's content in a horizontal list and ties its scroll position to the side drawer's
 * touch mode. bindChannel must run first: it sets listView, stores the channel as the list's tag
 * and registers this object as the scroll listener, and onScrolled reads that tag back. Each
 * selection change recomputes activeIndex from the selected channel's name. A configuration change
 * re-adds the hero thumbnail while that index is set.
 */
package com.sellalia.smosh.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellalia.common.activities.sidedrawer.SideDrawerHost;
import com.sellalia.common.catalog.activity.ChannelPageHandler;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.thumbnail.ThumbnailContent;
import com.sellalia.smosh.content.ContentListView;
import com.devsmart.android.ui.HorizontalListView;
import com.smosh.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel page handler that shows the channel content in a horizontally scrolling list.
 */
public final class ChannelHeaderHelper extends ChannelPageHandler implements HorizontalListView.a_2 {

    /** The channel's horizontal content list; the base class's listView is the drawer's channel list. */
    private HorizontalListView listView;

    /** The view holding the channel's list, shown once the list is bound. */
    private ViewGroup contentView;

    public ChannelHeaderHelper(MainActivity activity) {
        super(activity);
    }

    @SuppressLint({"WrongViewCast"})
    @Override
    protected final void bindChannel(ViewGroup page, ChannelPage channel, ArrayList<? extends ThumbnailContent> thumbnails) {
        listView = (HorizontalListView) page.findViewById(R.id.expandable_item_content);

        // The adapter comes from the activity's factory with the CHANNEL style and is switched to
        // horizontal orientation before it is attached. The list then opens at the channel's
        // stored pageIndex.
        contentAdapter = activity.createAdapter(listView, channel.contentList, thumbnails, ContentListAdapter.Style.CHANNEL);
        contentAdapter.getWrappedAdapter().setOrientation(LinearLayout.HORIZONTAL);
        listView.setAdapter(contentAdapter);
        listView.setTag(channel);
        listView.setSelection(channel.pageIndex);
        listView.setOnScrolledListener(this);
        contentView = (ViewGroup) listView.getParent();
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onContentChanged() {
        if (listView != null) {
            if (listView instanceof HorizontalListView) {
                // Scrolls back to the start and selects the first item before the adapter is told
                // that its data changed.
                listView.setScrollX(0);
            } else {
                listView.setScrollY(0);
            }

            listView.setSelection(0);
        }

        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onScrolled(int firstVisibleItem, MotionEvent event) {
        // The tag is the channel stored in bindChannel. Its pageCount holds the first visible item
        // from the previous call.
        ChannelPage channel = (ChannelPage) listView.getTag();

        // At the first item the drawer takes full-screen touches and the triggering event is
        // replayed on a copy. If the previous position was not zero, the copy becomes ACTION_DOWN
        // so the activity sees a new gesture. At any other position the drawer reacts only at the
        // margin.
        if (firstVisibleItem == 0) {
            if (event != null) {
                activity.setTouchMode(SideDrawerHost.TouchMode.FULLSCREEN);
                MotionEvent copy = MotionEvent.obtain(event);
                if (channel.pageCount != 0) {
                    copy.setAction(MotionEvent.ACTION_DOWN);
                }
                activity.dispatchTouchEvent(copy);
                // The copy came from obtain, so it is recycled here once it has been dispatched.
                copy.recycle();
            }
        } else {
            activity.setTouchMode(SideDrawerHost.TouchMode.MARGIN);
        }

        channel.pageCount = firstVisibleItem;
    }

    @Override
    public final void selectChannel(ChannelPage channel) {
        super.selectChannel(channel);
        updateHeaderMode();
    }

    @Override
    public final ChannelPage selectChannelByName(String name) {
        ChannelPage item = super.selectChannelByName(name);
        updateHeaderMode();
        return item;
    }

    @Override
    public final void setSelectedIndex(int pageIndex) {
        super.setSelectedIndex(pageIndex);
        updateHeaderMode();
    }

    /**
     * If the selected channel's trimmed name equals musicChannelName, ignoring case, activeIndex
     * becomes 1 on tablets and 3 on phones, matching getItemSpan. Any other name sets it to -1.
     * With no selection, the value is left as it was.
     */
    private void updateHeaderMode() {
        ChannelPage selectedChannel = getSelectedChannel();
        if (selectedChannel != null) {
            String channelName = selectedChannel.name.trim();

            if (musicChannelName.equalsIgnoreCase(channelName)) {
                activeIndex = CatalogUtils.isTabletDevice() ? 1 : 3;
            } else {
                activeIndex = -1;
            }
        }
    }

    @Override
    protected final boolean isMusicSection() {
        return true;
    }

    @Override
    protected final int getItemSpan(boolean isTablet) {
        return isTablet ? 1 : 3;
    }

    @Override
    protected final AllSongsListItem createSongListItem(List<ChannelItem> channels) {
        return new AllSongsListItem<>(ContentListView.ContentType2.MUSIC_LIST, channels);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (activeIndex >= 0) {
            getSelectedChannel().addThumbnail(getSelectedChannel().heroItem);
        }
    }
}

package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;

import java.util.List;

/**
 * Runs on the UI thread. It builds the channel's adapter and inserts the music list item at the
 * index getItemSpan gives for the current orientation, keeping that index in activeIndex. Nothing
 * happens when createAdapter returns null.
 */
final class AddContentItemsRunnable implements Runnable {
	final ChannelListController controller;
	final ChannelPage channelTopSong;
	final List items;
	AddContentItemsRunnable(ChannelListController controller, final ChannelPage channelTopSong, List items) {
		this.controller = controller;
		this.channelTopSong = channelTopSong;
		this.items = items;
	}
	public final void run() {
		EndlessContentListAdapter contentListAdapter = controller.getContentAdapter(channelTopSong);
		if (contentListAdapter != null) {
			AllSongsListItem listFragment = controller.createListFragment((List<ChannelItem>) items);
			controller.activeIndex = controller.getItemSpan(CatalogUtils.isLandscape(controller.activity));
			contentListAdapter.getWrappedAdapter().addItem(controller.activeIndex, listFragment);
		}
	}
}

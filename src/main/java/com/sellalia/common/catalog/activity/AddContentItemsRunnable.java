/*
 * Runs on the UI thread after a music list arrives. It asks the controller for the content adapter
 * of the music channel and builds one song list item from the loaded items. It then inserts that
 * item into the wrapped adapter at a position the controller derives from the current orientation,
 * and stores that position on the controller as activeIndex.
 */
package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;

import java.util.List;

final class AddContentItemsRunnable implements Runnable {
	final ChannelListController controller;
	final ChannelPage musicChannel;
	final List items;
	AddContentItemsRunnable(ChannelListController controller, final ChannelPage musicChannel, List items) {
		this.controller = controller;
		this.musicChannel = musicChannel;
		this.items = items;
	}
	public final void run() {
		EndlessContentListAdapter contentListAdapter = controller.getContentAdapter(musicChannel);
		// When the controller has no adapter for this channel, nothing is inserted and the loaded
		// items are dropped.
		if (contentListAdapter != null) {
			AllSongsListItem songListItem = controller.createSongListItem((List<ChannelItem>) items);
			controller.activeIndex = controller.getItemSpan(CatalogUtils.isLandscape(controller.activity));
			contentListAdapter.getWrappedAdapter().addItem(controller.activeIndex, songListItem);
		}
	}
}

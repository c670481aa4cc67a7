/*
 * Pull-to-refresh handler for one channel page. On a pull, it keeps the spinner showing and asks
 * the page's channel to refresh its content with the same request state, so the results reach the
 * same container.
 */
package com.sellalia.common.catalog.activity;

import android.support.v4.widget.SwipeRefreshLayout;

final class ChannelRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	final ChannelListController controller;
	final SwipeRefreshLayout refresher;
	final ChannelListController.ChannelRequestState state;

	ChannelRefreshListener(
			ChannelListController controller, final SwipeRefreshLayout refresher, ChannelListController.ChannelRequestState state) {
		this.controller = controller;
		this.refresher = refresher;
		this.state = state;
	}

	public void onRefresh() {
		refresher.setRefreshing(true);
		state.channel.refreshContent(state);
	}
}

/*
 * Background step of refreshSelectedChannel. It resets every channel's data if the shared
 * refreshed flag is set, then posts ChannelsRefreshedRunnable to the UI thread.
 */
package com.sellalia.common.catalog.activity;

final class RefreshChannelsRunnable implements Runnable {
	final ChannelListController controller;
	RefreshChannelsRunnable(ChannelListController controller) {
		this.controller = controller;
	}
	public final void run() {
		if (ChannelListController.isDataRefreshed()) {
			ChannelListController.resetChannels();
		}
		controller.activity.runOnUiThread(new ChannelsRefreshedRunnable(this));
	}
}
